/*
 * Holds one data track's description (type, name, subtype, time scale, parent index, URL, extra
 * attributes), its quality levels and an ordered list of timed data entries, all guarded by a
 * monitor object passed in at construction. getDatas, getQualityLevels and getAttributes copy
 * under the lock, so callers can iterate the result without holding it. trimData drops entries
 * from the front and advances indexOffset, which keeps the absolute number of each remaining entry
 * unchanged across trims.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTrack
{
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private String type = null;
	private String name = null;
	private String subType = null;
	/**
	 * -1 marks the time scale as unset; the formatter writes it only when it is zero or above.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private String urlStr = null;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	/**
	 * Count of entries removed from the front so far; entry i of datas has absolute index
	 * indexOffset + i.
	 */
	private long indexOffset = 0;
	
	/**
	 * Replaced by the constructor's argument, so every method synchronizes on the caller-supplied
	 * monitor, which other objects may share.
	 */
	private Object lock = new Object();
	
	public SmoothStreamingDataTrack(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Copies the list and the offset inside one synchronized block so the pair stays consistent;
	 * reading them separately could pair a trimmed list with an old offset.
	 */
	public SmoothStreamingDataTrackDatas getDatas()
	{
		SmoothStreamingDataTrackDatas newDatas = new SmoothStreamingDataTrackDatas();
		synchronized(lock)
		{
			newDatas.datas.addAll(datas);
			newDatas.indexOffset = this.indexOffset;
		}
		return newDatas;
	}
	
	public void addData(SmoothStreamingDataTrackData data)
	{
		synchronized(lock)
		{
			this.datas.add(data);
		}
	}
	
	public int trimData()
	{
		return trimData(1);
	}
	/**
	 * Removes up to numToTrim entries from the head and returns how many were actually removed.
	 * Example: with 5 entries and offset 0, trimData(3) leaves 2 entries and offset 3 and returns
	 * 3; a further trimData(10) returns 2. A zero or negative numToTrim removes nothing.
	 */
	public int trimData(int numToTrim)
	{
		int skipCount = 0;
		synchronized(lock)
		{
			for(int i=0;i<numToTrim;i++)
			{
				if (datas.size() > 0)
				{
					datas.remove(0);
					indexOffset++;
					skipCount++;
				}
			}
		}
		
		return skipCount;
	}
	
	public int getDataSize()
	{
		synchronized(lock)
		{
			return datas.size();
		}
	}

	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized(lock)
		{
			qualityLevels.add(qualityLevel);
		}
	}
	
	public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized(lock)
		{		
			return qualityLevels.remove(qualityLevel);
		}
	}
	
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		List<SmoothStreamingDataTrackQualityLevel> newQualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
		synchronized(lock)
		{
			newQualityLevels.addAll(qualityLevels);
		}
		return newQualityLevels;
	}	
	
	public String getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}


	public void setType(String type)
	{
		synchronized(lock)
		{
			this.type = type;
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


	public String getSubType()
	{
		synchronized(lock)
		{
			return subType;
		}
	}


	public void setSubType(String subType)
	{
		synchronized(lock)
		{
			this.subType = subType;
		}
	}


	public long getTimeScale()
	{
		synchronized(lock)
		{
			return timeScale;
		}
	}


	public void setTimeScale(long timeScale)
	{
		synchronized(lock)
		{
			this.timeScale = timeScale;
		}
	}


	public String getParentStreamIndex()
	{
		synchronized(lock)
		{
			return parentStreamIndex;
		}
	}


	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized(lock)
		{
			this.parentStreamIndex = parentStreamIndex;
		}
	}


	public boolean isManifestOutput()
	{
		synchronized(lock)
		{
			return manifestOutput;
		}
	}


	public void setManifestOutput(boolean manifestOutput)
	{
		synchronized(lock)
		{
			this.manifestOutput = manifestOutput;
		}
	}


	public String getUrlStr()
	{
		synchronized(lock)
		{
			return urlStr;
		}
	}


	public void setUrlStr(String urlStr)
	{
		synchronized(lock)
		{
			this.urlStr = urlStr;
		}
	}


	/**
	 * Stores the given list itself, not a copy; later getQualityLevels calls copy from this list.
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		synchronized(lock)
		{
			this.qualityLevels = qualityLevels;
		}
	}
	
	public void setAttribute(String attrName, String attrValue)
	{
		synchronized(lock)
		{
			attributes.put(attrName, attrValue);
		}
	}
	
	public void removeAttribute(String attrName)
	{
		synchronized(lock)
		{
			attributes.remove(attrName);
		}
	}
	
	public Map<String, String> getAttributes()
	{
		Map<String, String> result = new HashMap<String, String>();
		synchronized(lock)
		{
			result.putAll(attributes);
		}
		return result;
	}

}
