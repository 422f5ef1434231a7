/*
 * HTTP helpers: text for status codes, query strings split into and built from maps, header values
 * split at unquoted commas, and a blocking HttpURLConnection request that returns the response
 * body. Failures in the request are logged and give null instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPUtils
{
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
		case 200:
			return "OK";
		case 302:
			return "Found";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 500:
			return "Internal Server Error";
		default:
			return "";
		}
	}

	public static Map<String, String> splitQueryStr(String queryStr)
	{
		// The LinkedHashMap keeps keys in order of first appearance; a repeated key keeps its
		// first place but takes its last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return map;
		for (String param : queryStr.split("&"))
		{
			if (param.length() == 0)
				continue;
			int pos = param.indexOf('=');
			// "a=1&b&c=x%20y" gives a=1, b="" and c="x y", and empty pieces from "&&" are skipped.
			String key = pos >= 0 ? param.substring(0, pos) : param;
			String value = pos >= 0 ? param.substring(pos + 1) : "";
			map.put(decode(key), decode(value));
		}
		return map;
	}

	private static String decode(String str)
	{
		try
		{
			// URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws
			// IllegalArgumentException, and then the raw text is kept.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return str;
		}
	}

	public static String assembleQueryStr(Map<String, String> queryStrMap)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : queryStrMap.entrySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLUtils.encodeValue(entry.getKey()));
			String value = entry.getValue();
			// A null or empty value writes the key alone, which splitQueryStr reads back as an
			// empty value.
			if (value != null && value.length() > 0)
				sb.append('=').append(URLUtils.encodeValue(value));
		}
		return sb.toString();
	}

	// splits a header value at the commas that stand outside double quotes
	public static String[] splitPragmas(String str)
	{
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			// Quotes toggle the state and stay in the parts: 'a, b="x,y", c' gives a, b="x,y" and
			// c, and a trailing comma yields a final empty part.
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				parts.add(str.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(str.substring(start).trim());
		return parts.toArray(new String[parts.size()]);
	}

	public static byte[] HTTPRequestToByteArray(String url, String method, Map<String, String> headers, byte[] content)
	{
		return HTTPRequestToByteArray(url, method, headers, content, null, -1);
	}

	// reads the body of url's response, up to maxSize bytes where maxSize > 0; null on failure
	public static byte[] HTTPRequestToByteArray(String url, String method, Map<String, String> headers, byte[] content, Map<String, List<String>> responseHeaders, long maxSize)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (content != null)
			{
				// setDoOutput must come before getOutputStream, and the body is sent before the
				// response is read.
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(content);
				os.close();
			}
			// Headers are copied before the status check, so callers get them for non-2xx replies
			// too.
			if (responseHeaders != null)
				responseHeaders.putAll(connection.getHeaderFields());
			if (connection.getResponseCode() / 100 != 2)
				return null;
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
				// The size is checked after each chunk, so the limit trips once more than maxSize
				// bytes have arrived, and the catch below turns the throw into null; maxSize of 0
				// or less, such as the -1 the short overload passes, means no limit.
				if (maxSize > 0 && out.size() > maxSize)
					throw new Exception("response larger than " + maxSize + " bytes");
			}
			is.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error("HTTPUtils.HTTPRequestToByteArray[" + url + "]: " + e.toString());
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
