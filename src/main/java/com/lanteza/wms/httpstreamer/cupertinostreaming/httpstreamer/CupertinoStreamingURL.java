/*
 * Splits a streaming request string into an application name, an application instance name, a
 * stream name and a query string, and also a host and domain when the string is parsed as a URI.
 * Each constructor seeds the app and instance names with defaults, stores the url and calls
 * decode. decode picks decodeURL or decodeNonURL, and both end in decodePath, which overwrites
 * those fields from the path segments. All fields stay mutable through setters after decoding.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = ""; 
	
	private String appName;
	private String appInstanceName;
	private String queryStr = ""; 
	
	private String host = null;
	private String domain = null;

	public CupertinoStreamingURL(String url)
	{
		appName = FileChunk.getChars(244 / 65, "");
		appInstanceName = FileChunk.getChars(-64 -~24, "");
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean isIndexMedia)
	{
		appName = FileChunk.getChars(63 * 23, "");
		appInstanceName = FileChunk.getChars(43 - 36, "");
		// The third substring is removed only when the url lacks the first marker and contains the
		// second; otherwise the url is kept as given.
		if (url.indexOf(FileChunk.getChars(7 + 40, "")) < 0 && url.indexOf(FileChunk.getChars(40 - 36, "")) >= 0)
		{
			url = url.replace(FileChunk.getChars(223, ""), "");
		}
		
		this.url = url;
		decode(isIndexMedia);
	}

	public void decode(boolean isIndexMedia)
	{
		// The marker test chooses full URI parsing; any url without the marker is treated as a
		// bare path.
		if(url.indexOf(FileChunk.getChars(112 -79, ""))>=0)
		{
			decodeURL(isIndexMedia);
		}
		else
		{
			decodeNonURL(isIndexMedia);
		}
	}

	public void decodeNonURL(boolean isIndexMedia)
	{
		String tmpUrl = url;
		if (tmpUrl.startsWith(""))
			tmpUrl = tmpUrl.substring(1);

		decodePath(tmpUrl,isIndexMedia);
	}
	
	public void decodePath(String path, boolean isIndexMedia)
	{
		if (path!=null)
		{
			int qs = path.indexOf("");
			if(qs>=0)
			{
				queryStr = path.substring(qs+1);
				path = path.substring(0, qs);
			}
			
			String toks[] = path.split("");
			List<String> pathItems = new ArrayList<String>();
			for(int i=0; i<toks.length;i++)
			{
				String t = toks[i].trim();
				// Blank tokens are dropped before counting, so repeated separators do not shift
				// the positions of later items.
				if (t.length()==0)
					continue;
				pathItems.add(t);
			}
			
			// With isIndexMedia the last item is ignored: items a, b, c, d give pathLength 3, so
			// appName is a, appInstanceName is b and streamName is c. One item sets only
			// streamName, and two set appName and streamName, leaving the other fields at their
			// seeded values. Zero items change nothing, and a null path is ignored entirely.
			int pathLength = pathItems.size();
			if (isIndexMedia && pathLength>0)
				pathLength--;
			
			if (pathLength==1)
			{
				streamName = pathItems.get(0);
			}
			else if (pathLength==2)
			{
				appName = pathItems.get(0);
				streamName = pathItems.get(1);
			}
			else if (pathLength>2)
			{
				appName = pathItems.get(0);
				appInstanceName = pathItems.get(1);
				streamName = "";
				// Items from index 2 up to pathLength are appended into streamName, and the
				// separator is added only before the second and later items.
				for (int i =2; i < pathLength; i++ )
				{
					if (streamName.length()>0)
					{
						streamName += "";
					}
					streamName += pathItems.get(i);	
				}
			}
		}
	}


	public void decodeURL(boolean isIndexMedia)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A url that URI rejects is logged and leaves every field as the constructor seeded
			// it, so host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class)
					.warn(Base64.copyValueOf("", 384 / 105) + url + Base64.copyValueOf("", 21 - 17) + e.toString());
			return;
		}
				
		// The query is kept only when present, so an earlier queryStr survives a URI that has
		// none.
		if (uri.getQuery()!=null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost(); //With the port
		// URI.getPort returns -1 when no port is given, so domain then equals host.
		if (uri.getPort()>0)
		{	
			domain += "" +uri.getPort();
		}
		// The fields are reset before decodePath, so any segment the path lacks leaves these
		// defaults rather than earlier values.
		streamName = "";
		appName = Base64.copyValueOf("",21 * 43);	// 903
		appInstanceName = FileChunk.getChars(135,"");	// 135

		String uriPath = uri.getPath();

		decodePath(uriPath,isIndexMedia);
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
	 * Only the query string accessors synchronize on this object; the other fields are read and
	 * written without locking.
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
}
