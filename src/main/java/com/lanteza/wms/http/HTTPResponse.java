/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by forwarding each call to the wrapped message.
 * It keeps no state of its own besides that reference. Constructing it calls initHeadersHTTP on
 * the message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage message = null;
	
	public HTTPResponse(RtmpResponseMessage message)
	{
		this.message = message;
		
		// The message must be non-null, since it is dereferenced here.
		message.initHeadersHTTP();
	}
	
	public OutputStream getOutputStream()
	{
		return message.getOutputStream();
	}
	
	public boolean containsHeader(String name)
	{
		return message.getHeaders().containsKey(name);
	}
	
	public void setHeader(String name, String value)
	{
		message.setHeader(name, value);
	}
	
	public void setIntHeader(String name, int value)
	{
		message.setHeader(name, value+"");
	}
	
	public Map getHeaders()
	{
		return message.getHeaders();
	}
	
	public String getHeader(String name)
	{
		return message.getHeaders().get(name);
	}
	
	public void setResponseCode(int code)
	{
		message.setResponseCode(code);
	}
	
	/**
	 * Returns 0 both when the header is absent and when it does not parse as an int. For example,
	 * "42" gives 42 and "abc" gives 0, so 0 cannot be told apart from a missing header.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String strValue = message.getHeaders().get(name);
			if (strValue == null)
				return 0;
			
			return Integer.parseInt(strValue);
		}
		catch(Exception e){}
		return 0;
	}
	
	public int getHeaderSize()
	{
		return message.getHeaderSize();
	}
}
