/*
 * Notifications that carry their ShoutCastReceiver: headers, metadata, and the sample rate,
 * channels and output size of MP3 or AAC encoding.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headers);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int outputSize);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int outputSize);
}
