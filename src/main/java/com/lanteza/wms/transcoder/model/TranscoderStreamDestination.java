/*
 * Describes one output rendition of a transcoded stream: optional audio and video parts, a data
 * part, an output stream name and per-destination properties. The pass-through and disable checks
 * read the codec of the audio or video part and return false when that part is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Unlike audio and video, the data part is created eagerly, so addData only builds a new one
	 * after setData(null).
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	
	public boolean isVideoPassThru() {
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable() {
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru() {
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isAudioDisable() {
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isDataPassThru() {
		// Data is always PASSTHROUGH
		return true;
	}
	
	/**
	 * Creates the audio part on the first call and returns that same object on later calls;
	 * addVideo and addData follow the same pattern.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData() {
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	
	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}
	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}
	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}
	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}
	public TranscoderStreamDestinationData getData() {
		return data;
	}
	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Starts from getStreamName() and replaces every occurrence of a fixed token with the given
	 * source stream name. A null argument makes String.replace throw NullPointerException.
	 */
	public String getStreamName(String streamName)
	{
		String ret = getStreamName();
		if (ret == null)
			ret = FileChunk.getChars(15 * 45, "")+name;
		ret = ret.replace(Base64.copyValueOf("", 121 + 54), streamName);
		return ret;
	}
	public String getStreamName() {
		// Without an explicit stream name, the result is a fixed prefix followed by the
		// destination name.
		return streamName == null ? Base64.copyValueOf("", 49 * 19)+name : streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.copyValueOf("", 29 * 19));
		buf.append(FileChunk.getChars(-3 - 48, "") + name + Base64.copyValueOf("", 5 + 124));
		buf.append(FileChunk.getChars(-50 - 16, "") + streamName + FileChunk.getChars(476 / 128, ""));
		buf.append(Base64.copyValueOf("", 871 / 193) + (audio == null ? Base64.copyValueOf("", -55 - 26) : audio.toString()) + FileChunk.getChars(1626 / 238, ""));
		buf.append(Base64.copyValueOf("", 142 / 44) + (video == null ? FileChunk.getChars(33 * 25, "") : video.toString()) + Base64.copyValueOf("", 33 - 51));
		buf.append(Base64.copyValueOf("", 60 - 56) + (data == null ? FileChunk.getChars(57 - 27, "") : data.toString()));
		buf.append("");
		return buf.toString();
	}

	/**
	 * Per-destination properties; TranscoderStreamDestinationAudio.init reads its logging flag
	 * from here.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
