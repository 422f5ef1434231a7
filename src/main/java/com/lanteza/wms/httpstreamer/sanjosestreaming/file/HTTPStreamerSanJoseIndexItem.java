/*
 * One rendition of a file index: stream properties such as size, bitrate, AVC level and profile,
 * mime type and metadata, plus an ordered list of per-chunk entries. open() resolves the stream
 * name and asks MediaReaderFactory for a reader, which it opens and keeps only if it is an
 * IMediaReaderSanJose. With that reader held, indexFile lets it fill this item and getChunk asks
 * it to fill chunks by a 1-based counter. open() calls close() first, so at most one reader is
 * held at a time. Exceptions in open, close and getChunk are logged and not rethrown.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.copyValueOf("",2+3);
	/**
	 * Per-chunk entries in the order they were added; a position in this list is the value
	 * addIndexItem returns and the index getChunk uses as counter minus one.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Set only by open(), and only to a reader that implements IMediaReaderSanJose; while it is
	 * null, indexFile and getChunk do nothing.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;

	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the new entry's position, so the first entry gets 0 and the second gets 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for an index at or past the end; a negative index reaches List.get, which
	 * throws.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
  /**
   * Measures from the first entry's start timecode to the last entry's stop timecode, so a start
   * of 0 and a stop of 30000 give 30000. With no entries it returns duration, which is -1 unless
   * it has been set.
   */
  public long getTrimmedDuration()
  {
  	long timecode = duration;
  	if (this.items.size() > 0)
  	{
  		IHTTPStreamerSanJoseIndexItem frontItem = items.get(0);
  		IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size()-1);
  		timecode = endItem.getStopTimecode() - frontItem.getStartTimecode(); 
  	}	
  	return timecode;
  }

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing until open() has stored a reader, which is then passed this item to fill.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * The reset to null comes after the close call inside the try, so if close throws, the error
	 * is logged and the old reference is kept.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.getChars(35*5, "")+e.toString());
		}
	}
	
	/**
	 * The current reader is released first. mediaReader ends up set only if every step below
	 * succeeds and the reader has the San Jose type.
	 */
	public void open()
	{
		if (mediaReader != null)
			close();
		
		mediaReader = null;

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String streamParams = FileChunk.getChars(2+3, "");
			String baseStreamName = streamName;
			// Aliases are resolved only when resolvePlayAlias is set. If resolution returns null,
			// nothing is opened and mediaReader stays null.
			if (resolvePlayAlias)
				baseStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(baseStreamName, index.getHttpStreamerSession());
			if (baseStreamName != null)
			{
				String[] streamData = ModuleUtils.decodeStreamExtension(baseStreamName, streamParams);
				baseStreamName = streamData[0];
				streamParams = streamData[1];		
						
				boolean hasUserPassParams = baseStreamName.indexOf(Base64.copyValueOf("",2*2-8))>=0;
				
				int pos = baseStreamName.indexOf("");
				if (!hasUserPassParams && pos>=0)
				{
					 baseStreamName.substring(pos+1);
					 baseStreamName = baseStreamName.substring(0, pos);
				}			
						
				// The key is the decoded stream parameters plus a fixed suffix. The same key goes
				// to the factory and to the reader's init, so both see the same reader type.
				String mediaReaderKey = streamParams+Base64.copyValueOf("",-15-3);
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderKey);
				
				if (mediaReader != null)
				{
					String baseDir = appInstance.getStreamStoragePath();
					// init runs before open, with the index's stream and the application's storage
					// path as the base directory.
					mediaReader.init(appInstance, index.getStream(), mediaReaderKey, baseDir, baseStreamName);
					mediaReader.open(baseDir, baseStreamName);
					
					// A reader of any other type is closed and logged, leaving mediaReader null so
					// the item stays inactive.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						this.mediaReader = (IMediaReaderSanJose)mediaReader;
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("",21*61)+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("",14*6)+e.toString());
		}
	}

	/**
	 * chunkCounter counts from 1, so a counter of 1 fills items[0] into a chunk built with index
	 * 0. The result is null when there is no reader, when the counter is past the end, or when
	 * filling throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkCounter)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (mediaReader != null)
			{
				// A counter of 0 gives -1; items.get then throws, and the exception is caught and
				// logged, so null is returned.
				int chunkIndex = (int)(chunkCounter-1);
				if (chunkIndex < items.size())
				{
					IHTTPStreamerSanJoseIndexItem item = items.get(chunkIndex);
					chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
					mediaReader.fillChunk(item, chunk);
					// Runs only after fillChunk has returned without throwing.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("",53*13)+e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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
}
