/*
 * Splits a smooth-streaming request, given as a full URL or as a bare path, into application,
 * application instance and stream names, plus query string and host. Both constructors set default
 * names and call decode, which sends URL-like text through java.net.URI and plain paths through
 * decodeNonURL. Both routes end in decodePath, which assigns the names by how many path segments
 * remain. getUrlId joins the three names back into one key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/*
 * Class SmoothStreamingURL:  This class parses and stores the different URL parts for Smooth Streaming.  
 */

public class SmoothStreamingURL
{
	// fully-qualified URL for the request
	private String url  = null;

	// File, application, and instance names
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;

	/**
	 * Only decodeURL sets this, from the URI host; it stays null for bare paths.
	 */
	private String host;

	public SmoothStreamingURL(String streamPath)
	{
		appName = FileChunk.getChars(23 * 59, "");
		appInstanceName = Base64.copyValueOf("", 13 * 9);
		queryStr = "";
		host = null;
		url = streamPath;
		decode(false);
	}

	// flag specifies whether the last path segment and trailing fragment segments should be removed
	public SmoothStreamingURL(String streamPath, boolean stripExtraPathSegments)
	{
		appName = FileChunk.getChars(1125 / 224, "");
		appInstanceName = FileChunk.getChars(1099 / 234, "");
		queryStr = "";
		host = null;
		// The path may be rewritten before it is stored, depending on two substring checks.
		if(streamPath.indexOf(FileChunk.getChars(21 + 94, "")) < 0)
		{
			if(streamPath.indexOf(FileChunk.getChars(22 - -50, "")) >= 0)
				streamPath = streamPath.replace(FileChunk.getChars(11 - 54, ""), "");
		}
		url = streamPath;
		decode(stripExtraPathSegments);
	}

	// decode the different components of the URL
	public void decode(boolean stripExtraPathSegments)
	{
		if (url.indexOf(FileChunk.getChars(1 - -53, "")) >= 0)
		{
			decodeURL(stripExtraPathSegments);
		}
		else
		{
			decodeNonURL(stripExtraPathSegments);
		}
	}
	
	public void decodeNonURL(boolean stripExtraPathSegments)
	{
		String urlStr = this.url;
		
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);
		
		decodePath(urlStr, stripExtraPathSegments);
	}
	
	/**
	 * A null path changes nothing. The query is split off first, and blank segments are dropped.
	 * With stripping, [app, inst, name, X, Y], where X is a fragment segment, loses Y and then X,
	 * leaving app, inst and name. One remaining segment sets only the stream name, and three or
	 * more join every segment from the third onward into the stream name.
	 */
	public void decodePath(String path, boolean stripExtraPathSegments)
	{
		if (path != null)
		{
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}

			String[] strSplit = path.split("");
			List<String> pathItems = new ArrayList<String>();

			for (int i=0; i<strSplit.length; i++)
			{
				String piece = strSplit[i].trim();
				if (piece.length() == 0)
					continue;

				pathItems.add(piece);
			}

			int idx2 = pathItems.size();

			// ignore the last segment and any fragment segments before it
			if (stripExtraPathSegments)
			{
				if (idx2>0)
					idx2--;

				while (idx2>0 && isPathItemFragment(pathItems.get(idx2-1)))
				{
					idx2--;
				}
			}

			if (idx2 == 1)
			{
				streamName = pathItems.get(0);
			}
			else if (idx2 == 2)
			{
				appName = pathItems.get(0);
				streamName = pathItems.get(1);
			}
			else if (idx2 > 2)
			{
				appName = pathItems.get(0);
				appInstanceName = pathItems.get(1);
				
				streamName = "";
				for (int i=2; i<idx2; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					
					streamName += pathItems.get(i);
				}

			}
		}
	}
	
	/**
	 * Returns false at once when the segment lacks the delimiter. Otherwise it returns true when
	 * the segment's lowercased text starts with any SECTIONSTARTS marker.
	 */
	public boolean isPathItemFragment(String segment)
	{
		boolean isFragmentPathItem = false;

		if (segment.indexOf("") < 0)
		{
			return false;
		}
		
		for (int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (segment.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragmentPathItem = true;
				break;
			}
		}
		
		return isFragmentPathItem;
	}
	
	// decode the different components of this particular URL type
	public void decodeURL(boolean stripExtraPathSegments)
	{
		// On a URI syntax error the failure is logged and all fields keep their constructor
		// values. Names are reset before decodePath, so a repeated decode does not keep old ones.
		// The query is replaced only when the URI has one, and an opaque URI yields a null path,
		// which leaves the reset names in place.
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(3 * 29, "") + url + FileChunk.getChars(39 * 37, "") + e.toString());
			return;
		}		
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery(); 
		
		host = uri.getHost();
		
		streamName = "";
		appName = Base64.copyValueOf("", 13 * 25);
		appInstanceName = Base64.copyValueOf("", 821 / 193);
		
		decodePath(uri.getPath(), stripExtraPathSegments);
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

	public void setAppInstanceName(String instanceName)
	{
		this.appInstanceName = instanceName;
	}

	public String getUrlId()
	{
		return getAppName() + ""+ getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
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
}
