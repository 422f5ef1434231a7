/*
 * Parses once in the constructor and keeps only the parts, which the getters return as stored.
 */
package com.lanteza.wms.rtp.model;

import java.util.ArrayList;
import java.util.List;

/*
 * An RTSP url split into host, application, application instance, stream name and query:
 * rtsp://host[:port]/app[/appInstance]/stream[?query]. With parseMediaStreamName the last path
 * element names a track of the stream (a SETUP url) and is taken off.
 */
public class RTPUrl
{
	private String host = null;
	private String appName = null;
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = null;
	private String urlId = null;

	public RTPUrl(String url)
	{
		this(url, false);
	}

	public RTPUrl(String url, boolean parseMediaStreamName)
	{
		String path = url;
		String prefix = "";
		// Without a scheme the whole string is the path and host stays null.
		int idx = path.indexOf("://");
		if (idx >= 0)
		{
			prefix = path.substring(0, idx + 3);
			path = path.substring(idx + 3);
			idx = path.indexOf('/');
			String hostPort = (idx >= 0) ? path.substring(0, idx) : path;
			path = (idx >= 0) ? path.substring(idx + 1) : "";
			prefix += hostPort + "/";
			// The port is cut off and not stored; only the host is kept.
			int portIdx = hostPort.lastIndexOf(':');
			host = (portIdx >= 0) ? hostPort.substring(0, portIdx) : hostPort;
		}

		// The query is split off before the path is cut at slashes, so slashes in the query add no
		// path elements.
		idx = path.indexOf('?');
		if (idx >= 0)
		{
			queryStr = path.substring(idx + 1);
			path = path.substring(0, idx);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			// Blank elements are skipped, so doubled slashes do not shift the app or stream
			// positions.
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		if (parseMediaStreamName && parts.size() > 1)
			parts.remove(parts.size() - 1);

		int len = parts.size();
		if (len > 0)
			appName = parts.get(0);
		// Two elements give app and stream with the instance name left as ""; three or more put
		// the second in the instance and join the rest with '/', e.g. live/inst/a/b gives stream
		// a/b.
		if (len == 2)
			streamName = parts.get(1);
		else if (len > 2)
		{
			appInstanceName = parts.get(1);
			StringBuffer name = new StringBuffer();
			for (int i = 2; i < len; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}

		StringBuffer id = new StringBuffer(prefix);
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				id.append('/');
			id.append(parts.get(i));
		}
		urlId = id.toString();
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public String getUrlId()
	{
		return urlId;
	}
}
