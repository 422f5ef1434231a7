/*
 * Declares the player behind a media stream. init sets it up with its parent stream and the stream
 * map, and naming, play, seek, pause and reset calls then drive it until close or shutdown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public boolean play();
	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[]);
	public void startPlay();
	public void interruptPlay();
	public void reset(boolean doLookup);
	public void resetNoLookup();
	public void seek(int seek);
	public void pause(int stat, long pauseTime);
	public void pauseRaw(int stat, long pauseTime);
	public void setBufferTime(int bufferTime);
	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition);
	/**
	 * The parameter order differs from setName: here the query string comes second and the source
	 * path fourth.
	 */
	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition);
	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition);
	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
