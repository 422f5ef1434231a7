/*
 * Fetches one HTTP resource as a byte array through an HTTPDvrByteReader. init joins the base and
 * relative URL, splits out host, port and path plus query, and builds the byte reader. open checks
 * the stored status and length. read fetches the response and copies out the body.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {
	private static final Class<HTTPDvrRawChunkReader> selfClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Kept when the URL gives no explicit port, since getPort returns -1 then.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long statusCode = 200;
	/**
	 * Only read sets this to a positive value, and open rejects anything at or below zero, so open
	 * succeeds only after a successful read.
	 */
	private long contentLength = -1;
	private long lastModified = -1;
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		
	    try
	    {
		    URL uc = new URL(this.url);
	
			host = uc.getHost();
			if (uc.getPort() != -1)
				port = uc.getPort();
	
		    path = uc.getPath();
		    if (uc.getQuery() != null)
		    	path += "" + uc.getQuery();
	    	
	    	byteReader = new HTTPDvrByteReader(host, port);
	    	if (byteReader == null)
	    	{
	    	}
	    }
	    catch(Exception e)
	    {
	    	// Any failure here leaves byteReader null, so a later open throws.
	    	WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(7 * 17,"") + e.toString());
	    }
	    
	}

	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(FileChunk.getChars(-27 - 61,"")+url);		
		if (statusCode == 404)
			throw new IOException(Base64.copyValueOf("",126 + 53)+url);		
		// A 2xx status succeeds only with a positive length; any other status except 404 reaches
		// the final exception.
		if (statusCode >= 200 && statusCode < 300)
		{	
			if (contentLength <= 0)
				throw new IOException(FileChunk.getChars(3 - -47,"")+contentLength +Base64.copyValueOf("",-20 - -48)+url);
			
			opened = true;
			return;
		}

		throw new IOException(Base64.copyValueOf("",63 * 63)+statusCode+FileChunk.getChars(51 * 39,"")+url);
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
		{
			byteReader.close();
		}
	}

	public boolean exists()
	{
		if (statusCode >= 200 && statusCode < 300)
			return true;
		
		return false;
	}
	
	public long lastModified()
	{
		return lastModified;
	}
	
	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] byteArray = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			if (result != null && result.buffer != null && result.contentLength>0)
			{
				contentLength = result.contentLength;
				byteArray = new byte[(int)result.contentLength];
				// The body starts headerLength bytes in; with headerLength 200 and contentLength
				// 1000, bytes 200 to 1199 are copied.
				System.arraycopy(result.buffer,(int)result.headerLength,byteArray,0,(int)result.contentLength);
			}
		}
		return byteArray;
	}
}
