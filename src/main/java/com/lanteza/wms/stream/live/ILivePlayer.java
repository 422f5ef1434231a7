/*
 * Lets the live stream player swap its engine at runtime. MediaStreamLivePlay forwards every call
 * to the implementation it holds: either the one it builds itself or a repeater player loaded by
 * class name, with NullLivePlayer as the do-nothing base.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The live play engine that a live stream player hands its calls to.
 */
public interface ILivePlayer
{
	/**
	 * MediaStreamLivePlay calls this right after creating a player and before passing it any other
	 * call. It gives the player the stream it plays for and that stream's map.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[]);
	public int play(OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[]);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void pause(int on, long timecode);
	public void pauseRaw(int on, long timecode);
	public void seek(int offset);
	public void setBufferTime(int clientBufferTime);
	/**
	 * setName, switchName and stopName share one argument list, so callers pass the same seven
	 * values to each.
	 */
	public void setName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition);
	public void switchName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition);
	public void stopName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void interruptPlay();
	public void reset(boolean needsQueue);
	public void resetNoLookup();
	public double length();
	public long size();
	public void updateLoggingValues();
	public void close();
	public void shutdown();
}
