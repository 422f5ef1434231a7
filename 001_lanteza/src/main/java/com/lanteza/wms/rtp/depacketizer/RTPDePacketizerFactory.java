package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

public class RTPDePacketizerFactory
{
	// application RTP property: comma separated IRTPDePacketizerWrapper classes put around each depacketizer
	public static final String PROP_WRAPPERS = "rtpDePacketizerWrappers";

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

		String wrappers = appInstance == null ? null : appInstance.getRTPProperties().getPropertyStr(PROP_WRAPPERS, null);
		if (wrappers != null)
		{
			for (String wrapperClass : wrappers.split(","))
			{
				if (wrapperClass.trim().length() == 0)
					continue;
				IRTPDePacketizer wrapper = newInstance(wrapperClass.trim());
				if (wrapper instanceof IRTPDePacketizerWrapper)
				{
					((IRTPDePacketizerWrapper)wrapper).setDePacketizer(dePacketizer);
					dePacketizer = wrapper;
				}
			}
		}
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
