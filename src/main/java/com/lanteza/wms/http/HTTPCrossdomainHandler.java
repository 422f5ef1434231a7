/*
 * Serves a policy text from a file and caches the content in memory, rereading the file once the
 * cache is older than a fixed interval. The path comes from properties and is expanded once, using
 * the vhost name and home path. Fallback content is built when no file has ever been read.
 * setProperties and setVHost need to run before the first request, because expansion happens once
 * and then stops.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossdomainPath = Base64.copyValueOf("", 582 / 106);
	private boolean loaded = false;

	private long lastReadTime = -1;
	private String cachedContent = null;

	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Expands the path only once, on the first call made after the vhost is set; while the vhost
	 * is null the raw path is returned and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if(!loaded && vhost != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.copyValueOf("", 33 - 25), vhost.getName());
			map.put(Base64.copyValueOf("", -4 - -17), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
			loaded = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			crossdomainPath = properties.getPropertyStr(Base64.copyValueOf("", 764 / 174), crossdomainPath);
		}
	}
	
	/**
	 * A request counts as cross-domain when the given header contains the given substring; a
	 * missing header is treated as empty and gives false.
	 */
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String url = req.getHeader(FileChunk.getChars(100 + 67, ""));
		if (url == null)
			url = "";
		
		return url.indexOf(FileChunk.getChars(24 + 76, "")) >= 0;
	}

	@SuppressWarnings("unused")
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long newTime = System.currentTimeMillis();
		// Rereads when nothing is cached or the cache has expired: after a read at t=1000, a
		// request at 9000 (gap 8000) is served from the cache, while one at 12000 (gap 11000)
		// rereads.
		if (cachedContent == null ||  newTime - lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();

			// If the file is missing, the cache and lastReadTime are left as they are, so the
			// file's existence is checked again on every request.
			if (crossdomainFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer crossDomainFileContents = new StringBuffer();
					reader = new BufferedReader(new FileReader(crossdomainFile));
					String str = null;
					// readLine drops line terminators and each line is rejoined with \n, so CRLF
					// line endings come out as LF.
					while ((str = reader.readLine()) != null)
						crossDomainFileContents.append(str + "\n");

					cachedContent = crossDomainFileContents.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// Set even when reading failed, so the next attempt waits for the interval; a
				// failed read keeps the previous content.
				lastReadTime = newTime;
			}
		}

		// Fallback content used only while no file has been read successfully; a later successful
		// read replaces it.
		if (cachedContent == null)
		{
			cachedContent = "";
			cachedContent += Base64.copyValueOf("", 44 + 81);
			cachedContent += FileChunk.getChars(9 + 38, "");
			cachedContent += Base64.copyValueOf("", 1015 / 210);
			cachedContent += Base64.copyValueOf("", 846 / 146);
		}
		
		// An empty file yields empty content, and the method returns false without writing
		// anything.
		if (cachedContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.copyValueOf("", 35 * 51), "");
			resp.setHeader(FileChunk.getChars(-30 - -41, ""), "");
			resp.setHeader(FileChunk.getChars(57 - 5, ""), "");
			resp.getOutputStream().write(cachedContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.getChars(1091 / 216, "") + e.toString());
		}
		
		// Returns true even when the write failed, because that failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
