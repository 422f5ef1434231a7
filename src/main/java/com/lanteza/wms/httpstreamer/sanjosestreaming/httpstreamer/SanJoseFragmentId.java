/*
 * Parses a fragment request URL into session id, bitrate, start timecode, segment and fragment
 * numbers, and optional play start and duration. With useEncoding, the text after the last
 * delimiter is split into a segment part and a fragment part whose numbers follow a fixed-length
 * prefix. The remaining path loses trailing delimiters, and a portion of its last element is split
 * into fields told apart by prefix. Any field that is absent or fails to parse keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means no play duration was given.
	 */
	private long playDuration = -1;
	
	public static SanJoseFragmentId parseURL(String URL, boolean useEncoding)
	{
		SanJoseFragmentId streamingURL = null;
		
		streamingURL = new SanJoseFragmentId();

		if ( useEncoding)
		{
			// split off the segment/fragment part
			int segt = URL.lastIndexOf(""); 
			// Without the delimiter the object is returned with defaults only, and the path fields
			// are not parsed.
			if (segt < 0)
				return streamingURL;

			String IISinfo = URL.substring(segt + 1).trim();
			URL = URL.substring(0, segt);
			String[] iisinfoparts = IISinfo.split(Base64.copyValueOf("", 1105/212));
			if (iisinfoparts.length >= 1 && iisinfoparts[0].length() > 3)
			{
				try
				{
					// Segment digits start after three characters and fragment digits after four;
					// a parse failure leaves the value at 0.
					String segStr = iisinfoparts[0].substring(3);
					streamingURL.segmentId = Long.parseLong(segStr);
				}
				catch (Exception e)
				{
				}
			}
			if (iisinfoparts.length >= 2 && iisinfoparts[1].length() > 3)
			{
				try
				{
					String fraStr = iisinfoparts[1].substring(4);
					streamingURL.fragmentId = Long.parseLong(fraStr);
				}
				catch (Exception e)
				{
				}
			}
		}

		// remove trailing separators
		while (URL.length() != 0 && URL.endsWith(""))
		{
			URL = URL.substring(0, URL.lastIndexOf(""));
		}

		// split appInstance
		int appt = URL.lastIndexOf("");
		if (appt >= 0)
		{
			String appStr = URL.substring(appt + 1);
			 
			appt = appStr.lastIndexOf("");
			if (appt >= 0)
			{
				appStr = appStr.substring(0, appt);
				String[] parts = appStr.split("");
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						try
						{
							// Prefixes are tested in order and the first match decides the field;
							// session id, bitrate and start timecode skip one character, play
							// start and play duration skip two.
							if (part.startsWith(""))
							{
								streamingURL.sessionId = part.substring(1);
							}
							else if (part.startsWith(""))
							{
								streamingURL.bitrate = Integer.parseInt(part.substring(1));
							}
							else if (part.startsWith(""))
							{
								streamingURL.startTimecode = Long.parseLong(part.substring(1));
							}
							else if (part.startsWith(FileChunk.getChars(-45 - -21, "")))
							{
								streamingURL.playStart = Long.parseLong(part.substring(2));
							}
							else if (part.startsWith(Base64.copyValueOf("", 51*31)))
							{
								streamingURL.playDuration = Long.parseLong(part.substring(2));
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return streamingURL;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Lists the parsed fields except play start and play duration.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-20 - -32, ""));
		sb.append(Base64.copyValueOf("", 20-59) + sessionId + "");
		sb.append(FileChunk.getChars(33+59, "") + bitrate + "");
		sb.append(FileChunk.getChars(122-47, "") + segmentId + "");
		sb.append(Base64.copyValueOf("", 109+43) + fragmentId + "");
		sb.append(FileChunk.getChars(314/78, "") + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

}
