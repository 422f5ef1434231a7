/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest, splitting its body buffer into header bytes and
 * body bytes at construction. Header lines are parsed into a map keyed by lower-cased names, while
 * pieces of the request line are stored under fixed keys. The query part of the request target is
 * parsed into the parameter map at once and URL-decoded. Body parameters are added only when
 * parseBodyForParams is called. The getters then read these maps and fields, while the port,
 * remote address and SSL flag come straight from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps each key to every value seen for it, in arrival order: query string first, then body. A
	 * key given without a value still gets an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Guards parseBody so the body is parsed at most once across both public entry points; the
	 * decodeVals of the first call wins.
	 */
	private boolean paramsParsed = false;
	/**
	 * These keep their empty defaults when no usable request target is found.
	 */
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	/**
	 * Parsing happens here, once, so every getter reflects the message as it was at construction.
	 */
	public HTTPRequest(RtmpRequestMessage message)
	{
		rtmpMessage = message;
		parseMessage(message);
	}
	
	private final void parseMessage(RtmpRequestMessage message)
	{
		ByteBuffer requestBodyBuf = message.getBody();
		int headerLen = message.getHeaderLength();
		int contentLen = message.getContentLength();
		headerBytes = new byte[headerLen];
		bodyBytes = new byte[contentLen];
		// Reads the header and then the body in sequence from position 0, so the two lengths taken
		// from the message must together fit in the buffer.
		requestBodyBuf.position(0);
		requestBodyBuf.get(headerBytes);
		requestBodyBuf.get(bodyBytes);
		parseHeaders(headerBytes);
		String requestStr = headers.get(FileChunk.getChars(634/126, ""));
		// A missing or empty target leaves the URL and query string empty and adds no query
		// parameters.
		if (requestStr != null && requestStr.length() != 0)
		{
			int pos = requestStr.indexOf("");
			if (pos < 0)
				requestUrl = requestStr;
			else
			{
				queryString = requestStr.substring(pos + 1);
				requestUrl = requestStr.substring(0, pos);
			}
			// Query parameters are always URL-decoded, unlike body parameters read by the
			// no-argument form.
			parseParams(queryString, true);
		}
	}
	
	/**
	 * Marks parsing as done before checking for a body, so an absent or empty body still counts as
	 * parsed. A failure is logged, and parameters added before it stay in place.
	 */
	private final void parseBody(boolean decodeVals)
	{
		if (paramsParsed)
			return;
		paramsParsed = true;
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(bodyBytes, FileChunk.getChars(13 * 33, "")), decodeVals);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 107-87) + e.toString());
		}		
	}
	
	public void parseBodyForParams(boolean decodeVals)
	{
		parseBody(decodeVals);
	}

	/**
	 * Leaves the body's keys and values undecoded.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On failure it logs the input and returns it unchanged, so non-null input always gives back a
	 * non-null string.
	 */
	private final String urlDecode(String s)
	{
		try
		{
			return URLDecoder.decode(s, FileChunk.getChars(1131 / 243, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(770/221, "") + s + Base64.copyValueOf("", 7 * 37) + e.toString());
		}
		
		return s;
	}
	
	/**
	 * Empty pairs are skipped, and a pair whose separator sits at position 0 has no key and is
	 * ignored. A pair without a separator registers its key with an empty list, so
	 * getParameterNames lists that key while getParameter returns null for it. Repeated keys
	 * append their values in order.
	 */
	private final void parseParams(String str, boolean decodeVals)
	{
		try
		{
			String[] strList = str.split(Base64.copyValueOf("", 99 + 109));
			for(int i = 0; i < strList.length; i++)
			{
				if (strList[i].length() == 0)
					continue;
				int pos = strList[i].indexOf("");
				String key = null;
				String value = null;
				if (pos > 0)
				{
					key = strList[i].substring(0, pos);
					value = strList[i].substring(pos + 1);
				}
				else if (pos < 0)
					key = strList[i];
				if (key != null && decodeVals)
					key = urlDecode(key);
				if (value != null && decodeVals)
					value = urlDecode(value);

				if (key == null)
					continue;
				
				List<String> values = parameters.get(key);
				if (values == null)
				{
					values = new ArrayList<String>();
					parameters.put(key, values);
				}
				if (value != null)
					values.add(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(1116/170, "") + e.toString());
		}
	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerParts = null;
		try
		{
			// Line endings are normalised to newlines before the text is split, and empty lines
			// are skipped below.
			headerParts = (new String(headerBytes, FileChunk.getChars(58 + 39, ""))).replace(Base64.copyValueOf("", 328 / 104), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-47 - -2, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}
		if (headerParts == null)
			return;
		for(int c = 0; c < headerParts.length; c++)
		{
			if (headerParts[c].length() == 0)
				continue;
			// The test is on the index, so an empty first line is skipped and no later line is
			// taken as the request line.
			if (c == 0)
			{
				try
				{
					String[] requestParts = headerParts[c].split(" ");
					headers.put(FileChunk.getChars(17 * 61, ""), headerParts[c]);
					headers.put(Base64.copyValueOf("", -22 - 63), requestParts[0].toUpperCase());
					// The second token is stored without its first character, so /app/x is stored
					// as app/x; when there is no second token, an empty string is stored.
					headers.put(FileChunk.getChars(11 - 56, ""), (requestParts.length > 1 ? requestParts[1].substring(1) : ""));
					headers.put(FileChunk.getChars(21 * 51, ""), (requestParts.length > 2 ? requestParts[2] : ""));
					// Keeps the full second token. With only one token this throws after the
					// earlier keys have been stored, and requestUri stays empty.
					requestUri = requestParts[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-66 - -64, "") + headerParts[c] + Base64.copyValueOf("", 72 - 53) + e.toString());
				}
			}
			else
			{
				try
				{
					String[] parts = headerParts[c].split(Base64.copyValueOf("", 693 / 105));
					// Lines that do not split into exactly two parts are dropped silently. A later
					// header with the same lower-cased name replaces the earlier one.
					if (parts.length != 2)
						parts = headerParts[c].split("");
					if (parts.length == 2)
						headers.put(parts[0].toLowerCase(), parts[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-12 - -57, "") + headerParts[c] + FileChunk.getChars(27 + 76, "") + e.toString());
				}
			}
		}
	}

	// IHTTPRequest
	public String getHeader(String name)
	{
		// Lower-cases the name to match how ordinary header names are stored.
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a value that is not a valid int, so neither can
	 * be told apart from a real 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String header = headers.get(name.toLowerCase());
			if (header == null)
				return 0;
			return Integer.parseInt(header);
		}
		catch (Exception e)
		{
			
		}
		return 0;
	}
	public Set<String> getHeaderNames()
	{
		// Returns a new set on each call, so changes by the caller do not touch the stored
		// headers.
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.putAll(headers);
		return headersMap;
	}
	public String getMethod()
	{
		return getHeader(Base64.copyValueOf("", -31 - -16));
	}
	public String getQueryString()
	{
		return queryString;
	}
	/**
	 * Taken from the message itself, not from a parsed header.
	 */
	public int getContentLength()
	{
		return rtmpMessage.getContentLength();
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
		return getHeader(Base64.copyValueOf("", 59 * 57));
	}
	/**
	 * Returns the first value only, and null when the key is absent or was given without a value.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			else
				return null;
		}
		return null;
	}
	public Set<String> getParameterNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameters.keySet());
		return names;
	}
	public String[] getParameterValues(String name)
	{
		List<String> list = parameters.get(name);
		if (list != null)
		{
			String[] result = new String[list.size()];
			int base = 0;
			for(String item : list)
			{
				result[base] = item;
				base++;
			}
			return result;
		}
		return null;
	}
	/**
	 * Returns the live map, so the caller's changes are seen by later parameter lookups.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}
	public InputStream getInputStream()
	{
		// Each call returns a fresh stream that starts at the beginning of the same body bytes.
		return new ByteArrayInputStream(bodyBytes);
	}
	public String getProtocol()
	{
		return getHeader(Base64.copyValueOf("", 53 - 7));
	}
	public String getScheme()
	{
		return FileChunk.getChars(95 + 14, "");
	}
	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(45 * 61, "") + ReleaseInfo.getBuildNumber();
	}
	public int getServerPort()
	{
		return rtmpMessage.getHostPort().getPort();
	}
	public String getRemoteAddr()
	{
		return rtmpMessage.getSessionInfo().getIpAddress();
	}
	public String getRemoteHost()
	{
		// Returns the same value as getRemoteAddr; no host-name lookup is done.
		return rtmpMessage.getSessionInfo().getIpAddress();
	}
	public boolean isSecure()
	{
		return rtmpMessage.isSSL();
	}
	public Locale getLocale()
	{
		// Falls back to a fixed string when the header is missing. The whole header value is then
		// passed to Locale as a language.
		String locale = getHeader(FileChunk.getChars(445 / 103, ""));
		if (locale == null)
			locale = FileChunk.getChars(-33 - -17, "");
		return new Locale(locale);
	}
	public String getPath()
	{
		return rtmpMessage.getPath();
	}
}
