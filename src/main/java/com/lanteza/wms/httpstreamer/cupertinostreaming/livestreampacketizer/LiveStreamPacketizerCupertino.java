/*
 * Turns incoming live stream packets into numbered media chunks and playlist text. A packet
 * handler receives each packet and calls back through ICupertinoChunkWriter (startChunk,
 * addToChunk, endChunk). Those calls convert packet groups into byte blocks, interleave audio and
 * video by timecode, optionally encrypt each block one step behind, and append it to the current
 * chunk. Finished chunks go into maps keyed by chunk index, trimmed to a cache size, and then the
 * playlist, codec and resolution strings are rebuilt and published. Every chunk start, block,
 * chunk end, codec change and reset is also appended to a sequenced repeater list that readers
 * page through by sequence number. Three separate locks guard chunk and repeater state, the
 * published strings, and encryption state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Owns the chunk and playlist state for one live stream and acts as its own default chunk writer,
 * so the packet handler's callbacks arrive back in this class.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	class FlushResults
	{
		
	}
	
	/**
	 * Keeps a rolling bitrate, in bits per second, over the last three chunks. For example, three
	 * chunks of 1,250,000 bytes each lasting 10000 ms give (3,750,000*8*1000)/30000 = 1,000,000.
	 */
	class BitrateCalculator
	{
		/**
		 * Stays -1 until the first chunk is added, so callers can tell that no estimate exists
		 * yet.
		 */
		long bitrate = -1;
	
		/**
		 * Counts every chunk ever added; index modulo the array length picks the ring slot to
		 * overwrite.
		 */
		int index = 0;
		
		/**
		 * Running totals of whatever the three slots currently hold, so no chunk needs to be
		 * summed twice.
		 */
		long windowSize = 0;
		long windowDuration = 0;
		int windowSizes[] = new int[3];
		long windowDurations[] = new long[3];
		
		public void addChunk(int chunkSize, long chunkDuration)
		{
			// Once all three slots are full, the value about to be overwritten is subtracted
			// first. On the fourth chunk, index 3 maps to slot 0, so the first chunk's size and
			// duration leave the window before the new ones enter.
			if (index >= windowSizes.length)
			{
				windowSize -= windowSizes[index%windowSizes.length];
				windowDuration -= windowDurations[index%windowSizes.length];
			}
			windowSize += chunkSize;
			windowDuration += chunkDuration;
			windowSizes[index%windowSizes.length] = chunkSize;
			windowDurations[index%windowSizes.length] = chunkDuration;
			// A window of zero total duration would divide by zero, so the bitrate is set to 1 in
			// that case.
			if (windowDuration > 0)
				bitrate = (windowSize * 8 * 1000) / windowDuration; 
			else
				bitrate = 1;
			index++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * Stream modes passed into startChunk; addToChunk picks the MP3, AAC or TS conversion from the
	 * current mode.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	/**
	 * Defaults that init may override from properties.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Caps both the video and the audio chunk maps, despite the name; the trim methods drop the
	 * lowest index once this size is exceeded.
	 */
	private int maxVideoChunkCache = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest chunks listed in each rebuilt playlist.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * How many chunk indices behind the newest finished chunk repeater entries are kept before
	 * trimVideoChunks drops them.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Target chunk length in milliseconds. It is passed to the packet handler, bounds the playlist
	 * target duration at five times its value, and spreads ID3 header and footer sizes into the
	 * bitrate estimates.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;

	
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	
	private boolean audioOnlyRendition = false;
	
	private int forceAACProfile = -1;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	private String encUrlBase = null;
	private boolean useModEncryption = false;
	private String repeaterKeySeed = null;
	private boolean useExtendedPlaylist = true;
	private boolean debugChunkSizeStats = false;
	private String titleStr = "";
	private boolean cacheable = false;

	/**
	 * Guards the chunk maps, the repeater list and the bitrate calculators.
	 */
	private Object chunkLock = new Object();
	/**
	 * Sorted by chunk index. The playlist builders look chunks up by first key plus offset, so
	 * they rely on the cached indices being consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at each startChunk and used as the new chunk's index, so the first chunk is
	 * index 1.
	 */
	private int chunkCounter = 0;
	private int finishedChunkCount = 0;
	/**
	 * Replaced by buildVideoPlaylist; isEmptyPlaylist compares it against a fixed string.
	 */
	String playlistStr = FileChunk.getChars(801/119,"");
	String codecsStr = null;
	String resolutionStr = null;

	String playlistAudioStr = FileChunk.getChars(111-11,"");
	String codecsAudioStr = null;
	
	/**
	 * Guards the published playlist, codecs and resolution strings, so readers see values from one
	 * rebuild.
	 */
	private Object playlistLock = new Object();

	/**
	 * Set the first time a start call asks to derive the key from repeater bytes, so the
	 * derivation runs once per packetizer.
	 */
	private boolean encKeyDerived = false;
	
	
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Next sequence number for the repeater list. Each append takes the current value and
	 * increments it, so entries carry increasing sequence numbers.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();

	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastChunkAudioCodecInfo = null;

	/**
	 * Guards encInfo and both encryptors. Encryption of a block and the closing of an encryptor
	 * therefore cannot interleave.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;

	/**
	 * Each holder waits here until the next one arrives, so the encryptor knows whether a block is
	 * the last of its chunk.
	 */
	private CupertinoTSHolder pendingVideoTSHolder = null;
	private CupertinoTSHolder pendingAudioTSHolder = null;
	/**
	 * Queues for interleaving holders of types 8 and 9 by timecode, used only once both codecs are
	 * known.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();

	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();

	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();

	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * Handed to the packet handler by configurePacketHandler. A replacement set later only reaches
	 * the handler at the next configuration, which is in init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Resolves the chunk duration target without building a packetizer. Each lookup uses the
	 * previous result as its default, so the later reads win: the packetizer definition is read,
	 * then the application, then the definition again, and the application's second key has the
	 * final say.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties mediaCasterProperties = null;
		LiveStreamPacketizerItem cupertinoChunkDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (cupertinoChunkDef!=null)
			mediaCasterProperties = cupertinoChunkDef.getProperties();

		int chunkDurationTarget = LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET;
		if (mediaCasterProperties!=null)
			chunkDurationTarget = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",800/155),chunkDurationTarget);
		
		chunkDurationTarget = appProperties.getPropertyInt(FileChunk.getChars(49*61,""),chunkDurationTarget);
		
		if (mediaCasterProperties!=null)
			chunkDurationTarget = mediaCasterProperties.getPropertyInt(FileChunk.getChars(35*15,""),chunkDurationTarget);

		chunkDurationTarget = appProperties.getPropertyInt(FileChunk.getChars(-59 - -52,""),chunkDurationTarget);

		return chunkDurationTarget;
	}
	
	// init class
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetListItem)
	{
		// The superclass must run first, because getProperties and the streamName and appInstance
		// fields used below come from it.
		super.init(streamName, packetizerName, appInstance, packetListItem);
		WMSProperties mediaCasterProperties = this.getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties vhostProperties = appInstance.getHTTPStreamerProperties();

		titleStr = mediaCasterProperties.getPropertyStr(FileChunk.getChars(-64 - -48,""),titleStr);
		
		// Each setting is read with the current value as the default, so a later source overrides
		// an earlier one. Here, application properties take precedence over the packetizer's own
		// properties.
		useExtendedPlaylist = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(75-64,""),useExtendedPlaylist);
		useExtendedPlaylist = mediaCasterProperties.getPropertyBoolean(Base64.copyValueOf("",-2-59),useExtendedPlaylist);
		useExtendedPlaylist = appProperties.getPropertyBoolean(FileChunk.getChars(58 - -22,""),useExtendedPlaylist);
		useExtendedPlaylist = appProperties.getPropertyBoolean(FileChunk.getChars(35-39,""),useExtendedPlaylist);
		
		// Most settings are read under two keys from the same properties; the second key wins when
		// both are present.
		maxVideoChunkCache = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",-11+15),maxVideoChunkCache);
		maxVideoChunkCache = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",717/147),maxVideoChunkCache);
		maxChunkLogCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",87-26),maxChunkLogCount);
		maxChunkLogCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",35*63),maxChunkLogCount);
		playlistChunkCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",56-42),playlistChunkCount);
		playlistChunkCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",950/137),playlistChunkCount);
		repeaterChunkCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",53*37),repeaterChunkCount);
		repeaterChunkCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",49*21),repeaterChunkCount);
		
		chunkDurationTarget = mediaCasterProperties.getPropertyInt(FileChunk.getChars(-6 - -26,""),chunkDurationTarget);
		chunkDurationTarget = mediaCasterProperties.getPropertyInt(FileChunk.getChars(-5 - -44,""),chunkDurationTarget);
		chunkDurationTolerance = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",214/63),chunkDurationTolerance);
		chunkDurationTolerance = mediaCasterProperties.getPropertyInt(FileChunk.getChars(941/234,""),chunkDurationTolerance);

		waitForCodecTime = mediaCasterProperties.getPropertyInt(FileChunk.getChars(11+89,""),waitForCodecTime);
		waitForCodecTime = mediaCasterProperties.getPropertyInt(FileChunk.getChars(487/76,""),waitForCodecTime);
		maxSaveHolderSize = mediaCasterProperties.getPropertyInt(FileChunk.getChars(1004/240,""),maxSaveHolderSize);
		maxSaveHolderSize = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",-42 - -9),maxSaveHolderSize);
		maxChunkKeyCount = mediaCasterProperties.getPropertyInt(FileChunk.getChars(16+44,""),maxChunkKeyCount);
		maxChunkKeyCount = mediaCasterProperties.getPropertyInt(FileChunk.getChars(49*53,""),maxChunkKeyCount);
		chunkBreakOnPTS = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(3 - -7,""),chunkBreakOnPTS);
		chunkBreakOnPTS = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(122+112,""),chunkBreakOnPTS);
		packetSortTime = mediaCasterProperties.getPropertyInt(FileChunk.getChars(9*55,""),packetSortTime);
		packetSortTime = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",61*29),packetSortTime);

		forceH264BaselineProfile = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(1273/214,""),forceH264BaselineProfile);
		forceH264BaselineProfile = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(97+16,""),forceH264BaselineProfile);
		forceH264BaselineProfile = vhostProperties.getPropertyBoolean(Base64.copyValueOf("",3*61),forceH264BaselineProfile);
		forceH264BaselineProfile = vhostProperties.getPropertyBoolean(Base64.copyValueOf("",21*17),forceH264BaselineProfile);

		audioOnlyRendition = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(-35 - -22,""),audioOnlyRendition);
		audioOnlyRendition = vhostProperties.getPropertyBoolean(FileChunk.getChars(15*29,""),audioOnlyRendition);

		forceAACProfile = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",5*61),forceAACProfile);
		forceAACProfile = mediaCasterProperties.getPropertyInt(FileChunk.getChars(63*29,""),forceAACProfile);
		
		debugAACTimecodes = mediaCasterProperties.getPropertyBoolean(Base64.copyValueOf("",60-3),debugAACTimecodes);
		debugAACTimecodes = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(9*29,""),debugAACTimecodes);
		debugMP3Timecodes = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(47-49,""),debugMP3Timecodes);
		debugMP3Timecodes = mediaCasterProperties.getPropertyBoolean(Base64.copyValueOf("",318/103),debugMP3Timecodes);

		debugChunkSizeStats = mediaCasterProperties.getPropertyBoolean(Base64.copyValueOf("",13 - -46),debugChunkSizeStats);
		cacheable = mediaCasterProperties.getPropertyBoolean(Base64.copyValueOf("",82+81),cacheable);
		cacheable = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(1239/231,""),cacheable);

		audioGroupCount = mediaCasterProperties.getPropertyInt(Base64.copyValueOf("",702/157),audioGroupCount);
		audioGroupCount = mediaCasterProperties.getPropertyInt(FileChunk.getChars(57*59,""),audioGroupCount);
		
		encUrlBase = mediaCasterProperties.getPropertyStr(Base64.copyValueOf("",44+36),encUrlBase);
		encUrlBase = appProperties.getPropertyStr(Base64.copyValueOf("",11*17),encUrlBase);
		useModEncryption = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(28+119,""),useModEncryption);
		useModEncryption = appProperties.getPropertyBoolean(FileChunk.getChars(11*25,""),useModEncryption);
		repeaterKeySeed = mediaCasterProperties.getPropertyStr(FileChunk.getChars(51*5,""),repeaterKeySeed);
		repeaterKeySeed = appProperties.getPropertyStr(FileChunk.getChars(188/32,""),repeaterKeySeed);
		
		// Runs after every setting above is read, so the handler gets the final values.
		configurePacketHandler();
		
		// The TS packetizer receives only the profile overrides; a negative AAC profile leaves the
		// profile alone, matching the log check below.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		
		String logTag = getContextStr(); 
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(92+15,"")+logTag+Base64.copyValueOf("",59*61)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(57*5,"")+logTag+FileChunk.getChars(7*11,"")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",72+27)+logTag+FileChunk.getChars(37*5,"")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(57*23,"")+logTag+FileChunk.getChars(-52 - -38,"")+playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(1363/225,"")+logTag+Base64.copyValueOf("",307/57));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",75+71)+logTag+Base64.copyValueOf("",-33 - -1)+AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// The encryption info comes from one of three places, in priority order: the module
		// callback when enabled, else a key from the HTTP streamer context when a key URL base is
		// set, else the shared lookup utility.
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// The module fills the supplied object in place; it is adopted only if it reports
			// itself valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					this.encInfo = encInfo;
				}
			}
		}
		else if (encUrlBase!=null)
		{
			// With no key available, no encryption info is set and chunks are written unencrypted.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName); 
			if (encKey!=null)
			{
				// Lets modules see the key before the key URL is built and stored.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encUrl = encUrlBase;
				if (!encUrl.endsWith(""))
					encUrl+="";
				encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+Base64.copyValueOf("",-24-43);  
				synchronized(encLock)
				{
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey),encKey,encUrl);
					// Marks this info as created here rather than supplied from outside.
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo!=null)
			{
				synchronized(encLock)
				{
					this.encInfo = encInfo;
				}
			}
		}
		
		// The reference is copied under the lock and used outside it, so the logging below does
		// not hold encLock.
		CupertinoEncInfo encInfoRef = null;
		synchronized(encLock)
		{
			encInfoRef = this.encInfo;
		}
		
		if (encInfoRef!=null)
		{
			// Runs only when some encryption info was set; updateRepeaterBytes reads encInfo
			// without a null check.
			updateRepeaterBytes();
			if (encInfoRef.getEncKey()!=null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",-54 - -27)+logTag+FileChunk.getChars(23*29,"")+encInfoRef.getEncKey().substring(28));
			if (encInfoRef.getEncUrl()!=null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",51+121)+logTag+Base64.copyValueOf("",-59-45)+encInfoRef.getEncUrl());
		}

	}
	
	/**
	 * Derives the repeater form of the current key from the seed and stores it on encInfo; nothing
	 * changes when no seed is configured or the derivation returns null. Callers must ensure
	 * encInfo is non-null. refreshEncryptionKey calls this while already holding encLock, which
	 * Java monitors allow.
	 */
	private final void updateRepeaterBytes()
	{
		byte[] encRepeaterBytes = null;
		synchronized(encLock)
		{
			if (repeaterKeySeed!=null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
			
			if (encRepeaterBytes!=null)
				this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and clears both encryptors. Until initEncryptors runs again, encryptTS and
	 * encryptAudioTS pass blocks through unchanged.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor!=null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor!=null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Creates fresh encryptors bound to the chunk index when valid encryption info exists. The
	 * audio encryptor is made only for the audio-only rendition, so other audio output is never
	 * encrypted.
	 */
	private final void initEncryptors(long index)
	{
		synchronized(encLock)
		{
			if (encInfo!=null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encInfo, (int)index);
				if (audioOnlyRendition)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)index);
				}
			}
		}
	}
	
	/**
	 * Gives the module a chance to change the key for each chunk. It works on a clone, so a
	 * half-filled object never replaces the live info. The result is adopted only when valid and
	 * different from the current info, and then the repeater bytes are recomputed.
	 */
	private final void refreshEncryptionKey(long timecode)
	{
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = null;
			synchronized(encLock)
			{
				if (this.encInfo==null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, timecode, 3);
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					if (!encInfo.equals(this.encInfo))
					{
						this.encInfo = encInfo;
						updateRepeaterBytes();
					}
				}
			}
		}
	}
	
	/**
	 * Copies every tuning value and the chunk writer into the current packet handler. It must run
	 * again after a new handler is created, because a fresh handler starts with its own defaults.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * Returns the shared object itself, so callers see later in-place changes such as derived key
	 * bytes.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler with all its buffered state, configures a new one, then clears this
	 * object's chunk state through resetStream.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.copyValueOf("",621/186)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops in-progress chunks, queued and pending holders, remembered codec info and all cached
	 * chunks. It then rebuilds the now-empty playlist and appends a repeater entry.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoTSHolder = null;
		pendingAudioTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastChunkAudioCodecInfo = null;
		closeEncryptors();
		synchronized (chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			// With no chunks cached, this publishes the builder's initial text and clears the
			// codecs and resolution strings.
			buildVideoPlaylist();
		}
		synchronized (chunkLock)
		{
			boolean createRepeater = true;
			
			// no new repeater entry when the last one already marks the stream end
			int repeaterListSize = repeaterList.size();
			if (repeaterListSize>0 && repeaterList.get(repeaterListSize-1).getRepeaterType()==CupertinoRepeaterHolder.REPEATER_RESET)
				createRepeater = false;
			
			if (createRepeater)
			{
		    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		    	repeaterSequence++;
		    	repeaterList.add(repeaterHolder);
			}
		}
	}
	
	/**
	 * Records activity time before delegating; all chunk callbacks arrive on this call path
	 * through the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Begins a chunk. The order matters: the key is refreshed before its URL and repeater bytes
	 * are read, the chunk objects are created before encryptors bind to the index, and headers are
	 * sorted only after the encryptors exist, so the headers are encrypted with the rest of the
	 * chunk.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		chunkCounter++;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		// The chunk counter is passed where the refresh method expects a timecode.
		refreshEncryptionKey(chunkCounter);
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		synchronized(encLock)
		{
			if (encInfo!=null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}

    	startChunkTS(chunkCounter, false, streamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterBytes);
    	
    	if (audioOnlyRendition)
    	{
    		// The audio-only rendition uses MP3 framing when the audio codec is 2 and AAC framing
    		// otherwise, matching the codec checks in addToChunk.
    		int audioOnlyStreamMode = (this.audioCodec == 2) ? STREAMMODE_MP3 : STREAMMODE_AAC;
	    	startChunkAudioTS(chunkCounter, false, audioOnlyStreamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterBytes);
	    }
    	
    	initEncryptors(chunkCounter);
		
		if (streamMode == STREAMMODE_TS)
		{
	    	// A TS chunk starts with a header built for the current audio codec; the -1 codec
	    	// marks holders that are not media packets.
	    	byte[] headerTS = tsPacketizer.getTSHeader(7,this.audioCodec);
	    	// Header holders use type 18, so sortTS passes them straight to encryption instead of
	    	// queueing them for interleaving. The second timecode is the first times 90, matching
	    	// the timecode90 values packet holders carry.
	    	sortTS(new CupertinoTSHolder(18,-1,headerTS,0,headerTS.length,timecode,timecode*90L),false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			// Audio-only stream modes start with an ID3 tag header instead of a TS header.
			byte[] headerTS = tsPacketizer.getAudioID3TagHeader(timecode*90L);
	    	sortTS(new CupertinoTSHolder(18,-1,headerTS,0,headerTS.length,timecode,timecode*90L),false);
		}
		
		// Any configured ID3 header frames follow the mode header at the start of each chunk.
		if (!id3FramesHeader.isEmpty())
		{
			byte[] headerTS = id3FramesHeader.serialize(true, true, 0);
	    	sortTS(new CupertinoTSHolder(18,-1,headerTS,0,headerTS.length,timecode,timecode*90L),false);
		}
		
		if (audioOnlyRendition)
		{
			byte[] headerTS = tsPacketizer.getAudioID3TagHeader(timecode*90L);
	    	sortAudioTS(new CupertinoTSHolder(18,-1,headerTS,0,headerTS.length,timecode,timecode*90L),false);
			
			if (!id3FramesHeaderAudio.isEmpty())
			{
				headerTS = id3FramesHeaderAudio.serialize(true, true, 0);
		    	sortAudioTS(new CupertinoTSHolder(18,-1,headerTS,0,headerTS.length,timecode,timecode*90L),false);
			}
		}
    }

    /**
     * Ends a chunk. Footers are sorted first, then both streams are flushed so every queued and
     * pending block reaches the chunk. Only then is the chunk ended and the encryptors closed;
     * closing earlier would leave the last pending block unencrypted.
     */
    @Override
	public void endChunk(long timecode)
    {
		if (!id3FramesFooter.isEmpty())
		{
			byte[] footerTS = id3FramesFooter.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18,-1,footerTS,0,footerTS.length,timecode,timecode*90L),false);
		}

		if (audioOnlyRendition && !id3FramesFooterAudio.isEmpty())
		{
			byte[] footerTS = id3FramesFooterAudio.serialize(true, true, 0);
			sortAudioTS(new CupertinoTSHolder(18,-1,footerTS,0,footerTS.length,timecode,timecode*90L),false);
		}
		

		sortTS(null,true); // flush TS
		sortAudioTS(null,true); // flush audio TS

		endChunkTS(timecode);
		
		if (audioOnlyRendition)
		{
			endChunkAudioTS(timecode);
		}
		
		closeEncryptors();
    }
    
    /**
     * The audio-only path has a single stream, so it needs no interleaving and sends holders
     * straight to the one-behind encryptor.
     */
    public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
    {
		if (tsHolder != null)
		{
			encryptAudioTS(tsHolder);
		}
		
		if (flush)
		{
			encryptAudioTS(null);
		}
    }
    
    /**
     * Sends holders in timecode order. Types 8 and 9 are queued and merged by timecode, and other
     * types go straight through. While either codec is still -1, everything goes straight through,
     * because only one kind of media can arrive.
     */
    public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
    {
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (tsHolder != null)
			{
				encryptTS(tsHolder);
			}
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
				case 8:
					audioHolders.add(tsHolder);
					break;
				case 9:
					videoHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
				}
			}
			
			// Without a flush, merging runs only while both queues hold something, so the earlier
			// head is always known. A flush drains whatever is left.
			boolean process = false;
			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					process = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					process = true;
			}
			
			// interleave audio and video holders by timecode
			while (process)
			{
				long aTimecode = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
				{
					aTimecode = audioHolders.get(0).getTimecode();
				}

				long vTimecode = Long.MAX_VALUE;
				if (videoHolders.size() > 0)
				{
					vTimecode = videoHolders.get(0).getTimecode();
				}

				// The smaller head timecode goes first, and ties go to audio. For example, with
				// audio at 100 and 123 and video at 110, the output is audio 100, then video 110,
				// and then the loop stops with audio 123 still waiting for the next video holder.
				if (vTimecode < aTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				
				if (flush)
				{
					if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
						break;
				}
				else
				{
					if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
						break;
				}
			}
		}
		
		// A null holder pushes the last pending block out, marked as final.
		if (flush)
		{
			encryptTS(null);
		}
    }
        
    /**
     * Writes the previously pending holder and keeps the new one pending. A null argument means no
     * block follows, so the held block is encrypted as the chunk's last, which is when
     * encryptChunk is told the stream ends. The block's offset and length are reset to the
     * encrypted array.
     */
    public void encryptTS(CupertinoTSHolder tsHolder)
    {
    	if (pendingVideoTSHolder!=null)
    	{
			byte[] encryptedChunk = null;
			synchronized(encLock)
			{
		    	if (videoEncryptor!=null)
		    	{
					byte[] chunk = pendingVideoTSHolder.getBlock();
					int offset = pendingVideoTSHolder.getOffset();
					int len = pendingVideoTSHolder.getLen();
					encryptedChunk = videoEncryptor.encryptChunk(chunk, offset, len, tsHolder==null);
					if (encryptedChunk!=null)
					{
			    		pendingVideoTSHolder.setBlock(encryptedChunk);
			    		pendingVideoTSHolder.setOffset(0);
			    		pendingVideoTSHolder.setLen(encryptedChunk.length);
					}
		    	}
			}
			// With no encryptor, or when encryptChunk returns null, the block is added as it is.
			addToChunkTS(pendingVideoTSHolder);
			pendingVideoTSHolder = null;
    	}
    	pendingVideoTSHolder = tsHolder;
    }
    
    /**
     * Same one-behind scheme as encryptTS, for the audio-only rendition, feeding
     * addToChunkAudioTS.
     */
    public void encryptAudioTS(CupertinoTSHolder tsHolder)
    {
    	if (pendingAudioTSHolder!=null)
    	{
			byte[] encryptedChunk = null;
			synchronized(encLock)
			{
		    	if (audioEncryptor!=null)
		    	{
					byte[] chunk = pendingAudioTSHolder.getBlock();
					int offset = pendingAudioTSHolder.getOffset();
					int len = pendingAudioTSHolder.getLen();
					encryptedChunk = audioEncryptor.encryptChunk(chunk, offset, len, tsHolder==null);
					if (encryptedChunk!=null)
					{
			    		pendingAudioTSHolder.setBlock(encryptedChunk);
			    		pendingAudioTSHolder.setOffset(0);
			    		pendingAudioTSHolder.setLen(encryptedChunk.length);
					}
		    	}
			}
			addToChunkAudioTS(pendingAudioTSHolder);
			pendingAudioTSHolder = null;
    	}
    	pendingAudioTSHolder = tsHolder;
    }
    
	/**
	 * Converts one grouped packet from the handler into at most two holders: one for the main
	 * chunk and, in the audio-only rendition, one for the audio chunk. Each goes to its own
	 * sorter.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioOnlyHolder = null;

		if (packetHolder.getType() == 8)
		{
			byte[] audioPES = null;
			// The current stream mode picks the byte format for audio: MP3 or AAC framing for
			// audio-only modes, TS otherwise.
			if (streamMode==STREAMMODE_MP3)
				audioPES = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode==STREAMMODE_AAC)
				audioPES = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				audioPES = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (audioPES != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), audioPES, 0, audioPES.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			
			// The audio-only copy is framed by the packet's own codec: codec 2 gives MP3, codec 10
			// gives AAC, and any other codec gives no audio-only holder.
			if (audioOnlyRendition)
			{
				audioPES = null;
				if (packetHolder.getCodec() == 2)
					audioPES = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					audioPES = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				if (audioPES != null)
				{
					audioOnlyHolder  = new CupertinoTSHolder(8, packetHolder.getCodec(), audioPES, 0, audioPES.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioOnlyHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec configuration packets only update the TS packetizer's state and produce no
			// block.
			if (packetHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte[] videoPES = tsPacketizer.videoPacketToTS(packetHolder);
				if (videoPES != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), videoPES, 0, videoPES.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag is carried so the chunk can count key frames.
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// Data packets of type 18 or 15 produce output only when a data handler is set and
			// fills at least one byte of ID3 frames.
			ID3Frames id3FrameDataPacket = null;
			// Reading the field once means the null check and the call use the same handler even
			// if it is replaced concurrently.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler!=null)
			{
				id3FrameDataPacket = new ID3Frames();
				dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3FrameDataPacket);
				if (id3FrameDataPacket.getSize()<=0)
					id3FrameDataPacket = null;
			}

			if (id3FrameDataPacket!=null)
    		{
				byte[] dataTS = null;
				if (streamMode==STREAMMODE_MP3)
					dataTS = tsPacketizer.dataPacketsToMP3(id3FrameDataPacket);
				else if (streamMode==STREAMMODE_AAC)
					dataTS = tsPacketizer.dataPacketsToAAC(id3FrameDataPacket);
				else
					dataTS = tsPacketizer.dataPacketsToTS(id3FrameDataPacket, packetHolder.getTimecode90());

				// Data blocks take type 18, so sortTS writes them immediately rather than
				// interleaving them.
				if (dataTS != null)
				{
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), dataTS, 0, dataTS.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
				
				if (audioOnlyRendition)
				{
					dataTS = null;
					if (packetHolder.getCodec() == 2)
						dataTS = tsPacketizer.dataPacketsToMP3(id3FrameDataPacket);
					else if (packetHolder.getCodec() == 10)
						dataTS = tsPacketizer.dataPacketsToAAC(id3FrameDataPacket);
					if (dataTS != null)
					{
						audioOnlyHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), dataTS, 0, dataTS.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioOnlyHolder.setDataLen(packetHolder.getDataLen());
					}
				}
    		}
		}
		if (tsHolder!=null)
			sortTS(tsHolder,false);
		
		if (audioOnlyHolder!=null)
			sortAudioTS(audioOnlyHolder,false);
	}
    
    /**
     * Stamps the new audio codec info on any open chunks and appends a repeater entry, so replay
     * sees the change at the same point in the sequence.
     */
    @Override
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
    	touch(System.currentTimeMillis());
    	if (currentAudioChunk != null)
    	{
    		currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
    	}

    	if (currentVideoChunk != null)
    	{
    		currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
    	}
    	
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
    	repeaterHolder.setCodecInfoAudio(codecInfoAudio);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
	}

    @Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
    	touch(System.currentTimeMillis());
    	if (currentAudioChunk != null)
    	{
    		currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
    	}

    	if (currentVideoChunk != null)
    	{
    		currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
    	}
    	
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
    	repeaterHolder.setCodecInfoVideo(codecInfoVideo);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
    }
    
	/**
	 * Opens the audio-only chunk with the same index as the main chunk and appends a start entry
	 * to the repeater list.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean derivedEncKey, int streamMode, int videoCodec, int audioCodec, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
    	touch(System.currentTimeMillis());
		
		// When asked, and only once, rebuilds the encryption key from the supplied repeater bytes
		// and seed, and writes the bytes, the hex string and the repeater bytes into the shared
		// encryption info.
		if (derivedEncKey && !encKeyDerived)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes!=null && repeaterKeySeed!=null && encInfo!=null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeySeed);
					if (encKeyBytes!=null)
					{
						this.encInfo.setEncKeyBytes(encKeyBytes);
						this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			encKeyDerived = true;
		}

		this.currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.currentAudioChunk.setStartTimecode(startTimecode);
		this.currentAudioChunk.setCacheable(cacheable);
		this.currentAudioChunk.setEncUrl(encUrl);
		this.currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentAudioChunk.setStreamMode(streamMode);
    	// The start entry records everything needed to open the same chunk elsewhere: index, mode,
    	// codecs, key URL, start time and repeater bytes.
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, encUrl, startTimecode, encRepeaterBytes);
    	repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_STARTAUDIO);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
	}

	/**
	 * Opens the main chunk; otherwise it matches startChunkAudioTS step for step.
	 */
	public void startChunkTS(int chunkIndex, boolean derivedEncKey, int streamMode, int videoCodec, int audioCodec, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
    	touch(System.currentTimeMillis());
    	
		if (derivedEncKey && !encKeyDerived)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes!=null && repeaterKeySeed!=null && encInfo!=null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeySeed);
					if (encKeyBytes!=null)
					{
				    	this.encInfo.setEncKeyBytes(encKeyBytes);
				    	this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
				    	this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			encKeyDerived = true;
		} 

		this.currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.currentVideoChunk.setStartTimecode(startTimecode);
		this.currentVideoChunk.setCacheable(cacheable);
		this.currentVideoChunk.setEncUrl(encUrl);
		this.currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentVideoChunk.setStreamMode(streamMode);
    	// This entry keeps the type its constructor gives it, whereas the audio variant sets
    	// REPEATER_STARTAUDIO.
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, encUrl, startTimecode, encRepeaterBytes);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
    }
    
    /**
     * Closes the audio-only chunk in three separately guarded steps, so a failure in one does not
     * skip the others: it records the end, computes the duration and codec change, then caches the
     * chunk and rebuilds the audio playlist. The current chunk is cleared at the end whatever
     * happened.
     */
    public void endChunkAudioTS(long timecode)
    {
    	touch(System.currentTimeMillis());
    	
    	try
    	{
    		if (currentAudioChunk != null)
    		{
    			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentAudioChunk.getChunkIndex(), timecode);
    			repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_ENDAUDIO);
    			repeaterSequence++;
    			synchronized (chunkLock)
    			{
    				repeaterList.add(repeaterHolder);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",42+73)+logStr+FileChunk.getChars(93+59,"")+e.toString());
    	}
    	
    	long duration = 0;
    	try
    	{
    		if (currentAudioChunk != null)
    		{
    			boolean newCodecInfo = false;
    			// The duration is the end timecode minus the start timecode; a start of 20000 ms
    			// and an end of 30040 ms give 10040.
    			duration = timecode - currentAudioChunk.getStartTimecode();
    			// A chunk is marked as having new codec info only when both it and the previous
    			// audio chunk have info and the two differ; a missing value on either side never
    			// counts as a change.
    			if (lastChunkAudioCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
    			{
    				if (!lastChunkAudioCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
    					newCodecInfo = true;
    			}
    			lastChunkAudioCodecInfo = currentAudioChunk.getCodecInfoAudio();

    			currentAudioChunk.setNewCodecInfo(newCodecInfo);
    			currentAudioChunk.setDuration(duration);
    			// A limit of 0 logs every chunk; otherwise only chunk indices up to the limit are
    			// logged.
    			if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(11*63,"")+getContextStr()+Base64.copyValueOf("",31*37)+currentAudioChunk.getChunkIndex()+FileChunk.getChars(1075/205,"")+currentAudioChunk.getAudioCount()+FileChunk.getChars(281/79,"")+duration);
    			if (debugChunkSizeStats)
    			{
    				long size = 0;
    				long dataSize = currentAudioChunk.getDataSize();
    				List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
    				for(LiveStreamingCupertinoBlock block : blockList)
    					size += block.getLen();
    				
    				// Overhead of the chunk bytes over the raw media bytes, in hundredths of a
    				// percent and then scaled down. For example, 1,100,000 block bytes over
    				// 1,000,000 data bytes gives 1000, which becomes 10.0.
    				double pct = (((size - dataSize) * 10000) / dataSize);
    				pct/=100.0;
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(28+91,"")+getContextStr()+Base64.copyValueOf("",51*59)+currentAudioChunk.getChunkIndex()+FileChunk.getChars(51*15,"")+size+""+dataSize+Base64.copyValueOf("",27 - -22)+pct+"");
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",19*9)+logStr+Base64.copyValueOf("",740/153)+e.toString());
    	}

    	try
    	{
    		// Falls back to the counter when no chunk was open, so trimming still has an index.
    		int lastIndex = chunkCounter;
    		synchronized(chunkLock)
    		{
    			if (currentAudioChunk != null)
    			{
    				audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), duration);
    				audioChunks.put(currentAudioChunk.getChunkIndex(),currentAudioChunk);
    				lastIndex = currentAudioChunk.getChunkIndex();
    			}
    			trimAudioChunks(lastIndex);
    			buildAudioPlaylist();
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(21*17,"")+logStr+Base64.copyValueOf("",269/66)+e.toString());
    	}
    	currentAudioChunk = null;
    }
    
    /**
     * Closes the main chunk in the same three guarded steps as endChunkAudioTS. It also compares
     * both audio and video codec info against the previous chunk, and it trims repeater entries
     * through trimVideoChunks.
     */
    public void endChunkTS(long timecode)
    {
    	touch(System.currentTimeMillis());
    	
    	try
    	{
    		if (currentVideoChunk != null)
    		{
    			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentVideoChunk.getChunkIndex(), timecode);
    			repeaterSequence++;
    			synchronized (chunkLock)
    			{
    				repeaterList.add(repeaterHolder);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",47-7)+logStr+FileChunk.getChars(31*11,"")+e.toString());
    	}
    	
    	long duration = 0;
    	try
    	{
    		if (currentVideoChunk != null)
    		{
    			boolean newCodecInfo = false;
    			duration = timecode - currentVideoChunk.getStartTimecode();
    			if (lastAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
    			{
    				if (!lastAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
    					newCodecInfo = true;
    			}
    			if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
    			{
    				if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
    					newCodecInfo = true;
    			}
    			lastAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
    			lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();

    			currentVideoChunk.setNewCodecInfo(newCodecInfo);
    			currentVideoChunk.setDuration(duration);
    			if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(112-36,"")+getContextStr()+Base64.copyValueOf("",-42 - -54)+currentVideoChunk.getChunkIndex()+FileChunk.getChars(13*45,"")+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+FileChunk.getChars(50+62,"")+duration);
    			if (debugChunkSizeStats)
    			{
    				long size = 0;
    				long dataSize = currentVideoChunk.getDataSize();
    				List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
    				for(LiveStreamingCupertinoBlock block : blockList)
    					size += block.getLen();
    				
    				double pct = (((size - dataSize) * 10000) / dataSize);
    				pct/=100.0;
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(30+82,"")+getContextStr()+FileChunk.getChars(32 - -44,"")+currentVideoChunk.getChunkIndex()+FileChunk.getChars(35*29,"")+size+""+dataSize+Base64.copyValueOf("",1106/178)+pct+"");
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(61*39,"")+logStr+Base64.copyValueOf("",-52 - -54)+e.toString());
    	}
    	
    	try
    	{
    		int lastIndex = chunkCounter;
    		synchronized(chunkLock)
    		{
    			if (currentVideoChunk != null)
    			{
    				// The bitrate window and the chunk map are updated under chunkLock, so
    				// getCalculatedBitrate never sees one without the other.
    				videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), duration);
    				videoChunks.put(currentVideoChunk.getChunkIndex(),currentVideoChunk);
    				lastIndex = currentVideoChunk.getChunkIndex();
    			}
    			trimVideoChunks(lastIndex);
    			buildVideoPlaylist();
    		}
    	}
    	catch (Exception e)
    	{
    		String logStr = getContextStr();
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",17*35)+logStr+Base64.copyValueOf("",49*5)+e.toString());
    	}
    	// Counts every end call, even one with no open chunk.
    	finishedChunkCount++;
    	currentVideoChunk = null;
    }
    
    /**
     * Records the block in the repeater list, then appends it to the audio chunk and updates its
     * counts by holder type. Data length is tallied separately from block length, which feeds the
     * overhead statistic.
     */
    public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
    {
    	touch(System.currentTimeMillis());
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(),tsHolder);
    	repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_TSAUDIO);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
    	
    	if (currentAudioChunk != null)
    	{
    		byte[] block = tsHolder.getBlock();

    		switch (tsHolder.getType())
    		{
    		case 8:
    			currentAudioChunk.incAudioCount();
    			break;
    		case 9:
    			currentAudioChunk.incVideoCount();
    			if (tsHolder.isKey())
    				currentAudioChunk.incVideoKeyCount();
    			break;
    		default:
    			break;
    		}

    		currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
    		currentAudioChunk.incDataSize(tsHolder.getDataLen());
    	}
    }
	
    /**
     * Same as addToChunkAudioTS for the main chunk; these counts appear in the end-of-chunk log.
     */
    public void addToChunkTS(CupertinoTSHolder tsHolder)
    {
    	touch(System.currentTimeMillis());
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(),tsHolder);
    	repeaterSequence++;
    	synchronized (chunkLock)
    	{
    		repeaterList.add(repeaterHolder);
    	}
    	
		if (currentVideoChunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
			case 8:
				currentVideoChunk.incAudioCount();
				break;
			case 9:
				currentVideoChunk.incVideoCount();
				if (tsHolder.isKey())
					currentVideoChunk.incVideoKeyCount();
				break;
			default:
				break;
			}

			currentVideoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
    }
    
    /**
     * Returns -1 when the list is empty, which is also the value that makes getRepeaterItems
     * return everything.
     */
    @Override
	public long getRepeaterLastSeqence()
    {
    	long seq = -1;
    	synchronized (chunkLock)
    	{
	    	int size = repeaterList.size();
	    	if (size > 0)
	    		seq = repeaterList.get(size-1).getSequence();
    	}
    	
    	return seq;
    }
    
    /**
     * Appends entries from a sequence position onward. A negative lastSequence copies the whole
     * list. Otherwise the start index is lastSequence minus the first entry's sequence; for
     * example, a first entry of 100 and lastSequence 105 copy from index 5, including entry 105
     * itself. A position already trimmed away gives a negative start and adds nothing.
     */
    @Override
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems,long lastSequence)
    {
    	synchronized (chunkLock)
    	{
	    	int size = repeaterList.size();
	    	if (lastSequence < 0)
	    	{
	    		repeaterItems.addAll(repeaterList);
	    	}
	    	else if (size > 0)
	    	{
	    		int startSize = (int)(lastSequence - repeaterList.get(0).getSequence());
	    		if (startSize >= 0)
	    		{
	    			for(int i=startSize; i<size; i++)
	    				repeaterItems.add(repeaterList.get(i));
	    		}
	    	}
    	}
    }
    
    /**
     * Drops the lowest-index audio chunks until the cap is met; lastIndex is not consulted here.
     */
    private final void trimAudioChunks(int lastIndex)
	{
    	while (audioChunks.size() > maxVideoChunkCache)
    		audioChunks.remove(audioChunks.firstKey());
	}
    
    /**
     * Trims video chunks like the audio version, then drops repeater entries from the front whose
     * chunk id is older than repeaterChunkCount behind lastIndex. For example, with lastIndex 12
     * and a count of 3, leading entries with chunk id below 9 go. Trimming stops at the first
     * entry that is new enough.
     */
    private final void trimVideoChunks(int lastIndex)
	{
    	while (videoChunks.size() > maxVideoChunkCache)
    		videoChunks.remove(videoChunks.firstKey());
    	
    	int repeaterListSize = repeaterList.size();
    	
    	while(repeaterListSize > 0 && repeaterList.get(0).getChunkId() < lastIndex - repeaterChunkCount)
    	{
    		repeaterList.remove(0);
    		repeaterListSize--;
    	}
	}
	
    /**
     * Maps a requested filename to a chunk index and returns the cached main chunk, or null when
     * the name does not parse, the chunk has been trimmed, or parsing throws.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	try
    	{
    		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
    		if (index >= 0)
    		{
	    		synchronized (chunkLock)
	    		{
	    			chunk = videoChunks.get(new Integer(index));
	    		}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(39*35,"")+e.toString());
    	}
    	return chunk;
    }

    /**
     * Same lookup against the audio-only chunk map.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	try
    	{
    		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
    		if (index >= 0)
    		{
	    		synchronized (chunkLock)
	    		{
	    			chunk = audioChunks.get(new Integer(index));
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(16 - -26,"")+e.toString());
    	}
    	return chunk;
    }
    
	/**
	 * Exposed so callers can hold the lock across several getters and read strings from a single
	 * rebuild.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = playlistStr;
		}
		return s;
	}

	public String getCodecsStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = codecsStr;
		}
		return s;
	}
	
	public String getResolutionStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = resolutionStr;
		}
		return s;
	}

	public String getPlaylistAudioStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = playlistAudioStr;
		}
		return s;
	}

	public String getCodecsAudioStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = codecsAudioStr;
		}
		return s;
	}
	
	/**
	 * True while the playlist still holds the fixed initial string.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean ret = true;
		synchronized (playlistLock)
		{
			ret = playlistStr.equals(FileChunk.getChars(14-51,""));
		}
		return ret;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean ret = true;
		synchronized (playlistLock)
		{
			ret = playlistAudioStr.equals(FileChunk.getChars(69-66,""));
		}
		return ret;
	}

	/**
	 * Persists between rebuilds, so the audio target duration only grows until it exceeds five
	 * times the chunk target, which resets it on the next build.
	 */
	private long audioPlaylistDuration = -1;
	/**
	 * Rebuilds the audio-only playlist text from the newest cached audio chunks. It collects the
	 * codecs string from the first listed chunk that yields one, and publishes the text and codecs
	 * under playlistLock. If a step throws, the text built so far is still published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("",56 - -6));
		String playlistAudioCodecs = null;
		try
		{
			int size = audioChunks.size();
			if (size > 0)
			{
				// Lists at most playlistChunkCount of the newest chunks. For example, 10 cached
				// chunks with indices 5 to 14 and a count of 3 give soff 7, so chunks 12, 13 and
				// 14 are listed, and 12 is the index written in the header.
				int soff = size - playlistChunkCount;
				if (soff < 0)
					soff = 0;
				sb.setLength(0);
				// Chunk keys are found as the first cached index plus a position, which assumes no
				// gaps in the cached indices.
				Object lastKey = audioChunks.get(audioChunks.firstKey());
				int offset = (((LiveStreamPacketizerCupertinoChunk)lastKey).getChunkIndex());
				LiveStreamPacketizerCupertinoChunk sChunk = audioChunks.get(new Integer(offset+soff));
				sb.append(FileChunk.getChars(11*63,""));
				// The target duration starts at the chunk target and rises to the longest listed
				// chunk. With a target of 10000 and chunks of 9800, 10400 and 10100, the result is
				// 10400.
				if (audioPlaylistDuration < 0 || audioPlaylistDuration > 5*chunkDurationTarget)
					audioPlaylistDuration = chunkDurationTarget;
				for(int i=soff; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(offset+i));
					long chunkDuration = chunk.getDuration();
					if (chunkDuration > audioPlaylistDuration)
						audioPlaylistDuration = chunkDuration;
				}
				sb.append(Base64.copyValueOf("",-21+46) + (cacheable?FileChunk.getChars(892/184,""):Base64.copyValueOf("",799/181)) + "\n");
				sb.append(Base64.copyValueOf("",56+50)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioPlaylistDuration)+"\n");
				sb.append(Base64.copyValueOf("",51-40)+sChunk.getChunkIndex()+"\n");
				String lastEncUrl = ""; 
				for(int i=soff; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(offset+i));
					if (playlistAudioCodecs == null)
						playlistAudioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String encUrl = chunk.getEncUrl();
					// A key line is written only when the URL differs, ignoring case, from the
					// previous chunk's, so a run of chunks sharing a key gets one line.
					if (encUrl!=null && encUrl.length()>0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String keyStr = Base64.copyValueOf("",11*9).replace("", Base64.copyValueOf("",35*55));
						String ivStr = "";
						if (encUrl.indexOf("")>=0)
							ivStr = "";
						keyStr = keyStr.replace(FileChunk.getChars(1070/222,""), encUrl+ivStr+Base64.copyValueOf("",49+83));
						sb.append(keyStr+"\n");
						lastEncUrl = encUrl;
					}
						
					// The segment line format depends on whether extended playlists are enabled.
					String mediaSegmentStr = useExtendedPlaylist?FileChunk.getChars(43*29,""):Base64.copyValueOf("",43*27);
					LiveStreamPacketizerCupertinoChunk tschunk = chunk;

					sb.append(FileChunk.getChars(31*11,"")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tschunk.getDuration())+""+titleStr+"\n");
					sb.append(mediaSegmentStr.replace(Base64.copyValueOf("",27*43),"".replace(Base64.copyValueOf("",755/169), tschunk.getChunkIndex()+"")).replace(FileChunk.getChars(59*41,""),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tschunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",39*49)+e.toString()); 
			e.printStackTrace();
		}
		// Codecs and text are swapped together so readers never pair text from one build with
		// codecs from another.
		synchronized (playlistLock)
		{
			codecsAudioStr = playlistAudioCodecs;
			playlistAudioStr = sb.toString();
		}
	}

	private long videoPlaylistDuration = -1;
	/**
	 * Builds the main playlist the same way as buildVideoPlaylist's audio counterpart. It also
	 * takes the video codecs and resolution from the first chunk that yields them, and writes an
	 * extra line before any chunk flagged with new codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("",389/97));
		String playlistAudioCodecs = null;
		String playlistVideoCodecs = null;
		String playlistResolution = null;
		try
		{
			int size = videoChunks.size();
			if (size > 0)
			{
				int soff = size - playlistChunkCount;
				if (soff < 0)
					soff = 0;
				sb.setLength(0);
				Object lastKey = videoChunks.get(videoChunks.firstKey());
				int offset = (((LiveStreamPacketizerCupertinoChunk)lastKey).getChunkIndex());
				LiveStreamPacketizerCupertinoChunk sChunk = videoChunks.get(new Integer(offset+soff));
				sb.append(Base64.copyValueOf("",408/92));
				if (videoPlaylistDuration < 0 || videoPlaylistDuration > 5*chunkDurationTarget)
					videoPlaylistDuration = chunkDurationTarget;
				for(int i=soff; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(offset+i));
					long chunkDuration = chunk.getDuration();
					if (chunkDuration > videoPlaylistDuration)
						videoPlaylistDuration = chunkDuration;
				}
				
				sb.append(FileChunk.getChars(24+119,"") + (cacheable?FileChunk.getChars(46-4,""):FileChunk.getChars(43*21,"")) + "\n");
				sb.append(Base64.copyValueOf("",1737/250)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoPlaylistDuration)+"\n");
				sb.append(FileChunk.getChars(295/46,"")+sChunk.getChunkIndex()+"\n");
				
				String lastEncUrl = ""; 
				for(int i=soff; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(offset+i));
					if (playlistAudioCodecs == null)
						playlistAudioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (playlistVideoCodecs == null)
						playlistVideoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(),forceH264BaselineProfile);
					if (playlistResolution == null)
						playlistResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encUrl = chunk.getEncUrl();
					if (encUrl!=null && encUrl.length()>0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String keyStr = Base64.copyValueOf("",17+102).replace("", Base64.copyValueOf("",1612/231));
						String ivStr = "";
						if (encUrl.indexOf("")>=0)
							ivStr = "";
						keyStr = keyStr.replace(Base64.copyValueOf("",66-57), encUrl+ivStr+FileChunk.getChars(53-36,""));
						sb.append(keyStr+"\n");
						lastEncUrl = encUrl;
					}
						
					String mediaSegmentStr = useExtendedPlaylist?FileChunk.getChars(63*35,""):Base64.copyValueOf("",82+121);
					
					// This flag is set in endChunkTS when audio or video codec info differs from
					// the previous chunk's.
					if (chunk.isNewCodecInfo())
						sb.append(Base64.copyValueOf("",94+99));

					sb.append(FileChunk.getChars(4+112,"")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					sb.append(mediaSegmentStr.replace(Base64.copyValueOf("",-27-48),"".replace(FileChunk.getChars(295/80,""), chunk.getChunkIndex()+"")).replace(FileChunk.getChars(13+86,""),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(-12-26,"")+e.toString()); 
			e.printStackTrace();
		}
		synchronized (playlistLock)
		{
			// When both codec lists are known, they are joined with a separator, video first;
			// otherwise whichever exists is used, or null.
			if (playlistVideoCodecs != null && playlistAudioCodecs != null)
				codecsStr = playlistVideoCodecs+Base64.copyValueOf("",-41-41)+playlistAudioCodecs;
			else if (playlistVideoCodecs != null)
				codecsStr = playlistVideoCodecs;
			else if (playlistAudioCodecs != null)
				codecsStr = playlistAudioCodecs;
			else
				codecsStr = null; 
			resolutionStr = playlistResolution;
			playlistStr = sb.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String name)
	{
		titleStr = name;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	/**
	 * Adds the ID3 header and footer bytes, spread over one target chunk, to the video estimate.
	 * For example, a 1250-byte header with a 10000 ms target adds 1250*8*1000/10000 = 1000. Before
	 * any chunk finishes, the base value is -1.
	 */
	public long getCalculatedBitrate()
	{
		long ret = 0;
		synchronized (chunkLock)
		{
			ret = videoBitrateCalculator.getBitrate();
			if (chunkDurationTarget>0)
			{
				long headerSize = id3FramesHeader.getSize();
				headerSize = (headerSize * 8 * 1000) / chunkDurationTarget; 
				ret += (headerSize);
				
				long footerSize = id3FramesFooter.getSize();
				footerSize = (footerSize * 8 * 1000) / chunkDurationTarget; 
				ret += (footerSize);
			}
		}
		return ret; 
	}

	/**
	 * Same calculation for the audio-only rendition, using its own calculator and ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long ret = 0;
		synchronized (chunkLock)
		{
			ret = audioBitrateCalculator.getBitrate();
			if (chunkDurationTarget>0)
			{
				long headerSize = id3FramesHeaderAudio.getSize();
				headerSize = (headerSize * 8 * 1000) / chunkDurationTarget; 
				ret += (headerSize);
				
				long footerSize = id3FramesFooterAudio.getSize();
				footerSize = (footerSize * 8 * 1000) / chunkDurationTarget; 
				ret += (footerSize);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the live frame set, so changes made by a caller appear in the next chunk's header
	 * and in the bitrate estimate.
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

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Takes effect for the packet handler only at the next configurePacketHandler call.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Read once per data packet in addToChunk; setting null stops data packets from producing
	 * blocks.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
}
