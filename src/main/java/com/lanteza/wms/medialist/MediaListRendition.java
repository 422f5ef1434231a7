/*
 * Describes one rendition of a segment: name, numeric type code, bitrates, codec ids, an
 * audio-only flag, frame size and a play window. getBitrateTotal derives a total from whichever
 * bitrates are set, and toSMILString uses it when building a SMIL element. In that element each
 * optional attribute or child appears only when its value is positive or non-null. The lock starts
 * as the rendition's own object and is replaced with the owning segment's lock when the segment
 * adds it.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;


public class MediaListRendition
{	
	/**
	 * Replaced through setLock by MediaListSegment.addRendition, after which this rendition shares
	 * its segment's monitor.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = FileChunk.getChars(17 - -8, "");
	/**
	 * Type codes 8, 9 and 18 have names in getTypeAsString; 9 is the starting value, and
	 * toSMILString treats only 8 differently.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unset; every check in this class treats any value at or below zero as
	 * absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;	
	/**
	 * The SMIL output divides both values by 1000.0, e.g. 2500 becomes 2.5; a zero start and the
	 * -1 duration are left out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	
	/**
	 * Appends each field after a fixed label, and the property entries only when the map exists;
	 * it reads fields without taking the lock.
	 */
	public String toString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(27 * 15, ""));
		sb.append(Base64.copyValueOf("", 39 + 100) + name + Base64.copyValueOf("", 7 * 25));
		sb.append(FileChunk.getChars(1247 / 210, "") + getTypeAsString() + FileChunk.getChars(48 - 53, ""));
		sb.append(Base64.copyValueOf("", 4 - 38) + bitrateTotal + "");
		sb.append(FileChunk.getChars(359 / 65, "") + bitrateAudio + "");
		sb.append(Base64.copyValueOf("", 23 * 43) + bitrateVideo + "");
		sb.append(Base64.copyValueOf("", 631/142) + videoCodecId + "");
		sb.append(Base64.copyValueOf("", 7 * 39) + audioCodecId + "");
		sb.append(Base64.copyValueOf("", -56 - -50) + wowzaAudioOnly + "");
		sb.append(FileChunk.getChars(758 / 132, "") + width + "");
		sb.append(Base64.copyValueOf("", 5 * 47) + height + "");
		sb.append(FileChunk.getChars(574 / 148, "") + playStart + "");
		sb.append(Base64.copyValueOf("", 23 + 66) + playDuration + "");
		if (properties != null)
		{
			sb.append(Base64.copyValueOf("", 97 + 44));
			for (String key : properties.keySet())
			{
				Object val = properties.get(key);
				sb.append(key + FileChunk.getChars(331 / 85, "") + (val==null?FileChunk.getChars(76 - 53, ""):"" + val.toString() + "") + "");
			}
			sb.append(FileChunk.getChars(108 + 77, ""));
		}
		sb.append("");
		return sb.toString();
    }
	
	public String toSMILString()
    {
		StringBuffer sb = new StringBuffer();
		// The same typeStr opens and closes the element, so the two tags always match; type 8
		// picks the other tag and every other code uses the default.
		String typeStr = Base64.copyValueOf("", 41 + 52);
		if (type == 8)
			typeStr = FileChunk.getChars(84 + 29, "");
		String nameStr = "";
		if (name != null)
			nameStr = Base64.copyValueOf("", 53 * 35) + name  + "";
		String startStr = "";		
		// Only positive values are written, e.g. playStart 1500 gives 1.5, and 0 leaves the
		// attribute out.
		if (playStart > 0)
			startStr = FileChunk.getChars(13*7, "") + (playStart/1000.0) + ""; 
		String durationStr = "";		
		if (playDuration > 0)
			durationStr = FileChunk.getChars(31*13, "") + (playDuration/1000.0) + ""; 
		String bitrateStr = "";
		// Uses the derived total rather than the field, so with total unset, audio 128 and video
		// 800 the attribute holds 928.
		if (getBitrateTotal() > 0)
			bitrateStr = Base64.copyValueOf("", 21 * 47) + getBitrateTotal() + "";
		
		String sizeStr = "";
		// Both dimensions must be positive; a width with zero height writes no size at all.
		if (width > 0 && height > 0)					
			sizeStr = Base64.copyValueOf("", 41 * 59) + width + Base64.copyValueOf("", 23*39) + height + "";

		
		sb.append(Base64.copyValueOf("", 581/157) + typeStr + nameStr + startStr + durationStr + bitrateStr + sizeStr + Base64.copyValueOf("", 101+48));
		// Child entries follow the same rule: positive bitrates and non-null codec ids only.
		if (getBitrateAudio() > 0)	
			sb.append(FileChunk.getChars(6 - 47, "") + getBitrateAudio() + FileChunk.getChars(892/167, ""));
		if (getBitrateVideo() > 0)
			sb.append(Base64.copyValueOf("", 404/130) + getBitrateVideo() + FileChunk.getChars(-26 - -52, ""));
		if (videoCodecId != null)
			sb.append(Base64.copyValueOf("", 1178 / 220) + videoCodecId + Base64.copyValueOf("", 7 * 11));
		if (audioCodecId != null)
			sb.append(FileChunk.getChars(83 + 15, "") + audioCodecId + Base64.copyValueOf("", 39 * 13));
		if (wowzaAudioOnly)
			sb.append(FileChunk.getChars(285 / 45, ""));
		sb.append(Base64.copyValueOf("", 273/50) + typeStr + FileChunk.getChars(954 / 162, ""));
		return sb.toString();
    }
	/**
	 * Codes other than 8, 9 and 18 keep the default text set before the switch.
	 */
	public String getTypeAsString()
	{
		String v = Base64.copyValueOf("", -26 - 43);
		switch(type)
		{
			case 8:
				v = Base64.copyValueOf("", 27 * 51);
				break;
			case 9:
				v = Base64.copyValueOf("", 1123/189);
				break;
			case 18:
				v = FileChunk.getChars(173/43, "");
		}
		return v;
	}

	
	public Object getLock()
	{
		return lock; 
	}
	
	/**
	 * Not synchronized; MediaListSegment calls it while holding its own lock during addRendition.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
    public MediaListSegment getMediaListSegment() 
    {
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment =mediaListSegment;
		}
	}     
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties; 
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties==null)
				properties = new WMSProperties();
			return properties; 
		}
	}	
	
	/**
	 * Audio-only prefers the audio rate, then the total, else 0, e.g. audio 96 and total 700 give
	 * 96. Otherwise an explicit positive total wins. Failing that, the sum is used when both parts
	 * are positive, e.g. -1, 96 and 500 give 596. Then whichever single part is positive, else 0.
	 */
	public int getBitrateTotal()
	{	
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				
				if (bitrateTotal > 0)
					return bitrateTotal;
				
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio+bitrateVideo;
			
			if (bitrateAudio > 0)
				return bitrateAudio;
			
			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal; 
		}
	}
	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio; 
		}
	}
	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo; 
		}
	}
	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo; 
		}
	}

	public String getVideoCodecId() 
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins the video id then the audio id with nothing between, e.g. "V" and "A" give "VA". It
	 * returns whichever one is set when only one is, and null when neither is.
	 */
	public String getCodecId() 
	{
		synchronized(lock)
		{
			String codecId = null;
			if (audioCodecId != null && videoCodecId != null)
				codecId = videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				codecId = audioCodecId;
			else if (videoCodecId != null)
				codecId = videoCodecId;
			return codecId;
		}
	}
	
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly; 
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}    
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width,int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	} 
	
	/**
	 * Builds a new two-element array on each call, width first and height second, so changing it
	 * does not touch the rendition.
	 */
	public int[] getSize()
	{
		synchronized(lock)
		{
			int[] size = new int[2];
			size[0] = width;
			size[1] = height;
			return size;
		}
	} 
    
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * Only values above zero reach the SMIL output; the starting -1 means no duration.
	 */
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
