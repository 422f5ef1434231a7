/*
 * Collects chunk offsets as 8-byte rows in the block inherited from the base class. When 4096 rows
 * are filled, the block is written out through flushBlock and the row index resets. The count
 * field keeps the running total across flushes. The append64Bit flag is only stored and read here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int	ROWSPERBLOCK	= 1024 * 4;
	public static final int	BYTESPERROW		= 8;

	public static final String TYPESTR = "stco";
	
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(63 * 63, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}


}
