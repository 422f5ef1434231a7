/*
 * Splits a live media stream into numbered chunks held in memory and publishes a playlist text, a
 * per-rendition fragment text and two binary bootstrap boxes that describe the chunks currently
 * kept. Incoming packets go to a SanJosePacketHandler that holds this object as its chunk writer.
 * Audio and video holders pass through a timecode interleave (sortTS) and a one-step-delayed
 * encryption stage (encryptTS), then into the open chunk (addToChunkTS). Chunk starts, blocks,
 * chunk ends, metadata and codec changes are also appended to a sequenced repeater list that
 * consumers can read from a given sequence number. Finished chunks enter chunkMap, which is
 * trimmed before the playlists and boxes are rebuilt; those shared structures are guarded by lock,
 * while the per-chunk writing state is kept outside the lock and needs startChunk to run before
 * addToChunk or endChunk, since both dereference currentChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode values for startChunk; the mode is stored on each chunk and in its repeater
	 * header, but this class does not branch on it.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on finished chunks kept in chunkMap; with 10, storing chunk 11 makes trimChunks
	 * drop chunk 1.
	 */
	private int maxChunks = 10;
	/**
	 * Number of stored chunks isPlaylistReady requires before it reports true.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Chunk summaries are logged only for chunk indices up to this value; 0 logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap box; the full box lists one more.
	 */
	private int abstWindow = 4;
	/**
	 * How many chunk indices behind the newest one the repeater list keeps when trimChunks runs.
	 */
	private int repeaterWindow = 4;
	/**
	 * chunkDuration through packetSortTime, plus debugAACTimecodes, are copied into the packet
	 * handler by applyPacketHandlerSettings; chunkDuration and chunkDurationTolerance are also
	 * logged by init.
	 */
	private int chunkDuration = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When non-null, init takes the key from the HTTP streamer context rather than
	 * LiveStreamPacketizerSanJoseUtils and uses this value as the start of the key info name.
	 */
	private String encKeyProperty = null;
	/**
	 * Used to convert between encryption key and repeater key in both directions: key to repeater
	 * bytes in init, repeater bytes back to key in startChunkTS.
	 */
	private String repeaterKeyProperty = null;

	private boolean enabled = true;
	private boolean logDataOverhead = false;
	
	private String title = null;
	
	/**
	 * Copied onto each chunk created by startChunkTS.
	 */
	private boolean cacheable = false;
	
	/**
	 * Guards chunkMap, repeaterItems, the playlist strings and the bootstrap fields;
	 * getMultibitratePlaylistF4M locks it on other instances as well.
	 */
	private Object lock = new Object();
	/**
	 * Sorted by chunk index, so firstKey is the oldest stored chunk and lastKey the newest;
	 * trimming, bootstrap building and metadata lookup rely on this order.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by startChunk before use, so the first chunk is 1; resetStream does not reset
	 * it, so indices keep rising across resets.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String fragmentStr = "";
	/**
	 * Both boxes are replaced as whole objects by updatePlaylists; readers return their bytes
	 * array, which is null until the first build.
	 */
	private ABSTData abstFull = new ABSTData();	
	private ABSTData abstStart = new ABSTData();
	/**
	 * Stays -1 until the first bootstrap build, then matches playlistVersion.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set on the first startChunkTS call with keyChunk true, so a key is derived from a repeater
	 * buffer at most once.
	 */
	private boolean encKeyResolved = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Next repeater sequence number; it advances only when an item is added, so the list holds
	 * consecutive numbers, which getRepeaterItemsSanJose relies on for its index arithmetic.
	 */
	private long repeaterSeq = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * Set by startChunk; a codec id of -1 makes sortTS skip audio/video interleaving for that
	 * chunk.
	 */
	private int chunkStreamMode = -1;
	private int chunkVideoCodecId = -1;
	private int chunkAudioCodecId = -1;
	private LiveStreamPacketizerSanJoseChunk	currentChunk = null;
	/**
	 * Holder held back one step by encryptTS so the encryptor can be told whether a block is the
	 * last one of the chunk.
	 */
	private SanJoseTSHolder						pendingTS = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Per-chunk audio and video queues that sortTS merges by timecode.
	 */
	private List<SanJoseTSHolder> audioTsQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTsQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	
	private int playlistVersion = 0;
	
	/**
	 * High-water mark of the repeater list size, updated in trimChunks and reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItems = 0;
	
	/**
	 * Estimated bits per second; 0 until updatePlaylists computes it once from the oldest chunk.
	 */
	private int averageBitrate = 0;
	
	/**
	 * Reads each setting in pairs where the second lookup takes the first result as its default,
	 * so the later key wins when both are set; for enabled, the application properties are read
	 * last and override the packetizer ones. The title falls back to the stream name. After the
	 * handler is configured, encryption info is resolved: with encKeyProperty set, a key from the
	 * HTTP streamer context is announced to the module functions and wrapped in an internal
	 * SanJoseEncInfo named by its hex string; otherwise the utility lookup supplies it, possibly
	 * null.
	 */
	@Override
	public void init(String streamName,String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, streamExt, appInstance, item);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = streamName;
		
        this.title = props.getPropertyStr(FileChunk.getChars(19 * 25, ""), this.title);
        if (this.title == null)
        	this.title = streamName;
        
        this.enabled = props.getPropertyBoolean(Base64.copyValueOf("", 76 + 94), this.enabled);
        this.enabled = props.getPropertyBoolean(FileChunk.getChars(-4 - 32, ""), this.enabled);
        this.enabled = appProps.getPropertyBoolean(Base64.copyValueOf("", 11 * 59), this.enabled);
        this.enabled = appProps.getPropertyBoolean(FileChunk.getChars(32 - -32, ""), this.enabled);
        
        this.maxChunks = props.getPropertyInt(FileChunk.getChars(59 * 37, ""), this.maxChunks);
        this.maxChunks = props.getPropertyInt(Base64.copyValueOf("", 7 * 57), this.maxChunks);
        
        this.minPlaylistChunks = props.getPropertyInt(Base64.copyValueOf("", 7 * 37), this.minPlaylistChunks);
        this.minPlaylistChunks = props.getPropertyInt(FileChunk.getChars(605 / 188, ""), this.minPlaylistChunks);
        
        this.logChunkLimit = props.getPropertyInt(FileChunk.getChars(872 / 198, ""), this.logChunkLimit);
        this.logChunkLimit = props.getPropertyInt(Base64.copyValueOf("", 64 - 38), this.logChunkLimit);
        
        this.abstWindow = props.getPropertyInt(Base64.copyValueOf("", 62 - 59), this.abstWindow);
        this.abstWindow = props.getPropertyInt(Base64.copyValueOf("", 53 * 13), this.abstWindow);
        
        this.repeaterWindow = props.getPropertyInt(Base64.copyValueOf("", 37 * 43), this.repeaterWindow);
        this.repeaterWindow = props.getPropertyInt(FileChunk.getChars(721 / 173, ""), this.repeaterWindow);
        
        this.chunkDuration = props.getPropertyInt(Base64.copyValueOf("", 54 + 117), this.chunkDuration);
        this.chunkDuration = props.getPropertyInt(Base64.copyValueOf("", 38 - 22), this.chunkDuration);

        this.chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", 59 * 63), this.chunkDurationTolerance);
        this.chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", 59 * 7), this.chunkDurationTolerance);
        
        this.waitForCodecTime = props.getPropertyInt(FileChunk.getChars(41 * 27, ""), this.waitForCodecTime);
        this.waitForCodecTime = props.getPropertyInt(Base64.copyValueOf("", 43 - 61), this.waitForCodecTime);
        
        this.maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(1150 / 221, ""), this.maxSaveHolderSize);
        this.maxSaveHolderSize = props.getPropertyInt(Base64.copyValueOf("", -61 - -53), this.maxSaveHolderSize);

        this.maxChunkKeyCount = props.getPropertyInt(Base64.copyValueOf("", 81 - 45), this.maxChunkKeyCount);
        this.maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(28 - 58, ""), this.maxChunkKeyCount);

        this.chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(-8 - -14, ""), this.chunkBreakOnPTS);
        this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.copyValueOf("", -58 - -13), this.chunkBreakOnPTS);
        
        this.packetSortTime = props.getPropertyInt(FileChunk.getChars(38 + 63, ""), this.packetSortTime);
        this.packetSortTime = props.getPropertyInt(Base64.copyValueOf("", -92 + 98), this.packetSortTime);
        
        this.debugEnabled = props.getPropertyBoolean(Base64.copyValueOf("", 11 * 7), this.debugEnabled);
        this.debugEnabled = props.getPropertyBoolean(Base64.copyValueOf("", -56 - 13), this.debugEnabled);
        
        this.debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 39 * 5), this.debugAACTimecodes);
        this.debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 847 / 217), this.debugAACTimecodes);

        this.logDataOverhead = props.getPropertyBoolean(Base64.copyValueOf("", 1288 / 199), this.logDataOverhead);

        this.cacheable = props.getPropertyBoolean(Base64.copyValueOf("", -61 - -38), this.cacheable);
        this.cacheable = props.getPropertyBoolean(Base64.copyValueOf("", 46 - -43), this.cacheable);

        this.encKeyProperty = props.getPropertyStr(Base64.copyValueOf("", 389 / 60), this.encKeyProperty);
        this.encKeyProperty = appProps.getPropertyStr(FileChunk.getChars(791 / 118, ""), this.encKeyProperty);

        this.repeaterKeyProperty = props.getPropertyStr(FileChunk.getChars(23 * 51, ""), this.repeaterKeyProperty);
        this.repeaterKeyProperty = appProps.getPropertyStr(Base64.copyValueOf("", 13 * 51), this.repeaterKeyProperty);

        applyPacketHandlerSettings();
        
        String contextStr = getContextStr();
        
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 76 - 63)+contextStr+FileChunk.getChars(-20 - 8, "")+this.chunkDuration);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(1470 / 249, "")+contextStr+Base64.copyValueOf("", 114 + 69)+this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 89 - 48)+contextStr+FileChunk.getChars(35 * 55, "")+this.abstWindow);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", -14 - -53)+contextStr+Base64.copyValueOf("", 329 / 95));

        if (this.encKeyProperty != null)
		{
        	// If the context returns no key, encInfo stays null, so startChunk creates no
        	// encryptor and chunks are written in cleartext.
        	byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	
        	if (encKeyBytes != null)
        	{
	        	appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				
				String encInfoName = this.encKeyProperty;
				if (!encInfoName.endsWith(""))
					encInfoName += "";
				encInfoName += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.copyValueOf("", 15 * 47);
	
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encInfoName);
				encInfo.setInternal(true);
        	}
		}
		else 
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		if (encInfo != null)
		{
			byte[] repeaterBytes = null;
			
			if (this.repeaterKeyProperty != null)
				repeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(),this.repeaterKeyProperty);
				
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
			
			if (encInfo.getEncKey() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(27 * 21, "")+contextStr+Base64.copyValueOf("", 260 / 65)+encInfo.getEncKey().substring(28));
	    	if (encInfo.getEncUrl() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 1426 / 213)+contextStr+Base64.copyValueOf("", 46 - 44)+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Needs to run for every new handler instance, because internalResetStream replaces the
	 * handler and none of these values carry over; setChunkWriter(this) gives the handler this
	 * object as its ISanJoseChunkWriter.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		packetHandler.setChunkDurationTarget(this.chunkDuration);
		packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/*
	 * ENCRYPTION UTILITIES
	 */

	public byte[] getEncryptionKeyBytes()
	{
		// Null when no encryption info was resolved in init; the same holds for the URL getter
		// below.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	/*
	 * START/RESET STREAM
	 */
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 63 * 29)+stream.getContextStr()+"");
		// A fresh handler drops whatever the old one had buffered; the settings and chunk writer
		// are reapplied right after because the new instance has none of them.
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	public void resetStream()
	{
		// The open chunk is discarded without being stored, and queued or pending holders are
		// thrown away along with it.
		currentChunk = null;
		pendingTS = null;
		audioTsQueue.clear();
		videoTsQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized (lock)
		{
			chunkMap.clear();
			// updatePlaylists rebuilds only when chunks exist, so after this clear the previously
			// published playlist, fragment and bootstrap data stay in place until the next chunk
			// ends.
			updatePlaylists();
		}
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq);
		boolean add = true;
		synchronized (lock)
		{
			int count = repeaterItems.size();
			// Skips adding when the newest repeater item has the same type as this holder, so
			// back-to-back resets collapse into one; repeaterSeq advances only on add, keeping the
			// numbers gap-free.
			if (count > 0 && repeaterItems.get(count-1).getRepeaterType() == repeaterItem.getRepeaterType())
				add = false;
		
			if (add)
			{
				repeaterSeq++;
				repeaterItems.add(repeaterItem);
			}
		}
		
	}
		
	/*
	 * PACKET HANDLING
	 * 
	 */
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity through touch, then passes the packet to the current handler; chunk
		// writing happens when the handler calls back into this object.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/*
	 * CHUNK UTILITES
	 */
	
	public void setMetaData(SanJosePacketHolder holder)
	{
		// Converts the holder to an RTMP block; if the conversion yields null, the metadata is
		// dropped.
		byte[] blockBuffer = SanJoseUtilities.holderToRTMPBlock(holder);
		if (blockBuffer != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), blockBuffer, 0, blockBuffer.length, holder.getTimecode()));
	}

	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		// Metadata set while no chunk is open reaches only the repeater list, not any chunk.
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq, 0, holder);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA); // metadata
		repeaterSeq++;
		
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		// As with video, codec info set while no chunk is open is recorded only in the repeater
		// list.
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO); // audio codec info
		repeaterItem.setCodecInfoAudio(codecInfoAudio);
		repeaterSeq++;
		
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		// The video info stored on chunks is what buildPlaylists, getProfileIDC and
		// getMultibitratePlaylistF4M read for display size and profile.
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO); // video codec info
		repeaterItem.setCodecInfoVideo(codecInfoVideo);
		repeaterSeq++;
		
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}


	public void debugDumpRepeater()
	{
		// Prints each run of same-typed repeater items once, so types A, A, B, A print as A, B, A;
		// the list is read without taking lock.
		System.out.println(FileChunk.getChars(23 * 27, ""));
		
		int lastRepeatType = -1;
		String repeatStr;
		for (SanJoseRepeaterHolder repeaterHolder : repeaterItems)
		{
			if (repeaterHolder.getRepeaterType() == lastRepeatType)
				continue;
			
			lastRepeatType = repeaterHolder.getRepeaterType();
			repeatStr = SanJoseRepeaterHolder.repeaterTypeToString(lastRepeatType);
			System.out.println(repeatStr);
		}
	}
	
	// START a chunk. This call creates a tag list for the chunk and adds a header block for it also. 
	public void startChunk(int streamMode,int videoCodecId,int audioCodecId,long startingTimecode)
	{
		// The counter is bumped first, so the index passed on is the new chunk's. keyChunk is
		// passed as false, so the repeater-key derivation in startChunkTS does not run on this
		// path.
		this.chunkCounter++;
		this.chunkStreamMode = streamMode;
		this.chunkVideoCodecId = videoCodecId;
		this.chunkAudioCodecId = audioCodecId;

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		startChunkTS(this.chunkCounter, false, streamMode, videoCodecId, audioCodecId, startingTimecode, encUrl, encRepeaterBytes);
		// The encryptor is created per chunk with its index, before the placeholder is queued, so
		// every block of the chunk, the placeholder included, goes through it.
		if (encInfo != null && encInfo.getEncKeyBytes() != null)
		{
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, this.chunkCounter);
		}

		// add a placeholder for the chunk length after each chunk start (tag type 18: metadata)
		byte[] metaDataBuf = new byte[8];
		// Bytes 0 to 3 stay zero for the chunk size that endChunk writes later; bytes 4 to 7 come
		// from the first four bytes of a fixed string.
		System.arraycopy(Base64.copyValueOf("", 55 * 27).getBytes(), 0, metaDataBuf, 4, 4);
		// Type 18 takes the default branch of sortTS and goes straight to encryptTS, where it
		// becomes the pending holder; it becomes block 0 of the chunk once the next holder
		// arrives.
		sortTS(new SanJoseTSHolder(18, -1, metaDataBuf, 0, metaDataBuf.length, startingTimecode),false);
	}

	// END a chunk. This call ties up the end of the tag list and writes the chunk size into the first block.
	public void endChunk(long endingTimecode)
	{
		// The flush has to come first so that every queued holder and the pending one are in the
		// block list before getSize is read; block 0 is the placeholder from startChunk because
		// the previous flush left pendingTS null.
		sortTS(null,true);
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray((currentChunk.getSize()), block.getBuffer(), block.getOffset(), 4);
		}
		// endChunkTS stores the chunk and clears currentChunk; the encryptor is then closed and
		// dropped so the next chunk gets a new one.
		endChunkTS(endingTimecode);
		if (this.encryptor != null)
		{
			this.encryptor.close();
		}
		this.encryptor = null;
	}
	
	public void sortTS(SanJoseTSHolder tsHolder,boolean flush)	{
		// With a codec id of -1 on either track, holders go straight to encryptTS in arrival order
		// with no interleaving.
		if (this.chunkVideoCodecId == -1 || this.chunkAudioCodecId == -1)	{
			if (tsHolder != null)	{
				encryptTS(tsHolder);
			}
		}
		else	{
			if (tsHolder != null)	{
				//added to sort at chunk level
				switch(tsHolder.getType())	{
				case 8: // audio
					audioTsQueue.add(tsHolder);
					break;
				case 9: // video
					videoTsQueue.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
				}
			}
			boolean doSort = false;
			//sort
			if (flush)	{
				doSort = (this.audioTsQueue.size() > 0 || this.videoTsQueue.size() > 0)?true:false;
			}
			else	{
				// Without flush, merging needs both queues non-empty so each pick compares two
				// real heads; with audio [100, 120] and video [110], it emits 100 and 110 and
				// keeps 120 for later.
				doSort = (this.audioTsQueue.size() > 0 && this.videoTsQueue.size() > 0)?true:false;
			}
			while (doSort)	{
				SanJoseTSHolder nextHolder;
				long audioTimecode=Long.MAX_VALUE, videoTimecode=Long.MAX_VALUE;
				if (this.audioTsQueue.size() > 0)
					audioTimecode = this.audioTsQueue.get(0).getTimecode();
				if (this.videoTsQueue.size() > 0)	
					videoTimecode = this.videoTsQueue.get(0).getTimecode();
				// An empty queue reads as Long.MAX_VALUE, so the other queue drains; equal
				// timecodes go to audio because the test is strict.
				if (videoTimecode < audioTimecode)
					nextHolder = this.videoTsQueue.remove(0);
				else
					nextHolder = this.audioTsQueue.remove(0);
				encryptTS(nextHolder);
				if (flush)	{
					if ((this.audioTsQueue.size() > 0 || this.videoTsQueue.size() > 0) == false)	{
						break;
					}
				}
				else	{
					if ((this.audioTsQueue.size() > 0 && this.videoTsQueue.size() > 0) == false)	{
						break;
					}
				}
			}
		}
		// encrypt partial write if last
		if (flush)	{
			// Passing null pushes out the held-back holder and tells the encryptor it is the final
			// block of the chunk.
			encryptTS(null);
		}
	}
	
	/*
	 *	1) flush the previously saved cleartext block into the encryptor
	 *  2) if encrypted, replace the current pending TS with an encrypted TS block
	 *  3) call addToChunkTS
	 *  4) save the new TS in pendingTS - it will get encrypted on the next call
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// Calls with A, then B, then null add A when B arrives (encrypted as not final) and B when
		// null arrives (encrypted as final). Without an encryptor, or if encryptChunk returns
		// null, the pending holder is added with its original bytes.
		if (this.pendingTS != null)
		{
			if (encryptor != null)	{
				byte[] encBlockBytes = encryptor.encryptChunk(
											this.pendingTS.getBlock(), 
											this.pendingTS.getOffset(), 
											this.pendingTS.getLen(), 
											(tsHolder == null)?true:false);
				if (encBlockBytes != null)	{
					this.pendingTS.setBlock(encBlockBytes);
					this.pendingTS.setOffset(0);
					this.pendingTS.setLen(encBlockBytes.length);
				}
			}
			addToChunkTS(this.pendingTS);
			this.pendingTS = null;
		}
		this.pendingTS = tsHolder;
	}

	/**
	 * Audio and video codec-config packets are skipped here; all other packet types are converted.
	 * dataLen carries the payload length for overhead statistics, and video holders carry the key
	 * flag used for the key-frame counts.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] blockBuffer = null;
		if (packetHolder.getType() == 8)	{
			if (packetHolder.isCodecConfig() == false)	{
				blockBuffer = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (blockBuffer != null)	{
					SanJoseTSHolder tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode());
					tsh.setDataLen(packetHolder.getDataLen());
					sortTS(tsh, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)	{
			if (packetHolder.isCodecConfig() == false)	{
				blockBuffer = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (blockBuffer != null)	{
					SanJoseTSHolder tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode());
					tsh.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsh.setKey(packetHolder.isKey());
					sortTS(tsh, false);
				}
			}
		}
		else	{
			blockBuffer = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (blockBuffer != null)	{
				SanJoseTSHolder tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode());
				tsh.setDataLen(packetHolder.getDataLen());
				sortTS(tsh, false);
			}
		}
	}
	
	/**
	 * Opens a chunk object and appends its header repeater item, which carries the stream mode,
	 * codec ids, encryption URL, start timecode and repeater bytes, so a repeater consumer can
	 * rebuild the chunk header.
	 */
	public void startChunkTS(int chunkIndex, boolean keyChunk, int streamMode, int videoCodecId, int audioCodecId, long startingTimecode, String encUrl, byte[] encRepeaterBuffer)
	{
		touch(System.currentTimeMillis());

		// Save the repeatkey to the encryption info 
    	// bytes and if it is the first one, leave the encryption 
    	// bytes on the encrInfo. 
    	if (keyChunk && !encKeyResolved)
    	{
	    	// encKeyResolved is set even when a buffer or property is missing or the conversion
	    	// returns null, so there is no retry on later key chunks.
	    	if (encRepeaterBuffer != null && repeaterKeyProperty != null && encInfo != null)
	    	{
	    		byte[] keyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBuffer, repeaterKeyProperty);
	    		if (keyBytes != null)
	    		{
		    		encInfo.setEncKeyBytes(keyBytes);
		    		encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
		    		encInfo.setEncRepeaterBytes(encRepeaterBuffer);
	    		}
	    	}
	    	encKeyResolved = true;
    	}
    	
		// Replaces currentChunk without storing the previous one; only endChunkTS puts chunks into
		// chunkMap.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(startingTimecode);
		
		currentChunk.setCacheable(this.cacheable);
		
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBuffer);
		currentChunk.setStreamMode(streamMode);


		// prepend the chunk header packet, including encryption and repeater information,
		// which is saved in the repeater.
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq, chunkIndex, streamMode, videoCodecId, audioCodecId, encUrl, startingTimecode, encRepeaterBuffer);
		repeaterSeq++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}
	
	public void endChunkTS(long endTime)
	{
		// Appends an end marker to the repeater list, fills in duration and logs, then stores the
		// chunk, trims and rebuilds playlists under lock. Each stage has its own catch, so a
		// failure in logging does not stop the chunk from being stored.
		touch(System.currentTimeMillis());

		// add the repeaterItem for the chunk end.
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), endTime);
				repeaterSeq++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", -22 - -50)+ getContextStr() + FileChunk.getChars(11 * 33, "") + e.toString());				
			}
		}
		
		// add the chunk metadata.
		if (currentChunk != null)
		{
			try
			{
				// A chunk started at 20000 and ended at 30000 gets a duration of 10000.
				long duration = endTime - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);

				// With logChunkLimit 10, chunks 1 to 10 are logged and later ones are not; 0 logs
				// all.
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit )
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(19 * 17, "")+ getContextStr() + Base64.copyValueOf("", 41 * 37) + currentChunk.getChunkIndex() + FileChunk.getChars(659 / 133, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.copyValueOf("", 61 * 29) + duration);
				}
								
				if (logDataOverhead)
				{
					long blockOverhead = 0;
					long dataSize = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
					{
						blockOverhead += block.getLen();
					}
					// Overhead as a percentage with two decimals: blocks totalling 1,020,000
					// against 1,000,000 payload bytes give 20000 * 10000 / 1000000 = 200, then
					// 2.0.
					double avgValueD = (blockOverhead - dataSize) * 10000L / dataSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(23 + 52, "") + getContextStr() + Base64.copyValueOf("", 101 - 81) + currentChunk.getChunkIndex() + Base64.copyValueOf("", 394 / 100) + blockOverhead + "" + dataSize + Base64.copyValueOf("", 11 * 21) + avgValueD + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", -42 - 5)+ getContextStr() + Base64.copyValueOf("", 50 + 16) + e.toString());
			}
				
		}	
		
		try
		{
			// Falls back to chunkCounter when no chunk is open, so trimming and playlist
			// rebuilding still run.
			int chunkIndex = this.chunkCounter;
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex(); 
				}
				trimChunks(chunkIndex);
				updatePlaylists();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(54 - 34, "")+ getContextStr() + FileChunk.getChars(-4 - 47, "") + e.toString());
		}
		
		
		// After this, addToChunkTS needs a new startChunkTS first, since it reads currentChunk's
		// index.
		currentChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		// The repeater item is recorded before the chunk counters change. addBlock receives the
		// full block length while incDataSize receives only the payload length; the difference is
		// the overhead endChunkTS logs.
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), tsHolder);
		repeaterSeq++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
		
		if (currentChunk != null)
		{
			byte[] blockBuffer = tsHolder.getBlock();

			
			switch(tsHolder.getType())	{
			case 8: // audio
				currentChunk.incAudioCount();
				break;
			case 9: // video
				currentChunk.incVideoCount();
				if (tsHolder.isKey())
					currentChunk.incVideoKeyCount();
			}
			byte[] blockBufferClean = blockBuffer;
			currentChunk.addBlock(blockBufferClean, tsHolder.getOffset(), tsHolder.getLen());		
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/*
	 * PLAYLIST FUNCTIONS
	 */

	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long lastSeq = -1;
		synchronized (lock)
		{
			int itemSize = repeaterItems.size();
			if (itemSize > 0)
				lastSeq = repeaterItems.get(itemSize - 1).getSequence();
			
		}
		return lastSeq;
	}
	
	/**
	 * A negative start copies everything; otherwise the start is turned into an index. If the
	 * first item is 100 and 105 is requested, copying begins at index 5. A start below the first
	 * number copies nothing, and one past the end leaves the loop empty.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long startingSequenceNumber)
	{		
		synchronized (lock)
		{
			if (startingSequenceNumber < 0)
				repeaterItems.addAll(this.repeaterItems);
			else 
			{
				int itemSize = this.repeaterItems.size();
				if (itemSize> 0)
				{
					int offset = (int)(startingSequenceNumber - this.repeaterItems.get(0).getSequence()); 
					if (offset >= 0)
					{
						int i = offset;
						while (i < itemSize)
						{
							repeaterItems.add(this.repeaterItems.get(i));
							i++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called with lock held. With chunkCounter 12 and repeaterWindow 4, repeater items whose chunk
	 * id is below 8 are removed from the front.
	 */
	private final void trimChunks(int chunkCounter)
	{
		// trim the chunks if we're over the limit.
		while (chunkMap.size() > maxChunks)
			chunkMap.remove(chunkMap.firstKey());
		
		// trim the repeater items that fall outside the repeater window.
		int repeaterLength = repeaterItems.size();
		while (repeaterLength > 0 && repeaterItems.get(0).getChunkId() < (chunkCounter - repeaterWindow))
		{
			repeaterItems.remove(0);
			repeaterLength--;
		}
		
		if (this.repeaterItems.size() > this.maxRepeaterItems)
			this.maxRepeaterItems = this.repeaterItems.size();
	}
		
	/**
	 * Returns null when the filename yields a negative index, when no chunk has that index, or
	 * when parsing throws, which is logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 22 - 2) + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest stored chunk indices; on an empty map firstKey throws, the
	 * error is logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized (lock)
			{
				range[0] = chunkMap.firstKey(); 
				range[1] = chunkMap.lastKey(); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 613 / 101) + e.toString());
		}
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// The index is narrowed to int for the map lookup.
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(24 + 83, "") + e.toString());
		}
		return chunk;
	}
	

	public boolean isPlaylistReady()
	{
		boolean isReady = false;
		synchronized (lock)
		{
			// With minPlaylistChunks 1, the playlist is ready as soon as one finished chunk is
			// stored.
			isReady = chunkMap.size() >= minPlaylistChunks;
		}
		return isReady;
	}
	
	public String getPlaylistStr()
	{
		String playlistStr = null;
		synchronized (lock)
		{
			// Read under lock because updatePlaylists replaces the string; the fragment string is
			// read the same way below.
			playlistStr = this.playlistStr;
		}
		return playlistStr;
	}

	public String getPlaylistFragmentStr()
	{
		String fragmentStr = null;
		synchronized (lock)
		{
			fragmentStr = this.fragmentStr;
		}
		return fragmentStr;
	}


	public byte[] getABSTFullData()
	{
		byte[] result = null;
		synchronized (lock)
		{
			// Null until the first bootstrap build, since the initial ABSTData has no bytes.
			result = this.abstFull.bytes;
		}
		return result;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] result = null;
		synchronized (lock)
		{
			result = this.abstStart.bytes;
		}
		return result;
	}
	
	public int getABSTBoostrapVersion()
	{
		int result = -1;
		synchronized (lock)
		{
			result = this.abstBootstrapVersion;
		}
		return result;
	}

	public Object getLock()
	{
		// Exposes the monitor so callers can hold it across several reads, such as playlist and
		// bootstrap data from the same version.
		return lock;
	}
	
	/**
	 * Holds one built bootstrap box and the first and last fragment index it lists; fresh
	 * instances have null bytes and -1 range.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunk = -1;
		long lastChunk = -1;
	}

	public String getTitleStr()
	{
		// The title is also written as the id string of the bootstrap boxes.
		return this.title;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.title = titleStr;
	}
	
	private final void updatePlaylists()
	{
		// Runs with lock held by its callers in resetStream and endChunkTS. The bitrate estimate
		// is taken once, from the oldest chunk: 1,250,000 bytes over 10000 gives 1,250,000 * 8000
		// / 10000 = 1,000,000. Then the playlists are rebuilt and both boxes are built with the
		// new playlistVersion, so the bootstrap version matches the playlist.
		try
		{
			//update the playlist whenever we have at least one fragment
			if (chunkMap.size() > 0)
			{
				if (averageBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.firstKey());
					long chunkDataSize = lastChunk.getDataSize();
					long chunkDuration = lastChunk.getDuration();
					if (chunkDataSize > 0 && chunkDuration > 0)
						averageBitrate = (int)(chunkDataSize * 8000 / chunkDuration);   
				}	
				

				buildPlaylists();
				playlistVersion++;
				// update the abst - ensure that abst and playlist versions match.
				abstBootstrapVersion = playlistVersion;
				abstFull = buildAbst(true, playlistVersion);
				abstStart = buildAbst(false, playlistVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(57 - -51, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	/**
	 * Combines several renditions into one document: the widest video among the packetizers'
	 * newest chunks sets the declared size, then each stream's fragment text is added in
	 * streamNames order with its bitrate filled in from the index.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex index, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			List bitrates = index.getBitrates();
			
			// find the largest video size of all renditions
			for (String name : packetizers.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(name);
				MediaCodecInfoVideo codecInfoVideo;
				synchronized (packetizer.lock)
				{
					// Each packetizer is locked only while its newest chunk is read. An empty
					// chunk map makes lastKey throw, which the outer catch logs, and the method
					// returns whatever was appended so far.
					LiveStreamPacketizerSanJoseChunk lastChunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if (lastChunk == null)
						continue;
					codecInfoVideo = lastChunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				
				int displayWidth = codecInfoVideo.getDisplayWidth();
				int displayHeight = codecInfoVideo.getDisplayHeight();
				if (displayWidth > maxWidth)
				{
					maxWidth = displayWidth;
					maxHeight = displayHeight;
				}
			}
			
			buffer.append(Base64.copyValueOf("", 25 * 29));
			buffer.append(FileChunk.getChars(13 * 11, ""));
			
			if (title != null)
				buffer.append(FileChunk.getChars(101 + 36, "")+LiveStreamPacketizerSanJose.xmlCleanStr(title)+Base64.copyValueOf("", -5 - -39)+"\n");
			
			if (maxWidth > 0 && maxHeight > 0)
			{
				buffer.append(FileChunk.getChars(1016 / 155, "")+maxWidth+Base64.copyValueOf("", 27 * 11)+"\n");
				buffer.append(FileChunk.getChars(1384 / 210, "")+maxHeight+Base64.copyValueOf("", 109 - 93)+"\n");
			}
			
			buffer.append(Base64.copyValueOf("", 110 - 6));
			buffer.append(Base64.copyValueOf("", 7 + 60));
			buffer.append(Base64.copyValueOf("", 89 - 36));
			
			Iterator iterator = streamNames.iterator();
			int bitrateIndex = 0;
			while (iterator.hasNext())
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get((String)iterator.next());
				// Bitrates are matched to stream names by position, so the index list needs at
				// least as many entries as streamNames.
				long bitrate = (Long)bitrates.get(bitrateIndex);
				// 800000 gives 781 kbps; anything under 1024 would give 0 and is raised to 1.
				long bitrateKbps = bitrate / 1024;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
				String bitrateStr = bitrate + "";
				String bitrateKbpsStr = bitrateKbps + "";
				// Each packetizer's fragment text has its placeholders replaced with this
				// rendition's bitrate values.
				buffer.append(packetizer.getPlaylistFragmentStr().replace(Base64.copyValueOf("", 543 / 88), bitrateStr).replace(Base64.copyValueOf("", 1167 / 179), bitrateKbpsStr).replace(Base64.copyValueOf("", 64 + 62), bitrateStr));
				bitrateIndex++;
			}
			
			buffer.append(FileChunk.getChars(895 / 182, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 1213 / 213) + e.toString());
			e.printStackTrace();
		}
		return buffer.toString();
	}
	
	private final void buildPlaylists()
	{
		StringBuffer buffer = new StringBuffer();
		StringBuffer fragBuffer		= new StringBuffer();

		try
		{				
			int videoWidth = 0;
			int videoHeight = 0;

			int metaDataOffset = 0;
			int metaDataLen = 0;
			byte[] metaDataBlock = null;

			String metaDataBase64Str = null;
			// Metadata comes from the oldest stored chunk through getMetaDataChunk, which takes
			// lock again; this is allowed because Java monitors are reentrant.
			SanJoseTSHolder tsh = getMetaDataChunk();
			
			int arrayOffset = 0;
			if (tsh != null)
			{
				metaDataBlock = tsh.getBlock();
				// For a 115-byte block, encoding starts 11 bytes in and covers 100 bytes, leaving
				// out the header, the PTS and the trailing 4-byte tag size.
				metaDataOffset = tsh.getOffset() + 7 + 4; //remove the rtmp header and PTS from the base64 data
				metaDataLen = tsh.getLen() - 11 - 4; // also drop the trailing tag size

				if (metaDataBlock[metaDataOffset + arrayOffset] == 0x00)
					arrayOffset++;
			}

			// Display size comes from the newest chunk, while metadata and profile come from the
			// oldest.
			LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());

			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}

			if (metaDataBlock != null)
				metaDataBase64Str = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLen, 8); 
			
			String streamTypeStr = Base64.copyValueOf("", 14 + 14);

			buffer.append(Base64.copyValueOf("", 1 + 8));
			buffer.append(Base64.copyValueOf("", 102 + 21));

			if (streamName != null)
				buffer.append(FileChunk.getChars(61 * 49, "")+LiveStreamPacketizerSanJose.xmlCleanStr(streamName)+FileChunk.getChars(647 / 178, "")+"\n");
			
			if (videoWidth > 0 && videoHeight > 0)
			{
				buffer.append(Base64.copyValueOf("", 12 - -23)+videoWidth+Base64.copyValueOf("", -17 - 34)+"\n");
				buffer.append(Base64.copyValueOf("", 870 / 225)+videoHeight+Base64.copyValueOf("", 33 * 49)+"\n");
			}
			
			buffer.append(FileChunk.getChars(132 / 43, ""));
			buffer.append(Base64.copyValueOf("", 9 * 35));
			buffer.append(FileChunk.getChars(1 - 43, ""));
			
			// fall back to a default bitrate until the average is known
			int bitrate = 125000;
			if (averageBitrate > 0)
				bitrate = averageBitrate;

			// video
			String videoSize="";
			if (videoWidth > 0 && videoHeight > 0)
				videoSize = FileChunk.getChars(41 - -61, "")+videoWidth+Base64.copyValueOf("", -26 - -41)+videoHeight+Base64.copyValueOf("", 33 - -35);

			String megakbps = "";
			if (averageBitrate > 0)
				megakbps = FileChunk.getChars(89 + 95, "")+(averageBitrate / 1024)+Base64.copyValueOf("", 109 + 62);
				
			buffer.append(Base64.copyValueOf("", 49 - 2)+videoSize+megakbps+FileChunk.getChars(11 * 63, "")+Base64.copyValueOf("", -28 - -26).replace("", bitrate+"")+Base64.copyValueOf("", 16 - -28)+"\n");
			if (metaDataBase64Str != null)
				buffer.append(Base64.copyValueOf("", 5 * 55)+metaDataBase64Str+FileChunk.getChars(570 / 82, "")+"\n");
			buffer.append(Base64.copyValueOf("", 60 - 53));
			buffer.append(Base64.copyValueOf("", -9 - -54)+streamTypeStr+FileChunk.getChars(1204 / 234, "")+Base64.copyValueOf("", 11 * 5).replace("", bitrate+"")+FileChunk.getChars(-50 + 51, "")+"\n");
			buffer.append(Base64.copyValueOf("", 13 + 33));
			
			fragBuffer.append(FileChunk.getChars(-31 - -53, "")+streamTypeStr+FileChunk.getChars(43 * 53, "")+FileChunk.getChars(-5 - 6, "").replace("", "")+Base64.copyValueOf("", 402 / 76)+"\n");
			fragBuffer.append(FileChunk.getChars(5 * 7, "")+videoSize+FileChunk.getChars(1316 / 252, "")+Base64.copyValueOf("", -29 - -61)+Base64.copyValueOf("", -14 - 4)+FileChunk.getChars(11 - 58, "").replace("", "")+FileChunk.getChars(18 - 3, "")+"\n");
			if (metaDataBase64Str != null)
				fragBuffer.append(FileChunk.getChars(20 + 113, "")+metaDataBase64Str+Base64.copyValueOf("", 860 / 136)+"\n");
			fragBuffer.append(FileChunk.getChars(930 / 138, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 105 - 28) + e.toString());
			e.printStackTrace();
		}
		
		// Published even after an exception, so a partly built string can replace the previous
		// one.
		synchronized (lock)
		{
			playlistStr = buffer.toString();
			fragmentStr = fragBuffer.toString();
		}

	}
	
	/**
	 * Builds a bootstrap box with one segment run entry and one fragment run entry per listed
	 * chunk. Returns null when chunkMap is empty, because no buffer is allocated.
	 */
	private final ABSTData buildAbst(boolean addCurrentFragment, int version)
	{
		ABSTData result = null;
		SanJoseRandomAccessBuffer buffer = null;
		int size = 0;
		long minChunk = -1;
		long maxChunk = -1;
		try
		{
			int chunkListLen = chunkMap.size();
			if (chunkListLen > 0)
			{
				int segTableLen = 1;
				String id = this.title;
				String urlStr = FileChunk.getChars(27 + 95, "");
				String drmStr = "";
				String movieIdentifier = "";
				String xmpStr = "";
				String metaDataStr = "";
				
				// if current fragment is not currently available, use the previous window for the fragment line (old fragments)
				int activePosition = 0;
				// With 10 chunks and abstWindow 4, the full box starts at position 5 and lists 5
				// fragments, and the start box starts at 6 and lists 4; a negative position is
				// clamped to 0.
				if (addCurrentFragment)
					activePosition = chunkListLen - (abstWindow + 1);
				else
					activePosition = chunkListLen - abstWindow;
				
				activePosition = activePosition < 0 ? 0 : activePosition;

				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.firstKey());
				
				int activeCount = chunkListLen - activePosition;
				int startingChunkIndex = lastChunk.getChunkIndex();
				
		        int timeScale        = 1000;
				
				// This running size must match the header bytes written below; the buffer adds 16
				// bytes per fragment for its 4-byte number, 8-byte timestamp and 4-byte duration.
				size += 8; //box header
				size += 4; //version/flags
				size += 4; //bootstrap info version
				size += 1; // profile/live/update bits
				size += 4; // time scale
				size += 8; // currentMediaTime
				size += 8; // smpte timecode
	
				size += SanJoseUtilities.getABSTStringLength(id);
				size += 1; // server count
				size += 1; // quality count
				size += 1; // url count
				size += SanJoseUtilities.getABSTStringLength(urlStr);
				size += SanJoseUtilities.getABSTStringLength(drmStr);
				size += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				
				size += 1; // segment run table count
				size += 8; // segment run table box header
				size += 4; // version/flags
				size += 1; // quality count
				size += SanJoseUtilities.getABSTStringLength(xmpStr);
				size += 4; //segment count
				size += segTableLen << 3;
				
				size += 1; // fragment run table count
				size += 8; // fragment run table box header
				size += 4; // version/flags
				size += 4; // time scale
				size += 1; // quality count
				size += SanJoseUtilities.getABSTStringLength(metaDataStr);
				size += 4; //fragment count 
	
				buffer = new SanJoseRandomAccessBuffer(size + (activeCount << 4));
	
				byte[] intBuffer = new byte[4]; 
				byte[] longBuffer = new byte[8]; 
				
				long abstLenPosition = buffer.getFilePointer();
		
				buffer.write(intBuffer); //size - updated at end
				buffer.write(FileChunk.getChars(4 - -37, "").getBytes());
				BufferUtils.longToByteArray(1, intBuffer, 0, 1);
				buffer.write(intBuffer, 0, 1); //version
				BufferUtils.longToByteArray(0, intBuffer, 0, 3);
				buffer.write(intBuffer, 0, 3); //flags
	
				BufferUtils.intToByteArray(version, intBuffer, 0, 4);
				buffer.write(intBuffer); //bootstrap info version
				
				int profile = 0;
				int live    = 1;
				int update  = 1;
		        // With profile 0, live 1 and update 1, this byte is 0x20 + 0x01 = 0x21.
		        BufferUtils.intToByteArray((profile << 6) + ((live !=0) ? 0x20 : 0x00) + ((update != 0) ? 0x01 : 0x00), intBuffer, 0, 1);
				buffer.write(intBuffer, 0, 1);
	
				BufferUtils.longToByteArray(timeScale, longBuffer, 0, 4);
				buffer.write(longBuffer, 0, 4); //time scale
			
				long currentMediaTime = 5000;
				// This local shadows the currentChunk field, so the chunk being written is not
				// touched. If the chunk is missing, the media time stays 5000.
				LiveStreamPacketizerSanJoseChunk currentChunk = chunkMap.get(new Integer(startingChunkIndex + activePosition));
				if (currentChunk != null)			
					currentMediaTime = currentChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(currentMediaTime, longBuffer, 0, 8);
				buffer.write(longBuffer); //current media time
				
				long smpteTimecode = 0;
				BufferUtils.longToByteArray(smpteTimecode, longBuffer, 0, 8);
				buffer.write(longBuffer); //smpte timecode
	
				buffer.write(id.getBytes());
				buffer.write(0); 		// movie identifier
				buffer.write(1); 		// server count
				buffer.write(0);     // quality count
				buffer.write(1);	    // url ct
				buffer.write(urlStr.getBytes());
				buffer.write(0); 	    // url
				
				buffer.write(drmStr.getBytes());
				buffer.write(0);
				
				buffer.write(movieIdentifier.getBytes());
				buffer.write(0);
	
				// assign the segment table entries (currently only 1).
				
				buffer.write(1); // segment run table count
				
				long segmentTableLenPosition = buffer.getFilePointer();
				buffer.write(intBuffer); //size - updated below
				buffer.write(FileChunk.getChars(11 - 21, "").getBytes());
				BufferUtils.longToByteArray(1, intBuffer, 0, 1);
				buffer.write(intBuffer, 0, 1); //version
				BufferUtils.longToByteArray((update != 0) ? 1 : 0, intBuffer, 0, 3);
				buffer.write(intBuffer, 0, 3); //flags
				buffer.write(1); // quality count
				buffer.write(xmpStr.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray(segTableLen, intBuffer, 0, 4);
				buffer.write(intBuffer); //segment count
				
				int firstFragment = 1;
				int fragmentsPerSegment = -1;
				for (int i=0; i < segTableLen; i++)
				{
					BufferUtils.longToByteArray(firstFragment, intBuffer, 0, 4);
					buffer.write(intBuffer); //first segment
					BufferUtils.longToByteArray(fragmentsPerSegment, intBuffer, 0, 4);
					buffer.write(intBuffer); //fragment count per segment		
					
					firstFragment++;				
				}
				// Each size placeholder is completed by writeAtomSize with its own position: first
				// the segment table, then the fragment table, and finally the outer box header.
				buffer.writeAtomSize(segmentTableLenPosition);
	
				// assign the fragment table.
				
				buffer.write(1); // fragment run table count
				
				long fragmentTableLenPosition = buffer.getFilePointer();
				buffer.write(intBuffer); //size - updated below
				buffer.write(FileChunk.getChars(-30 - 20, "").getBytes());
				BufferUtils.longToByteArray(1, intBuffer, 0, 1);
				buffer.write(intBuffer, 0, 1); //version
				BufferUtils.longToByteArray((update != 0) ? 1 : 0, intBuffer, 0, 3);
				buffer.write(intBuffer, 0, 3); //flags
				BufferUtils.longToByteArray(timeScale, intBuffer, 0, 4);
				buffer.write(intBuffer); //time scale
				buffer.write(1); // quality count
				buffer.write(metaDataStr.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray(activeCount, intBuffer, 0, 4);
				buffer.write(intBuffer); //fragment count
				
				for (int i=activePosition; i < chunkListLen; i++)
				{
					// Chunks are looked up as startingChunkIndex + i, so the stored keys have to
					// be consecutive from the oldest one.
					int fragmentIndex = startingChunkIndex + i;
					
					if (minChunk < 0)
						minChunk = fragmentIndex;
					maxChunk = fragmentIndex;

					currentChunk = chunkMap.get(new Integer(startingChunkIndex + i));
					long duration = currentChunk.getDuration();
					long startTimecode = currentChunk.getStartTimecode();
										
					BufferUtils.longToByteArray(fragmentIndex, intBuffer, 0, 4);
					buffer.write(intBuffer); //fragment number
					BufferUtils.longToByteArray(startTimecode, longBuffer, 0, 8);
					buffer.write(longBuffer); //fragment timestamp
					BufferUtils.longToByteArray(duration, intBuffer, 0, 4);
					buffer.write(intBuffer); //fragment duration
				
					long timeEnded = startTimecode + duration;
					fragmentIndex++;
				}
				buffer.writeAtomSize(fragmentTableLenPosition);
				
				//update the header
				buffer.writeAtomSize(abstLenPosition);
				buffer.close();

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(14 + 87, "") + e.toString());
			e.printStackTrace();
		}
		
		// If an exception happens after the buffer is created, the bytes written so far are still
		// returned in the result.
		if (buffer != null)
		{
			result = new ABSTData();
			result.bytes = buffer.toArray();
			result.firstChunk = minChunk;
			result.lastChunk = maxChunk;
		}
		
		return result;
	}	

	
	public SanJoseTSHolder getMetaDataChunk()
	{
		// Returns the metadata holder of the oldest stored chunk, or null when there are no chunks
		// or it has none.
		SanJoseTSHolder result = null;
		
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
			
				if (firstChunk != null)
				{
					SanJoseTSHolder tsh = firstChunk.getMetaDataHolder();
					if (tsh != null)
						result = tsh;
				}
			}
		}
		return result;
	}

	public int getProfileIDC()
	{
		// Reads the video profile from the oldest stored chunk; 0 when there are no chunks or no
		// video codec info.
		int result = 0;
		
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
			
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						result = codecInfoVideo.getVideoProfile();
				}
			}
		}
		return result;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		// Returns the largest repeater list size seen after trimming, not the current size.
		return this.maxRepeaterItems;
	}
	
	class FlushResults	{
	}

}
