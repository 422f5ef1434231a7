/*
 * Keeps media caster definitions by name in insertion order inside a synchronized map. Iterating
 * the returned map needs a lock on that map, as with any Collections.synchronizedMap view.
 */
package com.lanteza.wms.mediacaster;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = Collections.synchronizedMap(new LinkedHashMap<String, MediaCasterItem>());

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name gives null without a map lookup.
		return name == null ? null : mediaCasterDefs.get(name);
	}
}
