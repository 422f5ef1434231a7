/*
 * Keeps an ordered list of segments, an optional name and an optional property map, all guarded by
 * one lock object. addSegment hands that lock and a back-reference to each segment, so the list
 * and its segments synchronize on the same monitor. toString and toSMILString walk the segments
 * and join each segment's own text between fixed pieces. getSegment() returns a copy of the list
 * rather than the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{		
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Monitor for every synchronized accessor here; it is passed to each added segment, and
	 * getLock exposes it so callers can hold it across several calls.
	 */
	protected Object lock = new Object();	

	public String toString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-55 - -57, ""));
	
		sb.append(FileChunk.getChars(17 - 27, "") + name + FileChunk.getChars(-64 - 24, ""));
		// Properties are created only on demand through getProperties(true), so a null map means
		// none were set and the block is skipped.
		if (properties != null)
		{
			sb.append(Base64.copyValueOf("", 193/37));
			for (String key : properties.keySet())
			{
				Object val = properties.get(key);
				sb.append(key + FileChunk.getChars(39 * 19, "") + (val==null?Base64.copyValueOf("", 1097/224):"" + val.toString() + "") + "");
			}
			sb.append(FileChunk.getChars(1240/184, ""));
		}
		sb.append(Base64.copyValueOf("", 55 * 13));
		for (MediaListSegment segment : segments)
			sb.append(segment.toString() + "");
		sb.append("");
		sb.append("");
		return sb.toString();
    }
	
	public String toSMILString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-70, ""));
		for (MediaListSegment segment : segments)
			sb.append(segment.toSMILString());
		sb.append(Base64.copyValueOf("", 173));								
		return sb.toString();
    }
	
	
	/**
	 * Drops the segments and the property map but keeps the name; removed segments still hold this
	 * list's lock and back-reference.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Copies under the lock, so a caller can iterate the result while other threads add or remove
	 * segments.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			list.addAll(segments);
		}
		return list;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void addSegment(int index,MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends, e.g. with 3 segments index 5 puts the segment
			// at position 3; a negative index reaches ArrayList.add and throws
			// IndexOutOfBoundsException.
			if (index < segments.size())
				segments.add(index,segment);					
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			// Removes the first equal entry only; the segment's lock and back-reference are left
			// as they were.
			segments.remove(segment);
		}
	}
	
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index at or past the size returns null instead of throwing; a negative index
			// still reaches ArrayList.remove.
			if (segments.size() > index)
				segment = segments.remove(index);
		}	
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}		
		return segment;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}
	
	public Object getLock()
	{
		return lock; 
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
			// Creates the map lazily, so getProperties() keeps returning null until some caller
			// asks with create true.
			if (create && properties==null)
				properties = new WMSProperties();
			return properties; 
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
	
	
}
