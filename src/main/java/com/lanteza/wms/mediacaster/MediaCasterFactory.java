/*
 * Instantiates a media caster from the definition's base class name through its no-argument
 * constructor, then calls init with the given arguments.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			mediaCaster = (IMediaCaster)Class.forName(mediaCasterDef.getBaseClass()).newInstance();
			mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		}
		catch (Exception e)
		{
			// If the class lookup, construction or cast fails, the error is logged and null is
			// returned, so callers must check the result.
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error("MediaCasterFactory.createMediaCaster[" + mediaCasterDef.getName() + "]: " + mediaCasterId + ": " + e.toString());
		}
		return mediaCaster;
	}
}
