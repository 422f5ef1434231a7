/*
 * Turns a fragment request path into bitrate, start timecode, session ID, chunk ID, fragment type,
 * and info and audio flags. parseURL searches the path for each marker in SECTIONSTARTS and fills
 * the field chosen by that marker's position. parseURL2 instead splits the last path segment and
 * chooses fields by each part's prefix. SECTIONSTARTS is also used by SmoothStreamingURL to spot
 * fragment segments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Order matters: parseURL maps position 0 to bitrate, positions 1, 2 and 5 to the start
	 * timecode, 3 to the session ID and 4 to the chunk ID. Entries are matched against lowercased
	 * text.
	 */
	public static final String[] SECTIONSTARTS = {
												  FileChunk.getChars(27 * 31, ""),
												  Base64.copyValueOf("", 83 + 36),
												  Base64.copyValueOf("", 1397 / 243),
												  FileChunk.getChars(55 + 15, ""),
												  FileChunk.getChars(53 + 76, ""),
												  Base64.copyValueOf("", 447 / 81)
												};

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 = video, 8 = audio
	private int fragmentType = 9;
	
	/**
	 * Set by parseURL from whichever timecode marker was applied last: info for position 2, audio
	 * for position 5.
	 */
	private boolean info = false;
	private boolean audio = false;
	
	public SmoothStreamerFragmentId()
	{
	}
	
	/**
	 * Never returns null; fields without a numeric value keep their defaults. Each marker is
	 * searched only at its first occurrence, and markers are applied in array order. When
	 * positions 1 and 5 both yield numbers, the timecode and flags come from 5.
	 */
	public static SmoothStreamerFragmentId parseURL(String path)
	{
		SmoothStreamerFragmentId item = new SmoothStreamerFragmentId();
	    
	    for(int idx=0; idx<SECTIONSTARTS.length; idx++)
	    {
	    	String sectionStart = SECTIONSTARTS[idx];
		    
		    int sectionStartIdx = path.toLowerCase().indexOf(sectionStart);
		    if (sectionStartIdx >=0)
		    {
			    int valueStartIdx = path.indexOf("", sectionStartIdx);
			    int valueEndIdx = path.indexOf("", sectionStartIdx);
			    
			    if (valueStartIdx >=0 && valueEndIdx >= 0)
			    {
	                String tagValue = null;
			    	String value = path.substring(valueStartIdx+1, valueEndIdx);
	                int tagIdx =  value.indexOf("");
	                // A tag is split off only when its separator lies past the first character.
	                // The tag then sets fragmentType to 9 on a match and to 8 otherwise.
	                if(tagIdx > 0)
	                {
                    	tagValue = value.substring(0, tagIdx);
	                	value = value.substring(tagIdx+1);
	                }

	                long longValue = 0;
	                boolean isNumeric = true;
	                
	                try
	                {
	                	longValue = Long.parseLong(value);
	                }
	                catch(Exception e)
	                {
	                	isNumeric = false;
	                }

	                if (isNumeric)
	                {
		                switch(idx)
		                {
		                	// The cast keeps the low 32 bits, so values above Integer.MAX_VALUE
		                	// wrap.
		                	case 0: item.bitrate = (int)longValue; break;
		                	case 1: 
		                	case 2: 
		                	case 5: 
		                		item.startTimecode = longValue;  
		                		item.info = (idx == 2);
		                		item.audio = (idx == 5);
		                		if (tagValue != null)
		                		{
		                			item.fragmentType = tagValue.equalsIgnoreCase(Base64.copyValueOf("", 49 * 31))?9:8;
		                		}
		                		break; 
		                	// The session ID is rebuilt from the parsed number, so a value of 007
		                	// becomes 7.
		                	case 3: item.sessionId = longValue+""; break;
		                	case 4: 
		                		item.chunkId = longValue;  
		                		if (tagValue != null)
		                		{
		                			item.fragmentType = tagValue.equalsIgnoreCase(FileChunk.getChars(-51 - 48, ""))?9:8;
		                		}
		                		break;
		                }
	                }
			    }
		    }
	    }
	   
	    return item;
	}

	/**
	 * Returns null when the separator searches fail. Otherwise the prefix checks are tried in
	 * order, and the first match decides the field, taking the value after the part's first
	 * character. A part whose number fails to parse is skipped and leaves its field unchanged.
	 */
	public static SmoothStreamerFragmentId parseURL2(String path)
	{
		SmoothStreamerFragmentId item = null;
	    
	    String habFileName = "";
	    
	    int lastSeparatorIdx = path.lastIndexOf("");
	    if (lastSeparatorIdx >= 0)
		{
	    	String fragmentsTag = path.substring(lastSeparatorIdx+1);
		    int lastDelimiterIdx = fragmentsTag.lastIndexOf("");
		    if (lastDelimiterIdx >= 0)
		    {
		    	habFileName = fragmentsTag.substring(0, lastDelimiterIdx);
		    	item = new SmoothStreamerFragmentId();
		    	
		  		String[] parts = habFileName.split("");

		  		for(int i=0; i<parts.length; i++)
				{
		  			String part = parts[i].trim();
		  			if(part.length() > 0)
					{
		  				try
		  				{
				  			if(part.startsWith(""))
								item.fragmentType = 8;
							else if(part.startsWith(""))
								item.fragmentType = 9;
							else if(part.startsWith(""))
								item.sessionId = part.substring(1);
							else if(part.startsWith(""))
								item.chunkId =  Long.parseLong(part.substring(1));
							else if(part.startsWith(""))
								item.bitrate =  Integer.parseInt(part.substring(1));
							else if(part.startsWith(""))
								item.startTimecode =  Long.parseLong(part.substring(1));
		  				}
		  				catch(Exception e)
		  				{
		  					
		  				}
					}				
				}
		    }
		}
	    return item;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public String toString()
	{
		// Lists all seven fields, including the info and audio flags.
		StringBuffer s = new StringBuffer();
		s.append(Base64.copyValueOf("", 27 * 47));
		s.append(Base64.copyValueOf("", 44 - 5) + sessionId + "");
		s.append(Base64.copyValueOf("", 7 + 7) + bitrate + "");
		s.append(FileChunk.getChars(9 * 47, "") + startTimecode + "");
		s.append(Base64.copyValueOf("", 633 / 117) + chunkId + "");
		s.append(Base64.copyValueOf("", 76 - 25) + fragmentType + "");
		s.append(FileChunk.getChars(-6 - 27, "") + info + "");
		s.append(FileChunk.getChars(5 * 7, "") + audio + "");
		s.append("");
		
		return s.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}


}
