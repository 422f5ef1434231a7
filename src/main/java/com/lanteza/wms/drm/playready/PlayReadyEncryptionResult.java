/*
 * Collects the per-sample output of encryption: an optional IV and a list of clear/encrypted
 * byte-count pairs. They are serialized as the IV bytes, then a 2-byte pair count, then a 2-byte
 * clear count and a 4-byte encrypted count for each pair.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.Arrays;

public class PlayReadyEncryptionResult
{
	
	private int[][] segments = null;
	private int segmentCount = 0;
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	
	public boolean isSubSampleInfo()
	{
		// True only once addSegment has been called; an IV alone does not count.
		return segmentCount > 0;
	}

	public int getSize()
	{
		// Example: an 8-byte IV and 3 pairs give 8 + 2 + 3 * 6 = 28 bytes, which is the room
		// getBytes needs from offset.
		return (iv == null ? 0 : iv.length) + (segmentCount > 0 ? 2 + (6 * segmentCount) : 0);
	}
	
	public void getBytes(byte[] buf, int offset)
	{
		int idx = 0;
		
		if (iv != null)
		{
			System.arraycopy(iv, 0, buf, offset + idx, iv.length);
			idx += iv.length;
		}
		
		if (segmentCount > 0)
		{
			BufferUtils.intToByteArray(segmentCount, buf, offset + idx, 2);
			idx += 2;
			
			for (int i = 0; i < segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], buf, offset + idx, 2);
				idx += 2;
				BufferUtils.intToByteArray(segments[i][1], buf, offset + idx, 4);
				idx += 4;
			}
		}
		
	}
	
	public void addSegment(int clear, int enc)
	{
		if (segments == null)
		{
			segments = new int[12][];
		}
		
		boolean newEntry = true;
		if (segmentCount > 0)
		{
			// A previous pair with no encrypted bytes is extended instead of starting a new one,
			// e.g. (10, 0) followed by (5, 100) becomes a single (15, 100).
			if (segments[segmentCount - 1][1] == 0)
			{
				segments[segmentCount - 1][0] += clear;
				segments[segmentCount - 1][1] += enc;
				newEntry = false;
			}
		}
		
		if (newEntry)
		{
			// Capacity starts at 12 and doubles when full.
			if (segmentCount == segments.length)
				segments = Arrays.copyOf(segments, segmentCount * 2);
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clear;
			segments[segmentCount][1] = enc;
			segmentCount++;
		}
	}
	
	public int getSegmentTotal()
	{
		int total = 0;
		for (int i = 0; i < segmentCount; i++)
		{
			// Sum of clear and encrypted bytes over all pairs, i.e. the sample length the pairs
			// describe.
			total += segments[i][0] + segments[i][1];
		}
		return total;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
	
}
