/*
 * Reads bytes from the media file that the stream resolves at init, through a random-access handle
 * that open creates and close discards. init must run first, since open uses fullPath and exists,
 * lastModified and length all use file. Every handle operation holds randomFileLock and returns
 * zero or does nothing while no handle is open. read reports each copied byte count to the stream
 * and client counters when they are set, and all failures except those from open and close are
 * logged rather than thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance 
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * open and close reassign randomFile under this lock, so every other use of the field must
	 * hold it too.
	 */
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	/**
	 * Set after the first seek failure is logged, and nothing in this class clears it, so later
	 * seek failures on the same instance are not logged.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;	

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream's query string takes part in locating the file along with the name and
		// extension.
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
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error((Base64.copyValueOf("",35*29))+e.toString());
    	}
        return 0L;
    }

    public void seek(long position)
    {
    	try
    	{
    		// Negative positions are clamped to 0, because RandomAccessFile.seek throws for them.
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
    			String message = (Base64.copyValueOf("",7- -39));
    			Throwable ex = e;
    			if (ex != null)
    			{
    				StackTraceElement[] stackElements = e.getStackTrace();
        			if (stackElements != null && stackElements.length>0)
        				message = stackElements[0].getClassName()+""+stackElements[0].getMethodName()+""+stackElements[0].getFileName()+""+stackElements[0].getLineNumber()+"";
        			message = e.toString()+(FileChunk.getChars(18- -6,""))+message+"";
    			}
    			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error((Base64.copyValueOf("",-55+112))+mediaName+""+message+(Base64.copyValueOf("",273/50))+e.toString());
    			e.printStackTrace();
    			sentSeekError = true;
    		}
    	}
   }

    public int read(byte[] buffer, int offset, int length)
    {
    	try
    	{
    		int len = 0;
    		long currentPos = 0;
    		long fileSize = 0;
    		// The pointer and size are sampled once here, and the loop compares against these
    		// snapshots, so growth of the file during the call is not seen.
    		synchronized(randomFileLock)
    		{
    			if (randomFile != null)
    			{
    				currentPos = randomFile.getFilePointer();
    				fileSize = randomFile.length();
    			}
    		}

        	// Returns 0, not -1, when no handle is open or the file is empty.
        	if (fileSize <= 0)
        		return 0;
        	
        	long lengthToRead = length;
        	int bufferPos = 0;
        	// Repeats until the request is filled, the snapshot size is reached, or read returns 0
        	// or -1. For example, with size 100, pointer 90 and length 32, the first pass returns
        	// 10, and 10+90 is not below 100, so 10 is returned. The lock is released between
        	// passes, so a concurrent seek can move the pointer mid-loop.
        	do
        	{
        		len = 0;
        		synchronized(randomFileLock)
        		{
        			if (randomFile != null)
        				len = randomFile.read(buffer, offset+bufferPos, (int)lengthToRead);
        		}
        		if (len>0)
        		{
        			bufferPos += len;
        			lengthToRead -= len;
        		}
        		else
        			break;
        	}
        	while(lengthToRead > 0 && bufferPos+currentPos < fileSize);
        	
    		if (streamIOPerformanceCounter != null)
    			streamIOPerformanceCounter.incrementFileIn(bufferPos);
    		if (clientIOPerformanceCounter != null)
    			clientIOPerformanceCounter.incrementFileIn(bufferPos);

    		return bufferPos;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error((FileChunk.getChars(-30- -28,""))+e.toString());
    	}
    	return 0;
    }

    public void open() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		// Java locks are reentrant, so calling close while holding the lock is allowed, and
    		// any earlier handle is closed before it is replaced.
    		if (randomFile != null)
    			close();
    		randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error((FileChunk.getChars(-32-17,""))+e.toString());
		}		
		return 0L;
	}
	
	public long length()
	{
		try
		{
			// Reads the size on disk from File, so this works before open.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error((FileChunk.getChars(463/105,""))+e.toString());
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
