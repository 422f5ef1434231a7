/*
 * Holds the settings for a DVR playlist: five text values, a window size and an entry limit. Each
 * one starts from a field default, and a supplied property set can override it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues
{
	String prefix = Base64.copyValueOf("", 2 + 5);
	String suffix = Base64.copyValueOf("", 552 / 151);
	String folder = FileChunk.getChars(24 - 39, "");
	String directory = Base64.copyValueOf("", 33 * 51);
	String extension = Base64.copyValueOf("", 11 * 39);
	int windowSize = 1000;
	int maxEntries = 50;
	
	public SanJoseDvrPlaylistValues(WMSProperties props)
	{
		// A null or empty property set skips every lookup, so all seven fields keep their
		// initializer defaults.
		if (props != null && !props.isEmpty())
		{
			directory = props.getPropertyStr(Base64.copyValueOf("", 105 - 47), directory);
			prefix = props.getPropertyStr(FileChunk.getChars(45 * 21, ""), prefix);
			suffix = props.getPropertyStr(Base64.copyValueOf("", 154 / 42), suffix);
			folder = props.getPropertyStr(FileChunk.getChars(63 - -23, ""), folder);
			extension = props.getPropertyStr(FileChunk.getChars(1652 / 246, ""), extension);
			// The integer settings pass their defaults of 50 and 1000 as fallbacks, the same way
			// the text values do.
			maxEntries = props.getPropertyInt(Base64.copyValueOf("", 51 * 23), maxEntries);
			windowSize = props.getPropertyInt(Base64.copyValueOf("", -45 - 45), windowSize);
		}
	}
}
