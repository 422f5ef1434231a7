/*
 * Stores the finished fragments of one track in a TreeMap keyed by start timecode, so the oldest
 * and newest are the first and last entries. Fragments are added and the oldest are trimmed, while
 * readers query time ranges, media info and bytes. Every access to the map holds the shared lock,
 * which getLock exposes so callers can hold it across several calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video) of a live stream, by start timecode (100 ns units),
 * trimmed to the buffer window.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment added under an existing start timecode replaces the earlier one.
			fragments.put(Long.valueOf(startTimecode), fragment);
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	/**
	 * Drops the oldest fragments that start before minTrimLimit while the rest still span the buffer
	 * duration (in ms) and hold the minimum fragment count.
	 */
	public void trim(long minTrimLimit)
	{
		// The buffer duration is in milliseconds; multiplying by 10000 converts it to the 100 ns
		// units of the timecodes, so 10000 ms becomes 100,000,000.
		long targetDuration = smoothBufferTargetDuration * 10000L;
		synchronized(lock)
		{
			// At least max(1, min count) fragments stay, which also ensures the second entry read
			// below exists.
			while (fragments.size() > Math.max(1, smoothBufferMinFragmentCount))
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				SmoothStreamingFragment second = fragments.higherEntry(fragments.firstKey()).getValue();
				// The first fragment goes only if it starts before minTrimLimit and the span from
				// the second fragment's start to the last one's stop still covers the target. With
				// 2 s fragments from 0 to 12 s and a 10 s target, dropping the first leaves 10 s,
				// so it goes. Dropping the next would leave only 8 s, so the loop stops.
				if (first.getStartTimecode() >= minTrimLimit || fragments.lastEntry().getValue().getStopTimecode() - second.getStartTimecode() < targetDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// Returns -1 when the map is empty.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// The span runs from the oldest start to the newest stop, including any gaps; it is 0
			// when the map is empty.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	/**
	 * Start, stop and duration of the fragments, or null while there are fewer than minFragmentCount.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			// Returns null both when the map is empty and when it holds fewer than
			// minFragmentCount, so callers can wait until enough fragments exist.
			if (fragments.isEmpty() || fragments.size() < minFragmentCount)
				return null;
			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			return new long[] {start, stop, stop - start};
		}
	}

	/**
	 * Start and stop of each fragment that lies within [startTimecode, stopTimecode].
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Below the minimum, an empty list is returned, not null.
			if (fragments.size() < minFragmentCount)
				return timeInfo;
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// Only fragments lying wholly inside the range are listed, in start order.
				if (fragment.getStartTimecode() >= startTimecode && fragment.getStopTimecode() <= stopTimecode)
					timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return timeInfo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Media info comes from the newest fragment, so a change in the stream shows as soon
			// as its first fragment is added.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean isInfo)
	{
		return getFragmentBytes(timecode, isInfo, 0);
	}

	/**
	 * The bytes of the fragment that starts at timecode (or within tolerance of it): the whole fragment, or
	 * for an info request only its moof box.
	 */
	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean isInfo, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(Long.valueOf(timecode));
			// An exact match is tried first. Otherwise the nearest earlier start within tolerance
			// wins over a later one.
			if (fragment == null && tolerance > 0)
			{
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(Long.valueOf(timecode));
				if (floor != null && timecode - floor.getKey().longValue() <= tolerance)
					fragment = floor.getValue();
				else if (ceiling != null && ceiling.getKey().longValue() - timecode <= tolerance)
					fragment = ceiling.getValue();
			}
		}
		// The bytes are read after the lock is released. The fragment object found stays usable
		// even if trim removes it from the map meanwhile.
		if (fragment == null)
			return null;
		if (!isInfo)
			return fragment.getFragmentList();

		RTPPacketFragmentList infoList = new RTPPacketFragmentList();
		// The first element holds the header, and its first four bytes give the moof size. The
		// info reply therefore covers only the moof box, without the mdat header or the media.
		RTPPacketFragment header = fragment.getFragmentList().getFragments().get(0);
		int moofSize = BufferUtils.byteArrayToInt(header.getBuffer(), header.getOffset(), 4);
		infoList.addPacketFragment(new RTPPacketFragment(header.getBuffer(), header.getOffset(), moofSize));
		return infoList;
	}

	public int getType()
	{
		return type;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
