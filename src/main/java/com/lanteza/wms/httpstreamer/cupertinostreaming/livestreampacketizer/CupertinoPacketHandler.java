/*
 * Turns live packets into chunks of video, audio and data for an ICupertinoChunkWriter. Packets
 * can first be reordered by timestamp. Along the way the code reads codec setup from H.264, AAC
 * and MP3 headers, holds back video until the first key frame, drops packets that arrive late, and
 * bundles audio into groups with presentation times counted in samples. Each result is wrapped in
 * a CupertinoPacketHolder and passed to handleHolder. handleHolder keeps a pending list and
 * replays it through handleHolderInternal whenever a flush is needed, and handleHolderInternal
 * decides when the writer starts, fills and ends a chunk. setChunkWriter must be called before
 * packets arrive, because chunk decisions call the writer directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The CupertinoPacketHandler is passed packets (via the handlePacket() method),
 * determines when to start a new chunk and then calls the appropriate
 * methods in a ICupertinoChunkWriter to write it out.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream so that the next key frame counts as a codec change, which forces a chunk
	 * boundary even when the codec info is the same.
	 */
	private boolean codecChangePending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives, so every video run starts
	 * on a key frame.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last in-order timecode for each packet type, where -1 means none yet; a packet with a lower
	 * timecode than these is treated as late.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean videoConfigLogPending = true;
	private boolean audioConfigLogPending = true;
	/**
	 * Latest decoded AAC configuration; its sample rate and per-frame sample count drive the AAC
	 * presentation time smoothing.
	 */
	private AACFrame aacCodecConfig = null;
	
	/**
	 * Sample rate and running sample position of the last audio frame, per codec; -1 means not yet
	 * set, and a rate change restarts the count from the packet timecode.
	 */
	private int aacSampleRate = -1;
	private long aacBaseSample = -1;
	private int mp3SampleRate = -1;
	private long mp3BaseSample = -1;
	
	/**
	 * Group holder that collects audio holders until audioGroupCount of them can be passed on
	 * together; null between groups.
	 */
	private CupertinoPacketHolder audioGroup = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once both publish codec ids are known or the wait limits run out; until then
	 * every holder is saved in pendingHolders.
	 */
	private boolean codecsResolved = false;
	private long firstTimecode = -1;
	
	/**
	 * Passed to startChunk; set to 2 when the audio is MP3 or to 3 when it is AAC, in either case
	 * only when there is no video or the writer does not take video.
	 */
	private int chunkKind = 1;
	/**
	 * Holders that handleHolderInternal accepted, meaning kept back for a later pass rather than
	 * written now; they are replayed in order on every flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	private int audioGroupCount = 3;
	/**
	 * Milliseconds after the first holder to keep waiting for both codec ids before chunking
	 * anyway.
	 */
	private int waitForCodecTime = 9000;
	
	/**
	 * Chunk length target, in the same millisecond units as timecodes; video boundaries fall on
	 * multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Largest pending list allowed before waiting stops, or before a flush is forced inside a
	 * chunk.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the composition offset of a video packet is added to its timecode before boundary
	 * tests.
	 */
	private boolean chunkBreakOnPts = true;


	/**
	 * Reorder window in milliseconds; 0 or less passes packets straight through without sorting.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * Buffer reused for each MP3 frame header, created on the first MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData =  null;

	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * The *InfoSent flags make each codec info go to the writer at most once per chunk; the
	 * per-chunk reset clears them along with the infos.
	 */
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;
	
	/**
	 * End time of the last audio holder in the current chunk; compared with chunkKeyTimecode to
	 * tell when all audio before the boundary has been written.
	 */
	private long lastAudioEnd = -1;
	private long chunkKeyTimecode = -1;
	/**
	 * True once a boundary key frame for the next chunk has been found, while the rest of the
	 * current chunk's audio is still being taken.
	 */
	private boolean chunkStarted = false;
	private long chunkStartTimecode = -1;
	/**
	 * Start pts of the chunk and the next multiple of chunkDurationTarget above it; a key frame at
	 * or past chunkEndPts may start a new chunk.
	 */
	private long chunkStartPts = -1;
	private long chunkEndPts = -1;
	private long chunkKeyCount = 0;
	/**
	 * chunkOpened means startChunk has been called; chunkEndPending defers endChunk until the next
	 * chunkable holder so it can supply the end timecode.
	 */
	private boolean chunkOpened = false;
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Video codec config that arrived while waiting for a key frame; it is sent just ahead of the
	 * first accepted video holder.
	 */
	private AMFPacket pendingConfigPacket = null;
	
	private boolean enabledFlag = true;
	private String streamKey = null;
	private int videoLateCount = 0;
	private int audioLateCount = 0;
	private boolean logVideoLate = true;
	private boolean logAudioLate = true;
	
	/**
	 * Most recent codec descriptions built from config packets; they are attached to each new
	 * holder and compared at key frames to detect changes.
	 */
	private MediaCodecInfoAudio configAudioInfo = null;
	private MediaCodecInfoVideo configVideoInfo = null;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public CupertinoPacketHandler()
	{
		
	}
	
	/**
	 * Clears timing and late-packet state and logs the stream key, but keeps codec ids, chunk
	 * state and pending holders.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.copyValueOf("", 1093/211)+getStreamKey(stream)+"");
	}
	
	/**
	 * Same as resetState, but it also sets codecChangePending so the next key frame forces a new
	 * chunk; handlePacket calls this after too many late packets in a row.
	 */
	public void resetStream(IMediaStream stream)
	{
    	videoLateCount = 0;
    	audioLateCount = 0;
    	logVideoLate = true;
    	logAudioLate = true;

    	lastAudioTimecode = -1;
    	lastVideoTimecode = -1;
    	lastDataTimecode = -1;
    	waitingForKeyFrame = true;
	    codecChangePending = true;
	    
	    packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
    	videoLateCount = 0;
    	audioLateCount = 0;
    	logVideoLate = true;
    	logAudioLate = true;

    	lastAudioTimecode = -1;
    	lastVideoTimecode = -1;
    	lastDataTimecode = -1;
    	waitingForKeyFrame = true;
	    
	    packetSorter = new LiveReceiverPacketSorter();
	}

	private final String getStreamKey(IMediaStream stream)
    {
    	// The three names are joined with empty separators.
    	return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
    }

	/**
	 * Without a sort window the packet goes straight through. Otherwise the packet is stamped with
	 * the wall-clock time it arrived, and each packet the sorter releases for that window is
	 * processed in the order it is returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
	        long receivedTime = System.currentTimeMillis();
	        packetSorter.addPacket(packet, receivedTime);
	        List<AMFPacket> packets = packetSorter.getPackets(receivedTime, packetSortTime);
	        if (packets.size()>0)
	        {
	        	Iterator<AMFPacket> plist = packets.iterator();
	        	AMFPacket sortedPacket = null;
	        	while(plist.hasNext())
	        	{
	        		sortedPacket = plist.next();
		        	handlePacketSorted(stream, sortedPacket);
	        	}
	        }
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Stored because handleHolderInternal has no stream parameter and uses this key in its
		// codec warnings.
		streamKey = getStreamKey(stream);
		
		handlePacket(stream, packet, false);
	}
	
	
	/**
	 * Classifies the packet as video, audio or data, updates codec info and timing, drops late or
	 * unwanted packets, and forwards the rest as holders. Exceptions are logged so that one bad
	 * packet does not stop the stream.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isOptimized)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			
			int packetSize = packet.getSize();
			
			// skip packets with no data
			if (packetSize <= 0)
				return;
			
			boolean isVideoKey = false;
			boolean isCodecConfig = false;
			boolean sendPacket = true;
			int videoCodec = -1;
			int audioCodec = -1;
				
			// Publish codec ids are read from the stream only until they become known; after
			// codecsResolved they are never read again.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int publishVideoCodecId = stream.getPublishVideoCodecId();
					if (publishVideoCodecId != -1)
					{
						videoCodecId = publishVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 484/82)+getStreamKey(stream)+FileChunk.getChars(41+68, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+FileChunk.getChars(1372/254, "")+isValidVideoCodec(publishVideoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int publishAudioCodecId = stream.getPublishAudioCodecId();					
					if (publishAudioCodecId != -1)
					{
						audioCodecId = publishAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 416/123)+getStreamKey(stream)+FileChunk.getChars(52-51, "")+FLVUtils.audioCodecToString(publishAudioCodecId)+FileChunk.getChars(1395/241, "")+isValidAudioCodec(publishAudioCodecId));
					}
				}
			}

			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if(isCodecConfig)
				{
					switch(videoCodecId)
					{
						case 7:
							// The AVC configuration record starts at byte 5, so at least 6 bytes
							// are needed. Bytes from offset 5 to the end become the codec config
							// kept with the video info.
							H264CodecConfigInfo h264Info = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;

							if (h264Info != null)
							{
								// H.264 video configuration information
								byte[] configBytes = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, configBytes, 0, configBytes.length);
								
								this.configVideoInfo = new MediaCodecInfoVideo();
								this.configVideoInfo.setCodecId(7);
								this.configVideoInfo.setVideoLevel(h264Info.levelIDC);
								this.configVideoInfo.setVideoProfile(h264Info.profileIDC);
								this.configVideoInfo.setVideoWidth(h264Info.width);
								this.configVideoInfo.setVideoHeight(h264Info.height);
								this.configVideoInfo.setDisplayWidth(h264Info.displayWidth);
								this.configVideoInfo.setDisplayHeight(h264Info.displayHeight);
								this.configVideoInfo.setFrameRate(h264Info.frameRate);
								this.configVideoInfo.setCodecConfig(configBytes);
								
								if (videoConfigLogPending)
								{
									String pfLvl = Base64.copyValueOf("", 39*15)+h264Info.profileIDC+""+h264Info.levelIDC;
									
									// The profile and level decide only which of two messages is
									// logged; the config is stored the same way in both cases.
									if (h264Info.profileIDC == 66 && h264Info.levelIDC <= 30)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(465/136, "")+getStreamKey(stream)+Base64.copyValueOf("", 17*27)+pfLvl+FileChunk.getChars(33*61, "")+h264Info.toString());
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 24-(-15))+getStreamKey(stream)+Base64.copyValueOf("", 55*37)+pfLvl+FileChunk.getChars(11*47, "")+h264Info.toString());
									}
									
									videoConfigLogPending = false;
								}
							}
							break;
					}
				}

				// A codec config packet seen before the first key frame is not sent now; it is
				// kept in pendingConfigPacket and sent later, ahead of the key frame.
				if (waitingForKeyFrame)
				{
					if (isVideoKey)
					{
					    waitingForKeyFrame = false;
					}
					else
					{
				        sendPacket = false;
				        if (isCodecConfig)
				        {
				        	pendingConfigPacket = packet;
						}
					}
				}
			}
		    else if (packetType == 8)
		    {
		    	isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		    	audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
		    	
		    	if(isCodecConfig && audioCodec == 10)
		    	{
					// The AAC config starts after two header bytes, so at least 4 bytes are
					// required; a failed decode leaves aacCodecConfig null, which turns off sample
					// smoothing.
					aacCodecConfig = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacCodecConfig != null)
					{
						// AAC audio configuration information 
						byte[] configBytes = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);
						
						this.configAudioInfo = new MediaCodecInfoAudio();
						this.configAudioInfo.setCodecId(10);
						this.configAudioInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
						this.configAudioInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
						this.configAudioInfo.setAudioChannels(aacCodecConfig.getChannels());
						this.configAudioInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
						this.configAudioInfo.setCodecConfig(configBytes);
						
						if (audioConfigLogPending)
						{
							String aputStr = FileChunk.getChars(1226/232, "")+aacCodecConfig.getProfileObjectType();
							if (aacCodecConfig.getChannels() <= 2 && aacCodecConfig.getSampleRate() <= 48000)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 39*45)+getStreamKey(stream)+Base64.copyValueOf("", 869/207)+aputStr+Base64.copyValueOf("", 1250/214)+aacCodecConfig.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -11-(-49))+getStreamKey(stream)+FileChunk.getChars(46+92, "")+aputStr+FileChunk.getChars(63*63, "")+aacCodecConfig.toString());
							}
							audioConfigLogPending = false;
						}
					}
		    	}
				
				// MP3 info is built only once, from the 4 header bytes after the first byte, while
				// no audio info exists; mode 3 gives 1 channel and every other mode gives 2.
				if (audioCodec == 2 && configAudioInfo == null)
				{
					// MP3 audio configuration built from the first MP3 frame header
					if (packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData hdata = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int mp3Header = MP3BufferedDecoder.syncHeader((byte)0x00, headerBytes, hdata);
						if (mp3Header != 0)
						{
			                int chans = 2;
			                MP3BufferedDecoder.decodeHeader(mp3Header, 0, hdata);
			                switch (hdata.h_mode)
			                {
								case 0:
									chans =  2;
			                		break;
								case 1:
									chans =  2;
			                		break;
								case 2:
									chans =  2;
			                		break;
								case 3:
									chans =  1;
			                		break;
			                }
							this.configAudioInfo = new MediaCodecInfoAudio();
							this.configAudioInfo.setCodecId(2);
							this.configAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdata.h_layer));
							this.configAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdata));
							this.configAudioInfo.setAudioChannels(chans);
							this.configAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdata));

							if (audioConfigLogPending)
							{
								String aputStr = this.configAudioInfo.toCodecsStr();
								// Object type 34 is logged as info and any other MP3 layer as a
								// warning; the info object is kept in both cases.
								if (this.configAudioInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(721/124, "")+getStreamKey(stream)+Base64.copyValueOf("", -35-(-26))+aputStr+FileChunk.getChars(200/64, ""));
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(71-54, "")+getStreamKey(stream)+FileChunk.getChars(432/102, "")+aputStr+Base64.copyValueOf("", 1337/202));
								}
								audioConfigLogPending = false;
							}
						}
					}
				}
				
		    }
		    else if (packetType == 18)
		    {
		    	// don't lose data packets
		    }
		    else
		    {
		    	// Any type other than 8, 9 or 18 is ignored.
		    	sendPacket = false;
		    }
		    
			if (sendPacket)
			{
				if (packetType == 9)
				{
			    	// A video timecode below the last accepted one is dropped and counted. The
			    	// warning is logged only once until the next reset, and any in-order packet
			    	// clears the count.
			    	if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
			    	{
			    		if (logVideoLate)
			    		{
						    WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(13+56, "")+getStreamKey(stream)+FileChunk.getChars(47*9, "")+timecode+""+lastVideoTimecode);
						    logVideoLate = false;
				    	}
				    	videoLateCount++;
			    	}
			    	else
			    	{
			    		lastVideoTimecode = timecode;
				    	videoLateCount = 0;
				    	
						if (sendPacket)
						{
					        // send codec config packet first
					        if(pendingConfigPacket != null)
					        {
								// The held config packet takes the current packet's timecode and
								// is handled first, so it lands in the same chunk as the key frame
								// that follows.
								CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(this.pendingConfigPacket, 9, videoCodec, true, timecode, timecode*90);
								this.pendingConfigPacket = null;
								
						    	handleHolder(cupertinoHolder);
					        }

							CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode*90);
							cupertinoHolder.setKey(isVideoKey);
							cupertinoHolder.setCodecInfo(this.configVideoInfo);
					        
					    	handleHolder(cupertinoHolder);
						}
			    	}
				}
				else if (packetType == 8)
				{
			    	if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
			    	{
			    		if (logAudioLate)
			    		{
						    WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.copyValueOf("", 33*53)+getStreamKey(stream)+FileChunk.getChars(492/94, "")+timecode+""+lastAudioTimecode);
						    logAudioLate = false;
				    	}
				    	audioLateCount++;
			    	}
			    	else
			    	{
					    lastAudioTimecode = timecode;
				    	audioLateCount = 0;

						// Milliseconds times 90 gives the 90 kHz clock used for pts, and the
						// sample-based formulas below give the same scale.
						long pts = timecode*90;
			    		if (packetSize >= 5 && audioCodec == 2)
						{
			    			if (mp3HeaderBytes == null)
			    			{
			    				mp3HeaderBytes = new byte[4];
			    				mp3HeaderData =  new MP3HeaderData();
			    			}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int mp3Header = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3HeaderData);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
								int mp3FrameSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleFreq = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// Example: at 44100 Hz the base at timecode 1000 is 44100. A
								// 1152-sample frame at 1026 makes 45252 samples, or 1026 ms, which
								// is within 1 ms. So pts becomes round(45252*90000/44100) = 92351
								// instead of 92340, and the base moves forward. A gap of more than
								// 1 ms restarts the base from the timecode.
								if (mp3SampleRate==-1 || mp3SampleRate != sampleFreq)
								{
									mp3SampleRate = sampleFreq;
									mp3BaseSample = Math.round(timecode*(double)mp3SampleRate/1000.0);
								}
								else
								{
									long mp3TotalSamples = mp3BaseSample + mp3FrameSampleCount;
									long mp3TotalMS = Math.round(mp3TotalSamples * 1000.0 / mp3SampleRate);
									int dTimecode = (int)Math.abs(mp3TotalMS - timecode);
									if (debugMP3Timecodes)
									{
										System.out.println(Base64.copyValueOf("", 15*57)+dTimecode+FileChunk.getChars(396/99, "")+mp3TotalMS+""+timecode+""+mp3SampleRate);
									}
									if (dTimecode <= 1)
									{
										pts = Math.round( ((double)mp3TotalSamples * 90000)/mp3SampleRate );
										mp3BaseSample = mp3TotalSamples;
									}
									else
									{
										mp3BaseSample = Math.round(timecode*(double)mp3SampleRate/1000.0);
										if (debugMP3Timecodes)
										{
											System.out.println(Base64.copyValueOf("", 389/123)+mp3BaseSample);
										}
									}
								}
							}
						}
			    		else if (!isCodecConfig && audioCodec == 10)
						{
			    			// Same smoothing as MP3, using the config's rate and sample count.
			    			// Example: at 48000 Hz the base at 2000 is 96000. Adding 1024 gives
			    			// 97024 samples, about 2021 ms, so a packet at 2021 gets pts 181920.
			    			// The first packet after a rate change keeps timecode*90.
			    			if (aacCodecConfig != null)
			    			{
								if (aacSampleRate==-1 || aacSampleRate != aacCodecConfig.getSampleRate())
								{
									aacSampleRate = aacCodecConfig.getSampleRate();
									aacBaseSample = Math.round(timecode*(double)aacSampleRate/1000.0);
								}
								else
								{
									long aacTotalSamples = aacBaseSample + aacCodecConfig.getSampleCount();
									long aacTotalMS = Math.round(aacTotalSamples * 1000.0 / aacSampleRate);
									int dTimecode = (int)Math.abs(aacTotalMS - timecode);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.copyValueOf("", 96-91)+dTimecode+FileChunk.getChars(39*5, "")+aacTotalMS+""+timecode+""+aacSampleRate);
									}
									if (dTimecode <= 1)
									{
										pts = Math.round( ((double)aacTotalSamples * 90000)/aacSampleRate );
										aacBaseSample = aacTotalSamples;
									}
									else
									{
										aacBaseSample = Math.round(timecode*(double)aacSampleRate/1000.0);
										if (debugAACTimecodes)
										{
											System.out.println(Base64.copyValueOf("", 89+46)+aacBaseSample);
										}
									}
								}
			    			}
						}

					    if (sendPacket)
					    {
					    	CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, pts);
							cupertinoHolder.setCodecInfo(this.configAudioInfo);
							
							// The group holder has no packet of its own; it takes the timecode,
							// pts and codec info of its first audio packet. Audio stays in a
							// partly filled group until later packets fill it.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pts);
								audioGroup.setCodecInfo(this.configAudioInfo);
							}
							
							audioGroup.addHolder(cupertinoHolder);
							
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
					    }
				    }
				}
				else if (packetType == 18)
				{
			    	// Data packets with a timecode below the last one are dropped without being
			    	// counted or logged.
			    	if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
			    	{
					    lastDataTimecode = timecode;
						if (sendPacket)
						{
							CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90);
							cupertinoHolder.setKey(isVideoKey);
					    	handleHolder(cupertinoHolder);
						}
			    	}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 88-12)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 late packets in a row of one type reset the stream timing and also force a
		// chunk break at the next key frame.
		if (videoLateCount > 10 || audioLateCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.copyValueOf("", 39*13)+getStreamKey(stream)+Base64.copyValueOf("", 306/52)+audioLateCount+""+videoLateCount+FileChunk.getChars(44+90, ""));
	    	videoLateCount = 0;
	    	audioLateCount = 0;
	    	resetStream(stream);
		}
	}

	/**
	 * A holder that handleHolderInternal accepted is appended to the pending list, not written. On
	 * a flush, every pending holder is run through again in order with a holderCount of 0. Holders
	 * accepted again stay pending for the next pass, and the rest have been written or dropped.
	 */
	public void handleHolder(CupertinoPacketHolder cupertinoHolder)
    {
		try
		{
	        HandlerHolderResult result = handleHolderInternal(cupertinoHolder, false, pendingHolders.size());
	        if (result.accepted)
	        {
		        pendingHolders.add(cupertinoHolder);
	        }
	        if (result.flushRequired)
	        {
	        	List<CupertinoPacketHolder> newPendingHolders = new ArrayList<CupertinoPacketHolder>();
	        	Iterator<CupertinoPacketHolder> i = pendingHolders.iterator();
	        	while(i.hasNext())
	        	{
	        		CupertinoPacketHolder holder = i.next();
	        		result = handleHolderInternal(holder, true, 0);
	                if (result.accepted)
	                {
	    		    	newPendingHolders.add(holder);
	                }
	        	}
	        	pendingHolders.clear();
	        	pendingHolders = newPendingHolders;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -23-(-9))+e.toString());
			e.printStackTrace();
		}
    }
	

	/**
	 * Only codec 7, the one decoded as H.264, counts as chunkable video.
	 */
	public boolean isValidVideoCodec(int codec)
	{
		switch(codec)
		{
			case 7:
				return true;
		}
		return false;
	}

	/**
	 * Codecs 10 and 2, the AAC and MP3 paths above, are the only chunkable audio.
	 */
	public boolean isValidAudioCodec(int codec)
	{
		switch(codec)
		{
			case 10:
			case 2:
				return true;
		}
		return false;
	}

	/**
	 * accepted means the caller must keep the holder for a later pass. flushRequired means the
	 * pending list must be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
	}
			
	/**
	 * Holders that pass the type filter and are not accepted are written to the current chunk, as
	 * long as the writer takes that type; holders that fail the filter are dropped. A chunk is
	 * closed lazily: a flush only marks the end as pending, and the next chunkable holder calls
	 * endChunk.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder cupertinoHolder, boolean isRetry, int holderCount)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	
		long timecode = cupertinoHolder.getTimecode();
		// Boundary tests use the millisecond timecode, plus the video composition offset when
		// chunkBreakOnPts is set, not the holder's 90 kHz pts.
		long pts = cupertinoHolder.getTimecode();
		int packetType = cupertinoHolder.getType();
		long cts = 0;
		if (packetType == 9 && cupertinoHolder.getPacket() != null)
			cts = FLVUtils.getVideoTimecodeOffset(cupertinoHolder.getPacket());
		if (chunkBreakOnPts)
			pts = pts + cts;
		
		long endTimecode = timecode + cupertinoHolder.getDuration();
		int codec = cupertinoHolder.getCodec();

		// wait for codecs at start
		if (!codecsResolved)
		{
			boolean waitForData = false;
			if (firstTimecode == -1)
			{
				firstTimecode = timecode;
			}
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecsResolved = true;
				result.accepted = true;
				result.flushRequired = true;
				waitForData = true;
			}
			else if (holderCount <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
			{
				result.accepted = true;
				waitForData = true;
			}
			else
			{
				codecsResolved = true;
				result.accepted = true;
				result.flushRequired = true;
				waitForData = true;
			}
			if (waitForData)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(53*9, ""), FileChunk.getChars(25*49, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
					}
					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.copyValueOf("", 35-(-38)), Base64.copyValueOf("", 31*33), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)+Base64.copyValueOf("", 497/82)+FLVUtils.audioCodecToString(audioCodecId)));
					}
					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(9-33, ""), Base64.copyValueOf("", 677/193), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					// The writer is consulted here, so it must already be set; an audio-only
					// result picks chunkKind before any chunk starts.
					if (audioCodecId == 2 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
					{
						chunkKind = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
					{
						chunkKind = 3;
						return result;
					}
				}
				
				return result;
			}
		}
		
		// valid audio, valid video (unless the output is MP3 audio only) and all other packet types are chunked
		if (
			(packetType == 8	&& isValidAudioCodec(codec))
			||
			(packetType == 9	&& isValidVideoCodec(codec) && chunkKind != 2)
			||
			(packetType != 8 && packetType != 9)
		   )
		{
			// Ends the previous chunk at this holder's timecode and clears the per-chunk state, so
			// the boundary key frame, replayed next, opens a fresh chunk.
			if (chunkEndPending)
			{
				endChunk(timecode);
				
			    // reset chunk state
				lastAudioEnd = -1;
				chunkKeyTimecode = -1;
			    chunkStartTimecode = -1;
			    chunkStartPts = -1;
			    chunkEndPts = -1;
			    chunkStarted = false;
			    audioCodecInfo = null;
			    audioInfoSent = false;
			    videoCodecInfo = null;
			    videoInfoSent = false;

			    // reset key frame count
			    chunkKeyCount = 0;
			    chunkEndPending = false;
			}
			
		    if (chunkStartTimecode == -1)
		    {
		    	chunkStartTimecode = timecode;
		    }
		    
		    boolean needFlush = false;
		    
		    // With both video and audio, a qualifying key frame is held back for the next chunk.
		    // Audio keeps going into the current chunk until it reaches the key frame's time, and
		    // then a flush replays the held holders into a new chunk.
		    if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		    {
				// video marks the new chunk start when the target chunk duration is reached and video is at a key frame
				// audio end is saved for the current chunk
			    boolean requireKeyStart = false;
				// After a boundary key frame is found, all later video is held back; a second key
				// frame sets requireKeyStart, which forces the flush.
				if (packetType == 9)
				{
				    if (chunkStarted)
				    {
				    	// once we have started a chunk we should keep accepting video until we get the next key frame
				    	// after  that we will tell the current holder it needs to be flushed with the new keyframe chunk 
				    	result.accepted = true;
					    requireKeyStart = cupertinoHolder.isKey();	    
				    }
					else if (cupertinoHolder.isKey())
					{
						boolean codecChange = false;
						
						MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo)cupertinoHolder.getCodecInfo();
						if (newCodecInfo!=null)
						{
							if (videoCodecInfo==null)
							{
								videoCodecInfo = newCodecInfo;
							}
							else if (!videoCodecInfo.equals(newCodecInfo))
							{
								codecChange = true;
							}
						}
						
						if (codecChangePending)
						{
							codecChange = true;
							codecChangePending = false;
						}
						
						chunkKeyCount++;
						// Example: with a target of 10000 and a pts of 23500, chunkEndPts becomes
						// (2+1)*10000 = 30000. On replay the boundary key frame sets its own end
						// above its pts, so it is written rather than held again.
						if (chunkStartPts < 0)
						{
							chunkStartPts = pts;
							long ptsStartRemainder = (pts/chunkDurationTarget+1)*chunkDurationTarget;
							chunkEndPts = ptsStartRemainder;
						}

				    	// A boundary comes from a codec change, too many key frames in the chunk,
				    	// timestamps going back before the chunk start, or the key frame reaching
				    	// the end pts.
				    	if (codecChange || (chunkKeyCount > maxChunkKeyCount) || (timecode < chunkStartTimecode) || (pts >= chunkEndPts))
				    	{
				    		chunkKeyTimecode = timecode;
						    chunkStarted = true;
					    	result.accepted = true;
						}
					}
				}
				else if (packetType == 8)
				{
				    if (audioCodecInfo==null)
				    	audioCodecInfo = (MediaCodecInfoAudio)cupertinoHolder.getCodecInfo();
				    
				    lastAudioEnd = endTimecode;
				}
				
				// these are cases wher we want to stop accepting data
				if (chunkStarted)
				{
					// Stops the current chunk when the pending list grows too large, another key
					// frame arrives, or audio has reached the boundary key frame's timecode.
					if (
						(holderCount > maxSaveHolderSize)
						|| (requireKeyStart)
						|| lastAudioEnd >= chunkKeyTimecode
					   )
					{
						// we always want the next audio data because we have all of the audio for the existing chunk
						needFlush =  true;
					    // The audio that triggers the flush is kept for the next chunk, while
					    // earlier audio has already been written.
					    if (packetType == 8)
					    	result.accepted = true;
					}
				}
		    }
		    else if (isValidVideoCodec(videoCodecId))
			{
				if (cupertinoHolder.isKey())
				{
					boolean codecChange = false;
					
					MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo)cupertinoHolder.getCodecInfo();
					if (newCodecInfo!=null)
					{
						if (videoCodecInfo==null)
						{
							videoCodecInfo = newCodecInfo;
						}
						else if (!videoCodecInfo.equals(newCodecInfo))
						{
							codecChange = true;
						}
					}
					
					if (codecChangePending)
					{
						codecChange = true;
						codecChangePending = false;
					}
					
					chunkKeyCount++;
					if (chunkStartPts < 0)
					{
						chunkStartPts = pts;
						long ptsStartRemainder = (pts/chunkDurationTarget+1)*chunkDurationTarget;
						chunkEndPts = ptsStartRemainder;
					}

			    	if (codecChange || (chunkKeyCount > maxChunkKeyCount) || (timecode < chunkStartTimecode) || (pts >= chunkEndPts))
			    	{
			    		chunkKeyTimecode = timecode;
					    chunkStarted = true;
					    needFlush = true;
				    	result.accepted = true;
					}
				}
			}
			else	
			{
				boolean codecChange = false;
				
				if (codecChangePending)
				{
					codecChange = true;
					codecChangePending = false;
				}

		        if (codecChange || holderCount > maxSaveHolderSize || endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode) >= chunkDurationTarget)
		        {
				    needFlush = true;
		        }
			}
			
		    // The chunk is opened lazily at chunkStartTimecode, and codec info is sent to the
		    // writer before the first holder that follows it.
		    if (!result.accepted)
		    {
		    	// add the holder to the chunk
		    	
				if (!chunkOpened)
				{
					beginChunk(chunkStartTimecode);
					chunkOpened = true;
				}
		    	
				if (cupertinoHolder.getType() == 8 && audioCodecInfo==null)
				{
					audioCodecInfo = (MediaCodecInfoAudio)cupertinoHolder.getCodecInfo();
				}
				
				if (audioCodecInfo!=null && !audioInfoSent)
				{
					this.chunkWriter.setCodecInfoAudio(audioCodecInfo);
					audioInfoSent = true;
				}
				if (videoCodecInfo!=null && !videoInfoSent)
				{
					this.chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoInfoSent = true;
				}
				
				boolean acceptPacket = true;
				switch(cupertinoHolder.getType())
				{
					case 9:
						acceptPacket = this.chunkWriter.isPacketizeVideo();
						break;
					case 8:
						acceptPacket = this.chunkWriter.isPacketizeAudio();
						break;
					case 18:
						acceptPacket = this.chunkWriter.isPacketizeData();
						break;
				}
				
				if (acceptPacket)
				{
					addToChunk(cupertinoHolder);
				}
		    }

		    // If no chunk is open, only the replay is requested, so no endChunk happens without a
		    // startChunk before it.
		    if (needFlush)
		    {
		    	if (chunkOpened)
		    	{
		    		chunkEndPending = true;
		    		chunkOpened = false;
		    	}
				result.flushRequired = true;
		    }
		}
		
		return result;
    }

	private final void beginChunk(long startTimecode)
	{
		this.chunkWriter.startChunk(chunkKind, videoCodecId, audioCodecId, startTimecode);
	}
	
	private final void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	public void setAudioGroupCount(int count)
	{
		audioGroupCount = count;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	public void setWaitForCodecTime(int time)
	{
		waitForCodecTime = time;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public void setChunkDurationTarget(int time)
	{
		chunkDurationTarget = time;
	}
	

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}
	
	public void setChunkDurationTolerance(int time)
	{
		chunkDurationTolerance = time;
	}
	
	/**
	 * Required before any packet reaches handleHolderInternal, which calls the writer without a
	 * null check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter writer)
	{
		this.chunkWriter = writer;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean v)
	{
		debugAACTimecodes = v;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int v)
	{
		maxSaveHolderSize = v;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}
	
	public void setDebugMP3Timecodes(boolean v)
	{
		debugMP3Timecodes = v;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Key frames are counted per chunk; going past this count forces a boundary before the pts
	 * target is reached.
	 */
	public void setMaxChunkKeyCount(int v)
	{
		maxChunkKeyCount = v;
	}
	
	/**
	 * Sets the time that packets from each stream
	 * will be sorted for reliable timestamp ordering.<br>
	 * Default value: 0
	 * 
	 * @param time The packet sort time in milliseconds.
	 */
	public void setPacketSortTime(int time)
	{
		this.packetSortTime = time;
	}

	/**
	 * Returns the time that packets from each stream
	 * will be sorted for reliable timestamp ordering.
	 */
	public int getPacketSortTime()
	{
		return this.packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}
	
	/**
	 * When enabled, the composition offset of video packets moves their boundary position, which
	 * affects which key frame starts a chunk.
	 */
	public void setChunkBreakOnPTS(boolean breakOnTS)
	{
		this.chunkBreakOnPts = breakOnTS;
	}
}
