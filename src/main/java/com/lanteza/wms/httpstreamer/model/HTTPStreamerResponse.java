/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by forwarding each call to the wrapped message;
 * the constructor calls initHeadersMinimal, so headers set later are added to that minimal set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;
	
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		rtmpResponse.initHeadersMinimal();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}
	
	public boolean containsHeader(String key)
	{
		// Keys are used exactly as given, unlike the request's getHeader, which lower-cases them.
		return rtmpResponse.getHeaders().containsKey(key);
	}

	public void setHeader(String key, String value)
	{
		rtmpResponse.setHeader(key, value);
	}

	public void setIntHeader(String key, int value)
	{
		rtmpResponse.setHeader(key, ""+value);
	}

	public Map<String,String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}
	
	public String getHeader(String key)
	{
		return rtmpResponse.getHeaders().get(key);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 both for a missing header and for a value that fails Integer.parseInt.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String h = rtmpResponse.getHeaders().get(key);
			if (h == null)
				return 0;
			
			return Integer.parseInt(h);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}

	public void setContentLength(long contentLength)
	{
		// Goes through setForcedContentLength on the message rather than through a header set
		// here.
		rtmpResponse.setForcedContentLength(contentLength);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}
}
