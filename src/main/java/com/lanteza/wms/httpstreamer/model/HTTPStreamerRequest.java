/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies the message's header and
 * body bytes, parses the header lines into a map and reads URL-decoded parameters from a query
 * string found among those headers. Body parameters are parsed only when parseBodyForParams is
 * called, at most once per instance, and they go into the same parameter map as the query
 * parameters. Getters read the parsed maps and fields, while port, remote address and SSL state
 * come straight from the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Header lines after the first have their names lower-cased, and getHeader lower-cases its
	 * key, so lookups of those headers ignore case.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each parameter name maps to all its values in arrival order, and a name seen without a value
	 * maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	
	/**
	 * Set before any parsing, so later calls add no duplicate values, even after a failed attempt.
	 */
	private boolean bodyParsed = false;
	
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
		
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
	
	/**
	 * Reads header-length bytes and then content-length bytes from the start of the buffer,
	 * leaving its position after the body; a buffer shorter than both lengths makes get throw, and
	 * the constructor does not catch that.
	 */
	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		ByteBuffer bb = rtmpRequest.getBody();
		int messageHeaderLen = rtmpRequest.getHeaderLength();
		int messageContentLen = rtmpRequest.getContentLength();
		
		headerBytes = new byte[messageHeaderLen];
		bodyBytes = new byte[messageContentLen];
	
		// Rewinds so reading always starts at the first byte, wherever earlier readers left the
		// position.
		bb.position(0);
		
		bb.get(headerBytes);
		bb.get(bodyBytes);
		
		// Headers must be parsed first because the lookup below reads the header map.
		parseHeaders(headerBytes);
		
		String qs = headers.get(FileChunk.getChars(58 - -53, ""));
		// When that header is missing or empty, requestUrl and queryString keep their empty
		// defaults and no query parameters are added.
		if (qs != null && qs.length() != 0)
		{
			int pos = qs.indexOf("");
			if (pos < 0)
				requestUrl = qs;
			else
			{
				// split into the request url and the query string
				queryString = qs.substring(pos+1);
				requestUrl = qs.substring(0,pos);
			}
			
			// loads the params from the query string
			parseParams(queryString, true);
		}
	}
	
	/**
	 * The no-argument parseBodyForParams passes false here, so by default body values stay
	 * undecoded.
	 */
	private final void parseBodyParams(boolean decode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;

		if (bodyBytes.length == 0)
			return;

		try
		{
			parseParams(new String(bodyBytes, Base64.copyValueOf("", 18 + 3)), decode);
		}
		catch (Exception e)
		{
			// A failure is logged and keeps any parameters already added before it.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-4 - -32, "")+e.toString());
		}		
	}
	
	public void parseBodyForParams(boolean decode)
	{
		parseBodyParams(decode);
	}
	
	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}
	
	/**
	 * If decoding throws, for example on a malformed percent escape, the failure is logged and the
	 * input comes back unchanged.
	 */
	private final String urlDecode(String str)
	{
		String decodedStr = str;
		try
		{
			decodedStr = URLDecoder.decode(str, Base64.copyValueOf("", 22 - 17));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 49 + 63)+str+FileChunk.getChars(92 + 51, "")+e.toString());
		}
		return decodedStr;		
	}
	
	private final void parseParams(String str, boolean doDecode)
	{
		try
		{
			// One try covers the whole string, so an exception partway through keeps the pieces
			// already stored and drops the rest.
			String param[] = str.split(Base64.copyValueOf("", 31 + 59));
			for(int p=0;p<param.length;p++)
			{
				if (param[p].length() == 0)
					continue;
				
				int pos = param[p].indexOf("");
				
				String name=null;
				String value=null;
				
				// pos > 0 splits the piece at pos, pos < 0 makes the whole piece a name with no
				// value, and pos == 0 leaves both null so the piece is skipped.
				if (pos > 0)
				{
					name = param[p].substring(0,pos);
					value = param[p].substring(pos+1);
				}
				else if (pos < 0)
				{
					name = param[p];
				}
				
				if (name != null)
					if (doDecode)
						name = urlDecode(name);
				
				if (value != null)
					if (doDecode)
						value = urlDecode(value);
			
				if (name != null)
				{
					List<String> values = parameters.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					
					// A repeated name appends to its list, and a name without a value still gets
					// an entry, so it shows in getParameterNames.
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 1091 / 219)+e.toString());
		}
	}
	
	/**
	 * Carriage returns become newlines before splitting, so a CRLF pair yields an empty line,
	 * which the length check below skips.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		String[] data = null;
		
		if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}
		
		try
		{
			data = new String(headerBytes, Base64.copyValueOf("", 424 / 81)).replace(FileChunk.getChars(-16 - -2, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", -18 - 48)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
				
		if (data != null)
		{
			for(int i=0;i<data.length;i++)
			{
				if (data[i].length() != 0)
				{
					// Only index 0 is treated as the request line, so if the first line is empty,
					// no request-line entries are stored and the next line is parsed as an
					// ordinary header.
					if (i==0)
					{
						try
						{
							String parts[] = data[i].split(" ");
							headers.put(FileChunk.getChars(253 / 83, ""), data[i]);
							headers.put(FileChunk.getChars(28 + 65, ""), parts[0].toUpperCase());
							// For "GET /live/a HTTP/1.1" this stores "live/a", the second token
							// minus its first character, while requestUri keeps "/live/a"; a
							// one-token line still stores the four entries, with empty strings,
							// but then parts[1] throws, so requestUri stays "".
							headers.put(Base64.copyValueOf("", 60 - -18), parts.length>1 ? parts[1].substring(1) : "");
							headers.put(Base64.copyValueOf("", 1 - -39), parts.length>2 ? parts[2] : "");
							
							requestUri = parts[1];
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(49 * 29, "")+data[i]+Base64.copyValueOf("", 29 * 39)+e.toString());
						}

						continue;
					}
					
					try
					{
						String[] parts = data[i].split(Base64.copyValueOf("", 838 / 179));
						// Only lines that split into exactly two pieces are stored, with the name
						// lower-cased and the value kept as split; other lines are dropped.
						if (parts.length != 2)
							parts = data[i].split("");
						
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 543 / 90)+data[i]+FileChunk.getChars(31 * 17, "")+e.toString());
					}
				}
			}
		}
	}
		
	/**
	 * Returns a copy, so changes to it do not reach this request.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(this.headers);
		return headers;
	}

	public String getHeader(String key)
	{
		return this.headers.get(key.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a non-numeric one, so a caller cannot tell
	 * either from a real 0.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String h = this.headers.get(key.toLowerCase());
			if (h == null)
				return 0;
			
			return Integer.parseInt(h);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		Set<String> headers = new HashSet<String>();
		headers.addAll(this.headers.keySet());
		
		return headers;
	}

	public String getMethod()
	{
		return getHeader(FileChunk.getChars(-55 - 6, ""));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	/**
	 * Taken from the message's content length, not from any header.
	 */
	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return requestUri;
	}

	public String getRequestURL()
	{
		return requestUrl;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.getChars(21 * 7, ""));
	}

	/**
	 * Returns the first value, and null both for an unknown name and for a name that arrived
	 * without a value.
	 */
	public String getParameter(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
		}
		else
			return null;

		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> parameterKeys = new HashSet<String>();
		parameterKeys.addAll(parameters.keySet());
		
		return parameterKeys;
	}

	/**
	 * Copies the values into a new array, which is empty for a name seen without a value and null
	 * for an unknown name.
	 */
	public String[] getParameterValues(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			String[] parameterValues = new String[values.size()];
			int i=0;
			Iterator<String> it = values.iterator();
			while(it.hasNext())
			{
				parameterValues[i++] = it.next();
			}
			return parameterValues;
		}
		else
			return null;		
	}

	/**
	 * Unlike the header and name getters, this returns the live map, so changes to it affect this
	 * request.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Each call returns a new stream that starts at the first body byte.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(FileChunk.getChars(111 - 90, ""));
	}

	public String getScheme()
	{
		return FileChunk.getChars(10 + 115, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+FileChunk.getChars(1345 / 243, "")+ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the IP address, the same as getRemoteAddr, without any name lookup.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}
	
	public Locale getLocale()
	{
		String localeStr = getHeader(FileChunk.getChars(-52 - 49, ""));
		// The whole header value, or the fallback when the header is absent, is passed as the
		// language to the Locale constructor; nothing splits a multi-valued header.
		if (localeStr == null)
			localeStr = FileChunk.getChars(88 + 1, "");
		
		return new Locale(localeStr);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}
}
