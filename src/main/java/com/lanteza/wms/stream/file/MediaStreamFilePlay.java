/*
 * Wraps one Playlist and one PlaylistPlayer that are created together in init. Playlist edits in
 * setName and stopName happen here under the parent stream's lock. Play, seek, pause, switch,
 * length and shutdown calls go straight to the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The player of a stream that plays files: it keeps the stream's playlist, which each play
 * request resets or extends, and hands the play calls to a PlaylistPlayer over that playlist.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Created with this object and handed to the PlaylistPlayer in init, so edits made here act on
	 * the same Playlist object the player received.
	 */
	protected Playlist playlist = new Playlist();
	/**
	 * Null until init, so init must come before any call that uses the player.
	 */
	protected PlaylistPlayer player = null;
	/**
	 * Always true; nothing here changes it.
	 */
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.player = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public boolean play()
	{
		return player.play();
	}

	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		return player.play(parent, out, playargs, amfData1, amfData2, time);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void reset(boolean doLookup)
	{
		player.reset(doLookup);
	}

	public void resetNoLookup()
	{
		player.reset(false);
	}

	public void seek(int seek)
	{
		player.seek(seek);
	}

	public void pause(int stat, long pauseTime)
	{
		player.pause(stat, pauseTime);
	}

	public void pauseRaw(int stat, long pauseTime)
	{
		player.pauseRaw(stat, pauseTime);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	/**
	 * A play with reset 1 or 3 starts a new playlist; 0 or 2 adds the item to the playlist.
	 */
	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Locks on the parent stream, so these edits are serialized with any other code that
		// synchronizes on the same stream.
		synchronized(parent)
		{
			// srcPath is not stored. The node keeps playTransition as its play reset value.
			if (playTransition == 1 || playTransition == 3)
				playlist.clear();
			playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
		}
	}

	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition)
	{
		player.switchName(src, queryStr, ext, srcPath, playStart, playLen, playTransition);
	}

	/**
	 * Drops the items of that name that are still to come; the item playing first stays.
	 */
	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition)
	{
		synchronized(parent)
		{
			// Walks backward so that removing an item does not shift the indexes still to be
			// visited. The loop stops before index 0, and a null src removes nothing.
			for(int i=playlist.size()-1;i>0;i--)
			{
				if (src != null && src.equals(playlist.get(i).getName()))
					playlist.remove(i);
			}
		}
	}

	/**
	 * Files are not repeated from a live packetizer; the stream keeps the names itself.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * Does the same as shutdown.
	 */
	public void close()
	{
		player.shutdown();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
