/*
 * An ordered list of PlaylistNode items with no locking of its own.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a file player plays one after the other.
 */
public class Playlist
{
	List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public PlaylistNode get(int index)
	{
		// Returns null for an index out of range instead of throwing.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public int size()
	{
		return nodes.size();
	}

	public void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public void clear()
	{
		nodes.clear();
	}

	public void remove(int index)
	{
		// Unlike get, an index out of range throws IndexOutOfBoundsException from the ArrayList.
		nodes.remove(index);
	}
}
