package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes characters or strings to a text file whose path comes from basePath and mediaName,
 * through a FileWriter that open creates under fileLock. The append flag chooses at open whether
 * existing content is kept or truncated. Every write does nothing while no writer is held, and
 * write failures are logged and printed, not thrown, despite the declared IOException.
 */
public class DirectTextFileWriter implements ITextWriter
{
    private static final Class<DirectTextFileWriter> textWriterLogClass = DirectTextFileWriter.class;
    
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	
	/**
	 * Read only inside open, so setAppend must come before open to take effect for that writer.
	 */
	protected boolean append = false;
	
	public void init(IApplicationInstance appInstance,IMediaStream stream,String basePath,String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath,mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
    	synchronized(fileLock)
    	{
    		if (fileWriter != null)
    			close();
    		// A reopen with append false truncates the file again, discarding anything written by
    		// the previous writer.
    		fileWriter = new FileWriter(file.getAbsolutePath(),append);
    	}
	}
	
	public void write(byte[] buffer, int offset, int length)
	{
	}

    public void close() throws IOException
    {
    	synchronized(fileLock)
    	{
    		if (fileWriter != null)
    			fileWriter.close();
    		fileWriter = null;
    	}
    }

    public boolean isOpen()
    {
    	synchronized(fileLock)
    	{
    		return fileWriter != null;
    	}
    }
    
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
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
			WMSLoggerFactory.getLogger(textWriterLogClass).error((Base64.copyValueOf("",413/79))+e.toString());
		}		
		return 0L;
	}
	
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(textWriterLogClass).error((Base64.copyValueOf("",37*57))+e.toString());
		}		
		return 0L;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	public boolean isAppend()
	{
		return append;
	}
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * A null cbuf throws NullPointerException here, before the logging catch in the overload is
	 * reached.
	 */
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf,0,cbuf.length);
	}

	public void write(char[] cbuf, int offset, int length)throws IOException
	{
    	try
    	{
    		// FileWriter buffers, so text written here may not reach the file until close.
    		synchronized(fileLock)
    		{
    			if (fileWriter != null)
    				fileWriter.write(cbuf,offset,length);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(textWriterLogClass).error((Base64.copyValueOf("",-23-6))+e.toString());
    		e.printStackTrace();
    	}
	}

	public void write(String str) throws IOException
	{
		// A null str throws here, outside the try that would otherwise log it.
		write(str,0,str.length());
	}

	public void write(String str, int offset, int length) throws IOException
	{
    	try
    	{
    		synchronized(fileLock)
    		{
    			if (fileWriter != null)
    				fileWriter.write(str,offset,length);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(textWriterLogClass).error((Base64.copyValueOf("",27*53))+e.toString());
    		e.printStackTrace();
    	}
	}
}
