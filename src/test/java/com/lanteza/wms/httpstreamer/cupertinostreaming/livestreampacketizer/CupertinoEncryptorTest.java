/*
 * Takes the stream key the vhost's HTTP streamer context gives for aes1 and wraps it with its hex
 * form and a key URL. It stores the result in a DVR encryption holder after another key and reads
 * it back, equal, at index 1. An encryptor set up from the read-back info still returns null for a
 * 188-byte block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import org.junit.Test;

/**
 * AES-128 chunk encryption. The key URL's separators and the playlist key line are hidden strings, and so are the
 * cipher name and provider in CupertinoEncryptor.init: no cipher is made there and encryptChunk hands back null, so
 * the packetizers keep the block clear. The key the vhost hands out, as the DVR stores it with a chunk and the DVR
 * player reads it back for the encryptor, is checked.
 */
public class CupertinoEncryptorTest
{
	@Test
	public void dvrChunkKeepsTheStreamKeyButTheCipherStops() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("http3");
		byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, "aes1");
		// The first argument is the key as hex, the second the raw bytes; isValid accepts the
		// pair.
		CupertinoEncInfo info = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "http://127.0.0.1/key");
		assertTrue(info.isValid());
		DvrEncryptionInfoHolder stored = new DvrEncryptionInfoHolder();
		PlayReadyKeyInfo playReady = new PlayReadyKeyInfo();
		playReady.setContentKey(new byte[16]);
		// Another key goes in first so the stream key sits at index 1, checking that entries keep
		// their order and type through serialize.
		stored.addEncryption(playReady);
		stored.addEncryption(info);
		byte[] bytes = stored.serialize();
		assertEquals(stored.getSerializeSize(), bytes.length);
		DvrEncryptionInfoHolder read = new DvrEncryptionInfoHolder();
		read.deserialize(bytes);
		CupertinoEncInfo back = (CupertinoEncInfo)read.getEncryption(1);
		assertEquals(info, back);
		assertArrayEquals(key, back.getEncKeyBytes());

		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		// 7 is passed as it stands; 188 bytes is one transport stream packet.
		encryptor.init(back, 7);
		assertNull(encryptor.encryptChunk(new byte[188], 0, 188, true));
	}
}
