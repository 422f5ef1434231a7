/*
 * Packages one live stream into Smooth Streaming fragments and a cached client manifest. Incoming
 * packets go to a SmoothStreamingPacketHandler bound to this packetizer, and each track builds
 * fragments through public callbacks that must run in order: start, add packets, end, then set
 * header. A fragment stays pending, keyed by its start timecode, until its header arrives; it is
 * then committed to that track's SmoothStreamingFragments store and the manifest strings are
 * rebuilt under ismcXMLLock. Every callback also appends an item to that track's repeater list
 * under reapeaterItemsLock and bumps one sequence counter shared by both tracks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {
	
	/**
	 * Divisor between fragment timecodes and the millisecond-style values used in configuration
	 * and logs; for example, a manifest target of 24000 becomes 240,000,000 timecode units.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Committed fragment stores for video and audio; their getLock() monitors guard the media info
	 * read while the manifest is built.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
		
	/**
	 * Fragments that are started but not yet committed, keyed by start timecode; a second start
	 * with the same timecode replaces the earlier entry, though the id counter still advances.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	
	/**
	 * Full manifest text, replaced as a whole in updateISMCXML; it holds a preset string until the
	 * first rebuild that finds fragments.
	 */
	protected String xmlISMC = FileChunk.getChars(13 * 55, "");
	/**
	 * Cached manifest pieces and presence flags, written together under ismcXMLLock so the getters
	 * see the pieces of one rebuild rather than a mix of two.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every cached manifest field; it is also handed to the data tracks so their updates
	 * share the same monitor.
	 */
	protected Object ismcXMLLock = new Object();
	
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Replaced with a fresh instance on stream reset, so nothing else should hold a reference to
	 * an old handler.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Written into the manifest header together with the major and minor versions below.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Buffer and manifest limits are copied into both fragment stores in init; changing these
	 * fields after init does not reach the stores.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	
	/**
	 * Limits for trimming the repeater lists, applied only when an end-of-fragment item is added.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment id counters; ids start at 0 and are also compared with maxChunkLogCount
	 * to limit commit logging.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	
	/**
	 * One monitor for both repeater lists, the shared repeaterSeq counter and the PlayReady key
	 * and encryptor fields.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Incremented once per repeater item added to either track, so readers can spot new items
	 * across both lists with one number.
	 */
	protected long repeaterSeq = 0L;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	/**
	 * Data tracks share ismcXMLLock; their content is formatted into the manifest whenever the
	 * track count is above zero.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";

    public LiveStreamPacketizerSmoothStreaming()
    {
    	super();
    	
    	// Both repeater lists get the same lock object, so a single monitor serializes adds to
    	// audio and video.
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
    	
    }
	
	@Override
	public void init(String streamName, String streamExtension, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
    {
    	super.init(streamName, streamExtension, appInstance, liveStreamPacketizerItem);
    	
    	// Per-stream context prefix used in log lines and handed to both fragment stores.
    	contextStr = appInstance.getContextStr()+"" + streamName;
    	//Load Properties	
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each lookup passes the current field value as the fallback, so a field keeps its
		// initializer default unless the property supplies a value.
		readAheadSize = props.getPropertyInt(Base64.copyValueOf("", 1076 / 164), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.copyValueOf("", -65 - 6), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.getChars(78 + 70, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 627 / 117), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 80 - 10), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.copyValueOf("", 55 - 61), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.copyValueOf("", 61 * 37), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.copyValueOf("", 884 / 173), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.copyValueOf("", 78 - 75), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.copyValueOf("", 122 + 62), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.copyValueOf("", 111 - 23), smoothFragmentMaximumAudioDuration);
		maxChunkLogCount = props.getPropertyInt(Base64.copyValueOf("", 86 - 35), maxChunkLogCount);
		// Two keys feed maxChunkLogCount, and two feed packetSortTime below; the second lookup
		// wins when both are present because it receives the first result as its fallback.
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(-9 - -5, ""), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(36 - -58, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.copyValueOf("", 47 * 5), packetSortTime);
		
		// Both fragment stores get the same trimming and manifest limits so audio and video
		// windows are sized alike.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		// The packetizer properties are read first and the application properties second, so an
		// application-level version overrides the packetizer-level one.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.copyValueOf("", 64 + 23), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.copyValueOf("", 27 * 27), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.getChars(-36 - -58, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.copyValueOf("", 25 * 31), smoothStreamingMediaMinorVersion);
		
		// A missing key info becomes an empty object so the module hook below always has something
		// to fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
			
		// Modules get a chance to complete the key info; whatever is still incomplete afterwards
		// is dropped, and no encryptors are created.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		if (keyInfo!=null)
			setPlayReadKeyInfo(keyInfo);
		
		// Runs last, after every field and both fragment stores have been configured.
		packetHandler.init(this);
    }
	
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		// Key info and both encryptors are swapped under the repeater lock, so a reader holding
		// that lock never sees a key paired with encryptors built from a different key.
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				// Audio and video each get their own encryptor, both initialized from the same key
				// info; passing null clears both.
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		
		if (keyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(4 - 59, "")+contextStr+Base64.copyValueOf("", -54 + 66)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+FileChunk.getChars(969 / 234, "")+keyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		// Read under the same lock used by setPlayReadKeyInfo so the caller gets a consistent
		// reference.
		PlayReadyKeyInfo result = null;
		synchronized(reapeaterItemsLock)
		{
			result = this.playReadyKeyInfo;
		}
		return result;
	}

    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
    
    public void internalResetStream(IMediaStream stream)
    {
	   	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 3 * 7)+stream.getContextStr()+"");
	   	
	   	// A new handler drops all per-stream packet state; it is initialized before the fragment
	   	// stores are cleared.
	   	packetHandler = new SmoothStreamingPacketHandler();
	   	packetHandler.init(this);
    	
	   	// Each clear empties pending and committed fragments, rebuilds the manifest and posts a
	   	// type-5 repeater item for its track.
	   	clearFragmentAudio();
	   	clearFragmentVideo();
    }


	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The same wall-clock time feeds touch() and the handler, so both see one timestamp per
		// packet.
		long ts = System.currentTimeMillis();
		touch(ts);
		packetHandler.handlePacket(ts,stream,packet);
	}


	public long getRepeaterAudioLastSeqence() {

		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long id)
	{
		repeaterListAudio.getRepeaterItems(items, id);
	}
	
	public long getRepeaterVideoLastSeqence() {

		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	public long getRepeaterLastSeqence() {
		
		// The -1 initial value is always overwritten inside the lock.
		long result = -1L;
		synchronized (reapeaterItemsLock)
		{
			result = repeaterSeq;
		}
		return result;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long id)
	{
		repeaterListVideo.getRepeaterItems(items, id);
	}

	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		// Adding the item and incrementing the shared sequence happen under one lock, so a reader
		// that sees a sequence value also sees the item it counts.
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq += 1;
			// Trimming keeps at least smoothRepeaterMinFragmentCount items and uses the earliest
			// of the two tracks' last start timecodes, so neither track is trimmed past what the
			// other still needs.
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq += 1;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a stored fragment: the header bytes come first, then each
	 * frame's bytes in arrival order, and then the store is trimmed and the manifest rebuilt.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment fragment, SmoothStreamingFragmentHeader header, long minTrimLimit) {

		SmoothStreamingFragment fragmentNew = new SmoothStreamingFragment();
		fragmentNew.setStartTimecode(fragment.startTime);
		// The stop timecode is start plus duration, so the duration must already be set by the end
		// callback; a fragment committed before its end call gets a duration of 0.
		fragmentNew.setStopTimecode(fragment.startTime + fragment.duration);
		fragmentNew.setMediaInfoAudio(fragment.mediaInfoAudio);
		fragmentNew.setMediaInfoVideo(fragment.mediaInfoVideo);
		fragmentNew.setDuration(fragment.duration);

		RTPPacketFragmentList fragmentList = fragmentNew.getFragmentList();
		fragmentList.addPacketFragment(header.getHeaderData());
		for(SmoothStreamingMediaPacket mediaPacket : fragment.frames)
		{
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}
		fragments.addFragment(fragmentNew.getStartTimecode(), fragmentNew);
		// The trim limit is computed by the caller before this fragment is added, so it reflects
		// the stores as they stood before the commit.
		fragments.trim(minTrimLimit);
		updateISMCXML();
	}
	
	public void clearFragmentAudio()
	{
		// Pending fragments are dropped without repeater items of their own; the single type-5
		// item posted below stands for the reset.
		pendingAudioFragments.clear();
    	audioFragments.clear();
    	updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterItem(repeaterHolder, false);
	}

	public void startFragmentAudio(long startTimecode)
	{
		// Starts an audio fragment: it gets the next audio id and is parked in the pending map
		// until its header arrives.
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTimecode;
		fragment.fragmentId = nextFragmentIdAudio++;
		// The map key is the start timecode, so the later add, end and header calls must pass
		// exactly the same value.
		pendingAudioFragments.put(new Long(startTimecode), fragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addAudioRepeaterItem(repeaterHolder, false);
	}
	
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			// Packets for a start timecode that is not pending are logged and dropped; null
			// packets are ignored silently.
			SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTimecode));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacket);
				
				addAudioRepeaterItem(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(1329 / 190, "")+getContextStr()+FileChunk.getChars(-64 - -46, "")+startTimecode);
			}
		}
	}

    /**
     * Returns the earlier of the two tracks' last fragment start timecodes, counting only positive
     * values; for example, audio 500 and video 300 give 300, audio 0 and video 300 give 300, and
     * both 0 give -1.
     */
    private final long getLastFragmentStartTimecode() {
    	
        long result = 0;
		long audioLastStartTimecode = audioFragments.getLastStartTimecode();
		long videoLastStartTimecode = videoFragments.getLastStartTimecode();
		if (audioLastStartTimecode>0 && videoLastStartTimecode>0)
		{
			result = Math.min(audioLastStartTimecode,videoLastStartTimecode);
		}
		else if (audioLastStartTimecode>0)
		{
			result = audioLastStartTimecode;
		}
		else if (videoLastStartTimecode>0)
		{
			result = videoLastStartTimecode;
		}
		else
			result = -1;
    	return result;
    }
	  
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		// The pending entry is removed here, so the header call must come after endFragmentAudio,
		// which only reads the entry.
		SmoothStreamingPendingFragment fragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (fragment != null)
		{
			fragment.mediaInfoAudio = mediaInfoAudio;
			// The trim limit is taken before this fragment is committed.
			commitPendingFragment(audioFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());
	        
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterHolder, false);

			// A maxChunkLogCount of 0 logs every commit; the default of 10 logs fragment ids 0
			// through 10, which is eleven fragments.
			if (maxChunkLogCount == 0 || (fragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(21 * 61, "")+getContextStr()+Base64.copyValueOf("", 44 + 80)+fragment.fragmentId+FileChunk.getChars(51 * 9, "")+fragment.frames.size()+FileChunk.getChars(118 - 17, "")+fragment.duration/10000);
			}
		}
	}

	/**
	 * Recalculates the duration from the frame timecodes when the start/stop difference came out negative.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long stopTimecode) {
		
		// Sums the gaps between consecutive frame timecodes; a negative gap is replaced by the
		// last non-negative gap, so reordered frames do not shrink the total.
		long result = 0L;
		long deltaTimecode = 0L;
		long prevTimecode = -1L;
		long prevDeltaTimecode = 0L;
		
		for(SmoothStreamingMediaPacket mediaPacket :  fragment.frames)
		{
			long currTimecode = mediaPacket.getTimecode();
			// The first frame only sets prevTimecode; for example, frames at 0, 400, 300 and 700
			// with a stop of 1000 give gaps 400, 400 (replacing -100), 400 and 300, totalling
			// 1500.
			if (prevTimecode >= 0)
			{
				deltaTimecode = currTimecode - prevTimecode;
				if (deltaTimecode < 0)
					deltaTimecode = prevDeltaTimecode;
				else
					prevDeltaTimecode = deltaTimecode;
				
				result += deltaTimecode;
			}
			
			prevTimecode = currTimecode;
		}
		
		// The final gap runs from the last frame to the stop timecode; with no frames the result
		// stays 0.
		if (prevTimecode >= 0)
		{
			deltaTimecode = stopTimecode - prevTimecode;
			if (deltaTimecode < 0)
				deltaTimecode = prevDeltaTimecode;

			result += deltaTimecode;
		}
		
		return result;
	}
	
	public void endFragmentAudio(long startTimecode, long stopTimecode)
	{
		// Reads the pending fragment without removing it, so setFragmentAudioHeader can still
		// commit it later.
		SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTimecode));
		if (fragment != null)
		{
			// A stop earlier than the start, for example start 5000 and stop 4000, would give
			// -1000, so the duration is rebuilt from the frame timecodes instead.
			fragment.duration = stopTimecode-startTimecode;
			if (fragment.duration<0)
				fragment.duration = recalculateDuration(fragment,stopTimecode);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(stopTimecode);
			
			// Only end items trim the repeater list, so trimming happens at most once per finished
			// fragment.
			addAudioRepeaterItem(repeaterHolder, true);
			
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 23 * 61)+getContextStr()+Base64.copyValueOf("", 64 - 34)+startTimecode);
		}
	}

	
	//VIDEO
	
	public void clearFragmentVideo()
	{
		// Mirrors clearFragmentAudio for the video track, with type 9 on the repeater item.
		pendingVideoFragments.clear();
    	videoFragments.clear();
    	updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * Mirrors startFragmentAudio, drawing ids from the video counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTimecode;
		fragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addVideoRepeaterItem(repeaterHolder, false);
	}
	
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			// As for audio, packets whose start timecode has no pending fragment are logged and
			// discarded.
			SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTimecode));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacket);
				
				addVideoRepeaterItem(repeaterHolder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", -64 + 114)+getContextStr()+Base64.copyValueOf("", -16 - -30)+startTimecode);
			}
		}
	}

	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		// Removing the entry means a header for an unknown or already committed timecode does
		// nothing and is not logged.
		SmoothStreamingPendingFragment fragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (fragment != null)
		{
			fragment.mediaInfoVideo = mediaInfoVideo;
			commitPendingFragment(videoFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterItem(repeaterHolder, false);
			
			// Same logging rule as audio: 0 means log every commit, otherwise only ids up to the
			// limit.
			if (maxChunkLogCount == 0 || (fragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 744 / 202)+getContextStr()+FileChunk.getChars(97 - 93, "")+fragment.fragmentId+FileChunk.getChars(2 + 112, "")+fragment.frames.size()+Base64.copyValueOf("", 3 * 43)+fragment.duration/10000);
			}
		}
	}
	
	public void endFragmentVideo(long startTimecode, long stopTimecode)
	{
		// As for audio, the end call reads the pending entry without removing it and fixes a
		// negative duration from the frame timecodes.
		SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTimecode));
		if (fragment != null)
		{
			fragment.duration = stopTimecode-startTimecode;
			if (fragment.duration<0)
				fragment.duration = recalculateDuration(fragment,stopTimecode);
				
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(stopTimecode);
			
			// Trims the video repeater list with the same limits and cross-track floor as audio.
			addVideoRepeaterItem(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(59 - 50, "")+getContextStr()+FileChunk.getChars(24 - -35, "")+startTimecode);
		}
	}

	/**
	 * Rebuilds every manifest piece outside the lock and then swaps them all in under ismcXMLLock;
	 * when neither track has fragments, nothing is rebuilt and the earlier cached strings stay.
	 */
	public void updateISMCXML()
	{
		try {
        	
			String xmlSmoothStreamingMediaAudio = "";
			String xmlStreamIndexVideoStr = "";
			String xmlQualityLevelVideoStr = "";
			StringBuffer xmlSamplesStrVideo = new StringBuffer();
			String xmlStreamIndexAudioStr = "";
			String xmlQualityLevelAudioStr = "";
			StringBuffer xmlSamplesStrAudio = new StringBuffer();
			StringBuffer xmlDataStr = new StringBuffer();
			StringBuffer xmlProtectionStr = new StringBuffer();

			int videoFragmentCnt = videoFragments.size();
			int audioFragmentCnt = audioFragments.size();
			int dataTrackCnt = dataTracks.getDataTrackCount();
			
			if (videoFragmentCnt > 0 || audioFragmentCnt > 0)
	        {
				// Each result may be null; index 0 and index 1 are used below as the window start
				// and end, and index 2 can only enlarge the target duration.
				long[] audioStartStopTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// With the default target of 24000, the window length is 24000 × 10000 =
				// 240,000,000 unless a store reports a larger value at index 2.
				long duration = 				((long)smoothManifestTargetDuration * (long)MILLISTOSILVERLIGHT);

				if (audioStartStopTimecodes != null)
					duration = Math.max(duration, audioStartStopTimecodes[2]);
				if (videoStartStopTimecodes != null)
					duration = Math.max(duration, videoStartStopTimecodes[2]);
				
				//Determine start stop
				long fragmentStartTc = -1;
				long fragmentEndTc = -1;
				
				if (audioStartStopTimecodes != null &&
					videoStartStopTimecodes != null)
				{
					// The overlap of the two tracks runs from the later start to the earlier end.
					long startTcA = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
					long endTcA = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
					
					long deltaTc = endTcA-startTcA;
					// With enough overlap the window ends at the shared end; for example, audio
					// 0..300M and video 10M..290M give an overlap of 280M, so the window is
					// 50M..290M.
					if (deltaTc >= duration)
					{
						fragmentEndTc = endTcA;
						fragmentStartTc = fragmentEndTc-duration;
						if (fragmentStartTc < 0)
						{
							fragmentStartTc = 0;
							fragmentEndTc = fragmentStartTc+duration;
						}
					}
					else if (deltaTc > 0)
					{
						fragmentStartTc = startTcA;
						fragmentEndTc = fragmentStartTc+duration;
						if (fragmentEndTc > Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]))
						{
							fragmentEndTc = Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]);
							fragmentStartTc = fragmentEndTc-duration;
							if (fragmentStartTc < 0)
							{
								fragmentStartTc = 0;
								fragmentEndTc = fragmentStartTc+duration;
							}
						}
					}
					else
					{
						// With no overlap, the window is anchored at the later of the two ends and
						// reaches back one duration.
						fragmentEndTc = Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]);
						fragmentStartTc = fragmentEndTc-duration;
						if (fragmentStartTc < 0)
						{
							fragmentStartTc = 0;
							fragmentEndTc = fragmentStartTc+duration;
						}
					}
					
				}
				else if (audioStartStopTimecodes != null)
				{
					// Single-track cases end the window at that track's end; a negative start
					// clamps to 0 and keeps the full length.
					fragmentEndTc = audioStartStopTimecodes[1];
					fragmentStartTc = fragmentEndTc-duration;
					if (fragmentStartTc < 0)
					{
						fragmentStartTc = 0;
						fragmentEndTc = fragmentStartTc+duration;
					}
				}
				else if (videoStartStopTimecodes != null)
				{
					fragmentEndTc = videoStartStopTimecodes[1];
					fragmentStartTc = fragmentEndTc-duration;
					if (fragmentStartTc < 0)
					{
						fragmentStartTc = 0;
						fragmentEndTc = fragmentStartTc+duration;
					}
				}
				
				// Header line assembled from the major and minor versions and the read-ahead size.
				String xmlSmoothStreamingMediaStr = FileChunk.getChars(-39 - 25, "")+
												smoothStreamingMediaMajorVersion+Base64.copyValueOf("", -17 - 8)+
												smoothStreamingMediaMinorVersion+FileChunk.getChars(1085 / 217, "")+
												readAheadSize+Base64.copyValueOf("", -51 - 2)+
												"\n";
				
				if (audioFragmentCnt > 0)
				{
					// The store's lock is held while its media info and time list are read, so a
					// concurrent commit cannot change them mid-build.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
	
						xmlStreamIndexAudioStr = Base64.copyValueOf("", 384 / 124);
						
						String formatBlock = "";
						// The format block is included only when wave-format bytes exist, written
						// as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							formatBlock = FileChunk.getChars(30 + 58, "")+
							BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+
							"";
						
						String fourcc = mediaInfoAudio.getAudioFourCC();
		
						xmlQualityLevelAudioStr = FileChunk.getChars(215 / 34, "")+fourcc+
						FileChunk.getChars(607 / 170, "")+mediaInfoAudio.getAudioSamplingRate()+
						Base64.copyValueOf("", 692 / 174)+mediaInfoAudio.getAudioChannels()+
						Base64.copyValueOf("", 494 / 117)+mediaInfoAudio.getAudioBitsPerSample()+
						Base64.copyValueOf("", -64 - 17)+mediaInfoAudio.getAudioPacketSize()+
						Base64.copyValueOf("", -25 - -27)+mediaInfoAudio.getAudioTag()+
						""+
						formatBlock+
						Base64.copyValueOf("", 29 * 5)+"\n";
						
						// One sample line per time entry inside the window; only the last line
						// also carries its end minus start as an explicit duration.
						List<long[]> timeInfo = audioFragments.getTimeInfo(fragmentStartTc, fragmentEndTc, smoothManifestMinFragmentCount);
						int cnt = 0;
						for(long[] time : timeInfo)
						{
							cnt++;
							String durationAttr = "";
							if (cnt==timeInfo.size())
								durationAttr = FileChunk.getChars(540 / 80, "")+(time[1]-time[0])+"";
							xmlSamplesStrAudio.append(Base64.copyValueOf("", 12 - 24)+time[0]+""+durationAttr+Base64.copyValueOf("", 37 - 4)+"\n");
						}
					}
				}
		
				if (videoFragmentCnt > 0)
				{
					synchronized(videoFragments.getLock())
					{
						// Video uses the same pattern: stream index from the frame and display
						// sizes, quality level from the fourcc and codec data, then the sample
						// lines.
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
	
						xmlStreamIndexVideoStr = Base64.copyValueOf("", 367 / 62)+mediaInfoVideo.getVideoWidth()+
						FileChunk.getChars(381 / 58, "")+mediaInfoVideo.getVideoHeight()+
						Base64.copyValueOf("", 33 * 7)+mediaInfoVideo.getDisplayWidth()+
						Base64.copyValueOf("", 63 - 28)+mediaInfoVideo.getDisplayHeight()+
						Base64.copyValueOf("", 17 * 61)+FileChunk.getChars(11 * 43, "")+
						Base64.copyValueOf("", -22 - -26)+FileChunk.getChars(2 - 63, "")+
						FileChunk.getChars(115 + 34, "")+
						"\n";
						
						String formatBlock = "";
						// Codec private data, when present, is hex-encoded into the quality level.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							formatBlock = FileChunk.getChars(8 - -37, "")+
							BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+
							"";
						
						xmlQualityLevelVideoStr = Base64.copyValueOf("", -56 - -25)+mediaInfoVideo.getVideoFourCC()+
						FileChunk.getChars(22 - 52, "")+mediaInfoVideo.getVideoWidth()+
						FileChunk.getChars(549 / 102, "")+mediaInfoVideo.getVideoHeight()+
						""+
						formatBlock+
						FileChunk.getChars(43 - 20, "")+"\n";
	
						List<long[]> timeInfo = videoFragments.getTimeInfo(fragmentStartTc, fragmentEndTc, smoothManifestMinFragmentCount);
						int cnt = 0;
						for(long[] time : timeInfo)
						{
							cnt++;
							String durationAttr = "";
							if (cnt==timeInfo.size())
								durationAttr = Base64.copyValueOf("", 1155 / 203)+(time[1]-time[0])+"";
							xmlSamplesStrVideo.append(Base64.copyValueOf("", 45 * 57)+time[0]+""+durationAttr+FileChunk.getChars(61 * 9, "")+"\n");
						}
					}
				}
	
				if (dataTrackCnt > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlDataStr, dataTracks);
				}
	
				// Protection header bytes are Base64-encoded; when there are none, the protection
				// section is still written, with an empty key string.
				if (playReadyKeyInfo != null)
				{
					
					String protectionKey = "";
					byte[] protectionKeyBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionKeyBytes != null)
						protectionKey = Base64.encodeBytes(protectionKeyBytes, 8);
					
					xmlProtectionStr.append(FileChunk.getChars(1092 / 235, ""));
					xmlProtectionStr.append(Base64.copyValueOf("", 29 * 57)+protectionKey+Base64.copyValueOf("", 51 - -62)+"\n");
					xmlProtectionStr.append(FileChunk.getChars(223 / 37, ""));
				}
	
				StringBuffer xmlmanifest = new StringBuffer();
				
				// Assembly and the cached field updates happen under the lock, so getXMLISMC and
				// the piece getters always return text from one rebuild.
				synchronized(ismcXMLLock)
				{
					xmlmanifest.append(FileChunk.getChars(55 * 35, ""));
						
					xmlmanifest.append(xmlSmoothStreamingMediaStr);
					// The per-piece caches are stored even when a track is absent, in which case
					// they become empty strings.
					xmlSmoothStreamingMedia = xmlSmoothStreamingMediaStr.toString();

					xmlIsAudio = audioFragmentCnt>0;
					if (xmlIsAudio)
					{
						xmlmanifest.append(xmlStreamIndexAudioStr);
						xmlmanifest.append(xmlQualityLevelAudioStr);
						xmlmanifest.append(xmlSamplesStrAudio);
						xmlmanifest.append(Base64.copyValueOf("", 47 - 45));
					}
					
					xmlIsVideo = videoFragmentCnt>0;
					if (xmlIsVideo)
					{
						// One fixed substring is removed from the video stream index only in the
						// full manifest; the cached xmlStreamIndexVideo below keeps the unmodified
						// text.
						xmlmanifest.append(xmlStreamIndexVideoStr.toString().replace(FileChunk.getChars(106 - 59, ""), ""));
						xmlmanifest.append(xmlQualityLevelVideoStr);
						xmlmanifest.append(xmlSamplesStrVideo);
						xmlmanifest.append(Base64.copyValueOf("", 20 - 56));
					}
					
					xmlStreamIndexVideo = xmlStreamIndexVideoStr.toString();
					xmlQualityLevelVideo = xmlQualityLevelVideoStr.toString();
					xmlSamplesVideo = xmlSamplesStrVideo.toString();
					xmlStreamIndexAudio = xmlStreamIndexAudioStr.toString();
					xmlQualityLevelAudio = xmlQualityLevelAudioStr.toString();
					xmlSamplesAudio = xmlSamplesStrAudio.toString();

					xmlIsData = dataTrackCnt>0;
					if (xmlIsData)
					{
						xmlmanifest.append(xmlDataStr);
					}
					xmlData = xmlDataStr.toString();
					
					// Protection counts as present whenever the key info was set, because the
					// protection buffer is non-empty exactly then.
					xmlIsProtection = xmlProtectionStr.length()>0;
					if (xmlIsProtection)
					{
						xmlmanifest.append(xmlProtectionStr);
					}
					xmlProtection = xmlProtectionStr.toString();
					
					xmlmanifest.append(FileChunk.getChars(1065 / 167, ""));
					
					xmlISMC = xmlmanifest.toString();
				}
	    	}
		}
		catch(Exception e)
		{
			// Any failure is logged and the cached manifest keeps its previous value.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(-52 - 28, "")+e.toString());
			e.printStackTrace();
		}
	}

	public int getVideoBitrate()
	{
		int result = 0;
        // Returns 0 until the video store has media info.
        synchronized(videoFragments.getLock())
        {
        	SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
        	if (mediaInfo != null)
        		result = mediaInfo.getVideoBitrate();
        }
		return result;
	}
	
	public int getAudioBitrate()
	{
		int result = 0;
        // Returns 0 until the audio store has media info.
        synchronized(audioFragments.getLock())
        {
        	SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
        	if (mediaInfo != null)
        		result = mediaInfo.getAudioBitrate();
        }
		return result;
	}
	
	public RTPPacketFragmentList getAudioPacket(long audioTimecode, boolean addPacketLen)
	{
		// Delegates to the audio store, which looks up a fragment by its start timecode.
		return audioFragments.getFragmentBytes(audioTimecode, addPacketLen);
	}

	public RTPPacketFragmentList getVideoPacket(long videoTimecode, boolean addPacketLen)
	{
		// A chunk transfer size of 0 is the default for callers that do not pass one.
		return getVideoPacket(videoTimecode, addPacketLen, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long videoTimecode, boolean addPacketLen, int chunkTransferSize)
	{
		return videoFragments.getFragmentBytes(videoTimecode, addPacketLen, chunkTransferSize);
	}

	public String getXMLSmoothStreamingMedia() {
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo() {
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo() {
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo() {
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo() {
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio() {
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData() {
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection() {
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio() {
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio() {
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio() {
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData() {
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection() {
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	/**
	 * Returns the last fully assembled manifest, or the preset string if no rebuild has found
	 * fragments yet.
	 */
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	public long getPlaylistDuration()
	{
		// Uses the longer of the two tracks; for example, video 60,000,000 and audio 59,000,000
		// give 6000.
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
	}

	public boolean testPlaylistDuration(long chunkDurationTarget) {
		long playListDuration = getPlaylistDuration();

		// A target of 0 always passes; otherwise the longer track must reach the target, so 6000
		// against 5000 passes.
		return (chunkDurationTarget == 0L ||(playListDuration >= chunkDurationTarget));
	}

	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}

}
