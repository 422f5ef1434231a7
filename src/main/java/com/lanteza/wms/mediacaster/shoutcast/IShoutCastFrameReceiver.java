/*
 * Receives what a SHOUTcast stream yields: headers, in-stream metadata, MP3 frames with their
 * rate, sample count and channels, AAC codec configuration and frames, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headers);
	public void onMetaData(Map<String, String> metaData);
	public void onFrameMP3(int frequency, int sampleCount, int channels, byte[] buffer, byte[] header, byte[] trailer);
	public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long offset);
	public void onFrameAAC(AACFrame frame, byte[] buffer, long offset);
	public void onTrim();
}
