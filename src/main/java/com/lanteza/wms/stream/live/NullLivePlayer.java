/*
 * Every method either does nothing or returns a neutral value, so a subclass overrides only the
 * calls it needs. It implements both the stream-facing and the engine-facing interface, so an
 * instance created by class name can be installed as the engine of MediaStreamLivePlay.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A player that sends nothing: the base of the players of repeated streams, which override the
 * play calls. It keeps the stream it plays for.
 */
public class NullLivePlayer implements IMediaStreamPlay, ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	/**
	 * Only stores its arguments; subclasses read them through the protected fields once init has
	 * run.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * The boolean play forms always return false and the int forms always return 0, whatever is
	 * passed.
	 */
	public boolean play()
	{
		return false;
	}

	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		return 0;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean doLookup)
	{
	}

	public void resetNoLookup()
	{
	}

	public void seek(int seek)
	{
	}

	public void pause(int stat, long pauseTime)
	{
	}

	public void pauseRaw(int stat, long pauseTime)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition)
	{
	}

	/**
	 * Does nothing here, unlike MediaStreamLivePlay's version, which can swap its engine.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * Length and size are both reported as 0 because nothing is played.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
