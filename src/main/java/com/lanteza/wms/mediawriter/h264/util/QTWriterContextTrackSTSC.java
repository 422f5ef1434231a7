/*
 * Collects sample-to-chunk rows of 12 bytes: first chunk, samples per chunk and sample description
 * index, each written as 4 bytes. Rows fill the inherited block, and at 4096 rows (49152 bytes)
 * the block is flushed and refilled from row 0, while count keeps the total. The three append
 * fields are public and also have accessors; this class only stores them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 1024 * 4;
	public static final int BYTESPERROW = 12;
	
	public static final String TYPESTR = "";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	
	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, (currRow * bytesPerRow) + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, (currRow * bytesPerRow) + 8, 4);
		currRow++;
		count++;
		// The check runs after the increment, so the flush happens exactly when the last row slot
		// is filled.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.copyValueOf("", 41 * 39), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
