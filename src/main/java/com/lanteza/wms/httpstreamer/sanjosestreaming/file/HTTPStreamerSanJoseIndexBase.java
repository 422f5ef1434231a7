/*
 * Holds the state shared by a San Jose index: the application context and instance, the stream
 * name and extension, the session, the play window, a chunk-duration target and a SMIL size cap.
 * The seven-argument init stores the caller's values and takes the application instance from the
 * context. The no-argument init then reads the chunk-duration target from configuration, and only
 * on its first call. adjustStreamName resolves a play alias for the session and reduces the result
 * to a base stream name. Subclasses supply the stream and the chunk, playlist and ABST methods
 * that the index interface declares.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * True until init() has read the configuration; clearing it after the first read makes later
	 * init() calls do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;		
	
	protected String streamExt = null;
	protected String streamName = null;

	protected IMediaStream stream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Starts at 10000 and is replaced in init() by any configured value.
	 */
	protected int chunkDurationTarget = 10000;
	
	/**
	 * Defaults to 1024*65 = 66560; it is read and written only through getMaxSMILFileSize and
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 1024*65L;

	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * Must run before init() and adjustStreamName, because both read appContext or appInstance,
	 * which are set here; baseDir is accepted but not stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseDir, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();

		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
	}	
	
	/**
	 * Resolves the play alias through the concrete ApplicationInstance, so appInstance must be
	 * that class. It then splits the resolved name with decodeStreamExtension and returns only the
	 * base name; a null from alias resolution is returned as null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String baseStreamName = streamName;
		String streamParams = Base64.copyValueOf("", 25+64);

		baseStreamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(baseStreamName, this.httpStreamerSession);
		if (baseStreamName != null)
		{
			String[] streamData = ModuleUtils.decodeStreamExtension(baseStreamName, streamParams);
			baseStreamName = streamData[0];
			streamParams = streamData[1];		
					
			boolean hasUserPassParams = baseStreamName.indexOf(FileChunk.getChars(2*3, ""))>=0;
			int pos = baseStreamName.indexOf("");
			// The name is cut at pos only when hasUserPassParams is false, so a name that passes
			// that test keeps its full text.
			if (!hasUserPassParams && pos>=0)
			{
				 streamParams = baseStreamName.substring(pos+1);
				 baseStreamName = baseStreamName.substring(0, pos);
			}			
		}
		return baseStreamName;
	}
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Each getPropertyInt call gets the previous result as its default, so with no keys set the
	 * value stays at 10000. Needs appContext, which the seven-argument init sets.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appConfig = appContext.getProperties();
			WMSProperties moduleConfig = appContext.getAppInstance().getHTTPStreamerProperties();
			// later lookups override earlier ones
			chunkDurationTarget = appConfig.getPropertyInt(FileChunk.getChars(53+16, ""), chunkDurationTarget); 
			chunkDurationTarget = moduleConfig.getPropertyInt(Base64.copyValueOf("",2*3), chunkDurationTarget);
			chunkDurationTarget = appConfig.getPropertyInt(Base64.copyValueOf("",53*7), chunkDurationTarget);
			chunkDurationTarget = moduleConfig.getPropertyInt(FileChunk.getChars(51*35,""), chunkDurationTarget);
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

   /**
    * Returns the value unchanged; no escaping is applied here.
    */
   public String xmlCleanStr(String value)
   {
   	return value;
   }
   
   public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

   /**
    * Pairs a cache index with its cached string, both given to the constructor.
    */
   class ABSTCacheItem 
   {
   	int cacheIndex = 0;
   	String cacheValue = null;
   	
   	public ABSTCacheItem(int cacheIndex, String cacheValue)
   	{
   		this.cacheIndex = cacheIndex;
   		this.cacheValue = cacheValue;
   	}
   }
}
