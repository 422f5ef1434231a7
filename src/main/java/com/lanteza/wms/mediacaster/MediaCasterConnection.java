/*
 * Outgoing connector for media casters built on the RTSP connection class. Its four-argument
 * connect calls the inherited one with null as the fifth argument.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPConnection;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/*
 * The VHost's outgoing TCP connector for media casters (the RTSP client's connector with a plain connect).
 */
public class MediaCasterConnection extends RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	public MediaCasterConnection(IVHost vhost)
	{
		super();
	}

	public IoSession connect(IoHandlerAdapter handler, String destIP, int destPort, int timeout)
	{
		return connect(handler, destIP, destPort, timeout, null);
	}
}
