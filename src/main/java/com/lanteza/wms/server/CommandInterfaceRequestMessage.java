/*
 * Holds one command interface request. decodeMessage must run after setPath to fill the query map,
 * and getQueryParam then falls back to parsing the body as form data. Header names are lowercased
 * on both set and get, so lookups ignore case.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import org.apache.mina.common.IoSession;

/**
 * A request on the command interface port, as CommandInterfaceRequestDecoder reads it: request line, headers, body.
 */
public class CommandInterfaceRequestMessage
{
	private IoSession ioSession = null;
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private int contentLength = 0;
	private byte[] body = null;
	private Map<String, String> queryParams = new HashMap<String, String>();

	/**
	 * Reads the query parameters of the path.
	 */
	public void decodeMessage()
	{
		queryParams.clear();
		// A null path, or one without '?', leaves the map empty.
		int index = path == null ? -1 : path.indexOf('?');
		if (index >= 0)
			parseParams(path.substring(index + 1));
	}

	private void parseParams(String query)
	{
		// Pairs without '=' or with an empty name, such as "a" or "=b", are skipped. A repeated
		// name keeps the last value, and pairs that fail URL decoding are dropped.
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int index = pairs[i].indexOf('=');
			if (index <= 0)
				continue;
			try
			{
				queryParams.put(URLDecoder.decode(pairs[i].substring(0, index), "UTF-8"), URLDecoder.decode(pairs[i].substring(index + 1), "UTF-8"));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns a parameter of the path's query, or of the form-encoded body.
	 */
	public String getQueryParam(String name)
	{
		String value = queryParams.get(name);
		// Example: with body "cmd=stop" and a path without a query, getQueryParam("cmd") misses
		// the map, parses the body and returns "stop". Body pairs go into the same map,
		// overwriting query values of the same name. The body is decoded with the platform default
		// charset and parsed again on every miss.
		if (value == null && body != null)
		{
			parseParams(new String(body));
			value = queryParams.get(name);
		}
		return value;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
