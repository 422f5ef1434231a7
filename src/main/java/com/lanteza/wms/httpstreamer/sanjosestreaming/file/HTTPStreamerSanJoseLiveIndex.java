/*
 * A live variant of the index. It builds a disconnected media stream that carries the requested
 * name and extension, and when the extension's content type is 2 it fills itself from the first
 * segment of a media list. Each qualifying rendition becomes a HTTPStreamerSanJoseLiveIndexItem
 * held twice: in a map keyed by its bitrate as a decimal string, and in a list kept in playlist
 * order. The name and bitrate queries read the ordered list, while bitrateStrToStreamName reads
 * the map. Here the file operations do nothing, and the chunk, playlist and ABST methods return
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * If two renditions have the same total bitrate, the later one replaces the earlier in this
	 * map, while both remain in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseDir, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, baseDir, streamExt, streamName, playStart, playDuration);
		
		MediaStreamMap mediaStreams = appInstance.getStreams();

		// This stream is what getStream() returns for the live index; it carries the request's
		// name and extension.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		
		int ct = appInstance.getMediaReaderContentType(streamExt);
		
		// content type 2: playlist
		if (ct == 2)
		{
			indexPlaylist();
		}
	}

	public void indexPlaylist()
	{
  	String listMsg = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
  	
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// With no media list, a warning is logged and the index stays empty; a missing first
			// segment or an empty rendition list below does the same.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(31*41, "")+listMsg+Base64.copyValueOf("",7+59*2));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf("",-11-20)+listMsg+FileChunk.getChars(551/83, ""));
				return;
			}
	
			List<MediaListRendition> mediaListRenditionList = mediaListSegment.getRenditions();
			if (mediaListRenditionList.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf("",157/35)+listMsg+Base64.copyValueOf("",891/160));
				return;
			}
			
			for (MediaListRendition mediaListRendition:mediaListRenditionList)
			{
				// Only renditions of type 9 that are not audio-only are added; all others are
				// skipped without logging.
				if (mediaListRendition.getType() == 9)
				{
					boolean isAudioOnly = mediaListRendition.isWowzaAudioOnly();
					if (!isAudioOnly)
					{
						String streamName = mediaListRendition.getName();
						long bitrate = mediaListRendition.getBitrateTotal();
						HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
						item.setStreamName(streamName);
						item.setBitrate(bitrate);
						
						// keyed by bitrate string, see bitrateStrToStreamName
						synchronized(items)
						{
							items.put(bitrate+"", item);
							order.add(item);                     
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop and is logged; items added before it remain in the
			// index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(2*2, "")+listMsg+FileChunk.getChars(24+95, "")+e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}

	/**
	 * Returns names as stored, without alias resolution, in playlist order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Names that adjustStreamName resolves to null are dropped, so this list can be shorter than
	 * getBitrates and positions may then not match.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			bitrates.add(item.getBitrate());
		}
		return bitrates;
	}

	/**
	 * The key must match the form used when storing, bitrate+"", so a bitrate of 800000 is looked
	 * up as "800000". Returns null for an unknown key or an alias that does not resolve.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * The live index returns null here, as it does from getPlaylistStr and getABSTData.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int streamIndex, long chunkCounter)
	{
		return null;
	}
	
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String bitrateStr)
	{
		return null;
	}
}
