/*
 * algorithmID, isLocalKeyId, ivSize and keyID are held but not written. getBytes writes exactly
 * getSize bytes starting at offset, so buf must have that much room.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The encryption entry of one sample of a PlayReady file: its key, its IV and its sub-samples.
 * Written as the IV, then (with sub-samples) their count and each one's clear and encrypted byte counts.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null && subSample.length > 0;
	}

	public int getSize()
	{
		// For example, an 8-byte IV and 3 sub-samples give 8 + 2 + 6 × 3 = 28 bytes. Each 6 is a
		// 2-byte clear count plus a 4-byte encrypted count.
		return (iv == null ? 0 : iv.length) + (isSubSampleInfo() ? 2 + (6 * subSample.length) : 0);
	}

	public void getBytes(byte[] buf, int offset)
	{
		int idx = offset;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buf, idx, iv.length);
			idx += iv.length;
		}
		if (isSubSampleInfo())
		{
			BufferUtils.intToByteArray(subSample.length, buf, idx, 2);
			idx += 2;
			for (PlayReadySubSampleInfo info : subSample)
			{
				BufferUtils.intToByteArray(info.bytesClear, buf, idx, 2);
				idx += 2;
				BufferUtils.intToByteArray(info.bytesEncrypted, buf, idx, 4);
				idx += 4;
			}
		}
	}
}
