/*
 * Keeps a group id, a name, the stream names in the order they were added and an optional
 * MediaList; duplicate names are kept.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named group of stream names (the renditions of one adaptive stream), kept by the MediaStreamMap.
 */
public class MediaStreamMapGroup
{
	/**
	 * Stays -1 until setId is called.
	 */
	protected long id = -1;
	protected String name = null;
	protected List<String> names = new ArrayList<String>();
	protected MediaList mediaList = null;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void add(String streamName)
	{
		names.add(streamName);
	}

	/**
	 * The live list, so changes made by callers change the group.
	 */
	public List<String> getNames()
	{
		return names;
	}

	/**
	 * Adds into the caller's set, where duplicate names collapse.
	 */
	public void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/**
	 * Name "g" with names a and b gives "g:[a, b]" through the list's toString; the id and the
	 * media list are left out.
	 */
	public String toHashString()
	{
		return name + ":" + names;
	}
}
