/*
 * Holds a packetizer class name. On each getInstance call it loads that class by reflection,
 * creates a new instance through its no-argument constructor and initializes it with the given
 * application instance and session. Any failure is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String packetizerClass)
	{
		className = packetizerClass;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.copyValueOf("", 59 * 3)+ex.toString());
		}
		return packetizer;
	}
}
