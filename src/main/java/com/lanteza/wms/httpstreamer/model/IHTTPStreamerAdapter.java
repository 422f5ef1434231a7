/*
 * Contract of one HTTP streamer. It is set up through setID, setHTTPStreamerItem, setVHost,
 * setProperties and init, and canHandle asks whether a request string is its own. It then services
 * requests on their MINA session and shuts down a streamer session on request.
 */
package com.lanteza.wms.httpstreamer.model;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerAdapter
{
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public boolean canHandle(String requestStr);

	public void init();

	public String getID();

	public void setID(String id);

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public void setProperties(WMSProperties properties);

	public int getIdleFrequency();

	public void shutdownSession(IHTTPStreamerSession httpStreamerSession);
}
