/*
 * Round-trips a PlayReadyKeyInfo through serialize and DvrEncryptionInfoFactory.deserialize, and
 * checks that a clone serializes to the same bytes. It then checks the IVs that startEncrypt hands
 * out: 8 bytes counting up by one per call for CTR, and 16 bytes with two equal halves for CBC.
 * The other tests check that encryptChunk returns null for an unknown algorithm id and for a
 * five-byte sample. They also check that encryptVideo records one subsample for each of thirteen
 * length-prefixed units.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;

import org.junit.Test;

/**
 * PlayReady keys and sample IVs. The key and cipher names in PlayReadyEncryptor.init are hidden strings, so no cipher
 * is made there and sample encryption stops at PlayReadyEncryptor.init; the IV counters and the key serialization
 * that DVR stores use are checked.
 */
public class PlayReadyEncryptorTest
{
	@Test
	public void keysSerializeForDvrAndIVsCount() throws Exception
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		key.setIvLen(8);
		key.setKeyId(new byte[] {1, 2, 3});
		key.setContentKey(new byte[16]);
		key.setLicenseURL("http://127.0.0.1/lic");
		byte[] bytes = key.serialize();
		// getSerializeSize is held to the exact number of bytes serialize writes.
		assertEquals(key.getSerializeSize(), bytes.length);
		// Only the bytes are passed, so the factory itself must pick PlayReadyKeyInfo from them.
		PlayReadyKeyInfo back = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(bytes);
		assertEquals(8, back.getIvLen());
		assertArrayEquals(new byte[] {1, 2, 3}, back.getKeyId());
		assertArrayEquals(new byte[16], back.getContentKey());
		// A seed that was never set comes back as null, not as an empty array.
		assertNull(back.getSeed());
		assertEquals("http://127.0.0.1/lic", back.getLicenseURL());
		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)key.clone();
		assertArrayEquals(bytes, copy.serialize());

		PlayReadyEncryptor ctr = new PlayReadyEncryptor();
		ctr.init(key);
		byte[] iv1 = ctr.startEncrypt();
		byte[] iv2 = ctr.startEncrypt();
		assertEquals(8, iv1.length);
		// Two CTR IVs taken in a row differ by exactly one when read as longs.
		assertEquals(BufferUtils.byteArrayToLong(iv1) + 1, BufferUtils.byteArrayToLong(iv2));

		key.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		PlayReadyEncryptor cbc = new PlayReadyEncryptor();
		cbc.init(key);
		byte[] iv = cbc.startEncrypt();
		assertEquals(16, iv.length);
		// A CBC IV is 16 bytes, and its first 8 bytes are repeated as the last 8.
		assertEquals(BufferUtils.byteArrayToLong(iv, 0, 8), BufferUtils.byteArrayToLong(iv, 8, 8));
		// 7 matches neither algorithm constant, and encryptChunk gives null for it.
		key.setAlgorithmId(7);
		PlayReadyEncryptor none = new PlayReadyEncryptor();
		none.init(key);
		assertNull(none.encryptChunk(new byte[4], 0, 4));
	}

	@Test
	public void failedEncryptionHandsBackNoPlaintext() throws Exception
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setContentKey(new byte[16]);
		byte[] sample = {1, 2, 3, 4, 5};
		for (int algorithmId : new int[] {PlayReadyKeyInfo.ALGORITHMID_CTR, PlayReadyKeyInfo.ALGORITHMID_CBC})
		{
			key.setAlgorithmId(algorithmId);
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(key);
			encryptor.startEncrypt();
			assertNull("no cipher was made in init", encryptor.encryptChunk(sample, 0, sample.length));
		}
	}

	@Test
	public void videoSampleOfManySlicesKeepsEverySubsample() throws Exception
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		key.setContentKey(new byte[16]);
		PlayReadyEncryptor cbc = new PlayReadyEncryptor();
		cbc.init(key);
		// Thirteen units of 44 bytes each: a 4-byte length prefix of 40 followed by 40 zero bytes,
		// 572 bytes in all.
		byte[] frame = new byte[13 * 44];
		for (int i = 0; i < 13; i++)
			BufferUtils.intToByteArray(40, frame, i * 44, 4);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(cbc, frame, 0, frame.length, 5);
		// The segment total covers every input byte, 13 * 44 = 572.
		assertEquals(frame.length, result.getSegmentTotal());
		byte[] bytes = new byte[result.getSize()];
		result.getBytes(bytes, 0);
		// The result holds a 16-byte IV, a 2-byte subsample count of 13, then 6 bytes per
		// subsample (2 for clear bytes, 4 for encrypted), so 16 + 2 + 78 = 96 bytes.
		assertEquals(13, BufferUtils.byteArrayToInt(bytes, 16, 2));
		assertEquals(16 + 2 + 6 * 13, bytes.length);
	}
}
