/*
 * Builds a depacketizer by reflection from an item's class name. The plain form only calls init.
 * The form with an application instance also wraps the depacketizer in the classes listed under
 * WRAPPERS, then gives the outermost object the item's properties and init. A class that fails to
 * load or cast is logged and yields null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

public class RTPDePacketizerFactory
{
	// the item's property that names its wrappers (IRTPDePacketizerWrapper classes, comma-separated, innermost first)
	public static final String WRAPPERS = "dePacketizerWrappers";

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		IRTPDePacketizer dePacketizer = newInstance(item.getClassName());
		if (dePacketizer != null)
			dePacketizer.init(rtpContext, item);
		return dePacketizer;
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		IRTPDePacketizer dePacketizer = newInstance(item.getClassName());
		if (dePacketizer == null)
			return null;

		String wrappers = item.getProperties().getPropertyStr(WRAPPERS, null);
		if (wrappers != null)
		{
			// Each wrapper gets the result so far, so "A, B" gives B around A around the base;
			// names that are not wrappers are left out.
			for (String className : wrappers.split(","))
			{
				IRTPDePacketizer wrapper = newInstance(className.trim());
				if (wrapper instanceof IRTPDePacketizerWrapper)
				{
					((IRTPDePacketizerWrapper)wrapper).setDePacketizer(dePacketizer);
					dePacketizer = wrapper;
				}
			}
		}
		// Only the outermost object gets setProperties and init here.
		dePacketizer.setProperties(item.getProperties());
		dePacketizer.init(rtpContext, item);
		return dePacketizer;
	}

	private static IRTPDePacketizer newInstance(String className)
	{
		try
		{
			return (IRTPDePacketizer)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error("RTPDePacketizerFactory.createInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
