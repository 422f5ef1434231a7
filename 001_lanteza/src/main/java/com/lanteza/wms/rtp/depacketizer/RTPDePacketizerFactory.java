package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

public class RTPDePacketizerFactory
{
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
