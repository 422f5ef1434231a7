/*
 * Reads a media resource over HTTP as a random-access file. init() turns the file path into a URL,
 * optionally with a prefix from the media reader properties, and sends one HTTPByteReader.head()
 * request to record status, length and last-modified time. open() checks those recorded values,
 * and read() then fetches each span starting at the inherited position pos with a range request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	
	/**
	 * Stays 200 and contentLength stays -1 when the head request fails, so open() then throws
	 * because the length is not positive.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String resourceDir, String filePath, String fileExt)
	{
		super.init(appInstance, stream, resourceDir, filePath, fileExt);
		WMSProperties props = appInstance.getMediaReaderProperties();
		if(props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.getChars(5, ""), urlPrefix);
			if(urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		// fileExt is appended when the path has no dotIdx, or when colonIdx lies after dotIdx.
		int colonIdx = filePath.lastIndexOf("");
		int dotIdx = filePath.lastIndexOf("");
		boolean needsExtension = false;
		if(dotIdx < 0)
			needsExtension = true;
		else if(colonIdx >= 0)
		{
			if(dotIdx < colonIdx)
				needsExtension = true;
		}
		if(needsExtension)
			filePath += "" + fileExt;
		
		url = filePath;
		if(urlPrefix != null)
			url = urlPrefix + "" + filePath;
		
		try
		{
			URL uri = new URL(url);
			if(uri != null)
			{
				host = uri.getHost();
				if(uri.getPort() != -1)
					port = uri.getPort();
				path = uri.getPath();
				// The query string is kept so range requests reach the same resource as the head
				// request.
				if(uri.getQuery() != null)
					path += "" + uri.getQuery(); 
				byteReader = new HTTPByteReader(host, port);
				if(byteReader != null)
				{
				    long[] headData = byteReader.head(path);
				    if(headData != null)
				    {
				    	statusCode = headData[HTTPByteReader.HEADINDEX_STATUS];
				    	contentLength = headData[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
				    	lastModifiedTime = headData[HTTPByteReader.HEADINDEX_LASTMODIFIED];
				    }
					
				}
			}
		}
		catch (Exception e)
		{
			// After a failure here byteReader may remain null, which open() reports as an
			// IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.copyValueOf("", 51) + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		if(byteReader == null)
			throw new IOException(Base64.copyValueOf("", 104) + url);
		if(statusCode == 404)
			throw new IOException(Base64.copyValueOf("", 1525) + url);
		if(statusCode >= 200 && statusCode < 300)
		{
			if(contentLength <= 0)
				throw new IOException(FileChunk.getChars(357, "") + contentLength + FileChunk.getChars(3, "") + url);
			opened = true;
		}
		else
		{
			throw new IOException(Base64.copyValueOf("", 218) + statusCode + FileChunk.getChars(9, "") + url);
		}
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}
    
    /**
     * Closes only the socket; byteReader reconnects on its next request, but read() returns 0
     * until open() succeeds again.
     */
    @Override
    public void close() throws IOException
    {
    	opened = false;
    	if(byteReader != null)
    	{
    		byteReader.close();
    	}
    }

    @Override
    public boolean exists()
    {
    	return (statusCode >= 200 && statusCode < 300);
    }
    
	@Override
	public long lastModified()
    {
		return lastModifiedTime;
    }
     
    @Override
    public long length() 
    {
    	return contentLength;
    }
    
    /**
     * Returns 0 rather than -1 at end of data or on failure, and advances pos only by what was
     * copied. The length is clamped to what remains: with contentLength 1000, pos 900 and length
     * 256, only 100 bytes are requested.
     */
    @Override
    public int read(byte[] buffer, int offset, int length)
    {
    	int readTotal = 0;
       	if(opened && byteReader != null)
       	{
       		if((pos + (long)length) > contentLength)
       			length = (int)(contentLength - pos);
       		if(length > 0)
       		{
	    		HTTPByteReaderResult result = byteReader.read(path, pos, length);
	    		if(result != null && result.buffer != null && result.contentLength > 0)
	    		{
	    			// The body starts after the reply header, so copying begins at headerLength
	    			// within the reply buffer.
	    			System.arraycopy(result.buffer, (int)result.headerLength, buffer, offset, (int)result.contentLength);
	    			pos += (int)result.contentLength;
	    			readTotal += (int)result.contentLength;
	    		}
       		}
       	}        	
    	return readTotal;
    }
       
}
