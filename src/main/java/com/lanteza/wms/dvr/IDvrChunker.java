/*
 * Groups timecodes into chunk groups of a set duration, giving each group a start time and an
 * identifier.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);

	public int getChunkGroupDuration();

	public long calculateChunkGroupTime(long timecode);

	public void setChunkGroupDuration(int chunkGroupDuration);
}
