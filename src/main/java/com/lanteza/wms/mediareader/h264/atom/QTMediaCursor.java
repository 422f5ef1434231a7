/*
 * Expands a track's run-length sample tables into flat per-sample arrays once, in the constructor,
 * so that later lookups by sample number are plain array reads. times holds decode times in track
 * timescale units, and fileLocs holds each sample's byte offset. keySamples holds 0-based sync
 * sample numbers, which Arrays.binarySearch needs in ascending order. sample is the current
 * position: only moveToSample sets it, and the argument-free getFileLoc and getSize read it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

/**
 * The samples of one track, read off its sample tables (stts, stsz, stsc, stco/co64, stss, ctts):
 * per sample its decode time, size, file location, sample description and composition offset,
 * plus the list of key samples.
 */
public class QTMediaCursor
{
	/**
	 * This default stays when the mdia timescale is not positive.
	 */
	long timescale = 1000;
	int sampleCount = 0;
	long[] times = null;
	int[] sizes = null;
	long[] fileLocs = null;
	int[] sampleDescs = null;
	int[] cttsOffsets = null;
	long[] keySamples = null;
	long totalSize = 0;
	int sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();

		IFastIntBuffer stts = stbl.getTimeToSample();
		IFastIntBuffer stsz = stbl.getSampleSizes();
		// The sample count comes from stsz when present, otherwise from the sum of the stts run
		// counts. With neither table it is 0 and every array is empty.
		if (stsz != null)
			sampleCount = stsz.size();
		else if (stts != null)
		{
			for(int i=0;i<stts.size();i++)
				sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		}

		times = new long[sampleCount];
		sizes = new int[sampleCount];
		fileLocs = new long[sampleCount];
		sampleDescs = new int[sampleCount];

		int idx = 0;
		long time = 0;
		// Decode time is the running sum of earlier durations. For example, runs {3, 1000} and {1,
		// 500} give times 0, 1000, 2000, 3000.
		for(int i=0;stts!=null && i<stts.size();i++)
		{
			int count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			int duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			for(int j=0;j<count && idx<sampleCount;j++)
			{
				times[idx++] = time;
				time += duration;
			}
		}
		// Samples beyond the stts runs repeat the last time instead of staying 0.
		while(idx < sampleCount)
			times[idx++] = time;

		for(int i=0;i<sampleCount;i++)
		{
			// Without a per-sample stsz, every sample takes the fixed sample size.
			sizes[i] = stsz != null ? stsz.get(i, 0) : (int)stbl.getSampleSize();
			totalSize += sizes[i];
		}

		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer stco = stbl.getChunkOffsets();
		int chunkCount = stco == null ? 0 : stco.size();
		idx = 0;
		for(int i=0;stsc!=null && i<stsc.size() && idx<sampleCount;i++)
		{
			int firstChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
			// An stsc row covers chunks up to one before the next row's first chunk, and the last
			// row runs to the final chunk in stco.
			int lastChunk = (i+1) < stsc.size() ? stsc.get(i+1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : chunkCount;
			int perChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			// Descriptions are stored 0-based, and an index of 0 in the table is clamped to 0.
			int desc = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1;
			for(int chunk=firstChunk;chunk<=lastChunk && idx<sampleCount;chunk++)
			{
				long loc = stco.get(chunk-1, 0);
				// Samples in a chunk are contiguous, so each location is the chunk offset plus the
				// sizes of the earlier samples in that chunk. For example, a chunk at 4000 with
				// sizes 100 and 200 gives 4000 and 4100.
				for(int j=0;j<perChunk && idx<sampleCount;j++)
				{
					fileLocs[idx] = loc;
					sampleDescs[idx] = desc < 0 ? 0 : desc;
					loc += sizes[idx];
					idx++;
				}
			}
		}

		IFastIntBuffer ctts = stbl.getCttsValues();
		if (ctts != null)
		{
			// Offsets exist only when there is a ctts table; without one getCTTS returns 0 for
			// every sample.
			cttsOffsets = new int[sampleCount];
			idx = 0;
			for(int i=0;i<ctts.size();i++)
			{
				int count = ctts.get(i, QTAtomstbl.CTTS_COUNT);
				int offset = ctts.get(i, QTAtomstbl.CTTS_DURATION);
				for(int j=0;j<count && idx<sampleCount;j++)
					cttsOffsets[idx++] = offset;
			}
		}

		IFastLongBuffer stss = stbl.getSyncSamples();
		if (stss != null)
		{
			keySamples = new long[stss.size()];
			for(int i=0;i<keySamples.length;i++)
				keySamples[i] = stss.get(i, 0) - 1;
		}
	}

	public boolean moveToSample(long sampleNumber)
	{
		// An out-of-range number leaves the current sample unchanged.
		if (sampleNumber < 0 || sampleNumber >= sampleCount)
			return false;
		sample = (int)sampleNumber;
		return true;
	}

	public long getFileLoc()
	{
		return fileLocs[sample];
	}

	public long getSize()
	{
		return sizes[sample];
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public long getTimecode(long sampleNumber)
	{
		return times[(int)sampleNumber];
	}

	public int getSize(long sampleNumber)
	{
		return sizes[(int)sampleNumber];
	}

	public long getFileLoc(long sampleNumber)
	{
		return fileLocs[(int)sampleNumber];
	}

	public int getSampleDesc(long sampleNumber)
	{
		return sampleDescs[(int)sampleNumber];
	}

	public int getCTTS(long sampleNumber)
	{
		return cttsOffsets == null ? 0 : cttsOffsets[(int)sampleNumber];
	}

	/**
	 * The last sample that starts at or before the timecode (in track units), -1 with no samples.
	 */
	public long timecodeToSample(long timecode)
	{
		// A binary search over the ascending times. For example, times 0, 1000, 2000 and timecode
		// 1500 give sample 1, and a timecode before every sample still gives 0.
		int lo = 0, hi = sampleCount - 1, found = sampleCount > 0 ? 0 : -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (times[mid] <= timecode)
			{
				found = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return found;
	}

	public boolean isKeySample(long sampleNumber)
	{
		// No stss means every sample is a key sample.
		return keySamples == null || Arrays.binarySearch(keySamples, sampleNumber) >= 0;
	}

	public int getKeyFrameCount()
	{
		// Without stss every sample counts as a key frame, so an index and its sample number
		// coincide.
		return keySamples == null ? sampleCount : keySamples.length;
	}

	public long getKeyFrameSample(int index)
	{
		return keySamples == null ? index : keySamples[index];
	}

	/**
	 * direction 1: the key sample at or before the sample, 2: at or after it, 3: the nearer one.
	 */
	public long findKeySample(long sampleNumber, int direction)
	{
		if (sampleCount <= 0)
			return -1;
		if (keySamples == null)
			return Math.max(0, Math.min(sampleNumber, sampleCount - 1));
		if (keySamples.length == 0)
			return -1;
		int pos = Arrays.binarySearch(keySamples, sampleNumber);
		// An exact hit returns that sample whatever the direction.
		if (pos >= 0)
			return keySamples[pos];
		// On a miss, binarySearch returns -(insertion point) - 1, so after indexes the first key
		// sample above the number. prev and next are -1 where no key sample lies on that side.
		int after = -pos - 1;
		long prev = after > 0 ? keySamples[after - 1] : -1;
		long next = after < keySamples.length ? keySamples[after] : -1;
		switch (direction)
		{
		case 2:
			// When no key sample lies on the asked side, the one on the other side is returned.
			return next >= 0 ? next : prev;
		case 3:
			if (prev < 0)
				return next;
			if (next < 0)
				return prev;
			// Ties go to the earlier key sample. For example, with keys 10 and 20, sample 15 gives
			// 10.
			return (sampleNumber - prev) <= (next - sampleNumber) ? prev : next;
		default:
			return prev >= 0 ? prev : next;
		}
	}
}
