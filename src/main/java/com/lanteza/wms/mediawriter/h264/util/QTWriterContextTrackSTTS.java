/*
 * Run-length encodes sample durations into 8-byte rows, each holding a 4-byte repeat count and a
 * 4-byte duration. flush must be called after the last addDuration to write the pending run. The
 * shared block is written out every 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int	ROWSPERBLOCK	= 1024 * 4;
	public static final int	BYTESPERROW		= 8;

	public static final String TYPESTR = "";

	private boolean firstDuration = true;
	private long lastDuration = 0;
	private long sameDurationCount = 0;
	
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack trackContext)
	{
		super(trackContext, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Writes the run still held in lastDuration and sameDurationCount, then resets firstDuration
	 * so the next addDuration starts a new run.
	 */
	@Override
	public void flush()
	{
		BufferUtils.longToByteArray(sameDurationCount, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(lastDuration, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(69 + 116, ""), currRow * bytesPerRow);
			currRow = 0;
		}
		firstDuration = true;
	}

	/**
	 * Example: durations 10, 10, 10, 20 build a run of three 10s. The 20 writes row (3, 10) and
	 * starts run (1, 20), which only flush writes.
	 */
	public void addDuration(long duration)
	{
		if (firstDuration)
		{
			lastDuration = duration;
			sameDurationCount = 1;
			firstDuration = false;
		}
		else if (duration != lastDuration)
		{
			BufferUtils.longToByteArray(sameDurationCount, block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(lastDuration, block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(48 - -56, ";=>8"), currRow * bytesPerRow);
				currRow = 0;
			}
			lastDuration = duration;
			sameDurationCount = 1;
		}
		else
			sameDurationCount++;
	}
	
	
}
