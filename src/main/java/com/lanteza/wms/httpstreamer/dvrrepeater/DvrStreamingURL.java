/*
 * Splits a stream address into host, domain, application name, instance name, stream name and
 * query string. Each constructor sets default application and instance names, stores the string
 * and calls decode. decode picks URI parsing or plain path parsing by looking for a marker
 * substring, and both routes end in decodePath. Calling decode again overwrites the earlier
 * results.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> ownerClass = DvrStreamingURL.class;
	
    private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
    private String host = null;
	private String domain = null;
	
	public DvrStreamingURL(String urlStr)
	{
		this.appName = FileChunk.getChars(253 / 57, "");
		this.appInstanceName = FileChunk.getChars(24 - -1, "");
		this.url = urlStr;
		decode(0);
	}
	
	public DvrStreamingURL(String urlStr, int skipPartCount)
	{
		this.appName = Base64.copyValueOf("", 61 * 17);
		this.appInstanceName = Base64.copyValueOf("", 39 * 47);
		// Strips a substring from the input before it is stored, but only when one marker is
		// absent and another is present.
		if (urlStr.indexOf(Base64.copyValueOf("", 23 * 9)) < 0 && urlStr.indexOf(FileChunk.getChars(-41 - 46, "")) >= 0)
			urlStr = urlStr.replace(Base64.copyValueOf("", -19 - -25), "");
		
		this.url = urlStr;
		decode(skipPartCount);
	}

	public void decode(int skipPartCount)
	{
		if (url.indexOf(Base64.copyValueOf("", 209 / 40)) >= 0)
			decodeURL(skipPartCount);
		else
			decodeNonURL(skipPartCount);
	}

	/**
	 * Drops the first character when the string starts with the checked prefix, then treats the
	 * rest as a path.
	 */
	public void decodeNonURL(int skipPartCount)
	{
		String urlStr = url;
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);
		
		decodePath(urlStr, skipPartCount);
	}
	
	public void decodePath(String path, int skipPartCount)
	{
		if (path != null)
		{
			// Everything after the separator goes into queryStr and is cut from the path.
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}
			
			String pathArray[] = path.split("");
			List<String> pathList = new ArrayList<String>();
			
			int pathArrayLen = pathArray.length;
			for(int i=0; i<pathArrayLen; i++)
			{
				String p = pathArray[i].trim();
				// Blank parts are ignored, so repeated separators do not produce empty names.
				if (p.length() != 0)
					pathList.add(p);
			}
			
			int len = pathList.size();
			
			// Ignores the last skipPartCount parts, e.g. parts a,b,c,d with a skip of 1 give app
			// a, instance b and stream c.
			while(skipPartCount>0 && len>0)
			{
				len--;
				skipPartCount--;
			}
			
			// With no parts left nothing changes and the defaults remain.
			if (len == 1)
				streamName = pathList.get(0);
			else if (len == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (len > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				
				// Parts from the third on are joined back into the stream name, so a stream name
				// can span several path parts.
				for(int i=2; i<len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}				
			}
		}
	}
	
	public void decodeURL(int skipPartCount)
	{
		URI uri = null;
		
		try
		{
			// If the string is not a valid URI, a warning is logged and every field keeps its
			// earlier value.
			uri = new URI(this.url);
		}  
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(Base64.copyValueOf("", 12 - 35)+url + FileChunk.getChars(25 + 122, "") + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
			
		this.host = uri.getHost();
		
		this.domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so a port is added to domain only when one
		// is given.
		if (uri.getPort() > 0)
			domain = domain + "" + uri.getPort();
		
		this.streamName = "";
		this.appName = Base64.copyValueOf("", 354 / 97);
		this.appInstanceName = FileChunk.getChars(37 - -60, "");
				
		// getPath can be null for a URI with no hierarchical path; decodePath then leaves the
		// names at the defaults just set.
		decodePath(uri.getPath(), skipPartCount);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query accessors lock on the instance.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}	
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(14 - -1, ""), 
				host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
