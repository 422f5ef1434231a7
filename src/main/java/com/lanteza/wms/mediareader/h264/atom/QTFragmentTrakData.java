/*
 * Collects one track's data from every fragment: per-sample durations, sizes, composition offsets
 * and sync sample numbers, plus per-chunk sample counts, description indexes and file offsets.
 * QTMediaContainer.flush merges these lists into the track's stbl tables. currentSample changes
 * only through incCurrentSample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample tables of one track gathered from all its fragments, in file order.
 */
public class QTFragmentTrakData
{
	long currentSample = 0;
	List<Integer> durations = new ArrayList<Integer>();
	List<Integer> sizes = new ArrayList<Integer>();
	List<Integer> ctts = new ArrayList<Integer>();
	List<Long> syncSamples = new ArrayList<Long>();
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[] {sampleCount, sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(fileOffset);
	}

	/**
	 * The byte count of the samples from the given sample on.
	 */
	long getSizeFrom(long sample)
	{
		long size = 0;
		// Sums the sizes from the given index to the end. For example, sizes 100, 200, 300
		// starting from sample 1 give 500, and a start at or past the end gives 0.
		for(int i=(int)sample;i<sizes.size();i++)
			size += sizes.get(i);
		return size;
	}
}
