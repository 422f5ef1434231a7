/*
 * Collects sync-sample numbers, each as a 4-byte row. After 4096 rows the block is flushed and
 * reused from its start, while count keeps growing across flushes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int	ROWSPERBLOCK	= 1024 * 4;
	public static final int	BYTESPERROW		= 4;

	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.copyValueOf("", -6 - 60), currRow * bytesPerRow);
			currRow = 0;
		}
	}	

}
