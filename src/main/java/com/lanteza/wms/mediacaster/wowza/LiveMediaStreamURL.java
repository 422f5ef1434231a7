/*
 * Describes one live stream location as method, domain, port, application, app instance and stream
 * name, and decodes text into such objects. decodeURL splits its input on a separator and handles
 * each piece in turn. It may peel a stream name off the end, parses the rest with java.net.URI,
 * fills in port 1935 when none is given, and maps the path parts onto application, app instance
 * and stream name. decodeSingleURL runs the same steps on one string and returns one object
 * instead of an array. toString and toLogString render the fields back, leaving out an
 * application, instance or stream name that is empty or null.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.copyValueOf("", 3);
	/**
	 * Default port, also filled in by the decoders when the parsed URI has no port.
	 */
	private int port = 1935;
	
	public LiveMediaStreamURL()
	{
		
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		String str = method + Base64.copyValueOf("", 6) + domain + "" + port;
		
		if (application != null && application.length() > 0)
			str += "" + application;

		if (appInstance != null && appInstance.length() > 0)
			str += "" + appInstance;
		
		if (streamName != null && streamName.length() > 0)
			str += "" + streamName;
		
		return str;
	}
	
	/**
	 * Follows the same field order and empty-field rules as toString, with its own text after the
	 * method.
	 */
	public String toLogString()
	{
		String str = method + FileChunk.getChars(116,"") + domain + "" + port;

		if (application != null && application.length() > 0)
			str += "" + application;

		if (appInstance != null && appInstance.length() > 0)
			str += "" + appInstance;
		
		if (streamName != null && streamName.length() > 0)
			str += "" + streamName + "";
		
		return str;
	}

	/**
	 * Returns the stream name of the first decoded entry, or null when the input yields no entries
	 * or fails to decode.
	 */
	public static String decodeURLToStreamName(String name)
	{
		String newName = null;
		LiveMediaStreamURL[] urls = decodeURL(name);
		if (urls != null && urls.length > 0)
			newName = urls[0].getStreamName();
		return newName;
	}
	
	/**
	 * Shorthand for the two-argument form with defaultToApplication true, so a two-part path
	 * becomes application plus stream name.
	 */
	public static LiveMediaStreamURL[] decodeURL(String name)
	{
		return decodeURL(name,true); 
	}
	
	/**
	 * Returns null rather than an empty array when no piece yields a host. A null name also gives
	 * null, because the split then throws and the outer catch logs it.
	 */
	public static LiveMediaStreamURL[] decodeURL(String name, boolean defaultToApplication)
	{
		LiveMediaStreamURL[] urlArr = null;		
		try
		{
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			
			String[] urlList = name.split(FileChunk.getChars(5,""));
			for(int ii=0;ii<urlList.length;ii++)
			{
				String url = urlList[ii];
				URI uri = null;
				int port = -1;
				String path = null;
				String ip = null;
				String application = ""; 
				String appInstance = "";
				String streamName = "";
				// Per-piece copy, so peeling a stream name from one piece does not change how the
				// next piece's two-part path is read.
				boolean urlDefaultToApplication = defaultToApplication;
				
				// split the stream name off the end of the url when both markers are present
				int sdpPos = -1;
				if (urlDefaultToApplication)
				{
					sdpPos = url.indexOf(FileChunk.getChars(1015,""));
					if (sdpPos >= 0)
					{
						int lastStreamPos = url.indexOf(Base64.copyValueOf("", 26), sdpPos+1);
						if (lastStreamPos >=0)
						{
							int slashPos = url.lastIndexOf("", lastStreamPos);
							if (slashPos >= 0)
							{
								streamName = url.substring(slashPos+1);
								url = url.substring(0,slashPos);
								// With the stream name already peeled off, a two-part path puts
								// its second part into appInstance instead of overwriting that
								// name.
								urlDefaultToApplication = false;
							}
						}
					}
				}
	
				try
				{
					uri = new URI(url);				
					ip = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch(Exception e)
				{
					// A null ip makes this piece be skipped below instead of producing an entry.
					ip = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 122) + url + FileChunk.getChars(3,"") + e.toString());  
					e.printStackTrace();
				}
				
				// URI.getPort returns -1 when the text has no port, so such a URI gets 1935.
				if (port == -1)
					port = 1935;

				if (path != null && path.length() > 0)
				{
					// The path of an absolute URI begins with a slash, which is stripped before
					// splitting.
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String parts[] = path.split(Base64.copyValueOf("", 4));
					// Three or more parts, for example [app, inst, s1, s2], give application app,
					// instance inst and a stream name joined from s1 and s2. This resets any
					// stream name peeled off earlier.
					if (parts.length >= 3)
					{
						application = parts[0];
						appInstance = parts[1];
						streamName = "";
						for(int i=2;i<parts.length;i++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += parts[i];
						}
					}
					else if (parts.length == 2)
					{
						application = parts[0];
						if (urlDefaultToApplication)
							streamName = parts[1];
						else
							appInstance = parts[1];
					}
					else if (parts.length == 1)
					{
						application = parts[0];
					}
				}
							
				// uri.getHost() is null both after a parse failure and for a URI with no host
				// part; either way the piece adds no entry.
				if (ip != null)
				{
					LiveMediaStreamURL mediaURL = new LiveMediaStreamURL();				
					mediaURL.setDomain(ip);
					mediaURL.setPort(port);
					mediaURL.setApplication(application);
					mediaURL.setAppInstance(appInstance);
					mediaURL.setStreamName(streamName);
					urls.add(mediaURL);
				}			
			}
			
			if (urls.size() > 0)
				urlArr = urls.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(193,"") + e.toString());  
		}
		return urlArr;
	}

	/**
	 * Runs the same steps as one pass of decodeURL's loop, with its own marker and separator text,
	 * and returns that single object or null. A null url also ends in null, logged by one of the
	 * two catch blocks.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url,boolean defaultToApplication)
	{
		LiveMediaStreamURL mediaURL = null;		
		try
		{
			URI uri = null;
			int port = -1;
			String path = null;
			String ip = null;
			String application = ""; 
			String appInstance = "";
			String streamName = "";
			
			// split the stream name off the end of the url when both markers are present
			int sdpPos = -1;
			if (defaultToApplication)
			{
				sdpPos = url.indexOf(FileChunk.getChars(91,""));
				if (sdpPos >= 0)
				{
					int lastStreamPos = url.indexOf(FileChunk.getChars(116,""), sdpPos+1);
					if (lastStreamPos >=0)
					{
						int slashPos = url.lastIndexOf("", lastStreamPos);
						if (slashPos >= 0)
						{
							streamName = url.substring(slashPos+1);
							url = url.substring(0,slashPos);
							// Reassigning the parameter changes only this call's local copy.
							defaultToApplication = false;
						}
					}
				}
			}

			try
			{
				uri = new URI(url);				
				ip = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch(Exception e)
			{
				ip = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 4) + url + Base64.copyValueOf("", 133) + e.toString());  
				e.printStackTrace();
			}
			
			if (port == -1)
				port = 1935;

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				String parts[] = path.split(FileChunk.getChars(891,""));
				if (parts.length >= 3)
				{
					application = parts[0];
					appInstance = parts[1];
					streamName = "";
					for(int i=2;i<parts.length;i++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += parts[i];
					}
				}
				else if (parts.length == 2)
				{
					application = parts[0];
					if (defaultToApplication)
						streamName = parts[1];
					else
						appInstance = parts[1];
				}
				else if (parts.length == 1)
				{
					application = parts[0];
				}
			}
				
			if (ip != null)
			{
				mediaURL = new LiveMediaStreamURL();				
				mediaURL.setDomain(ip);
				mediaURL.setPort(port);
				mediaURL.setApplication(application);
				mediaURL.setAppInstance(appInstance);
				mediaURL.setStreamName(streamName);
			}			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 157) + e.toString());  
		}
		return mediaURL;
	}
	
}
