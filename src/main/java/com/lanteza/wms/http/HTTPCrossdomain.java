/*
 * HTTP provider that serves a cross-domain response by delegating to its own
 * HTTPCrossdomainHandler. It forwards the bound vhost and its properties so the handler expands
 * its path and reads its configuration from the same sources.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPCrossdomain extends HTTProvider2Base
{
	private HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();

	@Override
	public void onBind(IVHost vhost, HostPort hp)
	{
		super.onBind(vhost, hp);
		// The handler needs the vhost before the first request so it can expand the variables in
		// its path.
		handler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		handler.setProperties(properties);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		handler.handleCrossdomainRequest(vhost, req, resp);
	}

}
