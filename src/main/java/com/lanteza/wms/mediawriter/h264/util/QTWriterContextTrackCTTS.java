/*
 * Run-length encodes per-sample composition offsets into 8-byte rows holding the run length and
 * then the offset, 4 bytes each. A row is written when the offset changes, and the last run is
 * written on flush. For example, offsets 0, 0, 1000, 1000, 1000 give the row (2, 0) and then (3,
 * 1000).
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase{

	public static final int ROWSPERBLOCK = 4096;	
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean startNewRun = true;
	private long runOffset = 0;
	private long runLength = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track){
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}
	
	/**
	 * Looks only at rows already written, so it reflects the last run only after flush; a single
	 * row means all samples share runOffset.
	 */
	public boolean isAllZero(){
		boolean allZero = true;
		if(count <= 0){
			return true;
		}else if(count == 1){
			if(runOffset != 0){
				allZero = false;
			}
		}else{
			allZero = false;
		}
		return allZero;
	}

	@Override
	public void flush(){
		// With no samples and no rows written, nothing is added.
		if(count > 0 || runOffset != 0)
		{
			BufferUtils.longToByteArray(runLength,  block, (currRow * bytesPerRow) + 0,4);
			BufferUtils.longToByteArray(runOffset,  block, (currRow * bytesPerRow) + 4,4);
			
			currRow++;
			count++;
			
			if(currRow >= rowsPerBlock){
				flushBlock(block, FileChunk.getChars(103, "$<=9"), currRow * bytesPerRow);
				currRow = 0;
			}
			
			startNewRun = true;
		}
	}
	
	/**
	 * Each sample either extends the open run or closes it; a full block of 4096 rows is spilled
	 * to the temporary file.
	 */
	public void addOffset(long offset)
	{
		if(startNewRun)
		{
			runOffset = offset;
			runLength = 1;
			startNewRun = false;
		}
		else
		{
			if(offset != runOffset)
			{
				BufferUtils.longToByteArray(runLength,  block, (currRow * bytesPerRow) + 0,4);
				BufferUtils.longToByteArray(runOffset,  block, (currRow * bytesPerRow) + 4,4);
				
				currRow++;
				count++;
				
				if(currRow >= rowsPerBlock){
					flushBlock(block, FileChunk.getChars(525, ""), currRow * bytesPerRow);
					currRow = 0;
				}
				
				runOffset = offset;
				runLength = 1;
			}
			else
			{
				runLength++;
			}
		}
	}
}
