/*
 * HTTP provider that answers client access policy requests through a single shared handler. onBind
 * passes the virtual host to the handler, and setProperties passes the properties. onHTTPRequest
 * runs the base class authentication first and only calls the handler when it succeeds.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPClientAccessPolicy extends HTTProvider2Base
{
	private HTTPClientAccessPolicyHandler clientAccessPolicyHandler = new HTTPClientAccessPolicyHandler();

    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
    	clientAccessPolicyHandler.setVHost(vhost);
    }
    
    @Override
    public void setProperties(WMSProperties props)
    {
        super.setProperties(props);
        clientAccessPolicyHandler.setProperties(props);
    }
    
	/**
	 * The handler's boolean result is ignored here, so an empty policy simply produces no body.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
		{
			return;
		}
		clientAccessPolicyHandler.handleClientAccessPolicyRequest(vhost, req, resp);
	}

}
