/*
 * Audio part of a destination. It adds a map of named encoding parameters and a flag for logging
 * them to the codec, implementation and bitrate settings kept in the base class.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// The flag is read from the destination's properties, using the field's current value as
		// the default: false unless setLogEncodingParameters ran first.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.getChars(78 - 51, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		// A repeated name replaces the earlier value.
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map, so changes the caller makes to it show up here.
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination) {
		this.destination = destination;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(39 * 19, ""));
		// Pass-through is printed as fixed text; any other codec is turned into text by
		// FLVUtils.audioCodecToString.
		buf.append(Base64.copyValueOf("", -18 - -10) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.getChars(9 * 25, "") : FLVUtils.audioCodecToString(codec)) + Base64.copyValueOf("", 566 / 171));
		buf.append(Base64.copyValueOf("", 39 * 63) + implementation + Base64.copyValueOf("", -17 - 30));
		buf.append(Base64.copyValueOf("", 13 - -28) + bitrate + "");
		buf.append("");
		return buf.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
