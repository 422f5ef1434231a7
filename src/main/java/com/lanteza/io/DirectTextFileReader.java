package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads characters from a text file named directly by basePath and mediaName, with no stream
 * lookup. open creates a FileReader under fileLock, read and ready use it, and close drops it, so
 * isOpen reflects only whether a reader is held.
 */
public class DirectTextFileReader implements ITextReader 
{
    private static final Class<DirectTextFileReader> textReaderLogClass = DirectTextFileReader.class;
    
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath,String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Unlike the random-access classes, the path is joined here from basePath and mediaName
		// instead of being asked from the stream.
		this.file = new File(basePath,mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
    	synchronized(fileLock)
    	{
    		if (fileReader != null)
    			close();
    		fileReader = new FileReader(file);
    	}
	}
	
	/**
	 * Returns 0 when not open. Otherwise it returns FileReader.read's count, which is -1 at end of
	 * file, so callers must test for both.
	 */
	public int read(char[] cbuf,int offset,int length) throws IOException
	{
    	synchronized(fileLock)
    	{
    		if (fileReader == null)
    			return 0;
    		
    		return fileReader.read(cbuf, offset, length);
    	}
	}
	
	/**
	 * false when not open, so a loop guarded by ready stops cleanly after close.
	 */
	public boolean ready() throws IOException
	{
    	synchronized(fileLock)
    	{
    		if (fileReader == null)
    			return false;
    		
    		return fileReader.ready();
    	}
	}
	
    public void close() throws IOException
    {
    	synchronized(fileLock)
    	{
    		if (fileReader != null)
    			fileReader.close();
    		fileReader = null;
    	}
    }

    public boolean isOpen()
    {
    	synchronized(fileLock)
    	{
    		return fileReader != null;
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
			WMSLoggerFactory.getLogger(textReaderLogClass).error((Base64.copyValueOf("",23*13))+e.toString());
		}		
		return 0L;
	}
	
	/**
	 * Length in bytes on disk, not in characters, so for multibyte encodings it can exceed what
	 * read delivers.
	 */
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(textReaderLogClass).error((Base64.copyValueOf("",31*33))+e.toString());
		}		
		return 0L;
	}
	
	public String getPath()
	{
		return fullPath;
	}
}
