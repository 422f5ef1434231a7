package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes bytes into a media file at the current position of a random-access handle, with a file
 * lookup, locking and open/close lifecycle matching the reader's. init resolves the file and its
 * absolute path, and open then creates the handle in the mode the helper string supplies. seek
 * positions the handle and write copies bytes there, both doing nothing when no handle is open.
 * Write and seek failures are logged and not thrown.
 */
public class DirectRandomAccessWriter implements IRandomAccessWriter2 
{
    private static final Class<DirectRandomAccessWriter> randomWriterLogClass = DirectRandomAccessWriter.class;
    
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every read or reassignment of randomFile happens under this lock, including the close that
	 * open calls, which the reentrant lock permits.
	 */
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	/**
	 * Once the first seek failure is logged this stays true, so any later seek failure is silent.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;	
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
    public long getFilePointer()
    {
    	try
    	{
    		synchronized(randomFileLock)
    		{
    			if (randomFile != null)
    				return randomFile.getFilePointer();
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(randomWriterLogClass).error((FileChunk.getChars(37*63,""))+e.toString());
    	}
        
    	return 0L;
    }

    public void seek(long position)
    {
    	try
    	{
    		// Clamped to 0 because RandomAccessFile.seek throws on a negative offset.
    		if (position < 0L)
    			position = 0L;
    		
    		synchronized(randomFileLock)
    		{
    			if (randomFile != null)
    				randomFile.seek(position);
    		}
    	}
    	catch (Exception e)
    	{
    		if (!sentSeekError)
    		{
    			String message = (FileChunk.getChars(122-109,""));
    			Throwable ex = e;
    			if (ex != null)
    			{
	    			StackTraceElement[] stackElements = ex.getStackTrace();
	    			if (stackElements != null && stackElements.length>0)
	    				message = stackElements[0].getClassName()+""+stackElements[0].getMethodName()+""+stackElements[0].getFileName()+""+stackElements[0].getLineNumber()+"";
	    			message = ex.toString()+(FileChunk.getChars(-47- -7,""))+message+"";
    			}
    			WMSLoggerFactory.getLogger(randomWriterLogClass).error((Base64.copyValueOf("",57*55))+mediaName+""+message+(Base64.copyValueOf("",33*23))+e.toString());
    			e.printStackTrace();
    			sentSeekError = true;
    		}
    	}
   }
	
	/**
	 * Writes at wherever the handle's pointer stands, so a caller places data by calling seek
	 * first. The bytes are dropped without notice if open has not run.
	 */
	public void write(byte[] buffer, int offset, int length)
	{
    	try
    	{
    		synchronized(randomFileLock)
    		{
    			if (randomFile != null)
    				randomFile.write(buffer, offset, length);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(randomWriterLogClass).error((FileChunk.getChars(176/51,""))+e.toString());
    	}
	}
    
    public void open() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		// Reopening closes the previous handle first, so only one handle per instance stays
    		// open.
    		if (randomFile != null)
    			close();
    		randomFile = new WowzaRandomAccessFile(new File(fullPath), (Base64.copyValueOf("",62+75)));
    	}
    } 

    public void close() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		if (randomFile != null)
    			randomFile.close();
    		randomFile = null;
    	}
    }
    
    public boolean isOpen()
    {
    	synchronized(randomFileLock)
    	{
    		return randomFile != null;
    	}
    }

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction) 
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public boolean exists()
	{
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(randomWriterLogClass).error((Base64.copyValueOf("",43*7))+e.toString());
		}		
		return 0L;
	}
	
	public long length()
	{
		try
		{
			// Taken from File on disk, so bytes written through an open handle show up here only
			// as the file system reports them.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(randomWriterLogClass).error((Base64.copyValueOf("",39-44))+e.toString());
		}		
		return 0L;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}
	
	
}
