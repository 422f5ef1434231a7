/*
 * Dispatches one incoming request message to the first HTTP provider on its host port that accepts
 * it. The request and response messages are wrapped once, and every provider that is tried gets
 * the same wrapper objects. A provider that implements IHTTPProvider2 is first asked canHandle
 * with the request path. Any other provider is treated as accepting. When a provider throws, the
 * error is logged and the loop moves on to the next provider.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage httpRequestMessage, RtmpResponseMessage httpResponseMessage)
	{
		HostPort hostport = httpRequestMessage.getHostPort();
		// With no host port or no provider list, the method returns before anything touches the
		// response.
		if (hostport == null)
			return;
		
		List<IHTTPProvider> httpProviders = hostport.getHttpProviders();
		if (httpProviders == null)
			return;
		
		// The wrappers are built only after both null checks pass. Building HTTPResponse also
		// initialises HTTP headers on the response message.
		IHTTPRequest httpRequest = new HTTPRequest(httpRequestMessage);
		IHTTPResponse httpResponse = new HTTPResponse(httpResponseMessage);
		
		String httpPath = httpRequestMessage.getPath();
		
		for (IHTTPProvider httpProvider : httpProviders)
		{
			try
			{
				if (httpProvider == null)
					continue;
	
				boolean bCanHandle = true;
				
				// A plain IHTTPProvider has no path test, so it accepts any request that reaches
				// it.
				if (httpProvider instanceof IHTTPProvider2)
				{
					bCanHandle = ((IHTTPProvider2)httpProvider).canHandle(httpPath);
				}
				
				if (bCanHandle)
				{
					// Try to handle it
					httpProvider.onHTTPRequest(httpRequestMessage.getVHost(), httpRequest, httpResponse);
										
					// Only the first accepting provider runs. Providers later in the list are
					// never consulted for this request.
					return;
				}
			}
			catch(Exception e)
			{
				// Errors from canHandle or onHTTPRequest are logged and not rethrown, so the next
				// provider in the list gets the same request and response.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.getChars(341 / 109, "")+e.toString());
				e.printStackTrace();
			}
		}
	}	
}
