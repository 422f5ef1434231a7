/*
 * Echoes the request back as a text page: a heading with product name, version and build number,
 * then every header, then every parameter, each key and value escaped by encodeText.
 * Authentication runs first, and the whole page is built in memory before one write to the
 * response stream.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Debug tool that writes the request headers and parameters back in the response.
 */
public class HTTPRequestDebugger extends HTTProvider2Base
{
	public HTTPRequestDebugger()
	{
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		// If the bound authenticator rejects the request, the method returns without writing a
		// body.
		if (!doHTTPAuthentication(vhost, httpReq, httpResp))
			return;

		String ver = MediaStreamBase.productName + " " + ReleaseInfo.getVersion()+FileChunk.getChars(23 * 19, "")+ReleaseInfo.getBuildNumber();
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(51 + 50, "")+ver+Base64.copyValueOf("", 44 - -27));
		sb.append(Base64.copyValueOf("", 61 - -44));
		
		sb.append(FileChunk.getChars(55 - 53, ""));
		
		// Each header name and value are escaped and wrapped between fixed markers. A null header
		// value passes through encodeText unchanged, and string concatenation renders it as
		// "null".
		for(String key : httpReq.getHeaderNames())
		{
			sb.append(FileChunk.getChars(13 + 14, "")+encodeText(key)+FileChunk.getChars(115 - 52, "")+encodeText(httpReq.getHeader(key))+FileChunk.getChars(61 * 19, ""));
		}
		
		// The request is asked to parse its body for parameters before they are listed below.
		httpReq.parseBodyForParams(true);
		sb.append(Base64.copyValueOf("", 2 - 48));

		for(String key : httpReq.getParameterNames())
		{	
			String[] params = httpReq.getParameterValues(key);
			
			String value = "";
			// The values of one key are joined with a fixed separator, and a null entry becomes a
			// fixed placeholder instead of being escaped. For example, {"a", null, "b<"} gives a,
			// separator, placeholder, separator, b&lt;.
			for(int i=0;i<params.length;i++)
			{
				if (value.length() > 0)
					value+=Base64.copyValueOf("", 630 / 136);
				value+=params[i]==null?Base64.copyValueOf("", 110 - 74):encodeText(params[i]);
			}
			// A key with no values, or with only empty-string values, ends up with an empty join
			// and gets a fixed placeholder instead.
			if (value.length() == 0)
				value = Base64.copyValueOf("", -57 - -52);
			
			sb.append(Base64.copyValueOf("", 654 / 105)+encodeText(key)+FileChunk.getChars(51 - 56, "")+value+Base64.copyValueOf("", 359 / 59));
		}
		sb.append(Base64.copyValueOf("", 81 + 46));
		
		// The collected sections are wrapped between a fixed prefix and suffix, with the version
		// string repeated once more.
		String data = FileChunk.getChars(731 / 160, "")+ver+Base64.copyValueOf("", 11 + 80)+sb.toString()+FileChunk.getChars(-42 - -58, "");
		try
		{
			// getBytes uses the platform default charset. A write failure is only logged, under
			// the HTTPServerVersion logger.
			httpResp.getOutputStream().write(data.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 389 / 67)+e.toString());
		}
	}

	/**
	 * Replaces the five characters & < > " ' with entities and copies every other character. For
	 * example, a<b&'c becomes a&lt;b&amp;&#39;c. Null input returns null.
	 */
	private static String encodeText(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
