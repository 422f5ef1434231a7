/*
 * Keeps store definitions keyed by name. getDvrStoreDefs returns the live map, which callers fill
 * and change directly. getDvrStoreNames returns a copy of the keys in HashMap order, which is
 * unspecified.
 */
package com.lanteza.wms.dvr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<>();
	
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return this.dvrStoreDefs;
	}
	
	public List<String> getDvrStoreNames()
	{
		return new ArrayList<>(this.dvrStoreDefs.keySet());
	}
	
	public boolean containsDvrStoreDef(String _name)
	{
		return this.dvrStoreDefs.containsKey(_name);
	}

	public DvrStoreItem getDvrStoreDef(String _name)
	{
		return this.dvrStoreDefs.get(_name);
	}
}
