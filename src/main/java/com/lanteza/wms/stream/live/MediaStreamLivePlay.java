/*
 * A fixed front for a swappable play engine: the stream always talks to this object, which passes
 * each call straight to livePlayer. init must run first, because every other method dereferences
 * livePlayer and initLiveStreamRepeating reads streams. After that, initLiveStreamRepeating may
 * replace the engine, and all later calls go to the replacement.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.OutputStream;

/**
 * The player of a stream that plays a live stream: it hands the play calls to a LivePlayer.
 */
public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Null until init runs. Only init and a successful initLiveStreamRepeating ever set it.
	 */
	protected ILivePlayer livePlayer = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// The default engine receives this object, so it can reach back to the front it serves.
		this.livePlayer = new LivePlayer(this);
		this.livePlayer.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public boolean play(IMediaStream stream)
	{
		return livePlayer.play(stream);
	}

	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		return livePlayer.play(out, playargs, amfData1, amfData2, time);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		return livePlayer.play(stream, out, playargs, amfData1, amfData2, time);
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}

	public void reset(boolean doLookup)
	{
		livePlayer.reset(doLookup);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void seek(int seek)
	{
		livePlayer.seek(seek);
	}

	public void pause(int stat, long pauseTime)
	{
		livePlayer.pause(stat, pauseTime);
	}

	public void pauseRaw(int stat, long pauseTime)
	{
		livePlayer.pauseRaw(stat, pauseTime);
	}

	public void setBufferTime(int bufferTime)
	{
		livePlayer.setBufferTime(bufferTime);
	}

	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.setName(name, srcPath, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition)
	{
		livePlayer.switchName(src, queryStr, ext, srcPath, playStart, playLen, playTransition);
	}

	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition)
	{
		livePlayer.stopName(src, queryStr, ext, dst, length, offset, transition);
	}

	/**
	 * When the vhost's packetizer item of the repeater names a repeater player class, that player takes the play calls
	 * from then on; it reads the packetizer and repeater names from the stream.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		// The definition is looked up under the repeater name, through the packetizer list of the
		// application instance's vhost.
		LiveStreamPacketizerItem item = streams.getAppInstance().getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamRepeaterName);
		// Returns quietly, keeping the current player, when no definition exists, the definition
		// is not a repeater, or it names no player class.
		if (item == null || !item.isRepeater() || item.getLiveRepeaterPlayerClass().length() == 0)
			return;

		try
		{
			// Class.newInstance needs a public no-argument constructor. A missing class, a failing
			// constructor or a class that is not an ILivePlayer all throw and land in the catch.
			ILivePlayer repeaterPlayer = (ILivePlayer)Class.forName(item.getLiveRepeaterPlayerClass()).newInstance();
			repeaterPlayer.init(parent, streams);
			// Assigned only after init returns, so a player whose init throws never replaces the
			// working one.
			livePlayer = repeaterPlayer;
		}
		catch (Exception e)
		{
			// On failure the previous player stays in place and only the error is logged, tagged
			// with the repeater name.
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating[" + liveStreamRepeaterName + "]: " + e.toString());
		}
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}

	public void close()
	{
		livePlayer.close();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}
}
