/*
 * Receives a stream's play, pause, seek, publish, unpublish and stop actions; seek and play times
 * are doubles, while the pause time is a long.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double seekTime, double length, int playTransition);
	public void onPause(IMediaStream stream, boolean isPause, long pauseTime);
	public void onSeek(IMediaStream stream, double seekTime);
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onStop(IMediaStream stream);
}
