/*
 * Collects sample sizes as 4-byte rows, flushing the inherited block every 4096 rows. It also
 * tracks whether every size equals the first one seen.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int	ROWSPERBLOCK	= 1024 * 4;
	public static final int	BYTESPERROW		= 4;

	public static final String TYPESTR = "";

	private boolean allSameSize = true;
	private long fixedSize = -1;
	
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// Stays false until at least one size has been added, because fixedSize is -1 until then,
		// even if setIsAllSameSize(true) was called.
		return allSameSize && (fixedSize != -1);
	}
	
	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// Example: sizes 100, 100, 120 set fixedSize to 100 and clear allSameSize on the third
		// call. Every size is still written to the block either way.
		if(fixedSize == -1)
			fixedSize = size;
		else
		{
			if(fixedSize != size)
				allSameSize = false;
		}
		BufferUtils.longToByteArray(size, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(39 - -13, ""), currRow * bytesPerRow);
			currRow = 0;
		}				
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
