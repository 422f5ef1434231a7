/*
 * Connects one published live stream to its transcoding pipeline. init reads the behind-filter
 * settings and creates the native session, then builds the per-destination encoder workers and
 * session encode objects, then the decoder and scaler, and finally initializes each encoder.
 * handlePacket must only run after init. It sets up destinations on the first packet, adjusts the
 * decoder filters about once a second, and sends each packet by type to the data encoders, the
 * audio decoder or the video decoder. shutdown stops the sorter and the workers, frees the native
 * instance and then shuts down the destinations. The source codec and bitrate fields are guarded
 * by lock, and each worker map and the destination map lock on themselves in their accessors.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	// behind filter levels
    public static final int BEHINDFILTER_VIDEO_ALL				= 0;			// all frames
    /**
     * Filter level codes, not frame counts: updateBehindFilter turns SKIP1FRAME, SKIP2FRAME and
     * SKIP4FRAME into skip counts 1, 2 and 4 on every video encode.
     */
    public static final int BEHINDFILTER_VIDEO_SKIP1FRAME		= 1;
    public static final int BEHINDFILTER_VIDEO_SKIP2FRAME		= 2;
    public static final int BEHINDFILTER_VIDEO_SKIP4FRAME		= 3;
    public static final int BEHINDFILTER_VIDEO_KEYONLY			= 4;			// video key frames only
    /**
     * 0xff equals 255, the same value passed to setDecoderFilter to stop decoding that media type.
     */
    public static final int BEHINDFILTER_VIDEO_OFF				= 0xff;			// disable video
    public static final int BEHINDFILTER_AUDIO_ALL				= 0;			// all frames
    public static final int BEHINDFILTER_AUDIO_OFF				= 0xff;			// disable audio

	// thread synchronization
	private Object lock = new Object();

    /**
     * Milliseconds that shutdownWorkers(true) keeps polling for workers to stop before it gives up
     * and returns.
     */
    private int waitForShutdownTimeout = 3000;
	
    
	// native Transcoder session instance
    private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Set by init and used for context strings, stream names, sorter settings and listener
	 * notifications.
	 */
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle of the native instance. 0 means none exists: creation failed, or shutdown has already
	 * destroyed it.
	 */
	private long nativeObj = 0L;
	private TranscoderStream transcoderStream = null;
	
	// video workers
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Keyed by destination name. Only enabled destinations that have a video section get an entry,
	 * and a second destination with the same name replaces the first.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();

	// audio workers
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();

	// data workers
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();

	// session destinations
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	// complex worker session objects
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	/**
	 * These hold the encode sessions that share locks with the workers, along with the decoder
	 * buffer and filter settings.
	 */
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	
	// destinations are initialized when the first packet arrives
	private boolean firstPacket = true;

	// packet sorter
	private TranscoderPacketSorterSession packetSorter = null;

	// these are for filtering packets that are too old
	private long lastBehindFilterTime = -1;
	private long behindFilterIntervalMs = 1000;			// Check behind every second
	/**
	 * Ring of the last five behind samples in ms. With one sample per second, the average covers
	 * about five seconds.
	 */
	private long[] behindFilterHistory = new long[5];	// to average behind over last history entries
	/**
	 * Sum of the entries now in the ring, kept up to date so the average needs no loop.
	 */
	private long behindFilterSum = 0;
	/**
	 * Count of samples ever recorded. Modulo the ring length it gives the next slot, and it shows
	 * when the ring is full.
	 */
	private long behindFilterCount = 0;
	private boolean behindFilterDisabled = false;
	/**
	 * Each threshold is compared with the averaged behind in ms. A value of 0 or less turns that
	 * level off, because every check requires a value above 0.
	 */
	private int behindFilterSkip1Threshold = 1500;		// 1.5sec
	private int behindFilterSkip2Threshold = 2500;		// 2.5sec
	private int behindFilterSkip4Threshold = 3500;		// 3.5sec
	private int behindFilterKeyOnlyThreshold = 4000;	// 4sec
	private int behindFilterVideoOffThreshold = 6000;	// 6sec
	private int behindFilterAudioOffThreshold = 6000;	// 6sec
	
	// bitrate calculator
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	

	// filter
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;
	/**
	 * Last filter applied. Decoders are reconfigured and a message is logged only when a newly
	 * computed level differs from it.
	 */
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;

	// bitrate calculation	
	private long sourceVideoBitrate = -1;
	/**
	 * -1 until the bitrate calculator finishes. After that, handlePacket copies the results in
	 * under lock.
	 */
	private long sourceAudioBitrate = -1;
	/**
	 * These become true together, at the moment the calculator stops.
	 */
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	// source codec, -1 while unknown
	private int sourceAudioCodec = -1;
	/**
	 * Once set to a value other than -1, a codec is never read again from the stream or from
	 * packets.
	 */
	private int sourceVideoCodec = -1;

	// suppress duplicate warnings
	private boolean warnAudioCodec = true;
	/**
	 * Cleared after the first warning, so each media type logs an unsupported codec at most once
	 * per session.
	 */
	private boolean warnVideoCodec = true;
	
	/**
	 * Maps contextType followed by contextIndex (for example 2 and 13 give "213") to extra text
	 * added to native log context. It is filled by addLogContextMap.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	/**
	 * Initializes the session
	 * @param transcoder LiveStreamTranscoder instance
	 * @param stream TranscoderStream instance
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		// The bitrate calculator gets the same transcoder and stream so it can measure the source
		// while packets arrive.
		this.liveStreamTranscoder = transcoder;
		this.transcoderStream = stream;
		this.bitrateCalculator.init(transcoder, stream);
		
		// Each property read passes the field's current value as its default, so a missing
		// property keeps the value set above.
		WMSProperties props = transcoder.getProperties();
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.getChars(55 - 7, ""), behindFilterDisabled);
		behindFilterSkip1Threshold = props.getPropertyInt(Base64.copyValueOf("", 762 / 141), behindFilterSkip1Threshold);
		behindFilterSkip2Threshold = props.getPropertyInt(Base64.copyValueOf("", 39 * 25), behindFilterSkip2Threshold);
		behindFilterSkip4Threshold = props.getPropertyInt(Base64.copyValueOf("", 15 - 34), behindFilterSkip4Threshold);
		behindFilterKeyOnlyThreshold = props.getPropertyInt(FileChunk.getChars(23 + 73, ""), behindFilterKeyOnlyThreshold);
		behindFilterVideoOffThreshold = props.getPropertyInt(FileChunk.getChars(318 / 50, ""), behindFilterVideoOffThreshold);
		behindFilterAudioOffThreshold = props.getPropertyInt(Base64.copyValueOf("", 8 + 38), behindFilterAudioOffThreshold);

		try
		{
			// create native session
			nativeObj = this.nativeSession.createInstance();
	        // Drains any log statements that creation produced. This runs even when nativeObj is
	        // 0.
	        doNativeLogging();
			// A failed native creation only logs a warning. The sorter, workers and destinations
			// are still built below.
			if (nativeObj == 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(114 + 74, ""));
			}
			else
			{
				String key = (String)MediaStreamBase.sinfo.get("");
				String challengeString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				int index = challengeString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 61 * 9))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
				// A license response is set only when the lookup above finds its string. Otherwise
				// the native challenge is never answered.
				if (index >= 0)
				{
			        TranscoderLongByReference ref = new TranscoderLongByReference();
					this.nativeSession.getLicenseChallenge(nativeObj, ref);
					byte[] licenseKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challenge = BufferUtils.longToByteArray(ref.value);
					// The start offsets come from challenge bytes 3 and 5 and are read before the
					// loop changes the array. Over 16 steps the challenge index wraps modulo 8 and
					// the key index modulo 16, so each of the 8 challenge bytes is XORed with two
					// key bytes.
					int skipBytes = (int)(challenge[3] & 0xFF);
					int skipBytes2 = (int)(challenge[5] & 0xFF);
					int pos = skipBytes;
					for(int i = 0; i < 16; i++)
					{
						int chIdx = (pos++)%8;
						int lkIdx = (skipBytes2+i)%16;
						challenge[chIdx] ^= licenseKey[lkIdx];
					}
					this.nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challenge));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in native setup is logged, and init goes on with the remaining setup.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(864 / 190, "")+e.toString());
			e.printStackTrace();
		}

		// start the packet sorter
		this.startPacketSorter();
		
		List<TranscoderStreamDestination> sdestinations = stream.getDestinationList();
		
		// create the worker threads
		int numVideoEncodes = 0;
		int numAudioEncodes = 0;
		int numDataEncodes = 0;
		Iterator<TranscoderStreamDestination> sdit = sdestinations.iterator();
		// Distinct pixel formats asked for by video destinations. The decoder format is forced
		// only when every video destination agrees.
		Set<Integer> sdFourCCs = new HashSet<Integer>();
		while(sdit.hasNext())
		{
			TranscoderStreamDestination sd = sdit.next();
			// Disabled destinations get no session destination, workers or encode sessions. The
			// second loop below skips them in the same way.
			if (!sd.isEnable())
				continue;
			
			TranscoderSessionDestination sdestination = new TranscoderSessionDestination(this, sd);
			// Registered before the workers so the create notification can pass a session
			// destination that is already in the map.
			this.sessionDestinations.put(sd.getName(), sdestination);
			
			transcoder.notifySessionDestinationCreate(sdestination);
			
			// create the video encoder threads
			TranscoderStreamDestinationVideo sdv = sd.getVideo();
			if (sdv != null)
			{
				TranscoderWorkerVideoEncoder encoder = new TranscoderWorkerVideoEncoder();
				this.videoEncoderWorkers.put(sd.getName(), encoder);
				
				TranscoderSessionVideoEncode sep = sessionVideo.addEncodeSession(sd.getName());
				// The encode session shares its worker's monitor, so both sides lock the same
				// object.
				sep.setLock(encoder.getLock());
				
				// Boxed so the set removes duplicates. Two destinations with the same fourcc count
				// as one format.
				sdFourCCs.add(new Integer(sdv.getFourcc()));
				
				numVideoEncodes++;
				
				transcoder.notifySessionVideoEncodeCreate(sep);
			}
			
			// create the audio encoder threads
			if (sd.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder encoderWorker = new TranscoderWorkerAudioEncoder();
				this.audioEncoderWorkers.put(sd.getName(), encoderWorker);

				TranscoderSessionAudioEncode sap = this.sessionAudio.addEncodeSession(sd.getName());
				sap.setLock(encoderWorker.getLock());
				
				numAudioEncodes++;
				
				transcoder.notifySessionAudioEncodeCreate(sap);
			}
			
			// create the data encoder threads
			if (sd.getData() != null)
			{
				TranscoderWorkerDataEncoder encoderWorker = new TranscoderWorkerDataEncoder();
				this.dataEncoderWorkers.put(sd.getName(), encoderWorker);
				
				TranscoderSessionDataEncode sdp = this.sessionData.addEncodeSession(sd.getName());
				sdp.setLock(encoderWorker.getLock());
				
				numDataEncodes++;
				
				transcoder.notifySessionDataEncodeCreate(sdp);
			}
		}

		// set the video decoder fourcc according to the FOURCC for video encodings
		if (sdFourCCs.size() == 1)
		{
			// The set holds exactly one element here, so the loop leaves fourcc equal to it. With
			// two different formats, size is 2 and the source fourcc is left as configured.
			int fourcc = -1;
			Iterator<Integer> fit = sdFourCCs.iterator();
			while(fit.hasNext())
				fourcc = fit.next().intValue();

			// decode to YV12 where NV12 is requested
			if(fourcc == 842094158)
				fourcc = 842094169;

			TranscoderStreamSource ss = stream.getSource();
			TranscoderStreamSourceVideo ssv = ss.getVideo();
			ssv.setFourcc(fourcc);
		}
		
		// create video and audio decoders
		TranscoderStreamSource streamSource = stream.getSource();
		TranscoderStreamSourceVideo streamSourceVideo =  streamSource.getVideo();
		TranscoderStreamSourceAudio streamSourceAudio = streamSource.getAudio();
		
		// Frame buffer counts from the transcoder are set on the shared video and audio session
		// objects before any decoder is created.
		this.sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		this.sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		
		// The stream supplies the counts of real encodes and pass-through encodes, for video here
		// and for audio below.
		this.sessionVideo.setEncoderCount(stream.getCountOfTrueVideoEncodes());
		this.sessionVideo.setPassThroughCount(stream.getCountOfPassThroughVideoEncodes());

		this.sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		this.sessionAudio.setEncoderCount(stream.getCountOfTrueAudioEncodes());
		this.sessionAudio.setPassThroughCount(stream.getCountOfPassThroughAudioEncodes());

		// Decoder and scaler exist only if some enabled destination has video and the source has a
		// video section. Otherwise videoDecoderWorker stays null and handlePacket drops video
		// packets.
		if (numVideoEncodes > 0 && streamSourceVideo != null)
		{
			this.videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			this.videoScalerWorker = new TranscoderWorkerVideoScaler();
			
			this.videoDecoderWorker.init(transcoder, streamSourceVideo);
			this.videoScalerWorker.init(transcoder, streamSourceVideo);
		}
		// Likewise, audio packets are dropped unless an audio encode exists and the source has an
		// audio section.
		if (numAudioEncodes > 0 && streamSourceAudio != null)
		{
			this.audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			this.audioDecoderWorker.init(transcoder, streamSourceAudio);
		}
		
		// create video, audio and data encoders for each destination
		Iterator<TranscoderStreamDestination> destinationIt = sdestinations.iterator();
		// Second pass: encoders are initialized only after the decoders exist. The maps filled in
		// the first pass supply each destination's worker.
		while(destinationIt.hasNext())
		{
			TranscoderStreamDestination sdestination = destinationIt.next();
			if (!sdestination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo sdestinationVideo = sdestination.getVideo();
			if (sdestinationVideo != null)
			{
				TranscoderWorkerVideoEncoder encoderWorker = this.videoEncoderWorkers.get(sdestination.getName());
				// A null check guards the lookup by name. The init notification is sent even when
				// no worker is found.
				if (encoderWorker != null)
					encoderWorker.init(transcoder, sdestinationVideo);
				
				transcoder.notifySessionVideoEncodeInit(this.sessionVideo.getEncode(sdestination.getName()));
			}
			
			TranscoderStreamDestinationAudio sdestinationAudio = sdestination.getAudio();
			if (sdestinationAudio != null)
			{
				TranscoderWorkerAudioEncoder encoder = this.audioEncoderWorkers.get(sdestination.getName());
				if (encoder != null)
					encoder.init(transcoder, sdestinationAudio);
				
				transcoder.notifySessionAudioEncodeInit(this.sessionAudio.getEncode(sdestination.getName()));
			}
			
			TranscoderStreamDestinationData sdestinationData = sdestination.getData();
			if (sdestinationData != null)
			{
				TranscoderWorkerDataEncoder encoderWorker = this.dataEncoderWorkers.get(sdestination.getName());
				if (encoderWorker != null)
					encoderWorker.init(transcoder, sdestinationData);
				
				transcoder.notifySessionDataEncodeInit(this.sessionData.getEncode(sdestination.getName()));
			}
		}

        // Drains the native log statements produced during setup.
        doNativeLogging();
	}

    /**
     * Moves pending native log statements for nativeObj into the server log. Levels 1 to 5 map to
     * debug, info, warn, error and fatal, and any other level is dropped.
     */
    public void doNativeLogging()
    {
        List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
        this.nativeSession.getLogStatements(this.nativeObj, logStatements);
		if (logStatements.size() > 0)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	        for(TranscoderLogStatement logStatement : logStatements)
	        {
	        	String contextData = Base64.copyValueOf("", 59 + 53);
	        	// A negative contextType means no stream context. Otherwise the transcoder context
	        	// is used, plus any text registered for that context key.
	        	if (logStatement.contextType >= 0)
	        	{
	        		contextData = this.liveStreamTranscoder.getContextStr();
					String data = null;
					String rtpContextStr = logStatement.contextType + "" + logStatement.contextIndex;
					synchronized(logContextMap)
					{
						data = logContextMap.get(rtpContextStr);
					}
					if (data != null)
						contextData += "" + data;
				}
	        	// The statement gets a fixed prefix, and a marker string inside it is replaced by
	        	// the chosen context text.
	        	logStatement.statement = FileChunk.getChars(-36 - -47, "")+logStatement.statement.replace(Base64.copyValueOf("", 13 * 63), contextData);
	        	switch(logStatement.level)
	        	{
	        	case 1:	logger.debug(logStatement.statement); break;
	        	case 2: logger.info(logStatement.statement); break;
	        	case 3: logger.warn(logStatement.statement); break;
	        	case 4: logger.error(logStatement.statement); break;
	        	case 5: logger.fatal(logStatement.statement); break;
	        	}
	        }
		}
    }
    
    
	/**
	 * Monitor guarding the source codec and bitrate fields. handlePacket and the source getters
	 * all lock it.
	 */
	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * Runs only when the transcoder sorts packets. If not, packetSorter stays null and every
	 * timecode submission checks for that.
	 */
	private final void startPacketSorter()
	{
		// if packet sorter enabled start the packetSorterThread
		if (this.liveStreamTranscoder.isSortPackets())
		{
			String sorterName = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
	        this.packetSorter = new TranscoderPacketSorterSession();
	        this.packetSorter.setBufferSize(this.liveStreamTranscoder.getSortBufferSize());
	        this.packetSorter.setFlushInterval(this.liveStreamTranscoder.getSortFlushInterval());
	        this.packetSorter.setSorterName(sorterName);
	        this.packetSorter.setName(Base64.copyValueOf("", 13 * 23) + sorterName);
	        // Daemon, so a sorter thread still running does not keep the JVM alive.
	        this.packetSorter.setDaemon(true);
	        this.packetSorter.start();
		}
	}
	
	private final void shutdownPacketSorter()
	{
		// stop the packet sorter thread
		if (this.packetSorter != null)
		{
			// Nothing to stop when sorting was off.
			this.packetSorter.shutdown();
		}
	}

	/**
	 * Called once, on the first packet, because destinations need the live IMediaStream, which
	 * init does not have.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Collection<TranscoderSessionDestination> sessionDestinationCol = this.sessionDestinations.values();
		Iterator<TranscoderSessionDestination> it = sessionDestinationCol.iterator();
		while(it.hasNext())
			it.next().init(stream);
	}
	
	private final void shutdownDestinations()
	{
		Collection<TranscoderSessionDestination> sessionDestinationCol = this.sessionDestinations.values();
		Iterator<TranscoderSessionDestination> it = sessionDestinationCol.iterator();
		while(it.hasNext())
			it.next().shutdown();		
	}
	
	/**
	 * The metadata timestamp is reported to the sorter as data before the packet goes to every
	 * active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long onMetadatsSubmitTimestamp, boolean hasAudio)
	{
		if (this.packetSorter != null)
			this.packetSorter.addDataSubmitTimecode(onMetadatsSubmitTimestamp);

		this.encodeOnMetadataPacket(stream, packet, onMetadatsSubmitTimestamp, hasAudio);
	}
	
	/**
	  * Checks whether the packet's codec is supported, warning once per media type if not.
	  * @param packet
	  * @return true if the codec can be supported
	  */
	private final boolean isSupportedPacket(AMFPacket packet)
	{
		// Type 8 packets are checked against audio codec IDs and type 9 packets against video
		// codec IDs. Types 15 and 18 are always accepted, and any other type returns false.
		boolean supported = false;
		switch (packet.getType())
		{
		case 8:
			int audioCodec = FLVUtils.getAudioCodec(packet);
			supported = audioCodec == 10 || audioCodec == 2 
					|| audioCodec == 11 || audioCodec == 7 || audioCodec == 8;
			// The warning is logged only while the flag is still set, and the flag is then
			// cleared.
			if (!supported && this.warnAudioCodec)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 * 39, "") 
						+this.liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.getChars(497 / 105, "")+FLVUtils.audioCodecToString(audioCodec));
				this.warnAudioCodec = false;
			}
			break;
		case 9:
			int videoCodec = FLVUtils.getVideoCodec(packet);
			supported = videoCodec == 7 || videoCodec == 10 || videoCodec == 11
					|| videoCodec == 9;
			if (!supported && this.warnVideoCodec)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 38 + 63) 
						+this.liveStreamTranscoder.getAppInstance().getContextStr()+Base64.copyValueOf("", 6 - 48)+FLVUtils.videoCodecToString(videoCodec));
				this.warnVideoCodec = false;
			}
			break;
		case 15:
			supported = true;
			break;
		case 18:
			supported = true;
			break;
		default:
			supported = false;
		}
		return supported;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called for its one-time codec warning. The code below handles the packet whatever this
		// returns.
		this.isSupportedPacket(packet);

		// The flag is cleared even when destination setup throws, so setup is never retried.
		if (this.firstPacket)
		{
			try
			{
				this.initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", -66 - 24)+e.toString());
			}
			this.firstPacket = false;
		}
		
		// Rate-limited inside, so in most calls this returns at once.
		this.updateBehindFilter();

		int packetType = packet.getType();

		synchronized(this.lock)
		{
			// remember the source codecs once they are known
			if (this.sourceAudioCodec == -1)
			{
				int streamSourceAudioCodec = stream.getPublishAudioCodecId();
				if (streamSourceAudioCodec == -1 && packetType == 8)
					streamSourceAudioCodec = FLVUtils.getAudioCodec(packet);
				if (streamSourceAudioCodec != -1)
					this.sourceAudioCodec = streamSourceAudioCodec;
			}
			if (this.sourceVideoCodec == -1)
			{
				int streamSourceVideoCodec = stream.getPublishVideoCodecId();
				if (streamSourceVideoCodec == -1 && packetType == 9)
					streamSourceVideoCodec = FLVUtils.getVideoCodec(packet);
				if (streamSourceVideoCodec != -1)
					this.sourceVideoCodec = streamSourceVideoCodec;
			}			
		}
		
		// After the calculator finishes, isCalculating is false for later packets, so the results
		// are copied and listeners notified exactly once.
		if (this.bitrateCalculator.isCalculating())
		{
			this.bitrateCalculator.handlePacket(stream, packet);
			if (!this.bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					// Both values are written under lock so readers never see a bitrate without
					// its availability flag.
					this.sourceVideoBitrate = this.bitrateCalculator.getVideoBitrate();
					this.sourceAudioBitrate = this.bitrateCalculator.getAudioBitrate();
					this.sourceVideoBitrateAvailable = true;
					this.sourceAudioBitrateAvailable = true;
				}

				// notify listeners
				this.liveStreamTranscoder.notifyCalculateSourceVideoBitrate(this.bitrateCalculator.getVideoBitrate());
				this.liveStreamTranscoder.notifyCalculateSourceAudioBitrate(this.bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
			switch(packetType)
			{
			// Data packets go to every active data encoder whether or not any audio or video
			// decoding exists.
			case 15:
			case 18:
				if (this.packetSorter != null)
					this.packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				
				this.encodeDataPacket(stream, packet);
				break;
				
			case 8:
				if (this.packetSorter != null)
					this.packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				
				// Null when no destination encodes audio, in which case the packet is dropped
				// here.
				if (this.audioDecoderWorker != null)
					this.audioDecoderWorker.handlePacket(stream, packet);
				break;
				
			case 9:
				if (this.packetSorter != null)
					this.packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				
				if (this.videoDecoderWorker != null)
					this.videoDecoderWorker.handlePacket(stream, packet);
				break;
			}
		}
		catch(Exception e)
		{
			// The failure is logged with the packet type and not rethrown, so the next packet is
			// still handled.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(571 / 156, "")+packetType+FileChunk.getChars(-43 - -19, "")+e.toString());
		}
	}
	
	/**
	 * Measures how far the pipeline lags and lowers decoding work as the lag grows. Behind is now
	 * minus the systime of the oldest packet waiting in the video or audio session.
	 */
	protected void updateBehindFilter()
	{
		long now = System.currentTimeMillis();
		
		// return quickly if we've checked behind in the last interval 
		if (this.lastBehindFilterTime >= 0 && (now-this.lastBehindFilterTime) <= this.behindFilterIntervalMs)
			return;
		
		// Updated before the disabled check, so a disabled filter also returns at the fast path
		// above.
		this.lastBehindFilterTime = now;
		
		if (this.behindFilterDisabled)
			return;
		
		// find the oldest pending packet of the audio and video decoders
		// to calculate behind
		long minSystime = Long.MAX_VALUE;
		
		TranscoderAMFPacketHolder p = this.sessionVideo.peekPacket();
		if (p != null && p.systime < minSystime)
			minSystime = p.systime;
		
		p = this.sessionAudio.peekPacket();
		if (p != null && p.systime < minSystime)
			minSystime = p.systime;
		
		long newBehind = 0L;
		// Test mode: the measured behind is ignored, and the value steps up from 0 through each
		// threshold to audio-off and back down. It moves one step each behindFilterLogIntervalMs
		// and logs only when the step changes.
		if (this.behindFilterRotating)
		{
			if (this.behindFilterLogStartTime < 0)
				this.behindFilterLogStartTime = now;
			
			boolean doLog = false;
			if (now - this.behindFilterLogStartTime > this.behindFilterLogIntervalMs)
			{
				this.behindFilterLogStartTime = now;
				this.behindFilterLogCycle++;
				doLog = true;
			}
			// For example, cycle 5 selects the video-off threshold (6000 ms by default), and cycle
			// 12 gives 12 % 11 = 1, the skip-1 threshold.
			switch(this.behindFilterLogCycle%11)
			{
			case 0: newBehind = 0L; break;
			case 1: newBehind = this.behindFilterSkip1Threshold; break;
			case 2: newBehind = this.behindFilterSkip2Threshold; break;
			case 3: newBehind = this.behindFilterSkip4Threshold; break;
			case 4: newBehind = this.behindFilterKeyOnlyThreshold; break;
			case 5: newBehind = this.behindFilterVideoOffThreshold; break;
			case 6: newBehind = this.behindFilterAudioOffThreshold; break;
			case 7: newBehind = this.behindFilterKeyOnlyThreshold; break;
			case 8: newBehind = this.behindFilterSkip4Threshold; break;
			case 9: newBehind = this.behindFilterSkip2Threshold; break;
			case 10: newBehind = this.behindFilterSkip1Threshold; break;
			}
			
			if (doLog)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(430 / 86, "")+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+Base64.copyValueOf("", 120 - 66)+newBehind);
		}
		else
		{
			// With no queued packets anywhere, nothing is behind.
			if (minSystime == Long.MAX_VALUE)
				newBehind = 0;
			else
				newBehind = now-minSystime;
		}
		
		// Ring update. At count 7 the slot is 7 % 5 = 2, whose old sample is subtracted before the
		// new one is added. Below count 5 the slot is still empty, so nothing is subtracted.
		int bidx = (int)(this.behindFilterCount%this.behindFilterHistory.length);
		if(this.behindFilterCount >= this.behindFilterHistory.length)
		{
			this.behindFilterSum -= this.behindFilterHistory[bidx];
		}
		
		this.behindFilterSum += newBehind;
		this.behindFilterHistory[bidx] = newBehind;
		this.behindFilterCount += 1;
		
		// Filters change only from the sixth sample on. Earlier calls just fill the ring.
		if (this.behindFilterCount > this.behindFilterHistory.length)
		{
			// Integer average over five slots. Samples 1000, 2000, 2000, 1500 and 1000 sum to
			// 7500, giving 1500, which meets the default skip-1 threshold.
			long avgBehind = this.behindFilterSum/this.behindFilterHistory.length;
			int newVideoFilter = BEHINDFILTER_VIDEO_ALL;

			// Levels are tested from most to least severe, and the first match wins. An average of
			// 4200 with the defaults is below 6000 but at least 4000, so only key frames are
			// decoded.
			if (behindFilterVideoOffThreshold > 0 && avgBehind >= behindFilterVideoOffThreshold)
				newVideoFilter = BEHINDFILTER_VIDEO_OFF;
			else if (behindFilterKeyOnlyThreshold > 0 && avgBehind >= behindFilterKeyOnlyThreshold)
				newVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
			else if (behindFilterSkip4Threshold > 0 && avgBehind >= behindFilterSkip4Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if (behindFilterSkip2Threshold > 0 && avgBehind >= behindFilterSkip2Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if (behindFilterSkip1Threshold > 0 && avgBehind >= behindFilterSkip1Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
			
			// set the filter on the video decoder
			if (newVideoFilter != currentVideoFilter)
			{
				// Off and key-only are set through the decoder filter (255 or 1) with skipping
				// cleared. The skip levels keep the decoder filter at 0 and set the skip count on
				// every video encode.
				switch(newVideoFilter)
				{
				case BEHINDFILTER_VIDEO_ALL:
					this.sessionVideo.setDecoderFilter(0);
					this.setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_OFF:
					this.sessionVideo.setDecoderFilter(255);
					this.setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_KEYONLY:
					this.sessionVideo.setDecoderFilter(1);
					this.setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_SKIP4FRAME:
					this.sessionVideo.setDecoderFilter(0);
					this.setVideoSkipFrameCount(4);
					break;
				case BEHINDFILTER_VIDEO_SKIP2FRAME:
					this.sessionVideo.setDecoderFilter(0);
					this.setVideoSkipFrameCount(2);
					break;
				case BEHINDFILTER_VIDEO_SKIP1FRAME:
					this.sessionVideo.setDecoderFilter(0);
					this.setVideoSkipFrameCount(1);
					break;
				}
				String streamName = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(810 / 221, "")+streamName+Base64.copyValueOf("", 116 - 74)+this.getVideoFilterName(newVideoFilter));
				currentVideoFilter = newVideoFilter;
			}
			
			int newAudioFilter = BEHINDFILTER_AUDIO_ALL;
			// Audio has only two states, so it stays fully on until the average reaches the
			// audio-off threshold.
			if (behindFilterAudioOffThreshold > 0 && avgBehind >= behindFilterAudioOffThreshold)
			{
				newAudioFilter = BEHINDFILTER_AUDIO_OFF;
			}
			
			if (newAudioFilter != currentAudioFilter)
			{
				switch(newAudioFilter)
				{
				case BEHINDFILTER_AUDIO_ALL:
					this.sessionAudio.setDecoderFilter(0);
					break;
				case BEHINDFILTER_AUDIO_OFF:
					this.sessionAudio.setDecoderFilter(255);
					break;
				}
				String streamName = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(59 * 3, "")+streamName+FileChunk.getChars(10 - 33, "")+this.getAudioFilterName(newAudioFilter));
				currentAudioFilter = newAudioFilter;
			}	
		}
	}
	
	/**
	 * @param count
	 */
	private final void setVideoSkipFrameCount(int count)
	{
		// Every video encode session gets the same count, so all video destinations skip together.
		Iterator<TranscoderSessionVideoEncode> it = this.sessionVideo.getEncodes().iterator();
		while(it.hasNext())
			it.next().setSkipFrameCount(count);		
	}
	
	private final String getVideoFilterName(int val)
	{
		// Default name for any value that is not a known video filter level.
		String res = Base64.copyValueOf("", 27 * 7);
		switch(val)
		{
		case BEHINDFILTER_VIDEO_ALL: res = FileChunk.getChars(53 * 41, ""); break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME: res = FileChunk.getChars(195 / 35, ""); break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME: res = Base64.copyValueOf("", 76 + 81); break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME: res = Base64.copyValueOf("", 35 - -45); break;
		case BEHINDFILTER_VIDEO_KEYONLY: res = FileChunk.getChars(493 / 93, ""); break;
		case BEHINDFILTER_VIDEO_OFF: res = FileChunk.getChars(41 * 33, ""); break;
		}
		return res;
	}
	
	private final String getAudioFilterName(int val)
	{
		// Default name for any value that is not a known audio filter level.
		String res = FileChunk.getChars(118 + 3, "");
		switch(val)
		{
		case BEHINDFILTER_AUDIO_ALL: res = FileChunk.getChars(45 * 13, ""); break;
		case BEHINDFILTER_AUDIO_OFF: res = FileChunk.getChars(1071 / 191, ""); break;
		}
		return res;
	}
	
	/**
	 * Inactive workers are skipped. Each active worker gets the same packet together with the
	 * submit time and the audio flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long systime, boolean hasAudio)
	{
		Collection<TranscoderWorkerDataEncoder> col = this.dataEncoderWorkers.values();
		Iterator<TranscoderWorkerDataEncoder> it = col.iterator(); 
		while(it.hasNext())
		{
			TranscoderWorkerDataEncoder worker = it.next();
			if (worker.isActive())
				worker.addPassThroughOnMetadataPacket(packet, systime, hasAudio);
		}
	}
	
	/**
	 * Inactive workers are skipped, and each active worker gets the same packet to pass through.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Collection<TranscoderWorkerDataEncoder> col = this.dataEncoderWorkers.values();
		Iterator<TranscoderWorkerDataEncoder> it = col.iterator(); 
		while(it.hasNext())
		{
			TranscoderWorkerDataEncoder worker = it.next();
			if (worker.isActive())
				worker.addPassThroughPacket(packet);
		}
	}
	
	public void resetStream(IMediaStream stream)
	{
	}
		
	/**
	 * A worker is waited on only when deactivate returns true. With wait set, the workers are
	 * polled about every millisecond until all have stopped or waitForShutdownTimeout ms have
	 * passed, and the method returns quietly either way.
	 */
	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> workersRunning = new ArrayList<ITranscoderWorker>();
		if (this.videoDecoderWorker != null && this.videoDecoderWorker.deactivate())
		{
			workersRunning.add(this.videoDecoderWorker);
		}
		
		if (this.videoScalerWorker != null && this.videoScalerWorker.deactivate())
		{
			workersRunning.add(this.videoScalerWorker);
		}
		
		if (this.audioDecoderWorker != null && this.audioDecoderWorker.deactivate())
		{
			workersRunning.add(this.audioDecoderWorker);
		}
		
		Iterator<TranscoderWorkerVideoEncoder> viter = this.videoEncoderWorkers.values().iterator();
		while(viter.hasNext())
		{
			TranscoderWorkerVideoEncoder encoder = viter.next();
			if (encoder.deactivate())
			{
				workersRunning.add(encoder);
			}
		}

		Iterator<TranscoderWorkerAudioEncoder> aiter = this.audioEncoderWorkers.values().iterator();
		while(aiter.hasNext())
		{
			TranscoderWorkerAudioEncoder encoder = aiter.next();
			if (encoder.deactivate())
			{
				workersRunning.add(encoder);
			}
		}
		
		Iterator<TranscoderWorkerDataEncoder> diter = this.dataEncoderWorkers.values().iterator();
		while(diter.hasNext())
		{
			TranscoderWorkerDataEncoder encoder = diter.next();
			if (encoder.deactivate())
			{
				workersRunning.add(encoder);
			}
		}

		if (wait && workersRunning.size() > 0)
		{
			long myStartTime = System.currentTimeMillis();

			while(true)
			{
				// The loop iterates over a copy so that removing a stopped worker does not break
				// the iterator.
				List<ITranscoderWorker> tmp = new ArrayList<ITranscoderWorker>();
				tmp.addAll(workersRunning);

				Iterator<ITranscoderWorker> it = tmp.iterator();
				while(it.hasNext())
				{
					ITranscoderWorker worker = it.next();
					if (!worker.isRunning())
					{
						workersRunning.remove(worker);
					}
				}
				
				// wait up to the configured time period for the threads to exit
				if ((System.currentTimeMillis()-myStartTime) > this.waitForShutdownTimeout)
					break;
				
				// we're done when all the threads have exited
				if (workersRunning.size() <= 0)
					break;
				
				// wait 1ms
				try
				{
					// sleep is static and pauses the calling thread. An interruption is ignored
					// and polling goes on.
					Thread.currentThread().sleep(1L);
				}
				catch(Exception e)
				{}
			}
		}
	}
	
	/**
	 * Logs a stop message for the source video and audio and for every destination section with
	 * its log-stop flag set. This covers disabled destinations too, since this loop does not check
	 * isEnable.
	 */
	private final void logStopMessages()
	{
		TranscoderStreamSource source = this.transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(43 + 64, ""), "", 200, this.liveStreamTranscoder.getStreamName());
		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(26 + 4, ""), "", 200, this.liveStreamTranscoder.getStreamName());
		
		List<TranscoderStreamDestination> sdestinations = this.transcoderStream.getDestinationList();
		Iterator<TranscoderStreamDestination> sdit = sdestinations.iterator();
		while(sdit.hasNext())
		{
			TranscoderStreamDestination sd = sdit.next();
			if (sd.getVideo() != null && sd.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(46 - 2, "")+sd.getName()+Base64.copyValueOf("", -14 - 14), null, FileChunk.getChars(61 * 63, ""), "", 200, this.liveStreamTranscoder.getStreamName());
			if (sd.getAudio() != null && sd.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(444 / 88, "")+sd.getName()+FileChunk.getChars(19 * 63, ""), null, Base64.copyValueOf("", 47 + 91), "", 200, this.liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Order matters: the sorter and the workers stop before the native instance they may use is
	 * destroyed, and destinations go last. Each of the first three steps has its own try, so a
	 * failure does not skip the later steps.
	 */
	public void shutdown(IMediaStream stream)
	{
		this.logStopMessages();
		try
		{
			this.shutdownPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 15 * 61)+e.toString());
		}
		try
		{
			// shutdown the workers
			this.shutdownWorkers(true);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 25 * 25)+e.toString());
		}

		try
		{
			// destroy the native session
			if (nativeObj != 0L)
				this.nativeSession.destroyInstance(nativeObj);
			// Reset so a repeated shutdown does not destroy the same handle again, and
			// getNativeObj returns 0 from then on.
			nativeObj = 0L;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 32 - 58)+e.toString());
		}
			
		// shutdown the stream destinations
		this.shutdownDestinations();
	}
	
	// getters and setters
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return this.videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return this.videoScalerWorker;
	}
	
	
	/**
	 * Writes lock the map, as the other accessors do, so they do not race with lookups from other
	 * threads.
	 */
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder encodeWorker)
	{
		synchronized(this.videoEncoderWorkers)
		{
			this.videoEncoderWorkers.put(destinationName, encodeWorker);
		}
	}
	
	/**
	 * 
	 * @param destinationName
	 * @return TranscoderWorkerVideoEncoder instance
	 */
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder res = null;
		synchronized(this.videoEncoderWorkers)
		{
			// Returns null when no enabled video destination has this name.
			res = this.videoEncoderWorkers.get(destinationName);
		}
		return res;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder res = null;
		synchronized(this.videoEncoderWorkers)
		{
			res = this.videoEncoderWorkers.remove(destinationName);
		}
		return res;
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		// Returns a copy of the names, so callers can iterate without holding the map's monitor.
		Set<String> res = new HashSet<String>();
		synchronized(this.videoEncoderWorkers)
		{
			res.addAll(this.videoEncoderWorkers.keySet());
		}
		return res;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		// Snapshot of the workers taken under the map's monitor. Later changes to the map do not
		// affect it.
		List<TranscoderWorkerVideoEncoder> res = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(this.videoEncoderWorkers)
		{
			res.addAll(this.videoEncoderWorkers.values());
		}
		return res;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder encoder = null;
		synchronized(this.dataEncoderWorkers)
		{
			// Returns null when no enabled destination with this name has a data section.
			encoder = this.dataEncoderWorkers.get(destinationName);
		}
		return encoder;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		// Snapshot copy taken under the map's monitor.
		List<TranscoderWorkerDataEncoder> res = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(this.dataEncoderWorkers)
		{
			res.addAll(this.dataEncoderWorkers.values());
		}
		return res;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		// Snapshot copy taken under the map's monitor.
		List<TranscoderWorkerAudioEncoder> res = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(this.audioEncoderWorkers)
		{
			res.addAll(this.audioEncoderWorkers.values());
		}
		return res;
	}
	
	public TranscoderSessionDestination getSessionDestination(String destinationName)
	{
		TranscoderSessionDestination destination = null;
		synchronized(this.sessionDestinations)
		{
			// Returns null for a destination that was disabled when init ran or that has been
			// removed.
			destination = this.sessionDestinations.get(destinationName);
		}
		return destination;
	}

	/**
	 * 
	 * @param destinationName
	 * @return TranscoderSessionDestination instance or null if doesn't exist
	 */
	public TranscoderSessionDestination removeSessionDestination(String destinationName)
	{
		TranscoderSessionDestination destination = null;
		synchronized(this.sessionDestinations)
		{
			// The encoder workers registered under the same name remain in their own maps.
			destination = this.sessionDestinations.remove(destinationName);
		}
		return destination;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		// Copy of the destination names, taken under the map's monitor.
		Set<String> res = new HashSet<String>();
		synchronized(this.sessionDestinations)
		{
			res.addAll(this.sessionDestinations.keySet());
		}
		return res;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		// Snapshot copy taken under the map's monitor.
		List<TranscoderSessionDestination> res = new ArrayList<TranscoderSessionDestination>();
		synchronized(this.sessionDestinations)
		{
			res.addAll(this.sessionDestinations.values());
		}
		return res;
	}
	
	public long getNativeObj()
	{
		// 0 when the native session failed to start or has been destroyed.
		return this.nativeObj;
	}
	
    public TranscoderSessionNative getNativeSession()
    {
    	return this.nativeSession;
    }

    public TranscoderSessionVideo getSessionVideo()
    {
    	return this.sessionVideo;
    }
    
    public TranscoderSessionAudio getSessionAudio()
    {
    	return this.sessionAudio;
    }
    
    public TranscoderSessionData getSessionData()
    {
    	return this.sessionData;
    }

    public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
    {
    	return this.audioDecoderWorker;
    }
    
    /**
     * Milliseconds, 3000 unless changed by the setter.
     */
    public int getWaitForShutdownTimeout()
	{
		return this.waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		// Only affects shutdowns that start after this call.
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return this.packetSorter;
	}
	
	/**
	 * -1 until the bitrate calculator has finished.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(this.lock)
		{
			return this.sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(this.lock)
		{
			return this.sourceAudioBitrate;
		}
	}
	
	/**
	 * False until the calculator finishes, and true from then on.
	 */
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(this.lock)
		{
			return this.sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(this.lock)
		{
			return this.sourceAudioBitrateAvailable;
		}
	}
	
	/**
	 * -1 until a codec is known from the publish data or from an audio packet.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(this.lock)
		{
			return this.sourceAudioCodec;
		}
	}
	
	/**
	 * -1 until a codec is known from the publish data or from a video packet.
	 */
	public int getSourceVideoCodec()
	{
		synchronized(this.lock)
		{
			return this.sourceVideoCodec;
		}
	}
	
	/**
	 * The key must be contextType followed by contextIndex, as doNativeLogging builds it, for the
	 * value to show up in native log lines.
	 */
	public void addLogContextMap(String key, String val)
	{
		synchronized(this.logContextMap)
		{
			this.logContextMap.put(key, val);
		}
	}
	
	
	// cycling through the behind thresholds: step interval, step start time and current step
	int behindFilterLogIntervalMs = 20000;
	/**
	 * -1 until the first rotating check sets it.
	 */
	long behindFilterLogStartTime = -1;
	/**
	 * Grows by one per interval, and modulo 11 it selects the rotation step.
	 */
	int behindFilterLogCycle = 0;
	// whether to cycle through the behind thresholds instead of measuring
	boolean behindFilterRotating = false;
	
}
