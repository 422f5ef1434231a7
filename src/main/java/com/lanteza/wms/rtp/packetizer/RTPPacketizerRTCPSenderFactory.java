/*
 * Creates the RTCP sender for a packetizer, using a class named in the application's RTP
 * properties or, when none is named, RTPPacketizerRTCPSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession session, IRTPPacketizer packetizer)
    {
		IRTPPacketizerRTCPSender rtcpSender = null;
    	try
    	{
			String className = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(117 + 81, ""), null);
			
			if(className != null)
			{
				try
				{
					// Loaded by reflection, which needs a no-argument constructor and the
					// IRTPPacketizerRTCPSender type; any failure leaves rtcpSender null.
					Class<?> cls = Class.forName(className);
        			if (cls != null)
        				rtcpSender = (IRTPPacketizerRTCPSender)cls.newInstance();
				}
				catch(Exception e){}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
        	// init runs only on a created sender; a null result is logged with the class name and
        	// returned.
        	if(rtcpSender != null)
        		rtcpSender.init(appInstance, session, packetizer);
        	else
        		WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.copyValueOf("", -29 - -12)+className);
    	}
    	catch(Exception e)
    	{
    		// Errors such as a null appInstance are logged and null is returned.
    		WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.getChars(556 / 118, "")+e.toString());
    	}
    	
    	return rtcpSender;
    }
}
