/*
 * Keeps a stream's data tracks in a list guarded by a lock that the creator supplies. Every read
 * and write synchronizes on that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live stream, guarded by the stream's manifest lock.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addDataTrack(SmoothStreamingDataTrack dataTrack)
	{
		synchronized(lock)
		{
			dataTracks.add(dataTrack);
		}
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			// Returns a snapshot copy, so callers can iterate it without the lock. Tracks added
			// later do not appear in it.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}
