/*
 * Builds a list of index items for a requested stream and serves bootstrap boxes, a combined
 * playlist text and media chunks from them. A plain media file gets one item, and a parsed
 * playlist gets one item per eligible rendition. init creates a disconnected stream entry and
 * fills the list: order keeps items in insertion order, while items maps each playlist rendition's
 * bitrate string to its item. Lookups by bitrate use the lone item when only one exists and
 * otherwise go through the map, and indexFile, open and close fan out to every item, logging a
 * failure on one and continuing with the rest.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of a rendition's total bitrate, so 800000 becomes "800000";
	 * filled only by indexPlaylist, so the single item made for a non-playlist stream is absent
	 * here. A repeated bitrate replaces the earlier map entry while both items stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was added; getStreamNames, getBitrates, getPlaylistStr and the
	 * fan-out methods walk this list, so their output follows rendition order. Additions are made
	 * while holding the items lock.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamName, String streamExt, long playStart, long playDuration)
	{
		// The base init must run first because appInstance, streamName, streamExt and the play
		// window read below are used straight after it.
		super.init(appContext, httpStreamerSession, contextStr, streamName, streamExt, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream, initialised against the application's stream map with a fresh
		// property set, stands for this session's stream; its name is set from the extension and
		// the stream name.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0, -1, 1);

		// Any content type other than 2 is handled as a single media file.
		int contentType = appInstance.getMediaReaderContentType(streamName);
		// content type 2 is a playlist
		if (contentType == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			// The name is the stream name followed directly by the extension, with nothing
			// inserted between them; the item takes the session's play start and duration as its
			// window.
			item.setStreamName(streamName+""+streamExt);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			
			synchronized(items)
			{
				// Only order receives this item; bitrate lookups still reach it because
				// single-item callers take order.get(0).
				order.add(item);
			}
		}
	}
	
	/**
	 * Returns the names exactly as stored on the items, in order, without passing them through
	 * adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Like getStreamNamesRaw, but each name goes through adjustStreamName and any name it turns
	 * into null is dropped, so the result can be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * One entry per item in order, boxed as Long; the value is whatever bitrate the item holds,
	 * since the non-playlist item never has setBitrate called here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * Uses the same string key indexPlaylist stored; an unknown key, or any key when the stream is
	 * not a playlist, yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		return streamName;
	}
	
	/**
	 * Parses the playlist, takes only its first segment and adds an item for each qualifying
	 * rendition of that segment.
	 */
	public void indexPlaylist()
	{
		// Built only for the log messages below.
		String fullStreamPath = appInstance.getApplication().getName()+
				""+appInstance.getName()+
				""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null parse result, a missing first segment and an empty rendition list are each
			// logged as a warning and add no items.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", -19-(-60))+fullStreamPath+FileChunk.getChars(106+51, ""));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(776/140, "")+fullStreamPath+Base64.copyValueOf("", 31*45));
				else
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					
					int libraryCount = mediaListRenditions.size();
					if (libraryCount <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", -41-(-37))+fullStreamPath+FileChunk.getChars(36-41, ""));
					else
					{
						Iterator<MediaListRendition> iter = mediaListRenditions.iterator();
						while(iter.hasNext())
						{
							MediaListRendition mediaListRendition = iter.next();
							// only renditions of type 9 that are not audio only
							if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
								continue;
							
							// Each kept rendition becomes an item with play-alias resolution
							// turned on and the session's play window.
							String streamName = mediaListRendition.getName();
							long bitRate = mediaListRendition.getBitrateTotal();
							
							HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
							item.setStreamName(streamName);
							item.setBitrate(bitRate);
							item.setResolvePlayAlias(true);
							item.setPlayStart(this.getPlayStart());
							item.setPlayDuration(this.getPlayDuration());
							synchronized(items)
							{
								// The key is the bitrate as a decimal string, which is how
								// getChunk and getABSTData format their lookups, so the same value
								// finds this item.
								items.put(bitRate+"", item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception is logged with the path and stops indexing; items added before the
			// failure stay in both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 104+23)+fullStreamPath+FileChunk.getChars(600/123, "")+e.toString());
		}
	}
	
	/**
	 * Indexes each item in order; a failure on one is logged with its context path and the loop
	 * goes on to the next.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String fullStreamPath = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(464/87, "")+fullStreamPath+FileChunk.getChars(56-39, "")+e.toString());
			}
		}
	}

	/**
	 * Closes every item, continuing past any item whose close throws.
	 */
	public void close()
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String fullStreamPath = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 1466/225)+fullStreamPath+Base64.copyValueOf("", 22+104)+e.toString());
			}
		}
	}

	/**
	 * Opens every item with the same log-and-continue handling as close.
	 */
	public void open()
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String fullStreamPath = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 27*59)+fullStreamPath+FileChunk.getChars(28-32, "")+e.toString());
			}
		}
	}

	
	/**
	 * With exactly one item it is used whatever the argument; with several, the argument must
	 * match a bitrate key in items. A null argument or an unmatched key returns null.
	 */
	public byte[] getABSTData(String streamNameOrBitrate)
	{
		init();
		
		byte[] abstAtom = null;
		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
			item = order.get(0);
		else 
		{
			if (streamNameOrBitrate != null && order.size() > 1)
				item = items.get(streamNameOrBitrate);
		}
		
		if (item != null)
			abstAtom = getABSTData(item);
		
		return abstAtom;
	}
	
	/**
	 * Serializes the item's fragment index into a bootstrap box holding a segment run table and a
	 * fragment run table, with timescale 1000. Returns null when the item is null, has no index
	 * entries, or any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		
		byte[] bytes = null;
		if (item != null)
		{
	        Object muxInfo = null;

	        SanJoseRandomAccessBuffer fmp4File = null;
			try
			{
				//--- build ABST ---//
				int indexCount = item.getIndexCount();
				if (indexCount > 0)
				{
			        // serverCount is also written as the segment run entry count, giving a single
			        // segment that spans every fragment.
			        int serverCount = 1;
		        	String movieIdentifier = "";
		        	String qualityStr = "";
		        	String drmDataStr = "";
		        	String metaDataStr = "";
		        	String segmentQualityStr = "";
		        	String fragmentQualityStr = "";
		            int packetCount = indexCount;
		            
		            // strLength sums the fixed fields of the outer box and both run tables; the
		            // outer fixed part is 8+4+4+1+4+8+8 = 37 bytes before its strings.
		            int strLength = 8; // box header
		        	strLength+=4; // version and flags
		        	strLength+=4; // bootstrap info version
		        	strLength++; // profile, live and update
		        	strLength+=4; // timeScale
		        	strLength+=8; // currentMediaTime
		        	strLength+=8; // smpteTimeCodeOffset

		        	strLength+=SanJoseUtilities.getABSTStringLength(movieIdentifier);
		          
		        	// serverCount
		        	strLength++;
		        	// server entry
		        	strLength++;
		        	// qualityCount
		        	strLength++;

		        	strLength+=SanJoseUtilities.getABSTStringLength(qualityStr)+SanJoseUtilities.getABSTStringLength(drmDataStr)+SanJoseUtilities.getABSTStringLength(metaDataStr);
	
		            // segment run table count
		        	strLength++;
		        	strLength+=8; // box header
		        	strLength+=4; // version and flags
		        	strLength++; // qualityCount
		        	strLength+=SanJoseUtilities.getABSTStringLength(segmentQualityStr);
		        	strLength+=4; // segCount
		        	// Each segment run entry is two 4-byte fields, first segment and fragments per
		        	// segment, hence serverCount times 8.
		        	strLength+=(serverCount << 3);

		            // fragment run table count
		        	strLength++;
		        	strLength+=8; // box header
		        	strLength+=4; // version and flags
		        	strLength+=4; // timeScale
		        	strLength++; // qualityCount
		        	strLength+=SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
		        	strLength+=4; // fragCount
		            
		            // Each fragment run entry is a 4-byte number, an 8-byte start and a 4-byte
		            // duration, 16 bytes in all, so 30 index entries add 480 bytes to the starting
		            // size.
		            fmp4File = new SanJoseRandomAccessBuffer(strLength+(packetCount << 4));
		            
		            byte[] int_buffer = new byte[4];
		            byte[] long_buffer = new byte[8];
		            // The box opens with a size placeholder; its position is kept and handed to
		            // writeAtomSize once the whole box, nested tables included, has been written.
		            long abstAtomPos = fmp4File.getFilePointer();
		            fmp4File.write(int_buffer);
		            // The box type string follows the size placeholder.
		            fmp4File.write(FileChunk.getChars(511/78, "").getBytes());
		            
		            // version
		            BufferUtils.longToByteArray(1, int_buffer, 0, 1);
		            fmp4File.write(int_buffer, 0, 1);
		            
		            // flags
		            BufferUtils.longToByteArray(0, int_buffer, 0, 3);
		            fmp4File.write(int_buffer, 0, 3);

		            // bootstrap info version
		            BufferUtils.intToByteArray(1, int_buffer, 0, 4);
		            fmp4File.write(int_buffer);

		            // profile, live and update bits
		            BufferUtils.intToByteArray((0 << 6) + (0 != 0 ? 32 : 0) + (0 != 0 ? 1 : 0), int_buffer, 0, 1);
		            fmp4File.write(int_buffer, 0, 1);

		            // timeScale
		            BufferUtils.longToByteArray(1000, long_buffer, 0, 4);
		            fmp4File.write(long_buffer, 0, 4);

		            // currentMediaTime
		            BufferUtils.longToByteArray(item.getIndexItem(indexCount-1).getStopTimecode(), long_buffer, 0, 8);
		            fmp4File.write(long_buffer);
		            
		            // smpteTimeCodeOffset
		            BufferUtils.longToByteArray(0, long_buffer, 0, 8);
		            fmp4File.write(long_buffer);

		            // Strings are written as their bytes plus a 0 terminator; all of them are
		            // empty here, so each contributes only the terminator.
		            fmp4File.write(movieIdentifier.getBytes());
		            fmp4File.write(0);
		            // A server count of 1 followed by an empty server entry (the next 0), then a
		            // quality count of 1, matching the three single bytes counted in strLength.
		            fmp4File.write(1);

		            fmp4File.write(0);
		            fmp4File.write(1);
		            fmp4File.write(qualityStr.getBytes());
		            fmp4File.write(0);

		            fmp4File.write(drmDataStr.getBytes());
		            fmp4File.write(0);

		            fmp4File.write(metaDataStr.getBytes());
		            fmp4File.write(0);
		            fmp4File.write(1); // segment run table count
		            

		            // segment run table box
		            long serverEntryPos = fmp4File.getFilePointer();
		            fmp4File.write(int_buffer);
		            fmp4File.write(FileChunk.getChars(23*53, "").getBytes());

		            // Write version
		            BufferUtils.longToByteArray(1, int_buffer, 0, 1);
		            fmp4File.write(int_buffer, 0, 1);
		            
		            // Write flags
		            BufferUtils.longToByteArray(0, int_buffer, 0, 3);
		            fmp4File.write(int_buffer, 0, 3);
		            
		            fmp4File.write(1); // qualityCount
		            fmp4File.write(segmentQualityStr.getBytes());
		            fmp4File.write(0);

		            // segCount
		            BufferUtils.longToByteArray(serverCount, int_buffer, 0, 4);
		            fmp4File.write(int_buffer);
		            
		            // firstSegment
		            int firstSegment = 1;
		            
		            // firstSegment and fragments per segment
		            for (int i = 0; i < serverCount; i++)
		            {
		            	BufferUtils.longToByteArray(firstSegment, int_buffer, 0, 4);
		                fmp4File.write(int_buffer);
		            	
		                BufferUtils.longToByteArray(indexCount, int_buffer, 0, 4);
		                fmp4File.write(int_buffer);
		                
		                firstSegment++;
		            }
		    

		            // Inner box sizes are set before the outer one, so the outer size set at the
		            // end covers both nested boxes.
		            fmp4File.writeAtomSize(serverEntryPos);


		            // fragment run table box

		            fmp4File.write(1);  // fragment run table count
		            // Position of the fragment run table's size placeholder, used once its entries
		            // are written.
		            long fragEntryPos = fmp4File.getFilePointer();
		            fmp4File.write(int_buffer);
		            fmp4File.write(Base64.copyValueOf(
					               "", 7 * 17).getBytes());
		            
		            // Write version and flags
		            BufferUtils.longToByteArray(1, int_buffer, 0, 1);
		            fmp4File.write(int_buffer, 0, 1);

		            BufferUtils.longToByteArray(0, int_buffer, 0, 3);
		            fmp4File.write(int_buffer, 0, 3);
		            
		            // timeScale
		            BufferUtils.longToByteArray(1000, int_buffer, 0, 4);
		            fmp4File.write(int_buffer);
					
		            // qualityCount
		            fmp4File.write(1);
		            fmp4File.write(fragmentQualityStr.getBytes());
		            fmp4File.write(0);

		            // The fragment entry count equals indexCount, matching the loop below.
		            BufferUtils.longToByteArray(packetCount, int_buffer, 0, 4);
		            fmp4File.write(int_buffer);

		            // Fragment numbers start at 1 and duration is stop minus start, so a second
		            // entry spanning 4000 to 8000 is written as number 2, start 4000, duration
		            // 4000.
		            for (int i = 0; i < indexCount; i++)
		            {
		            	int packetNbr = i + 1;
		                long timecode = 0;

		            	IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
		                
		                timecode = indexItem.getStartTimecode();
		                long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
		                BufferUtils.longToByteArray(packetNbr, int_buffer, 0, 4);
		                fmp4File.write(int_buffer);
		                BufferUtils.longToByteArray(timecode, long_buffer, 0, 8);
		                fmp4File.write(long_buffer);
		                BufferUtils.longToByteArray(duration, int_buffer, 0, 4);
		                fmp4File.write(int_buffer);
		            }
		            fmp4File.writeAtomSize(fragEntryPos);

		            // The outer size is patched last, after both nested boxes are complete.
		            fmp4File.writeAtomSize(abstAtomPos);
		            
		            fmp4File.close();

					// The bytes are read after close; an exception anywhere above leaves bytes
					// null.
					bytes = fmp4File.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 5*43)+e.toString());
				e.printStackTrace();
			}
		}
		
		return bytes;
	}

	/**
	 * Makes two passes over order: the first gathers stream-wide video size, duration and MIME
	 * type, and the second appends one entry per item with its bootstrap reference, size, bitrate
	 * and source.
	 */
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer xml = new StringBuffer();
		
		int videoWidth = -1;
		int videoHeight = -1;
		long videoDuration = -1;
		String videoMimeType = null;
		// A size replaces the best so far only when both width and height are larger: 640x360 then
		// 1280x720 gives 1280x720, but 1280x720 then 1920x700 keeps 1280x720.
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			int trackWidth = item.getWidth();
			int trackHeight = item.getHeight();
 
			if (trackHeight > 0 && trackWidth > 0)
			{
				if (trackWidth > videoWidth && trackHeight > videoHeight)
				{
					videoWidth = trackWidth;
					videoHeight = trackHeight;
				}
			}
			// Duration and MIME type come from the first item whose duration is non-negative and
			// whose type is non-null, respectively.
			if (videoDuration < 0)
				videoDuration = item.getTrimmedDuration();
			
			if (videoMimeType == null)
				videoMimeType = item.getMimeType();
			
		}
		
		try
		{
			xml.append(Base64.copyValueOf("", 13*49));
			xml.append(FileChunk.getChars(57+104, ""));
			// The stream name is passed through xmlCleanStr before it is appended.
			if (streamName != null)
				xml.append(Base64.copyValueOf("", 44-22)+xmlCleanStr(streamName)+FileChunk.getChars(253/83, "")+"\n");
				
			if (videoWidth > 0 && videoHeight > 0)
			{
				xml.append(Base64.copyValueOf("", 28-23)+videoWidth+FileChunk.getChars(-45-37, "")+"\n");
				xml.append(Base64.copyValueOf("", 120-101)+videoHeight+Base64.copyValueOf("", 813/130)+"\n");
			}
			// The duration is held in milliseconds and printed in seconds, so 95500 becomes 95.5.
			if (videoDuration > 0)
				xml.append(Base64.copyValueOf("", 813/139)+((double)videoDuration/1000.0)+FileChunk.getChars(24+19, "")+"\n");
			
			if (videoMimeType != null)
				xml.append(Base64.copyValueOf("", 49*5)+videoMimeType+FileChunk.getChars(773/120, "")+"\n");

			xml.append(FileChunk.getChars(60-45, ""));
			xml.append(FileChunk.getChars(43+4, ""));
			
			
			Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
			int streamitemNo=1;
			// Bootstrap entries are shared between items with identical bootstrap bytes; cache ids
			// count from 1 within each call.
			Map<String, ABSTCacheItem> abstRefCache = new HashMap<String, ABSTCacheItem>();
			int abstRefCurr=1;
			while(iter.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = iter.next();

				// Falls back from the item's bitrate to its calculated bitrate and then to 125000,
				// skipping each value that is not positive.
				long bitrate = item.getBitrate()>0?item.getBitrate():item.getCalculatedBitrate()>0?item.getCalculatedBitrate():125000L;
				// Integer division by 1024, so 125000 gives 122; a result of 0, as from 500, is
				// raised to 1.
				long bps = bitrate / 1024l;
				if (bps <= 0)
					bps = 1;

				String bitrateStr = bitrate+"";
				String bpsStr = bps+"";
				
				// A null bootstrap, as for an item with no index entries, leaves the reference id
				// at 0 and adds no bootstrap line.
				byte[] abstData = getABSTData(item);
				String streamIdAttr = FileChunk.getChars(108-29, "");
				int abstIdCurr = 0;
				if (abstData != null)
				{
					
					//
					// cache bootstrap
					//
					if (order.size() > 1)
					{
	    				// With several items, the CRC32 of the bootstrap bytes, joined to the
	    				// stream id attribute, keys the cache; the first item with a given CRC
	    				// appends the bootstrap line, and later matches only reuse its id.
	    				Checksum checksum = new CRC32();
	    	    	    checksum.update(abstData, 0, abstData.length);
	    	    	    long crcValue = checksum.getValue();
	    	    	    
	    	    	    ABSTCacheItem abstRef = abstRefCache.get(streamIdAttr+""+crcValue);
					    if (abstRef == null)
					    {
					    	// use a shared bootstrap
					    	abstRef = new ABSTCacheItem(abstRefCurr++, Base64.encodeBytes(abstData, 8));
					    	abstRefCache.put(streamIdAttr+""+crcValue, abstRef);						    
					    	
					    	xml.append(FileChunk.getChars(36+100, "")+streamIdAttr+Base64.copyValueOf("", 63*57)+abstRef.cacheIndex+FileChunk.getChars(68-20, "")+abstRef.cacheValue+Base64.copyValueOf("", 11*3)+"\n");							    					    	
					    }
					    abstIdCurr = abstRef.cacheIndex;			    
					}
					else
					{
						// With a single item the bootstrap always gets id 1 and is written without
						// consulting the cache.
						abstIdCurr = 1;
						xml.append(Base64.copyValueOf("", 897/147)+streamIdAttr+Base64.copyValueOf("", 112+96)+abstIdCurr+FileChunk.getChars(121-116, "")+Base64.encodeBytes(abstData, 8)+Base64.copyValueOf("", 53*15)+"\n");	    		 				
					}
				}
				
				String videoSize = "";
				int trackWidth = item.getWidth();
				int trackHeight = item.getHeight();
				// The size text is added only when both dimensions are positive; otherwise it
				// stays empty.
				if (trackWidth > 0 && trackHeight > 0)
					videoSize = FileChunk.getChars(58+61, "")+trackWidth+Base64.copyValueOf("", 35+3)+trackHeight+Base64.copyValueOf("", 162/44);
					
				
				String srcStrTemplate = Base64.copyValueOf("", 463/72);
				String srcStr = srcStrTemplate;

				// Each template placeholder is replaced by a value when the play start or duration
				// is positive and removed otherwise; the bitrate placeholder gets the full
				// bitrate, not the divided figure.
				if (playStart > 0)
					srcStr = srcStr.replace(Base64.copyValueOf("", 51*39), FileChunk.getChars(7-(-9), "")+playStart);
				else
					srcStr = srcStr.replace(Base64.copyValueOf("", 529/174), "");
				
				if (playDuration > 0)
					srcStr = srcStr.replace(FileChunk.getChars(15*5, ""), Base64.copyValueOf("", 262/73)+playDuration);
				else
					srcStr = srcStr.replace(FileChunk.getChars(42+36, ""), "");
				
				srcStr = srcStr.replace(FileChunk.getChars(622/106, ""), bitrateStr);

				// Each entry carries its 1-based position, the bootstrap id (0 when none), the
				// size text, the divided bitrate and the source.
				xml.append(Base64.copyValueOf("", 25*59)+streamitemNo+Base64.copyValueOf("", -15-45)+abstIdCurr+Base64.copyValueOf("", 73+21)+videoSize+Base64.copyValueOf("", 26+21)+bpsStr+Base64.copyValueOf("", 55-(-62))+srcStr+FileChunk.getChars(36-19, "")+"\n");
				
				String metadataStr = item.getMetaData();
				// Metadata is appended only when the item returns a non-null string.
				if (metadataStr != null)
					xml.append(Base64.copyValueOf("", 978/161)+metadataStr+Base64.copyValueOf("", -28-(-59))+"\n"); 
				
				xml.append(FileChunk.getChars(-57-(-32), "")); 
				
				streamitemNo++;
			}
			
			xml.append(Base64.copyValueOf("", 32+64));
		}
		catch (Exception e)
		{
			// An exception is logged and the text built up to that point is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(-21-47, "")+e.toString());
		}
		
		return xml.toString();
	}

	/**
	 * Chooses the item as getABSTData(String) does: with one item the bitrate is ignored; with
	 * several, a positive bitrate is formatted as a decimal string and looked up, while zero or a
	 * negative value returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long virtualTimecodePerSession)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		 	
		String bitrateStr = bitrate>0?bitrate+"":null;

		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);
		
		if (item != null)
			chunk = item.getChunk(virtualTimecodePerSession);
		
		return chunk;
	}
}
