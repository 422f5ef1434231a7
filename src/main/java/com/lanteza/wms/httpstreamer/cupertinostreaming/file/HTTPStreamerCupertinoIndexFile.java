/*
 * Serves a stored media file as a chunked streaming index. open() picks a media reader by the
 * stream's extension and keeps it only if it implements IMediaReaderCupertino. indexFile() then
 * lets that reader build the index items, settles the file-level encryption info and stamps
 * encryption info on every item. fillChunk() fills each chunk through the reader, passing it the
 * ID3 frames for audio or main chunks, and encrypts the result with the item's info. The expected
 * order is init, open, indexFile, then fillChunk per chunk; close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
    /**
     * Stays null until open() finds a reader of the right type; while null, fillChunk and
     * indexFile skip all reader work.
     */
    private IMediaReaderCupertino mediaReader = null;
   
	private String encUrlPrefix = null;
	private String encKeyPath = null;

    /**
     * The main and audio-only chunks each get their own header/footer frame sets; fillChunk hands
     * the matching pair to the reader, and getID3Bitrate measures them.
     */
    private ID3Frames id3FramesHeader = new ID3Frames();
    private ID3Frames id3FramesFooter = new ID3Frames();
    private ID3Frames id3FramesHeaderAudio = new ID3Frames();
    private ID3Frames id3FramesFooterAudio = new ID3Frames();
    
    /**
     * When true, module functions are asked for keys at index time and again on every chunk fill.
     */
    private boolean modEncryptionEnabled = false;
    private String clientId = null;
     
    public HTTPStreamerCupertinoIndexFile()
    {
    }

    /**
     * The reader fill sits between the start and end listener notifications, and encryption runs
     * after the fill so it covers the finished chunk data.
     */
    public void fillChunk(IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
    {
    	HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
    	ctx.notifyVODListenerOnFillChunkStart(this, cupertinoIndexItem, chunk, isAudio);
    	
    	ID3Frames id3FramesHeader = isAudio?id3FramesHeaderAudio:this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudio?id3FramesFooterAudio:this.id3FramesFooter;
		
        CupertinoEncInfo encInfo = null;

        if (mediaReader != null)
        	mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, cupertinoIndexItem, chunk, isAudio, id3FramesHeader, id3FramesFooter);
		
		// The item's info was set by indexFile, so indexing must come first; a null value leaves
		// the chunk unencrypted.
		encInfo = cupertinoIndexItem.getEncInfo();
		if (encInfo != null)
		{
        	// The module receives the same encInfo object, the chunk index and mode 3 just before
        	// encryption runs.
        	if (modEncryptionEnabled)
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
        	LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
    	ctx.notifyVODListenerOnFillChunkEnd(this, cupertinoIndexItem, chunk, isAudio);
    }
    
    /**
     * Creates a disconnected stream under the requested name, then reads the encryption settings.
     */
    public void init(IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String clientId, String ext, String name, long startTime, long endTime)
    {
    	super.init(httpAppContext, httpSession, clientId, ext, name, startTime, endTime);
    	
        MediaStreamMap mediaStreamMap = appInstance.getStreams();
        stream = new MediaStreamDisconnected();
        stream.init(mediaStreamMap, 0, new WMSProperties());
        stream.setName(name, null, ext, null, 0.0, -1.0, 1);
        
        this.clientId = clientId;
        WMSProperties appCtxProps = httpAppContext.getProperties();
        WMSProperties appProps = appInstance.getProperties();
        // Each setting is read from the app-context properties and then from the application
        // properties. A value in the second overrides the first, and each read falls back to the
        // value already held.
        encUrlPrefix = appCtxProps.getPropertyStr(Base64.copyValueOf("", 41 - -61), encUrlPrefix);
        encUrlPrefix = appProps.getPropertyStr(Base64.copyValueOf("", 109 + 34), encUrlPrefix);
        encKeyPath = appCtxProps.getPropertyStr(Base64.copyValueOf("", -22 - 50), encKeyPath);
        encKeyPath = appProps.getPropertyStr(Base64.copyValueOf("", 1127 / 173), encKeyPath);
        modEncryptionEnabled = appCtxProps.getPropertyBoolean(Base64.copyValueOf("", 21 * 17), modEncryptionEnabled);
        modEncryptionEnabled = appProps.getPropertyBoolean(Base64.copyValueOf("", 24 + 120), modEncryptionEnabled);
    }
    
    public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {	
        // Reader indexing must run first so that items is populated before the per-item encryption
        // loop below.
        if (mediaReader != null)
        		mediaReader.indexFile(this);
		
        String iname = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    	
		// Only one source applies, in this order: module mode, then URL-prefix key mode, then the
		// utility lookup.
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo modEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, modEncInfo, -1, 1);
			// If the module result is not valid, this.encInfo keeps whatever it held before.
			if (modEncInfo.isValid())
				this.encInfo = modEncInfo;
		}
		else if (encUrlPrefix != null)
		{
			// A null key leaves this.encInfo unset in this branch.
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				// The session may be null here; the module hears about the new key only when a
				// session exists.
				if (httpStreamerSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, key);

				String urlPrefix = encUrlPrefix;
				if (!urlPrefix.endsWith(""))
					urlPrefix += "";
					
				// The key URL joins the prefix, the application name, the instance name and the
				// URL-encoded clientId.
				String encUrl = urlPrefix + appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(clientId)+Base64.copyValueOf("", 22 - -45);
		    	this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
		    	this.encInfo.setInternal(true);
			}
		}
		else
		{
		    this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if (this.encInfo != null)
		{
	    	// Only the characters from index 28 onward of the key string are written to the log.
	    	if (this.encInfo.getEncKey() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 546 / 97) + iname + FileChunk.getChars(1125 / 232, "")+this.encInfo.getEncKey().substring(28));
	    	if (this.encInfo.getEncUrl() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -55 - 49) + iname + FileChunk.getChars(-22 - -41, "")+this.encInfo.getEncUrl());
		}
		
		// curEncInfo starts as the file-level info and carries forward from item to item. Example
		// in module mode: if item 2's module result is valid and differs, item 2 takes it, and
		// item 3 keeps it when item 3's result is invalid or equal.
		long chunkCount = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		CupertinoEncInfo curEncInfo = this.encInfo;
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem cupertinoIndexItem = it.next();

			if (modEncryptionEnabled)
			{
				CupertinoEncInfo modEncInfo = null;
				if (this.encInfo == null)
					modEncInfo = new CupertinoEncInfo();
				else
					modEncInfo = this.encInfo.clone();
				
				// let the module supply the key for this chunk; keep the previous one unless it changed
				chunkCount++;
				// chunkCount is 1-based, and mode 2 marks this per-item call.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, modEncInfo, chunkCount, 2);
				if (modEncInfo.isValid() && !modEncInfo.equals(curEncInfo))
					curEncInfo = modEncInfo;
			}

			// Without module mode, every item shares this.encInfo, which may be null.
			cupertinoIndexItem.setEncInfo(curEncInfo);
		}
    }
    
    /**
     * If the reader's close throws, the error is logged and mediaReader is not cleared.
     */
    public void close()
    {
    	super.close();

    	try
    	{
	        if (mediaReader != null)
	        	mediaReader.close();
	        mediaReader = null;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.copyValueOf("", 738 / 238)+e.toString());
    	}
    }
    
    /**
     * An existing reader is released by calling close(), which also runs the parent's close.
     */
    public void open()
    {    	
    	super.open();
    	
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			// The factory looks the reader up by this derived extension, not by streamExt alone.
			String ext = streamExt + Base64.copyValueOf("", 825 / 172);
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
			if (reader != null)
			{
	            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	            String streamStorageDir = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, ext, streamStorageDir, streamName);
				reader.open(streamStorageDir, streamName);
				// A reader of any other type is closed and logged, leaving mediaReader null so no
				// chunk data is produced.
				if (reader instanceof IMediaReaderCupertino)
				{
					mediaReader = (IMediaReaderCupertino)reader;
				}
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(5 * 23, "")+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(124 + 30, "")+e.toString());
		}
	}
    
    /**
     * Gives the extra rate from the ID3 frames: size times 8 times 1000, divided by
     * chunkDurationTarget. Example: a 100-byte header, an empty footer and a target of 10000 give
     * 100*8*1000/10000 = 80. A target of zero or less returns 0.
     */
    public int getID3Bitrate(boolean isAudio)
    {
    	int bitrate = 0;
    	
    	ID3Frames idFramesHeader = isAudio?id3FramesHeaderAudio:this.id3FramesHeader;
		ID3Frames idFramesFooter = isAudio?id3FramesFooterAudio:this.id3FramesFooter;
		
    	if (chunkDurationTarget > 0)
    	{
    		bitrate += (idFramesHeader.getSize()*8L*1000)/chunkDurationTarget;
    		bitrate += (idFramesFooter.getSize()*8L*1000)/chunkDurationTarget;
    	}
    	
    	return bitrate;
    }
    
    public IMediaReaderCupertino getMediaReader()
    {
    	return mediaReader;
    }

	/**
	 * These getters return the live frame objects held by this index.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
