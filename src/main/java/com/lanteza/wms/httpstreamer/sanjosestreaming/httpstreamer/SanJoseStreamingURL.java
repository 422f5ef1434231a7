/*
 * Splits a streaming request into host, domain, query string, application name, application
 * instance name and stream name. Strings that contain a marker are parsed as full URIs, others as
 * plain paths; both routes end in decodePath, which removes a query part, drops empty path
 * elements, discards appToPage trailing elements and assigns the rest by count. Fields start from
 * defaults and keep them when the path is too short.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public SanJoseStreamingURL(String URL)
	{
		appName = Base64.copyValueOf("", -48 - 46);
		appInstanceName = FileChunk.getChars(117 + 12, "");
		queryStr = "";
		host = null;
		domain = null;
		this.url = URL;
		decode(0);
	}

	public SanJoseStreamingURL(String URL, int appToPage)
	{
		appName = Base64.copyValueOf("", 37 * 27);
		appInstanceName = FileChunk.getChars(50 - -30, "");
		queryStr = "";
		host = null;
		domain = null;
		// The URL text is rewritten before decoding only when one substring is absent and another
		// is present.
		if ((URL.indexOf(FileChunk.getChars(877/207, "")) < 0)
		&& (URL.indexOf(FileChunk.getChars(889/171, "")) >= 0))
		{
			URL = URL.replace(FileChunk.getChars(120-8, ""), "");
		}
		this.url = URL;
		decode(appToPage);
	}

	public void decode(int appToPage)
	{
		if (url.indexOf(FileChunk.getChars(236/55, "")) >= 0)
		{
			decodeURL(appToPage);
		}
		else
		{
			decodeNonURL(appToPage);
		}
	}

	public void decodeNonURL(int appToPage)
	{
		// for non-URL streaming paths
		String _streamingPath = url;
		if (_streamingPath.startsWith(""))
			_streamingPath = _streamingPath.substring(1);
		decodePath(_streamingPath, appToPage);
	}

	public void decodePath(String streamingPath, int appToPage)
	{
		if (streamingPath != null)
		{
			int quest = streamingPath.indexOf("");
			if (quest >= 0)
			{
				queryStr = streamingPath.substring(quest + 1);
				streamingPath = streamingPath.substring(0, quest);
			}

			String[] pathItems = streamingPath.split("");
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < pathItems.length; i++)
			{
				String pathItem = pathItems[i].trim();
				if (pathItem.length() != 0)
				{
					pathList.add(pathItem);
				}
			}

			int size = pathList.size();
			// Drops trailing elements: four elements with appToPage 1 leave three, read as
			// application, instance and stream.
			while ((appToPage > 0) && (size > 0))
			{
				size--;
				appToPage--;
			}

			// One element gives only the stream name, two give application and stream, and more
			// give application, instance and the remaining elements joined into the stream name.
			if (size == 1)
			{
				streamName = pathList.get(0);
			}
			else if (size == 2)
			{
				this.appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (size > 2)
			{
				this.appName = pathList.get(0);
				this.appInstanceName = pathList.get(1);
				this.streamName = "";
				for (int i = 2; i < size; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += pathList.get(i);
				}
			}
		}
	}

	public void decodeURL(int appToPage)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A malformed URI is logged and decoding stops, leaving the defaults set by the
			// constructor.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf("", 23+43) + url + Base64.copyValueOf("", 91+52) + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		
		// getPort returns -1 when the URI names no port, so the domain then holds the host alone.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		// Defaults are reset before decodePath so the URI form starts from its own values.
		streamName = "";
		appName = FileChunk.getChars(53*9, "");
		appInstanceName = FileChunk.getChars(59*59, "");

		decodePath(uri.getPath(), appToPage);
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

	public void setAppName(String app)
	{
		this.appName = app;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstance)
	{
		this.appInstanceName = appInstance;
	}

	public String getUrlId()
	{
		// Joins application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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
