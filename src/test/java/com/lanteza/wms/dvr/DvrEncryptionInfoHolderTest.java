/*
 * Checks that DvrEncryptionInfoHolder.deserialize steps over a length-prefixed record it cannot
 * identify and still loads the PlayReadyKeyInfo record that follows it.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import org.junit.Test;

public class DvrEncryptionInfoHolderTest
{
	@Test
	public void recordsOfUnknownTypeAreSkipped() throws Exception
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setKeyId(new byte[] {1, 2, 3});
		byte[] keyBytes = key.serialize();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeInt(2);
		// The int 2 is the length of the next record, whose two bytes {1, 7} name no type the
		// holder knows.
		out.writeInt(2);
		out.write(new byte[] {1, 7});
		out.writeInt(keyBytes.length);
		out.write(keyBytes);

		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(bytes.toByteArray());
		// Only the PlayReady record is kept; the unknown record is skipped by its length instead
		// of failing the whole read.
		assertEquals(1, holder.size());
		assertArrayEquals(new byte[] {1, 2, 3}, ((PlayReadyKeyInfo)holder.getEncryption(key.getEncryptionType())).getKeyId());
	}
}
