/*
 * Packs per-sample PlayReady encryption records into 2048-byte buffers that become
 * RTPPacketFragments. The records come from encryption results or from sample info read from an
 * MP4 track. Each add copies one record into the open buffer and opens a new buffer when the
 * record would not fit. flush must follow the last add, so that the partial buffer reaches
 * fragments and size. count counts the records and subSampleCount those carrying sub-sample info;
 * key ID, IV length and algorithm are stored alongside.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int count = 0;
	/**
	 * Counts only bytes already moved into fragments; bytes in the open buffer are added when it
	 * rolls over or on flush.
	 */
	private int size = 0;
	private int subSampleCount = 0;
	
	private byte buffer[] = null;
	private int bufferUsed = 0;
	
	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	
	public PlayReadySampleData()
	{
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return count;
	}
	
	public boolean isSubSamples()
	{
		return subSampleCount > 0;
	}

	public void flush()
	{
		if (bufferUsed > 0)
		{
			// Only the used part of the buffer becomes a fragment, so the last fragment is usually
			// shorter than 2048 bytes.
			fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
			size += bufferUsed;
		}
		
		// Leaving buffer null makes the next add allocate a new one, and a second flush adds
		// nothing.
		buffer = null;
		bufferUsed = 0;
	}

	public void add(PlayReadyEncryptionResult playReadyEncryptionResult)
	{
		int chunkSize = playReadyEncryptionResult.getSize();
		// For example, with 2000 bytes used and a 64-byte record, 2064 > 2048, so the 2000 bytes
		// become a fragment and the record starts a new buffer.
		if (buffer == null || (bufferUsed + chunkSize) > PlayReadySampleData.PLAYREADY_BUFFERSIZE)
		{
			if (buffer != null)
			{
				fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}
			
			buffer = new byte[PlayReadySampleData.PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}
		
		playReadyEncryptionResult.getBytes(buffer, bufferUsed);
		bufferUsed += chunkSize;
		
		count++;
		
		if (playReadyEncryptionResult.isSubSampleInfo())
			subSampleCount++;
	}

	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleFilePos)
	{
		PlayReadySampleInfo playReadySampleInfo = trak.getPlayReadySampleInfo(reader, sampleFilePos);
		// When the track returns no sample info, the sample is skipped and count does not change.
		if (playReadySampleInfo != null)
		{
			int chunkSize = playReadySampleInfo.getSize();
			if (buffer == null || (bufferUsed + chunkSize) > PlayReadySampleData.PLAYREADY_BUFFERSIZE)
			{
				if (buffer != null)
				{
					fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
					size += bufferUsed;
				}
				
				buffer = new byte[PlayReadySampleData.PLAYREADY_BUFFERSIZE];
				bufferUsed = 0;
			}
			
			playReadySampleInfo.getBytes(buffer, bufferUsed);
			bufferUsed += chunkSize;
			
			count++;
			
			if (playReadySampleInfo.isSubSampleInfo())
				subSampleCount++;
		}
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	
}
