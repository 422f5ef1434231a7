/*
 * Converts an MPEG transport stream, arriving either as RTP payload or as bare 188-byte packets,
 * into timed audio and video packets on tracks of the RTP stream. handleRTPPacket removes an RTP
 * header when the sync byte follows it, and handleRTPPacketInner then parses each transport
 * packet. PAT and PMT sections, reassembled across packets when needed, reveal the program's PIDs,
 * and parsePMT picks at most one audio PID and one video PID. PES headers on those PIDs open audio
 * frames and video packets. Their payload accumulates until a flush splits AAC or MP3 frames or
 * converts H.264 start codes, then writes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Implements both the de-packetizer and the timecode-provider interfaces. startup registers this
 * object as the timecode provider of its RTCP event handler. getAdjTimecode keeps answering -1 for
 * as long as timeSyncClock is still -1.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

    /**
     * Every transport packet is exactly this long. The parser advances through the buffer in steps
     * of this size and stops, with a warning, when fewer bytes than this remain at the tail.
     */
    public static final int TS_PACKETLEN = 188;
    /**
     * Length of a fixed RTP header with no CSRC list. handleRTPPacket looks for the sync byte this
     * far into the buffer to recognise input wrapped in RTP.
     */
    public static final int TS_RTPHEADER = 12;
	/**
	 * First byte of every transport packet. handleRTPPacketInner skips any 188-byte slot that does
	 * not start with it.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	/**
	 * These are splice_command_type values from a splice information section. The SCTE-35 branch
	 * decodes only the splice-insert command; every other value reaches the default case, which
	 * logs a warning and skips the descriptor loop.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	
	/**
	 * Stream-type byte values as they appear in PMT elementary stream entries.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Each row is read as {streamType, codecId}. streamTypeToVideoCodec returns the second entry
	 * of the first row whose first entry matches.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Rows use the same {streamType, codecId} layout, scanned by streamTypeToAudioCodec. A stream
	 * type with no matching row is not treated as audio.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * startup gives this handler the current object as its timecode provider and adds it as a
	 * listener on rtcpHandler.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * RTP clock value used by getAdjTimecode. While it is -1 the method returns -1 without
	 * consulting the RTCP handler.
	 */
	private long timeSyncClock = -1;
	private long lastTimestamp = -1;
	
	private boolean waitForFirstEnd = true;
	private int packetCount = 0;

	// transport stream
	private int patPid = -1;
	/**
	 * PMT PIDs collected from every PAT parsed. Entries are only ever added, so once a PID is seen
	 * its packets are parsed as PMT sections from then on.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs whose PES payload is decoded, set by parsePMT. While both are -1, every
	 * payload packet that is not PAT, PMT or splice data is ignored.
	 */
	private int selectedVideoPid = -1;
	private int selectedAudioPid = -1;
	/**
	 * PIDs taken from the stream settings in startup. When non-negative, parsePMT accepts only the
	 * elementary stream with exactly this PID for that media type.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;
	/**
	 * Preferred audio language from the stream settings. It is consulted only when no audio PID is
	 * configured, and it is compared in lowercase with the language codes found in each stream's
	 * descriptors.
	 */
	private String audioLanguage = null;
	/**
	 * Program number to decode. A negative value makes parsePMT accept the streams of every
	 * program it parses.
	 */
	private int programId = -1;

	/**
	 * Never set to true in this class. Each debugPackets block prints header fields to standard
	 * output.
	 */
	private boolean debugPackets = false; 
	// audio
	private boolean pendingFlag = false; 
	/**
	 * Internal tracks created by parsePMT the first time an audio or video PID is selected. Every
	 * write goes to these tracks, and appendAudioData returns early while audioTrack is null.
	 */
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * currentSyncTime holds the most recent video PTS. A PES start whose PTS still equals
	 * lastSyncTime, or which has no PTS, counts as a repeat of the same frame rather than a new
	 * one.
	 */
	private long lastSyncTime = -1;
	private long currentSyncTime = -1;
	
	/**
	 * Codec id of the selected audio stream. The flush paths split buffered data into frames only
	 * for 10 (AAC) and 2 (MP3); with any other value the collected fragments are written as a
	 * single packet.
	 */
	private int audioCodec=-1;
	/**
	 * Payload byte count of the audio frame in progress, with the PES header excluded. -1 means no
	 * frame is open, and appendAudioData then drops incoming data.
	 */
	private int expectedLength = -1;
	/**
	 * Bytes appended to the open audio frame so far. The frame is flushed at the moment this value
	 * reaches expectedLength exactly.
	 */
	private int accumulatedLength = 0;
	/**
	 * For AAC this stays true until the audio track reports a codec config, which holds back every
	 * fragment-mode write. For other codecs the first completed frame clears it.
	 */
	private boolean firstFrame = true;
	/**
	 * Start time of the open audio frame in track ticks. It holds the DTS when present, otherwise
	 * the PTS. Flushes convert it to milliseconds and advance a local copy frame by frame.
	 */
	private RolloverLong timestamp = new RolloverLong(33);
	/**
	 * Reused for every audio write, so each write path clears its fragments before adding the
	 * frame it sends.
	 */
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Bytes of ADTS header still to be skipped in single-frame fragment mode: 7, plus 2 when the
	 * header carries a CRC. A header split across transport packets is skipped over more than one
	 * append.
	 */
	private int pendingHeaderBytes = 0;
	/**
	 * Sampling-rate and channel indexes of the AAC config last stored. -1 forces a config from the
	 * first frame, and any later mismatch causes a new one to be stored.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	/**
	 * Set whenever a new AAC config is stored on the audio track. The next write path writes the
	 * config at the frame's timecode and then clears the flag.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 while unknown. 1 when the PES payload is longer than its first frame and must be split
	 * from a copy. -1 when the payload is a single frame and can be passed on as fragments.
	 */
	private int sizeRelation = 0;
	/**
	 * When true, a single-frame payload is passed on as fragments of the input buffers. When
	 * false, every payload is copied into accessUnitBuffer and split into frames there.
	 */
	private boolean fragmentMode = true;
	/**
	 * When true, each PES start with a new PTS opens a video packet at the PES boundary. When
	 * false, the first two transport packets are buffered and the boundary is moved to the first
	 * start code found in them.
	 */
	private boolean videoTimingEnabled = true;
	
	private int repeatCount = 0;		// used when there are multiple -start headers per frame
	private int maxRepeat = 30;			// used when there are multiple -start headers per frame
	/**
	 * Becomes true once the first video packet has been opened. The code flushes only when started
	 * is set, so no half-filled packet is written before the first real boundary.
	 */
	private boolean started = false;
	/**
	 * Used only while videoTimingEnabled is false. These fields hold the first payload bytes of a
	 * new PES, how many transport packets they came from, and the PTS and DTS saved for the packet
	 * they will open.
	 */
	private byte[] pendingBuffer = null;
	private int pendingBufferLength = 0;
	private int pendingPacketCount = 0;
	private long pendingTimecode = 0;
	private long pendingTimecodeOffset = 0;
	private int pendingOffset = 0;

	/**
	 * Copy of the audio PES payload, sized to expectedLength plus any carried-over bytes. It is
	 * allocated only when frames must be split or fragment mode is off, and released on every
	 * flush.
	 */
	private byte[] accessUnitBuffer = null;
	/**
	 * Trailing bytes from the previous buffered payload that did not form a complete frame. The
	 * next accessUnitBuffer reserves room for them at its front.
	 */
	private byte carryOverBuffer[] = null;
	/**
	 * Largest audio frame written so far. A leftover tail more than three times this size is
	 * discarded instead of being carried to the next payload.
	 */
	private int maxFrameSize = -1;

	private boolean loggedFirstPacket = false;
	/**
	 * Next expected audio continuity counter, kept as an unbounded count, or -1 before the first
	 * payload. Any mismatch clears audioContinuityOk until the next flush resets both fields.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	/**
	 * Video counterpart of the audio continuity fields. When strictContinuity is set, a packet
	 * with a continuity gap is dropped at flush time.
	 */
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	private boolean strictContinuity = false;
	
	/**
	 * Enables the warning that is logged when flushVideoPacket drops a packet.
	 */
	private boolean debugWarnings = false;
	
	private int videoCodec=-1;
	/**
	 * Payload bytes appended to the current video packet. At flush this is compared with
	 * pendingVideoLength.
	 */
	private int videoBytes = 0;
	/**
	 * True until a video codec config has been found and written. Until then flushVideoPacket
	 * discards every video packet.
	 */
	private boolean needCodecConfig = true;
	/**
	 * videoPtsStart receives the PES PTS and videoPtsEnd the DTS, each with a flag recording
	 * whether it was present. When both exist, the flush stamps the packet with the DTS and uses
	 * PTS minus DTS as its time offset.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoPtsStart = new RolloverLong(33);
	private boolean hasStartTimestamp = false;
	private RolloverLong videoPtsEnd = new RolloverLong(33);
	private boolean hasEndTimestamp = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	/**
	 * Sum of the PES payload lengths merged into the current video packet. Zero or less means the
	 * length is unknown, and the byte-count check at flush is then skipped.
	 */
	private int pendingVideoLength = -1;
	private PendingFragment pendingFragment = new PendingFragment();
	private RTPPacketFragment pendingVideoFragment = null;
	private int pendingFragmentCount = 0;
	private boolean hasPendingPayload = false;
	
	/**
	 * PIDs and program numbers already described in the log. Because PMTs repeat, these sets keep
	 * each one from being logged more than once.
	 */
	private Set<Integer> reportedPids = new HashSet<Integer>();
	private Set<Integer> reportedPmtPids = new HashSet<Integer>();
	
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	private ITranscode transcoder = null;
	private int pendingPid = -1;
	/**
	 * Location of the transport packet being parsed: its offset, plus the buffer and base offset,
	 * recorded at the start of each loop pass.
	 */
	private int currentPacketOffset = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;
	private long lastPcr = -1;
	private long lastPts = -1;
	
	/**
	 * When true, every H.264 packet is written one flush late, so that a packet stamped after its
	 * successor can be retimed first.
	 */
	private boolean reorderFrames = false;
	private RTPPacket heldPacket = null;
	/**
	 * Largest timecode among the held packets written so far, -1 before the first. It is used as
	 * the lower end when averaging a retimed packet.
	 */
	private long lastHeldTimecode = -1;
	/**
	 * When true, parsePMT records the first PID whose stream type is 0x86, and that PID's sections
	 * go to the splice parser.
	 */
	private boolean scte35Enabled = false;
	
	private RolloverLong rolloverTimestamp = new RolloverLong(33);
	
	private byte[] spareBuffer = null;
	private int unusedIndex = -1;
	private int unusedCount = 0;
	/**
	 * PID whose sections are decoded as splice information, -1 when none has been recorded. Only
	 * the first matching PID is kept.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Rate-limits the per-packet warnings about a bad sync byte, a truncated tail, a missing
	 * payload flag and an oversized PES header.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * Header holder and 4-byte scratch array, created on first use and reused for every MP3 sync
	 * check.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Partial PMT sections keyed by PID. An entry lives only while a section spans transport
	 * packets and is removed on completion, on any continuity gap, or on an unusable start.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partial PAT loop, or null. Only one PAT is reassembled at a time, and a new section start
	 * replaces it.
	 */
	private PATHolder patHolder = null;
	
	/**
	 * Added to every parsed PTS and DTS. Because it is static, setting it shifts timestamps in
	 * every instance at once.
	 */
	public static long debugTSOffset = 0;
	/**
	 * Prints the new offset to standard output before storing it.
	 */
	public static void setDebugTSOffset(long newOffset)
	{
		System.out.println(Base64.copyValueOf("", 771 / 188)+newOffset);
		debugTSOffset = newOffset;
	}
	
	/**
	 * Runs the base-class init first, then fixes packet codecs and reads options from properties.
	 * Where two keys set the same option, the second lookup takes the first result as its default,
	 * so the later key wins whenever it is present.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(49 - -23, ""));
		
		// Sets the packet type and initial codec ids. parsePMT replaces these codecs once it
		// selects a real stream.
		audioPacket.setType(8);
		audioPacket.setCodec(10);	// AAC
        audioPacket.setFrameType(0x0f);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
        videoPacket.setCodec(7);	// H.264
		videoPacket.setDebugLog(debugLog);
		
        // Example: if only the first key is set, to false, the second lookup returns that false as
        // its default. If both keys are set, the second key's value is used.
        fragmentMode = properties.getPropertyBoolean(FileChunk.getChars(941 / 206, ""), fragmentMode);
        fragmentMode = properties.getPropertyBoolean(FileChunk.getChars(31 - -53, ""), fragmentMode);
        // Uses the same two-key pattern as fragmentMode, and the same holds for reorderFrames
        // below.
        videoTimingEnabled = properties.getPropertyBoolean(FileChunk.getChars(36 + 81, ""), videoTimingEnabled);
        videoTimingEnabled = properties.getPropertyBoolean(FileChunk.getChars(90 + 19, ""), videoTimingEnabled);
        reorderFrames = properties.getPropertyBoolean(Base64.copyValueOf("", 89 + 78), reorderFrames);
        reorderFrames = properties.getPropertyBoolean(Base64.copyValueOf("", 1402 / 221), reorderFrames);
        scte35Enabled = properties.getPropertyBoolean(Base64.copyValueOf("", 494 / 102), scte35Enabled);
        strictContinuity = properties.getPropertyBoolean(Base64.copyValueOf("", 321 / 100), strictContinuity);
     
        debugWarnings = properties.getPropertyBoolean(Base64.copyValueOf("", 4 + 75), debugWarnings);
        
        // Number of repeated PES starts with an unchanged PTS that may be merged into one video
        // packet before a new packet is forced.
        maxRepeat = properties.getPropertyInt(FileChunk.getChars(71 + 83, ""), maxRepeat);

        if (!fragmentMode)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(89 + 100, "") + fragmentMode);
        
        if (!videoTimingEnabled)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(683 / 102, "") + videoTimingEnabled);
        
        if (reorderFrames)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(35 * 9, "") + reorderFrames);
        
        if (strictContinuity)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(55 * 57, ""));
        
        if (debugWarnings)
        	WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(93 - 84, ""));
	}

	/**
	 * Linear scan of the STREAMTYPES_AUDIO rows. Returns the codec of the first row whose type
	 * matches, or -1, which parsePMT takes to mean not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}
	
	/**
	 * Same lookup as streamTypeToAudioCodec, over STREAMTYPES_VIDEO. It is tried only after the
	 * audio lookup has failed.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

    /**
     * Accepts a track only when its sample type, lowercased, starts with one of two prefixes. A
     * null sample type is rejected.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	String sampleType = rtpTrack.getSampleType();
    	if (sampleType == null || (!sampleType.toLowerCase().startsWith(FileChunk.getChars(120 + 103, "")) && !sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 464 / 93))))
    		return false;
    	return true;
    }
    
    /**
     * Returns -1 unless timeSyncClock is set and the RTCP handler reports sync as ready for this
     * track. In that case the clock is converted using the track timescale.
     */
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
    	if (timeSyncClock != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timeSyncClock))
    	{
			return rtcpHandler.convertTimeSyncTimecode(timeSyncClock, rtpTrack.getTimescale());
    	}
    	return -1;
    }
    
    /**
     * Empty: RTCP packets passed straight to this object cause no action.
     */
    public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
    {
    }
    
    public void shutdown(RTPTrack rtpTrack)
    {
    }
    
    /**
     * Must run before any packets arrive. It wires the RTCP listeners and copies the configured
     * audio PID, video PID, program id and audio language from the stream, all of which decide
     * what parsePMT selects.
     */
    public void startup(RTPTrack rtpTrack)
    {
    	waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
		
    	RTPStream rtpStream = rtpTrack.getRTPStream();
    	this.configAudioPid = rtpStream.getMPEGTSAudioPID();
    	this.configVideoPid = rtpStream.getMPEGTSVideoPID();
    	this.programId = rtpStream.getMPEGTSProgramID();
    	
    	this.audioLanguage = rtpStream.getMPEGTSAudioLanguage();
    }
    
    /**
     * Reads a PAT program loop made of 4-byte entries: a program number, then a PID. Program 0
     * sets patPid, and every other number adds a PMT PID. length must cover only the loop, with no
     * header and no CRC.
     */
    public void parsePAT(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
    {
    	try
    	{
    		int bufferOffset = 0;
    		// Integer division drops an incomplete trailing entry. Example: a length of 10 gives 2
    		// entries, and the last 2 bytes are ignored.
    		int programCount = length / 4;
    		for(int i=0; i<programCount; i++)
    		{
    			int programNumber = BufferUtils.byteArrayToInt(buffer, offset+bufferOffset, 2);
    			bufferOffset += 2;
    			// Keeps the low 13 bits and drops the 3 reserved bits. Example: 0xE100 gives PID
    			// 0x100.
    			int programPid = (BufferUtils.byteArrayToInt(buffer, offset+bufferOffset, 2) & 0x1fff);
    			bufferOffset += 2;
    			
    			if (programNumber == 0)
    				patPid = programPid;
    			else
    				pmtPids.add(new Integer(programPid));
    			
				if (debugPackets)
				{
				System.out.println(Base64.copyValueOf("", 477 / 154)+programNumber);
				System.out.println(FileChunk.getChars(-18 - -61, "")+Integer.toHexString(programPid));
				}
    			
    		}
    	}
    	catch (Exception e) 
    	{
    		// On any exception, such as a read past the end of the buffer, the error is logged.
    		// Entries recorded before the failure are kept.
    		WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 47 * 35)+e.toString());
    	}
    }

    /**
     * Walks a PMT elementary stream loop. For the selected program it maps each stream type to a
     * codec and selects at most one audio PID and one video PID. The first selection of each
     * creates an internal track and copies the metadata track's info into it. Audio is chosen by
     * configured PID, else by language, else as the first audio entry in this section. Video is
     * chosen by configured PID, else as the first video entry.
     */
    public void parsePMT(RTPTrack rtpTrack, int programNumber, byte[] buffer, int offset, int length)
    {
    	try
    	{
        	int bufferOffset = 0;
        	int audioPid = -1;
        	int videoPid = -1;
    		do
    		{
    			
    			// Entry layout: 1 byte stream type, 2 bytes PID, 2 bytes ES info length, then the
    			// descriptors. curOffset keeps the entry start so the descriptors can be
    			// rescanned.
    			int curOffset = bufferOffset;
    			
    			int streamType = buffer[offset+bufferOffset++] & 0xff;
    			int elementaryPid = BufferUtils.byteArrayToInt(buffer, offset+bufferOffset, 2);
    			bufferOffset += 2;
    			elementaryPid &= 0x1fff;
    			
    			int esInfoLength = BufferUtils.byteArrayToInt(buffer, offset+bufferOffset, 2);
    			bufferOffset += 2;
    			// Masked to 10 bits. The ES info length is skipped in full at once, so the next
    			// entry starts right after the descriptors even when the descriptor scan below
    			// stops early.
    			esInfoLength &= 0x3ff;
    			
    			bufferOffset += esInfoLength;
    			
    			// Second cursor for the descriptors. It starts 5 bytes into the entry, just after
    			// the length field.
    			int bufferOffset2 = curOffset+5;
    			Set<String> languages = new HashSet<String>();
    			String languagesString = "";
    			if (esInfoLength > 0)
    			{
    				// Requires room for both a tag byte and a length byte before the end of this
    				// entry's descriptors.
    				while(bufferOffset2 + 2 <= curOffset+5+esInfoLength)
	    			{
	    				int discriptorTag = buffer[offset+bufferOffset2++] & 0xff;
	    				int discriptorLength = buffer[offset+bufferOffset2++] & 0xff;
	    				// Tag 10, the ISO 639 language descriptor, with at least 3 bytes is read
	    				// as a 3-letter code. Every code found is lowercased and collected, so a
	    				// stream can match any of its languages.
	    				if (discriptorTag == 10 && discriptorLength >= 3)
	    				{
	    					String language = null;
	    					
	    					try
	    					{
	    						// Decoded with the platform default charset. A failure leaves
	    						// language null and the descriptor is skipped.
	    						language = new String(buffer, offset+bufferOffset2, 3);
	    					}
	    					catch (Exception e)
	    					{
	    					}
	    					
	    					if (language != null)
	    					{
	    						language = language.toLowerCase();
	        					languages.add(language);
	        					if (languagesString.length() > 0)
	        						languagesString += "";
	        					languagesString += language;
	    					}
	    				}
	    				
	    				bufferOffset2 += discriptorLength;
		    			// Stops once the next descriptor would start at or beyond the end of the
		    			// entry's descriptors.
		    			if (bufferOffset2 >= curOffset+5+esInfoLength)
		    				break;
	    				
	    			}
    			}
    			if (languagesString.length() <= 0)
    				languagesString = Base64.copyValueOf("", 9 * 21);

    			if (debugLog)
    				WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 60 - -28)+Integer.toHexString(elementaryPid)+FileChunk.getChars(34 - 7, "")+Integer.toHexString(streamType)+Base64.copyValueOf("", 52 + 88)+languagesString);
    			
    			// When programId is negative, every program qualifies. Otherwise only the program
    			// with the equal number does.
    			boolean procProgram = programId<0||(programId==programNumber);
    			
    			Integer programNumberHolder = new Integer(programNumber);
       			Integer elementaryPidHolder = new Integer(elementaryPid);
    			// The first PMT seen for each program number is logged along with whether it will
    			// be processed.
    			if (!reportedPmtPids.contains(programNumberHolder))
       			{
       				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(855 / 131, "")+(procProgram?FileChunk.getChars(59 + 45, ""):Base64.copyValueOf("", 200 / 31))+Base64.copyValueOf("", 510 / 109)+Integer.toHexString(programNumber)+Base64.copyValueOf("", -30 - 55)+(programId >= 0 ?Base64.copyValueOf("", -59 - -58)+Integer.toHexString(programId):Base64.copyValueOf("", 27 * 3))+"");
       				reportedPmtPids.add(programNumberHolder);
       			}
       			
    			if (procProgram)
    			{
	    			// A stream type is tried as audio first, then as video, then as splice data. A
	    			// type listed in both tables is therefore always handled as audio.
	    			int audioCodec = streamTypeToAudioCodec(streamType);
	    			int videoCodec = streamTypeToVideoCodec(streamType);
	    			if (audioCodec >= 0)
	    			{
	    				
	    				// With a configured PID, only that PID is accepted. With a language, only
	    				// streams listing that language are accepted, and there is no first-found
	    				// fallback. With neither, the first audio entry of this section is taken.
	    				boolean procAudio = false;
	    				if (configAudioPid >= 0)
	    				{
	    					if (configAudioPid==elementaryPid)
	    						procAudio = true;
	    				}
	    				else if (audioLanguage != null)
	    				{
	    					if (languages.contains(audioLanguage.toLowerCase()))
	    						procAudio = true;
	    				}
	    				else if (audioPid < 0)
	    				{
	    					procAudio = true;
	    					audioPid = elementaryPid;
	    				}

    					if (procAudio)
	    				{
	    					// Switching to a different audio PID happens only when programId is
	    					// fixed. With programId negative, the first audio PID selected is kept
	    					// for the life of this object.
	    					if (programId >= 0 && (selectedAudioPid >= 0 && selectedAudioPid != elementaryPid))
	    					{
	    						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(20 + 96, "")+Integer.toHexString(programNumber)+Base64.copyValueOf("", 679 / 179)+Integer.toHexString(elementaryPid)+Base64.copyValueOf("", 54 - 19)+(configAudioPid >= 0?Base64.copyValueOf("", 31 * 17)+Integer.toHexString(configAudioPid):audioLanguage != null?Base64.copyValueOf("", 40 + 63)+audioLanguage:FileChunk.getChars(123 + 73, ""))+FileChunk.getChars(51 - 31, "")+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.copyValueOf("", 80 + 94)+languagesString);
	    						rtpTrack.getStream().setMPEGTSAudioPID(selectedAudioPid);
	    						
	    						selectedAudioPid = elementaryPid;
	    					}
	    					else if (selectedAudioPid == -1)
	    					{
    	       					reportedPids.add(elementaryPidHolder);
	    						WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 19 - 62)+Integer.toHexString(programNumber)+Base64.copyValueOf("", 63 * 41)+Integer.toHexString(elementaryPid)+Base64.copyValueOf("", 480 / 107)+(configAudioPid >= 0?Base64.copyValueOf("", 37 + 47)+Integer.toHexString(configAudioPid):audioLanguage != null?FileChunk.getChars(17 * 23, "")+audioLanguage:Base64.copyValueOf("", -40 - -3))+Base64.copyValueOf("", 10 + 67)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.copyValueOf("", -72 + 77)+languagesString);

	    						this.audioCodec = audioCodec;
	    						rtpTrack.getStream().setMPEGTSAudioPID(selectedAudioPid);
	    						selectedAudioPid = elementaryPid;
	    						
	    						this.audioTrack = new RTPTrack(FileChunk.getChars(19 - 17, ""));
	
			    				rtpTrack.getStream().addTrackInternal(audioTrack);
			    				audioTrack.setStream(rtpTrack.getStream());
			    				audioTrack.setTrackType(8);
			    				
			    				this.setAudioCodecId(rtpTrack, this.audioCodec);
	
								audioPacket.setCodec(this.audioCodec);
			    				
	    						// If the stream holds a track under this name, every track-info
	    						// key and value is copied to the new audio track, and the track
	    						// then extracts a codec config from that info.
	    						RTPTrack metaTrack = rtpTrack.getStream().getTrack(Base64.copyValueOf("", 197 / 54));
	    						if (metaTrack != null)
	    						{
	        						for(String key: metaTrack.getTrackInfoKeys())
	        						{
	        							String value = metaTrack.getTrackInfo(key);
	    								audioTrack.addTrackInfo(key, value);
	        						}
	        						audioTrack.extractCodecConfigFromTrackInfo();
	    						}
	
	    					}
	    					
	    				}
	    				
    					// Each audio PID is logged once, whether or not it was selected.
    					if (!reportedPids.contains(elementaryPidHolder))
    					{
    						WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 3 - 29)+Integer.toHexString(programNumber)+FileChunk.getChars(47 * 57, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(39 - 26, "")+(configAudioPid >= 0?Base64.copyValueOf("", 100 + 101)+Integer.toHexString(configAudioPid):audioLanguage != null?Base64.copyValueOf("", 25 * 27)+audioLanguage:Base64.copyValueOf("", 13 - 19))+FileChunk.getChars(35 * 15, "")+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.copyValueOf("", 57 * 3)+languagesString);
    						reportedPids.add(elementaryPidHolder);
    					}
	    			}
	    			else if (videoCodec >= 0)
	    			{
	    				
	    				// Video selection ignores language. It accepts the configured PID, or else
	    				// the first video entry of this section.
	    				boolean procVideo = false;

	    				if (configVideoPid >= 0)
	    				{
	    					if (configVideoPid==elementaryPid)
	    						procVideo = true;
	    				}
	    				else if (videoPid < 0)
	    				{
	    					procVideo = true;
	    					videoPid = elementaryPid;
	    				}

	    				if (procVideo)
	    				{
	    						// Same rule as for audio: a different video PID replaces the
	    						// selection only when programId is fixed.
	    						if (programId >= 0 && (selectedVideoPid >= 0 && selectedVideoPid != elementaryPid))
	    						{
	        						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(15 * 29, "")+Integer.toHexString(programNumber)+Base64.copyValueOf("", 675 / 114)+Integer.toHexString(elementaryPid)+Base64.copyValueOf("", 106 - 94)+(configVideoPid >= 0?FileChunk.getChars(597 / 144, "")+Integer.toHexString(configVideoPid):FileChunk.getChars(3 * 11, ""))+FileChunk.getChars(811 / 243, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
	    							rtpTrack.getStream().setMPEGTSVideoPID(selectedVideoPid);
	    							selectedVideoPid = elementaryPid;
	    						}
	    					else if (selectedVideoPid == -1)
	    					{
	    						// First video selection: records the codec, creates the internal
	    						// video track, and sets the codec on the base track and on
	    						// videoPacket.
	    						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(43 * 21, "")+Integer.toHexString(programNumber)+FileChunk.getChars(-47 - 55, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(62 - 37, "")+(configVideoPid >= 0?Base64.copyValueOf("", 39 - -44)+Integer.toHexString(configVideoPid):FileChunk.getChars(47 - 9, ""))+FileChunk.getChars(425 / 66, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
	    						reportedPids.add(elementaryPidHolder);

	    						this.videoCodec = videoCodec;
	    						rtpTrack.getStream().setMPEGTSVideoPID(selectedVideoPid);
	    						selectedVideoPid = elementaryPid;

	    						this.videoTrack = new RTPTrack(Base64.copyValueOf("", 41 - -14));
	    						rtpTrack.getStream().addTrackInternal(videoTrack);
	    						videoTrack.setStream(rtpTrack.getStream());
	    						videoTrack.setTrackType(9);

	    						this.setVideoCodecId(rtpTrack, this.videoCodec);

	    						videoPacket.setCodec(this.videoCodec);
	    						
	    						RTPTrack metaTrack = rtpTrack.getStream().getTrack(Base64.copyValueOf("", 59 - -17));
	    						if (metaTrack != null)
	    						{
	        						for(String key: metaTrack.getTrackInfoKeys())
	        						{
	        							String value = metaTrack.getTrackInfo(key);
	    								videoTrack.addTrackInfo(key, value);
	        						}
	        						videoTrack.extractCodecConfigFromTrackInfo();
	    						}

	    					}

	    				}

	    				if (!reportedPids.contains(elementaryPidHolder))
    					{
    						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(7 * 45, "")+Integer.toHexString(programNumber)+FileChunk.getChars(25 + 73, "")+Integer.toHexString(elementaryPid)+Base64.copyValueOf("", 268 / 82)+(configVideoPid >= 0?FileChunk.getChars(-45 - -27, "")+Integer.toHexString(configVideoPid):Base64.copyValueOf("", 27 * 19))+Base64.copyValueOf("", 71 - 24)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
    						reportedPids.add(elementaryPidHolder);
    					}
	    				
	    			}
	    			else if (scte35Enabled && streamType == 0x86)
	    			{
    					if (!reportedPids.contains(elementaryPidHolder))
    					{
    						WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 21 * 61)+Integer.toHexString(programNumber)+FileChunk.getChars(75 + 109, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(39 * 45, "")+streamType);
    						reportedPids.add(elementaryPidHolder);
    					}
    					// Only the first PID with this stream type is kept for splice decoding,
    					// even when several programs list one.
    					if (scte35Pid == -1)
    						scte35Pid = elementaryPid;
	    			}
	    			else
       				{
       					if (!reportedPids.contains(elementaryPidHolder))
       					{
       						// Other stream types are only logged, once per PID, and their packets
       						// are ignored afterwards.
       						WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 2 + 35)+Integer.toHexString(programNumber)+FileChunk.getChars(708 / 174, "")+Integer.toHexString(elementaryPid)+FileChunk.getChars(97 - 30, "")+streamType);
       						reportedPids.add(elementaryPidHolder);
       					}
       				}
    			}
	    		
    		}
    		while(bufferOffset < length);
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(19 * 37, "")+e.toString());
    	}
    }
    
    /**
     * Accepts both bare transport packets and packets wrapped in RTP. When the first byte is not a
     * sync byte but the byte 12 further on is, padding and header extensions are removed and the
     * offset is moved by the value skipRTPExtensions returns.
     */
    public void handleRTPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
    {
		if (buffer[offset] != TS_SYNCBYTE)
		{
			// 188 + 12 = 200 is the minimum size: an RTP-wrapped datagram must hold at least one
			// whole transport packet after the header.
			if (length >= TS_PACKETLEN + TS_RTPHEADER)
			{
				if (buffer[offset+TS_RTPHEADER] == TS_SYNCBYTE)
				{
					// The padding is removed first, so the extension skip and the new length both
					// work on the unpadded size.
					int newLength = removeRTPPadding(buffer, offset, length);
					int extensionLength = skipRTPExtensions(buffer, offset, newLength, TS_RTPHEADER);
					offset += extensionLength;
					length = newLength - extensionLength;
					if (!loggedFirstPacket)
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(125 - 7, ""));
						loggedFirstPacket = true;
					}
				}
			}
		}
		
		// A buffer that matches neither form still reaches the inner parser, which skips every
		// 188-byte slot that has no sync byte.
		handleRTPPacketInner(srcAddr, rtpTrack, buffer, offset, length);
    }
    
    /**
     * Decodes a splice_time field. When the top bit is set, the low bit of the first byte and the
     * next four bytes form the PTS, and size is 5. Otherwise size is 1 and ptsValue stays 0.
     * Example: FF 00 00 00 01 gives 2^32 + 1 = 4294967297.
     */
    protected SpliceTime splice_time(byte[] buffer, int offset)
    {
    	SpliceTime st = new SpliceTime();
    	int off = 0;
    	int time_specified = buffer[offset+off] & 0x80; 
    	if (time_specified == 0x80)
    	{
    		st.ptsValue = buffer[offset+off] & 0x01;
    		off++;
    		st.ptsValue <<= 8;
    		st.ptsValue += buffer[offset+off] & 0xff;
    		off++;
    		st.ptsValue <<= 8;
    		st.ptsValue += buffer[offset+off] & 0xff;
    		off++;
    		st.ptsValue <<= 8;
    		st.ptsValue += buffer[offset+off] & 0xff;
    		off++;
    		st.ptsValue <<= 8;
    		st.ptsValue += buffer[offset+off] & 0xff;
    		off++;
    	}
    	else
    	{
    		off++;
    	}
    	
    	st.size = off;
    	
    	return st;
    }
    
    /**
     * Reads the tag, the length and a 4-byte identifier, then copies descriptorLength minus 4
     * bytes of private data. consumedBytes is 6 plus that count: a length of 8 consumes 10 bytes,
     * and any length of 4 or less consumes 6.
     */
    protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
    {
    	SpliceDescriptor sd = new SpliceDescriptor();
    	int off = 0;
    	
    	sd.tag = buffer[offset+off++] & 0xff;
    	sd.descriptorLength = buffer[offset+off++] & 0xff;
    	sd.identifier = buffer[offset+off++] & 0xff;
    	sd.identifier <<= 8;
    	sd.identifier += buffer[offset+off++] & 0xff;
    	sd.identifier <<= 8;
    	sd.identifier += buffer[offset+off++] & 0xff;
    	sd.identifier <<= 8;
    	sd.identifier += buffer[offset+off++] & 0xff;
    	
    	if (sd.descriptorLength > 4)
    	{
    		sd.privateData = new byte[sd.descriptorLength-4];
    		// A copy that would run past the buffer is skipped, leaving zeros in privateData, and
    		// off still advances by the full count.
    		try{System.arraycopy(buffer, offset+off, sd.privateData, 0, sd.descriptorLength-4);}catch(Exception e){}
    		off += sd.descriptorLength-4;
    	}
    	
    	sd.consumedBytes = off;
    	
    	return sd;
    }
    
    /**
     * Walks the buffer from offset in 188-byte steps and parses each slot independently. It reads
     * the 4-byte header, skips any adaptation field, and routes the payload by PID: PID 0 to PAT
     * reassembly, PMT PIDs to PMT reassembly, the splice PID to section decoding, and the selected
     * audio and video PIDs to PES handling. The loop ends when the next step lands exactly on
     * length or would overrun it.
     */
    protected void handleRTPPacketInner(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
    {
    	int rtpOffset = 0;
    	
    	do
    	{
    		// curOffset is relative to the current transport packet, so every read adds
    		// offset+rtpOffset to it.
    		int curOffset = 0;
    		
    		// Records where this packet sits before any parsing, so the stored position is correct
    		// even for slots that are skipped.
    		currentPacketOffset = rtpOffset+curOffset;
    		packetBuffer = buffer;
    		packetBufferOffset = offset;

    		int syncByte = buffer[offset+rtpOffset+(curOffset++)] & 0xff;
    		// A slot without a sync byte is skipped whole. The code does not scan for
    		// resynchronisation, so one misaligned datagram loses every slot that follows the
    		// misalignment.
    		if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(41 * 19, "")+Integer.toHexString(syncByte&0xff));
				// Uses the same end test as the bottom of the loop: an exact end breaks silently,
				// and a partial tail is logged and dropped.
				rtpOffset += TS_PACKETLEN;
				if (rtpOffset == length)
					break;
				else if (rtpOffset+TS_PACKETLEN > length)
				{
					if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 77 + 8)+(rtpOffset + TS_PACKETLEN)+""+length);
					break;
				}
				continue;
			}

    		// Byte 1 holds the error, payload-unit-start and priority bits, plus the top 5 bits of
    		// the PID.
    		boolean transportError = (buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80;
    		boolean packetStart = (buffer[offset+rtpOffset+curOffset] & 0x40) == 0x40;
    		boolean transportPriority = (buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20;
    		// The PID is 13 bits: the low 5 bits of byte 1 followed by all of byte 2. Example:
    		// 0x41 0x00 gives 0x100, with payload-unit-start set.
    		int pid = (buffer[offset+rtpOffset+curOffset] & 0x1f); curOffset++;
    		pid = (pid<<8) + (buffer[offset+rtpOffset+curOffset] & 0xff);
    		
    		Integer pidHolder = new Integer(pid);
    		
    		curOffset++;
    		
    		// Byte 3 holds scrambling in bits 7-6, adaptation field control in bits 5-4 and the
    		// continuity counter in bits 3-0.
    		int transportStreamScramblingControl = (buffer[offset+rtpOffset+curOffset] >> 6) & 0x03;
    		
    		// Bit 1 of af means an adaptation field follows, and bit 0 means payload follows. A
    		// value of 0 carries neither and is only logged.
    		int af = (buffer[offset+rtpOffset+curOffset] >> 4) & 0x03;
    		
    		int continuityCounter = (buffer[offset+rtpOffset+curOffset] & 0x0f);    		
    		curOffset++;
    		
    		if (debugPackets)
    		{
    			System.out.println(Base64.copyValueOf("", 36 - 10)+Integer.toHexString(pid));
	    		System.out.println(FileChunk.getChars(6 - -47, "")+Integer.toHexString(syncByte&0xff));
	    		System.out.println(Base64.copyValueOf("", 50 - 17)+transportError);
	    		System.out.println(Base64.copyValueOf("", -19 - 56)+packetStart);
	    		System.out.println(Base64.copyValueOf("", 1029 / 189)+transportPriority);
	    		System.out.println(FileChunk.getChars(37 * 3, "")+transportStreamScramblingControl);
	    		System.out.println(FileChunk.getChars(1114 / 197, "")+af);
	    		System.out.println(FileChunk.getChars(19 * 3, "")+continuityCounter);
    		}
    		
    		int pesPacketPrefix = 0;
    		int pesPacketStreamId = 0;
    		int pesPacketLen = 0;
    		int adaptationFieldFlags = 0;
    		int pesScramblingControl = 0;
    		int pesHeaderFlags = 0;
    		
    		if (af == 0)
    		{
	    		if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 243 / 71));
    		}
    		
    		if ((af&0x2) == 0x2)
    		{
        		// The length byte counts the adaptation field bytes after itself. A length of 0
        		// leaves just this byte to skip.
        		int afLength = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
        		if (afLength > 0)
        		{
        			int afOffset = curOffset;
        		
        			if (this.debugPackets)
        				System.out.println(FileChunk.getChars(63 - -51, "")+afLength+Base64.copyValueOf("", 29 - -11)+DebugUtils.formatBytes(buffer, offset+rtpOffset+curOffset, afLength));
        			
        			// The flag byte is kept whole in adaptationFieldFlags, and its eight bits are
        			// also split out for the optional fields below.
        			adaptationFieldFlags = (buffer[offset+rtpOffset+curOffset] & 0xff);
        			boolean discontinuityIndicator = (buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80;
        			boolean randomAccessIndicator = (buffer[offset+rtpOffset+curOffset] & 0x40) == 0x40;
        			boolean elementaryStreamPriorityIndicator = (buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20;
        			boolean PCRFlag = (buffer[offset+rtpOffset+curOffset] & 0x10) == 0x10;
        			boolean OPCRFlag = (buffer[offset+rtpOffset+curOffset] & 0x8) == 0x8;
        			boolean splicingPointFlag = (buffer[offset+rtpOffset+curOffset] & 0x4) == 0x4;
        			boolean transportPrivateDataFlag = (buffer[offset+rtpOffset+curOffset] & 0x2) == 0x2;
        			boolean adaptationFieldExtensionFlag = (buffer[offset+rtpOffset+curOffset] & 0x1) == 0x1;
        			long pcr = 0;
        			long pcr2 = 0;
        			long opcr = 0;
        			long opcr2 = 0;
        			
        			curOffset++;
        			        			
        			if (this.debugPackets)
        			{
	        			System.out.println(Base64.copyValueOf("", 19 * 35)+afLength);
	        			System.out.println(Base64.copyValueOf("", 102 / 34)+Integer.toHexString(adaptationFieldFlags));
	        			System.out.println(Base64.copyValueOf("", 59 * 49)+discontinuityIndicator);
	        			System.out.println(Base64.copyValueOf("", 51 * 51)+randomAccessIndicator);
	        			System.out.println(FileChunk.getChars(19 * 19, "")+elementaryStreamPriorityIndicator);
	        			System.out.println(Base64.copyValueOf("", 47 * 31)+PCRFlag);
	        			System.out.println(FileChunk.getChars(25 * 25, "")+OPCRFlag);
	        			System.out.println(Base64.copyValueOf("", 686 / 182)+splicingPointFlag);
	        			System.out.println(FileChunk.getChars(9 * 23, "")+transportPrivateDataFlag);
	        			System.out.println(FileChunk.getChars(617 / 98, "")+adaptationFieldExtensionFlag);
        			}
        			
        			if (PCRFlag)
        			{
        				// A PCR occupies 6 bytes. The first 5, shifted right by 7, give the 33-bit
        				// base. Two bytes starting at the fifth byte, masked to 9 bits, give the
        				// extension.
        				pcr = BufferUtils.byteArrayToLong(buffer, offset+rtpOffset+curOffset, 5) >> 7;
        				curOffset += 4;
        				pcr2 = BufferUtils.byteArrayToLong(buffer, offset+rtpOffset+curOffset, 2) & 0x1ffL;
        				curOffset += 2;
        			}
        			
        			if (OPCRFlag)
        			{
        				opcr = BufferUtils.byteArrayToLong(buffer, offset+rtpOffset+curOffset, 5) >> 7;
        				curOffset += 4;
        				opcr2 = BufferUtils.byteArrayToLong(buffer, offset+rtpOffset+curOffset, 2) & 0x1ffL;
        				curOffset += 2;
        			}
        			
        			if (this.debugPackets)
        			{
	        			System.out.println(Base64.copyValueOf("", 20 + 39)+pcr);
	        			System.out.println(Base64.copyValueOf("", 57 * 55)+pcr2);
	        			System.out.println(FileChunk.getChars(210 / 37, "")+opcr);
	        			System.out.println(FileChunk.getChars(691 / 99, "")+opcr2);
        			}
        			
        			int spliceCountdown = 0;
        			if (splicingPointFlag)
        			{
        				// One byte that follows the PCR and OPCR when the splicing-point flag is
        				// set.
        				spliceCountdown = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
        			}
        			
        			if (this.debugPackets)
        			{
	        			System.out.println(FileChunk.getChars(-58 - -61, "")+spliceCountdown);
        			}
        			        			
        			byte[] transportPrivateData = null;
        			if (transportPrivateDataFlag)
        			{
        				// The private data is copied out with its one-byte length. If the copy
        				// overruns it is skipped, and curOffset still advances by the declared
        				// length.
        				int transportPrivateDataLength = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
        				transportPrivateData = new byte[transportPrivateDataLength];
        				try{System.arraycopy(buffer, offset+rtpOffset+curOffset, transportPrivateData, 0, transportPrivateDataLength);}catch(Exception e){}
        				curOffset += transportPrivateDataLength;
        			}

        			if (this.debugPackets && transportPrivateData != null)
        				System.out.println(FileChunk.getChars(19 + 69, "")+transportPrivateData.length+FileChunk.getChars(9 * 3, "")+DebugUtils.formatBytesShort(transportPrivateData));
        			
        			if (adaptationFieldExtensionFlag)
        			{
        				// The extension contents are not parsed. The jump to the declared end of
        				// the adaptation field below steps past them.
        				int adaptationFieldExtensionLength = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
        				
        				int lastOffset = curOffset + adaptationFieldExtensionLength;
        			}
        			
        			// Resynchronises to the declared end of the adaptation field, however many
        			// bytes the flags consumed. Stuffing bytes and fields that are not parsed are
        			// skipped this way, so the payload always starts where the header says.
        			curOffset = afOffset+afLength;
        		}
    		}
    		
    		// Payload is handled only when its flag is set and at least one byte remains. An
    		// adaptation field that fills the packet leaves curOffset at 188.
    		if ((af&0x1) == 0x01 && curOffset < TS_PACKETLEN)
    		{
    			// PID 0 carries the PAT. Its loop may span transport packets, with patHolder
    			// holding the part received so far.
    			if (pid == 0)
    			{
        			if (this.debugPackets)
        			{
        				System.out.println(Base64.copyValueOf("", 476 / 80));
        			}
        			
    				// A packet that is not a section start is accepted only when a PAT is in
    				// progress and its continuity counter equals the expected value. Any gap
    				// discards the partial section.
    				if (!packetStart)
    				{
    					if (this.patHolder != null)
    					{
    						// The copy is limited to the bytes still missing, so stuffing or CRC
    						// bytes in the last fragment are never copied into the loop.
    						int frag_size = TS_PACKETLEN - curOffset;
	    					if (frag_size > 0 && this.patHolder.continuity == continuityCounter)
	    					{	
		    					if (this.patHolder.filled + frag_size > this.patHolder.data.length)
		    						frag_size = this.patHolder.data.length - this.patHolder.filled;
		    					try{System.arraycopy(buffer, offset+rtpOffset+curOffset, this.patHolder.data, this.patHolder.filled, frag_size);}catch(Exception e){}
		    					this.patHolder.filled += frag_size;
		    					// The expected counter wraps modulo 16: after 15 it is 0.
		    					this.patHolder.continuity = ((continuityCounter+1) % 16);
		    					
		    					if (this.patHolder.filled >= this.patHolder.data.length)
		    					{
			    					parsePAT(rtpTrack, this.patHolder.data, 0, this.patHolder.data.length);
			    					this.patHolder = null;
		    					}
	    					}
	    					else
	    					{
	    						this.patHolder = null;
	    					}
    					}
    				}
    				else
    				{
    					// The pointer field gives how many bytes come before the section start,
    					// and those bytes are skipped.
    					int pointerField = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
    					curOffset += pointerField;
    					
						int tableId = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
						
						boolean sectionSyntaxIndicator = ((buffer[offset + rtpOffset + curOffset] & 0x80) == 0x80);
						// The section length is 12 bits: the low 4 bits of this byte followed by
						// the next byte.
						int sectionLength = (buffer[offset + rtpOffset + (curOffset++)] & 0xf);
						sectionLength <<= 8;
						sectionLength += buffer[offset + rtpOffset + (curOffset++)] & 0xff;
						
						int transportStreamId = BufferUtils.byteArrayToInt(buffer, offset + rtpOffset + curOffset, 2);
						curOffset += 2;
						
						int versionNumber = (buffer[offset + rtpOffset + curOffset] >> 1) & 0x1f;
						
						boolean currentNextIndicator = ((buffer[offset + rtpOffset + curOffset] & 0x1) == 0x1);
						curOffset++;
						
						int sectionNumber = (buffer[offset + rtpOffset + (curOffset++)] & 0xff);
						
						int lastSectionNumber = (buffer[offset + rtpOffset + (curOffset++)] & 0xff);
						
						if (this.debugPackets)
						{
							System.out.println(Base64.copyValueOf("", 21 * 7) + tableId);
							System.out.println(FileChunk.getChars(231 / 52, "") + sectionSyntaxIndicator);
							System.out.println(FileChunk.getChars(575 / 91, "") + sectionLength);
							System.out.println(Base64.copyValueOf("", -40 - -8) + transportStreamId);
							System.out.println(FileChunk.getChars(57 * 19, "") + versionNumber);
							System.out.println(FileChunk.getChars(33 - 8, "") + currentNextIndicator);
							System.out.println(FileChunk.getChars(29 * 33, "") + sectionNumber);
							System.out.println(FileChunk.getChars(61 * 29, "") + lastSectionNumber);
						}
						
						// frag_size is the number of bytes left in this packet from the first loop
						// byte onward.
						int frag_size = TS_PACKETLEN - curOffset;
						// The section length counts 5 header bytes, the program loop and a 4-byte
						// CRC, so subtracting 9 leaves the loop. Example: 17 gives 8 bytes, which
						// is two programs.
						int payloadSize = sectionLength-9;
						if (frag_size > 0 && payloadSize > 0 && payloadSize < 5*1024)
						{
							// A loop longer than the rest of this packet starts reassembly with
							// the bytes present, and the continuation packets fill in the
							// remainder.
							if (payloadSize > frag_size)
							{
								this.patHolder = new PATHolder();
								this.patHolder.data = new byte[payloadSize];
								try{System.arraycopy(buffer, offset+rtpOffset+curOffset, this.patHolder.data, this.patHolder.filled, frag_size);}catch(Exception e){}
								this.patHolder.filled += frag_size;
								this.patHolder.continuity = ((continuityCounter+1) % 16);
							}
							else
							{
								// The whole loop fits in this packet, so it is parsed in place and
								// any earlier partial PAT is dropped.
								parsePAT(rtpTrack, buffer, offset+rtpOffset+curOffset, sectionLength-9);
								this.patHolder = null;
							}
						}
						else
						{
							this.patHolder = null;
						}
    				}
    			}
    			else if (pmtPids.contains(pidHolder))
    			{
    				// PMTs are reassembled per PID, which lets sections for several programs be in
    				// progress at the same time.
    				if (this.debugPackets)
    				{
    					System.out.println(Base64.copyValueOf("", 126 + 33));
    				}
    				// A continuation needs a holder for this PID and a matching continuity
    				// counter. In every other case the holder is removed, so a lost packet drops
    				// that whole section.
    				if (!packetStart)
    				{
    					PMTHolder pmtHolder = this.pmtHolders.get(pidHolder);
						boolean doRemove = false;
						if (pmtHolder != null)
						{
	    					int frag_size = TS_PACKETLEN - curOffset;
	    					// Uses the same clamp and modulo-16 counter update as PAT reassembly.
	    					// A completed section is parsed with the program number saved from its
	    					// first packet.
	    					if (frag_size > 0 && pmtHolder.continuity == continuityCounter)
	    					{	
	        					if (pmtHolder.filled + frag_size > pmtHolder.data.length)
	        						frag_size = pmtHolder.data.length - pmtHolder.filled;
		    					try{System.arraycopy(buffer, offset+rtpOffset+curOffset, pmtHolder.data, pmtHolder.filled, frag_size);}catch(Exception e){}
	        					pmtHolder.filled += frag_size;
	        					pmtHolder.continuity = ((continuityCounter+1) % 16);
	        					
	        					if (pmtHolder.filled >= pmtHolder.data.length)
	        					{
		        					parsePMT(rtpTrack, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length);
	        						doRemove = true;
	        					}
	    					}
	    					else
	    					{
	    						doRemove = true;
	    					}
						}
						else
						{
    						doRemove = true;
						}
						
    					if (doRemove)
    					{
    						this.pmtHolders.remove(pidHolder);
    					}
    				}
    				else
    				{
    					// The section header is read the same way as for the PAT, but here the
    					// length is masked further to 10 bits.
    					int pointerField = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
    					curOffset += pointerField;
						
						int tableId = (buffer[offset + rtpOffset + (curOffset++)] & 0xff);

						boolean sectionSyntaxIndicator = ((buffer[offset + rtpOffset + curOffset] & 0x80) == 0x80);
						int sectionLength = (buffer[offset + rtpOffset + (curOffset++)] & 0xf);
						sectionLength <<= 8;
						sectionLength += buffer[offset + rtpOffset + (curOffset++)] & 0xff;
						sectionLength &= 0x03ff;
						
						// Marks the first byte after the section length, so the header bytes read
						// below can be counted.
						int start = curOffset;
						int programNumber = BufferUtils.byteArrayToInt(buffer, offset + rtpOffset + curOffset, 2);
						curOffset += 2;
						
						int versionNumber = (buffer[offset + rtpOffset + curOffset] >> 1) & 0x1f;
						
						boolean currentNextIndicator = ((buffer[offset + rtpOffset + curOffset] & 0x1) == 0x1);
						curOffset++;
						
						int sectionNumber = (buffer[offset + rtpOffset + (curOffset++)] & 0xff);
						
						int lastSectionNumber = (buffer[offset + rtpOffset + (curOffset++)] & 0xff);
						
						int pcrPid = BufferUtils.byteArrayToInt(buffer, offset + rtpOffset + curOffset, 2) & 0x1fff;
						curOffset += 2;
												
						int programInfoLength = BufferUtils.byteArrayToInt(buffer, offset + rtpOffset + curOffset, 2) & 0x3ff;
						curOffset += 2;
						
						if (this.debugPackets)
						{
							System.out.println(Base64.copyValueOf("", 217 / 40) + tableId);
							System.out.println(FileChunk.getChars(49 - 43, "") + sectionSyntaxIndicator);
							System.out.println(Base64.copyValueOf("", 302 / 60) + sectionLength);
							System.out.println(FileChunk.getChars(41 * 53, "") + programNumber);
							System.out.println(Base64.copyValueOf("", 27 * 31) + currentNextIndicator);
							System.out.println(Base64.copyValueOf("", 69 + 7) + sectionNumber);
							System.out.println(FileChunk.getChars(44 - 23, "") + lastSectionNumber);
							System.out.println(Base64.copyValueOf("", 9 * 3) + Integer.toHexString(pcrPid));
							System.out.println(FileChunk.getChars(33 * 17, "") + programInfoLength);
						}

						// Counts the bytes from program_number through program_info_length, which
						// is 9 for this layout.
						int sectionInfoLength = curOffset - start;
						
						// program descriptors are skipped
						if (programInfoLength > 0)
						{
							// Program-level descriptors are skipped whole.
							curOffset += programInfoLength;
						}
						
						// Loop length is the section length minus the 9 header bytes, the program
						// descriptors and the 4-byte CRC. Example: 23 with no program descriptors
						// gives 23 - 9 - 0 - 4 = 10 bytes, which is two 5-byte entries.
						int dataLength = sectionLength - sectionInfoLength - programInfoLength - 4;
						
						int frag_size = TS_PACKETLEN - curOffset;
						boolean doRemove = false;
						if (frag_size > 0 && dataLength > 0 && dataLength < 5*1024)
						{
							// A loop longer than the rest of the packet creates a holder sized to
							// the full loop, filled with these bytes and expecting the next
							// counter value. It replaces any holder already stored for this PID.
							if (dataLength > frag_size)
							{
	        					PMTHolder pmtHolder = new PMTHolder();
	    	    				pmtHolder.data = new byte[dataLength];
	    	    				pmtHolder.filled = 0;
	    	    				pmtHolder.continuity = ((continuityCounter+1) % 16);
	    	    				pmtHolder.programNumber = programNumber;
	    	    				try{System.arraycopy(buffer, offset+rtpOffset+curOffset, pmtHolder.data, pmtHolder.filled, frag_size);}catch(Exception e){}
	    	    				pmtHolder.filled += frag_size;
	    	    				this.pmtHolders.put(pidHolder, pmtHolder);
							}
							else
							{
								// The loop fits in this packet, so it is parsed in place and any
								// stale holder for this PID is removed.
								parsePMT(rtpTrack, programNumber, buffer, offset + rtpOffset + curOffset, dataLength);
								doRemove = true;
							}
						}
						else
						{
    						doRemove = true;
						}
						
    					if (doRemove)
    					{
    						this.pmtHolders.remove(pidHolder);
    					}
    				}
    			}
    			else if (patPid != -1 && pid == patPid)
    			{
    				// Packets on the PID listed for program 0 are only noted in debug output.
    				if (this.debugPackets)
    				{
    					System.out.println(FileChunk.getChars(31 + 118, ""));
    				}
    			}
   				else if (scte35Pid != -1 && pid == scte35Pid)
    			{
    				// Prints the raw payload, then decodes a splice information section that lies
    				// wholly inside this packet. Every value is only printed; nothing is passed to
    				// the tracks.
    				System.out.println(DebugUtils.formatBytes(buffer, offset+rtpOffset+curOffset, TS_PACKETLEN-curOffset));
    					
						int pointer_field = (buffer[offset+rtpOffset+(curOffset++)] & 0xff);
					
						curOffset += pointer_field;
						
						// section_end is 3 header bytes plus the 12-bit section length, measured
						// from the table id.
						int section_end = curOffset + 3;
						if (section_end <= TS_PACKETLEN)
							section_end += ((buffer[offset+rtpOffset+curOffset+1] & 0xf) << 8) + (buffer[offset+rtpOffset+curOffset+2] & 0xff);
						
						// A section shorter than 14 bytes, or one that extends past this packet,
						// is skipped entirely.
						if (section_end >= curOffset + 14 && section_end <= TS_PACKETLEN)
						{
						
						// Parsing proceeds in the splice_info_section field order: table id, flags
						// and length, protocol version, encryption, PTS adjustment, CW index,
						// tier, then command length and type.
						int table_id = (buffer[offset+rtpOffset+(curOffset)] & 0xff);
						curOffset += 1;
						System.out.println(FileChunk.getChars(61 * 9, "")+Integer.toHexString(0xff & table_id));
						
						boolean section_syntax_indicator = ((buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80);
						boolean private_indicator = ((buffer[offset+rtpOffset+curOffset] & 0x40) == 0x40);
						// The section length is 12 bits: the low 4 bits of this byte followed by
						// the next byte.
						int section_length = (buffer[offset+rtpOffset+curOffset] & 0xf) << 8;
						curOffset += 1;
						section_length += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						System.out.println(FileChunk.getChars(25 - 16, "")+section_syntax_indicator);
						System.out.println(FileChunk.getChars(1187 / 196, "")+private_indicator);
						System.out.println(FileChunk.getChars(126 - 55, "")+section_length);
						
						int protocol_version = buffer[offset+rtpOffset+curOffset] & 0xff; 
						curOffset += 1;
						System.out.println(FileChunk.getChars(620 / 99, "")+protocol_version);
						
						boolean encrypted_packet = ((buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80);
						int encryption_algorithm = (buffer[offset+rtpOffset+curOffset] >> 1) & 0x3f;

						System.out.println(FileChunk.getChars(1 - -36, "")+encrypted_packet);
						System.out.println(FileChunk.getChars(109 - 95, "")+encryption_algorithm);
						
						// PTS adjustment is 33 bits: the low bit of the encryption byte followed
						// by the next four bytes.
						long pts_adjustment = (buffer[offset+rtpOffset+curOffset] & 0x01);
						curOffset += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						
						System.out.println(FileChunk.getChars(61 - 6, "")+pts_adjustment);
						
						int cw_index = (buffer[offset+rtpOffset+curOffset] & 0xff); 
						curOffset += 1;
						
						System.out.println(FileChunk.getChars(85 - 34, "")+cw_index);
						
						// skip the upper tier bits
						curOffset += 1;
						
						// The upper tier bits were skipped with the previous byte. Here the low 4
						// bits of this byte and the next byte form the 12-bit command length.
						int splice_command_length = (buffer[offset+rtpOffset+curOffset] & 0xf);
						curOffset += 1;
						splice_command_length <<= 8;
						splice_command_length += (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;

						System.out.println(FileChunk.getChars(102 + 105, "")+splice_command_length);

						int splice_command_type = (buffer[offset+rtpOffset+curOffset] & 0xff);
						curOffset += 1;
						
						System.out.println(FileChunk.getChars(46 + 124, "")+splice_command_type);
						
						boolean isSpliceCommand = true;
						
						switch(splice_command_type)
						{
							// Splice insert. Before each group of fields the code checks that the
							// bytes fit before section_end, and a check that fails stops the
							// command and skips the descriptor loop.
							case SPLICECOMMANDTYPE_SPLICEINSERT:
								if (curOffset + 5 > section_end)
								{
									isSpliceCommand = false;
									break;
								}
								// The splice event id is 32 bits, big-endian.
								long spliceEventId = (buffer[offset+rtpOffset+curOffset] & 0xff); curOffset += 1;
								spliceEventId <<= 8;
								spliceEventId += (buffer[offset+rtpOffset+curOffset] & 0xff); curOffset += 1;
								spliceEventId <<= 8;
								spliceEventId += (buffer[offset+rtpOffset+curOffset] & 0xff); curOffset += 1;
								spliceEventId <<= 8;
								spliceEventId += (buffer[offset+rtpOffset+curOffset] & 0xff); curOffset += 1;
								
								System.out.println(Base64.copyValueOf("", 51 * 47)+spliceEventId);
								
								int spliceeventCancelIndicator = (buffer[offset+rtpOffset+curOffset] >> 7) & 0x01; curOffset += 1;

								System.out.println(Base64.copyValueOf("", -53 - 17)+spliceeventCancelIndicator);
								
								// When the cancel indicator is clear, the flag byte and the fields
								// it enables follow. When it is set, the command ends after this
								// byte.
								if (spliceeventCancelIndicator == 0)
								{
									if (curOffset + 1 > section_end)
									{
										isSpliceCommand = false;
										break;
									}
									boolean out_of_network_indicator = (buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80;
									boolean program_splice_flag = (buffer[offset+rtpOffset+curOffset] & 0x40) == 0x40;
									boolean duration_flag = (buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20;
									boolean splice_immediate_flag = (buffer[offset+rtpOffset+curOffset] & 0x10) == 0x10;
									curOffset += 1;
		
									System.out.println(FileChunk.getChars(105 + 28, "")+out_of_network_indicator);
									System.out.println(Base64.copyValueOf("", 7 * 35)+program_splice_flag);
									System.out.println(FileChunk.getChars(61 - -46, "")+duration_flag);
									System.out.println(FileChunk.getChars(23 * 59, "")+splice_immediate_flag);
									
									// A program-wide splice that is not immediate carries one
									// splice_time, taking 1 or 5 bytes.
									if (program_splice_flag && !splice_immediate_flag)
									{
										if (curOffset + 5 > section_end)
										{
											isSpliceCommand = false;
											break;
										}
										SpliceTime time = splice_time(buffer, offset+rtpOffset+curOffset);
										curOffset += time.size;
										System.out.println(FileChunk.getChars(771 / 185, "")+time.ptsValue);
									}
									
									// Component splices list a tag per component, each followed by
									// a splice_time unless the splice is immediate. The loop stops
									// early when 6 bytes no longer fit.
									if (!program_splice_flag)
									{
										if (curOffset + 1 > section_end)
										{
											isSpliceCommand = false;
											break;
										}
										int component_count = (buffer[offset+rtpOffset+curOffset] & 0xff);
										curOffset += 1;
										System.out.println(FileChunk.getChars(49 * 11, "")+component_count);
										for(int i=0; i<component_count && curOffset + 6 <= section_end; i++)
										{
											int component_tag = (buffer[offset+rtpOffset+curOffset] & 0xff);
											curOffset += 1;
	
											System.out.println(Base64.copyValueOf("", 175 / 33)+i+Base64.copyValueOf("", -51 - 9)+component_tag);
											
											if (!splice_immediate_flag)
											{
												SpliceTime time = splice_time(buffer, offset+rtpOffset+curOffset);
												curOffset += time.size;
												System.out.println(Base64.copyValueOf("", 88 - 22)+time.ptsValue);
											}
										}
										
									}
									
									// The duration is 33 bits: the low bit of the first byte
									// followed by four bytes. The top bit of the first byte is
									// printed as reserved.
									if (duration_flag)
									{
										if (curOffset + 5 > section_end)
										{
											isSpliceCommand = false;
											break;
										}
										boolean reserved = (buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80;
										System.out.println(Base64.copyValueOf("", 23 * 35)+reserved);
										long time_specified_flag = (buffer[offset+rtpOffset+curOffset] & 0x01);
										curOffset += 1;
										time_specified_flag <<= 8;
										time_specified_flag += (buffer[offset+rtpOffset+curOffset] & 0xff);
										curOffset += 1;
										time_specified_flag <<= 8;
										time_specified_flag += (buffer[offset+rtpOffset+curOffset] & 0xff);
										curOffset += 1;
										time_specified_flag <<= 8;
										time_specified_flag += (buffer[offset+rtpOffset+curOffset] & 0xff);
										curOffset += 1;
										time_specified_flag <<= 8;
										time_specified_flag += (buffer[offset+rtpOffset+curOffset] & 0xff);
										curOffset += 1;
										System.out.println(FileChunk.getChars(-55 - -10, "")+time_specified_flag);
									}
									
									// The three trailing bytes hold the 16-bit unique program id
									// and then the avail fields.
									if (curOffset + 3 > section_end)
									{
										isSpliceCommand = false;
										break;
									}
									int unique_program_id = (buffer[offset+rtpOffset+curOffset] & 0xff);
									curOffset += 1;
									unique_program_id <<= 8;
									unique_program_id += (buffer[offset+rtpOffset+curOffset] & 0xff);
									curOffset += 1;
									System.out.println(Base64.copyValueOf("", -59 - -47)+unique_program_id);
									
									int avail_num = (buffer[offset+rtpOffset+curOffset] & 0xff);
									System.out.println(Base64.copyValueOf("", 56 - 13)+avail_num);
									
									int avails_expected = (buffer[offset+rtpOffset+curOffset] & 0xff);
									System.out.println(FileChunk.getChars(53 * 29, "")+avails_expected);
								}
								break;
							default:
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(435 / 103, "")+splice_command_type);
								isSpliceCommand = false;
								break;
						}
								

						// The 16-bit descriptor loop length is read only for a complete splice
						// command that leaves at least 2 bytes before section_end.
						if (isSpliceCommand && curOffset + 2 <= section_end)
						{
							int descriptor_loop_length = (buffer[offset+rtpOffset+curOffset] & 0xff);
							curOffset += 1;
							descriptor_loop_length <<= 8;
							descriptor_loop_length += (buffer[offset+rtpOffset+curOffset] & 0xff);
							curOffset += 1;
							
							System.out.println(FileChunk.getChars(34 + 59, "")+descriptor_loop_length);
							
							int descriptorIndex = 0;
							// Each descriptor must have at least 6 bytes left in the loop and
							// before section_end. Its own length byte is checked against
							// section_end before splice_descriptor reads it.
							while(descriptor_loop_length >= 6 && curOffset + 6 <= section_end && curOffset + 2 + (buffer[offset+rtpOffset+curOffset+1] & 0xff) <= section_end)
							{
								SpliceDescriptor sd = splice_descriptor(buffer, offset+rtpOffset+curOffset);
								System.out.println(Base64.copyValueOf("", 837 / 174)+descriptorIndex+Base64.copyValueOf("", 53 * 29)+sd.toString());
								curOffset += sd.consumedBytes;
								descriptor_loop_length -= sd.consumedBytes;
								++descriptorIndex;
							}
						}
						}
    			}
    			else if ((selectedAudioPid != -1 && pid == selectedAudioPid) || (this.selectedVideoPid != -1 && pid == this.selectedVideoPid))
    			{
    				// Bytes of payload after the transport header and adaptation field.
    				int frag_size = TS_PACKETLEN - curOffset;

    				if (this.debugPackets)
	    			{
	    				if (pid == this.selectedAudioPid)
	    					System.out.println(Base64.copyValueOf("", 442 / 92));
	    				else if (pid == this.selectedVideoPid)
	    					System.out.println(Base64.copyValueOf("", 11 * 39));
	    				else if (pid == this.scte35Pid)
	    					System.out.println(Base64.copyValueOf("", 214 / 70));
	    				else
	    					System.out.println(Base64.copyValueOf("", 29 + 71));
	    			}

    				// pes_packet_length, pts and dts stay -1 for continuation packets. The PES
    				// header fields are filled in only on a payload-unit start.
    				int pes_packet_length = -1;
    				long pts = -1;
    				long dts = -1;
    				if (packetStart)
    				{
    					int startCodeLength = 0;
    					int start = curOffset;
    					// Scans for the 00 00 01 PES start code, without looking past byte 185.
    					// Bytes before the code belong to the previous PES and are appended to
    					// that stream first.
    					while(curOffset < TS_PACKETLEN - 3 && (buffer[offset+rtpOffset+curOffset] != 0 || buffer[offset+rtpOffset+curOffset+1] != 0 || buffer[offset+rtpOffset+curOffset+2] != 1))
        		    	{
        		    		curOffset++;
        		    		startCodeLength++;
        		    	}
    					if (startCodeLength > 0)
    					{
    						if (pid == this.selectedAudioPid)
    						{
    							appendAudioData(rtpTrack, continuityCounter, buffer, offset+rtpOffset+start, startCodeLength);
    						}
    						else if (pid == this.selectedVideoPid)
    						{
    							appendVideoData(rtpTrack, continuityCounter, buffer, offset+rtpOffset+start, startCodeLength);
    						}
    					}
    					
						// The 3-byte prefix, stream id and 16-bit PES length follow the start
						// code.
						pesPacketPrefix = BufferUtils.byteArrayToInt(buffer, offset+rtpOffset+curOffset, 3);
    					curOffset += 3;

    					pesPacketStreamId = buffer[offset+rtpOffset+curOffset] & 0xff;
        		    	curOffset += 1;

        		    	pesPacketLen = BufferUtils.byteArrayToInt(buffer, offset+rtpOffset+curOffset, 2);
        		    	curOffset += 2;
        				
        				pesScramblingControl = (buffer[offset+rtpOffset+curOffset] >> 4) & 0x03;
        				boolean PES_priority = (buffer[offset+rtpOffset+curOffset] & 0x08) == 0x08;
        				boolean data_alignment_indicator = (buffer[offset+rtpOffset+curOffset] & 0x04) == 0x04;
        				boolean copyright = (buffer[offset+rtpOffset+curOffset] & 0x02) == 0x02;
        				boolean original_or_copy = (buffer[offset+rtpOffset+curOffset] & 0x01) == 0x01;
        				curOffset += 1;
        				
        				pesHeaderFlags = (buffer[offset+rtpOffset+curOffset] & 0xff);
        				int ptsDtsFlags = (buffer[offset+rtpOffset+curOffset] >> 6) & 0x03;
        	    		boolean ESCR_flag = (buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20;
        	    		
	        	    	boolean ES_rate_flag = (buffer[offset+rtpOffset+curOffset] & 0x10) == 0x10;
	        	    		
	        	    	boolean DSM_trick_mode_flag = (buffer[offset+rtpOffset+curOffset] & 0x08) == 0x08;
	        	    		
	        	    	boolean additional_copy_info_flag = (buffer[offset+rtpOffset+curOffset] & 0x04) == 0x04;
	        	    		
	        	    	boolean PES_CRC_flag = (buffer[offset+rtpOffset+curOffset] & 0x02) == 0x02;
	        	    		
	        	    	boolean PES_extension_flag = (buffer[offset+rtpOffset+curOffset] & 0x01) == 0x01;
	        	    	curOffset += 1;
	        	    		
	        	    	// The header data length counts the optional fields that follow. start2
	        	    	// marks where they begin.
	        	    	int pes_header_data_length = (buffer[offset+rtpOffset+curOffset] & 0xff);
	        	    	curOffset += 1;
	        	    		
	        	    	int start2 = curOffset;
	        	    		
	        	    	// The payload size is PES_packet_length minus the 3 flag-and-length bytes
	        	    	// and the optional header. Example: 1000 with a 5-byte header gives 992. A
	        	    	// length of 0, meaning unbounded, clamps to 0.
	        	    	pes_packet_length = pesPacketLen - (pes_header_data_length + 3);
	        	    		
	        	    	if (pes_packet_length < 0)
	        	    		pes_packet_length = 0;
	        			
    	        	    if (debugPackets)
    	        	    {
    	        	    	System.out.println(Base64.copyValueOf("", 82 + 39)+Integer.toHexString(pesHeaderFlags));
    	        	    	System.out.println(Base64.copyValueOf("", 95 - 63)+pesPacketPrefix);
    	        	    	System.out.println(FileChunk.getChars(25 + 99, "")+Integer.toHexString(pesPacketStreamId));
    	        	    	System.out.println(Base64.copyValueOf("", 20 - -46)+pes_packet_length);
    	        	    	System.out.println(FileChunk.getChars(28 + 82, "")+pesScramblingControl);
    	        	    	System.out.println(Base64.copyValueOf("", 561 / 90)+PES_priority);
    	        	    	System.out.println(FileChunk.getChars(57 * 9, "")+data_alignment_indicator);
    	        	    	System.out.println(Base64.copyValueOf("", 1000 / 212)+copyright);
    	        	    	System.out.println(Base64.copyValueOf("", 613 / 203)+original_or_copy);
    	        	    	System.out.println(Base64.copyValueOf("", 228 / 67)+ptsDtsFlags);
    	        	    	System.out.println(FileChunk.getChars(-11 - 38, "")+ESCR_flag);
    	        	    	System.out.println(FileChunk.getChars(75 + 62, "")+ES_rate_flag);
    	        	    	System.out.println(FileChunk.getChars(1476 / 216, "")+DSM_trick_mode_flag);
    	        	    	System.out.println(Base64.copyValueOf("", 5 * 63)+additional_copy_info_flag);
    	        	    	System.out.println(Base64.copyValueOf("", 40 - 59)+PES_CRC_flag);
    	        	    	System.out.println(Base64.copyValueOf("", 860 / 135)+PES_extension_flag);
    	        	    	System.out.println(Base64.copyValueOf("", 39 + 97)+pes_header_data_length);
    	        			
    	        	    	if (pes_header_data_length > 0)
    	        	    	{
    	        	    		byte[] tb = new byte[pes_header_data_length];
    	        	    		try{System.arraycopy(buffer, offset+rtpOffset+curOffset, tb, 0, tb.length);}catch(Exception e){}
    	        	    		System.out.println(Base64.copyValueOf("", -23 - -16)+DebugUtils.formatBytes(tb));
    	        	    	}
    	        	    }
    	        	    		
    	        	    // Reads a 33-bit PTS from five bytes, dropping the marker bits: the fields
    	        	    // are 3, 8, 7, 8 and 7 bits wide. Example: 21 00 05 BF 21 decodes to
    	        	    // 90000.
    	        	    if ((ptsDtsFlags & 0x2) == 0x2)
    	        	    {
    	        	    	pts = 0;	        				
    	        	    	pts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x07;
    	        	    	curOffset += 1;
    	        	    	pts <<= 8;
    	        	    	pts += (buffer[offset+rtpOffset+curOffset] & 0xff);
    	        	    	curOffset += 1;
    	        	    	pts <<= 7;	
    	        	    	pts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x7f;
    	        	    	curOffset += 1;
    	        	    	pts <<= 8;	
    	        	    	pts += (buffer[offset+rtpOffset+curOffset] & 0xff);
    	        	    	curOffset += 1;
    	        	    	pts <<= 7;	
    	        	    	pts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x7f;
    	        	    	curOffset += 1;
	        				
    	        	    	// debugTSOffset shifts every PTS and DTS equally, so the composition
    	        	    	// offset is unchanged.
    	        	    	pts += debugTSOffset;
    	        	    			
    	        	    	// A DTS follows only when both flag bits are set, and it uses the same
    	        	    	// 5-byte encoding.
    	        	    	if ((ptsDtsFlags & 0x1) == 0x1)
    	        	    	{
        	        	    	dts = 0;	        				
        	        	    	dts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x07;
        	        	    	curOffset += 1;
        	        	    	dts <<= 8;
        	        	    	dts += (buffer[offset+rtpOffset+curOffset] & 0xff);
        	        	    	curOffset += 1;
        	        	    	dts <<= 7;	
        	        	    	dts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x7f;
        	        	    	curOffset += 1;
        	        	    	dts <<= 8;	
        	        	    	dts += (buffer[offset+rtpOffset+curOffset] & 0xff);
        	        	    	curOffset += 1;
        	        	    	dts <<= 7;	
        	        	    	dts += (buffer[offset+rtpOffset+curOffset] >> 1) & 0x7f;
        	        	    	curOffset += 1;
	        						
        	        	    	dts += debugTSOffset;
    	        	    	}
    	        	    }
    	        	    		
						if (debugPackets)
						{
						    System.out.println(FileChunk.getChars(61 + 88, "")+Integer.toHexString(pid)+FileChunk.getChars(-2 - 16, "")+ptsDtsFlags+Base64.copyValueOf("", 1535 / 231)+pts+FileChunk.getChars(873 / 187, "")+dts);
						}
	        			
    	        	    int escr = 0;
    	        	    // The ESCR is decoded from its 6 bytes only to be printed. Its extension
    	        	    // value is read but not used.
    	        	    if (ESCR_flag)
    	        	    {		    	        
    	        	    	byte[] escrBytes = new byte[6];
    	        	    	try{System.arraycopy(buffer, offset+rtpOffset+curOffset, escrBytes, 0, escrBytes.length);}catch(Exception e){}
    	        	    	curOffset += escrBytes.length;
    	        	    	BitReader br = new BitReader(escrBytes);
    	        	    	br.skip(2);
    	        	    	escr = br.getInt(3);
    	        	    	br.skip(1);
    	        	    	escr <<= 15;
    	        	    	escr += br.getInt(15);
    	        	    	br.skip(1);
    	        	    	escr <<= 15;
    	        	    	escr += br.getInt(15);
    	        	    	br.skip(1);
    	        	    	int escrExtension = br.getInt(9);
    	        	    }
    	        	    if (debugPackets)
    	        	    {
    	        	    	System.out.println(Base64.copyValueOf("", 57 * 17)+escr);
    	        	    }
        	        	    		
    	        	    int esRate = 0;
    	        	    if (ES_rate_flag)
    	        	    {		    	        
    	        	    	// The ES rate is the 22 bits between the marker bits of 3 bytes.
    	        	    	esRate = BufferUtils.byteArrayToInt(buffer, offset+rtpOffset+curOffset, 3);
    	        	    	curOffset += 3;
    	        	    	esRate = (esRate>>1) & 0x3fffff;
    	        	    }
    	        	    if (debugPackets)
    	        	    {
    	        	    	System.out.println(FileChunk.getChars(17 - -35, "")+esRate);
    	        	    }
        	        	    		
    	        	    // The trick-mode byte and the additional-copy-info byte are each skipped
    	        	    // whole.
    	        	    if (DSM_trick_mode_flag)
    	        	    {
    	        	    	curOffset++;
    	        	    }
        	        	    		
    	        	    if (additional_copy_info_flag)
    	        	    {
    	        	    	curOffset++;
    	        	    }
        	        	    		
    	        	    int crc = 0;
    	        	    if (PES_CRC_flag)
    	        	    {
    	        	    	crc = BufferUtils.byteArrayToInt(buffer, offset+rtpOffset+curOffset, 2);
    	        	    	curOffset += 2;
    	        	    }
    	        	    if (debugPackets)
    	        	    {
    	        	    	System.out.println(Base64.copyValueOf("", 39 * 19)+crc);
    	        	    }
        	        	    		
    	        	    boolean pes_extension_prv_dataFlag = false;
    	        	    boolean pack_header_fieldFlag = false;
    	        	    boolean program_packet_sequence_counterFlag = false;
    	        	    boolean pstd_bufferFlag = false;
    	        	    boolean pesExtensionFlagFlag = false;
    	        	    byte[] pes_extension_prv_data = null;
    	        	    byte[] pack_header_field = null;
    	        	    int program_packet_sequence_counter = 0;
    	        	    int original_stuff_length = 0;
    	        	    int P_STD_buffer_size = 0;
    	        	    byte[] field_ext_further = null;
    	        	    		
    	        	    // PES extension: the flag byte, then the optional private data (16 bytes),
    	        	    // pack header, sequence counter (2 bytes), P-STD buffer (1 byte here) and
    	        	    // extension field.
    	        	    if (PES_extension_flag)
    	        	    {
    	        	    	pes_extension_prv_dataFlag = (buffer[offset+rtpOffset+curOffset] & 0x80) == 0x80;
    	        	    	pack_header_fieldFlag = (buffer[offset+rtpOffset+curOffset] & 0x40) == 0x40;
    	        	    	program_packet_sequence_counterFlag = (buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20;
    	        	    	pstd_bufferFlag = (buffer[offset+rtpOffset+curOffset] & 0x10) == 0x10;
    	        	    	pesExtensionFlagFlag = (buffer[offset+rtpOffset+curOffset] & 0x01) == 0x01;
    	        	    			
    	        	    	curOffset++;
    	        	    			
    	        	    	if (pes_extension_prv_dataFlag)
    	        	    	{
    	        	    		pes_extension_prv_data = new byte[16];
    	        	    		try{System.arraycopy(buffer, offset+rtpOffset+curOffset, pes_extension_prv_data, 0, pes_extension_prv_data.length);}catch(Exception e){}
    	        	    		curOffset += pes_extension_prv_data.length;
    	        	    	}
    	        	    	if (pack_header_fieldFlag)
    	        	    	{
    	        	    		int pack_field_length = (buffer[offset+rtpOffset+curOffset] & 0xff);
    	        	    		curOffset++;
    	        	    		pack_header_field = new byte[pack_field_length];
    	        	    		if (pack_field_length > 0)
    	        	    		{
    	        	    			try{System.arraycopy(buffer, offset+rtpOffset+curOffset, pack_header_field, 0, pack_header_field.length);}catch(Exception e){}
    	        	    			curOffset += pack_header_field.length;
    	        	    		}
    	        	    	}
    	        	    	if (program_packet_sequence_counterFlag)
    	        	    	{
    	        	    		program_packet_sequence_counter = buffer[offset+rtpOffset+curOffset] & 0x7f;
    	        	    		curOffset++;
    	        	    		original_stuff_length = buffer[offset+rtpOffset+curOffset] & 0x3f;
    	        	    		curOffset++;
    	        	    	}
    	        	    	if (pstd_bufferFlag)
    	        	    	{
    	        	    		// The size is the 5 bits in this byte times 1024 when the scale
    	        	    		// bit is set, otherwise times 128.
    	        	    		int pstd_buffer = buffer[offset+rtpOffset+curOffset] & 0x1f;
    	        	    		if ((buffer[offset+rtpOffset+curOffset] & 0x20) == 0x20)
    	        	    			P_STD_buffer_size = pstd_buffer << 10;
    	        	    		else
    	        	    			P_STD_buffer_size = pstd_buffer << 7;
    	        	    		curOffset++;
    	        	    	}
    	        	    	if (pesExtensionFlagFlag)
    	        	    	{
    	        	    		int field_ext_length = buffer[offset+rtpOffset+curOffset] & 0x7f;
    	        	    		curOffset++;
    	        	    		field_ext_further = new byte[field_ext_length];
    	        	    		if (field_ext_length > 0)
    	        	    		{
    	        	    			try{System.arraycopy(buffer, offset+rtpOffset+curOffset, field_ext_further, 0, field_ext_further.length);}catch(Exception e){}
    	        	    			curOffset += field_ext_further.length;
    	        	    		}
    	        	    	}
    	        	    }
    	        	    		
    	        	    if (debugPackets)
    	        	    {
    	        	    	System.out.println(FileChunk.getChars(-56 - -31, "")+pes_extension_prv_dataFlag);
    	        	    	System.out.println(Base64.copyValueOf("", 15 + 105)+(pes_extension_prv_data == null?Base64.copyValueOf("", 880 / 245):""+pes_extension_prv_data.length+FileChunk.getChars(102 + 126, "")+DebugUtils.formatBytesShort(pes_extension_prv_data)));
    	        	    	System.out.println(FileChunk.getChars(372 / 117, "")+pack_header_fieldFlag);
    	        	    	System.out.println(Base64.copyValueOf("", 648 / 118)+(pack_header_field == null?Base64.copyValueOf("", -61 - 12):""+pack_header_field.length+Base64.copyValueOf("", -36 - -2)+DebugUtils.formatBytesShort(pack_header_field)));
    	        	    	System.out.println(FileChunk.getChars(68 + 34, "")+program_packet_sequence_counterFlag);
    	        	    	System.out.println(FileChunk.getChars(49 * 29, "")+program_packet_sequence_counter);
    	        	    	System.out.println(Base64.copyValueOf("", 23 - -15)+original_stuff_length);
    	        	    	System.out.println(Base64.copyValueOf("", 23 * 51)+pstd_bufferFlag);
    	        	    	System.out.println(FileChunk.getChars(121 - 15, "")+P_STD_buffer_size);
    	        	    	System.out.println(FileChunk.getChars(27 * 55, "")+pesExtensionFlagFlag);
    	        	    	System.out.println(FileChunk.getChars(42 - -8, "")+(field_ext_further == null?Base64.copyValueOf("", 494 / 130):""+field_ext_further.length+Base64.copyValueOf("", -7 - -1)+DebugUtils.formatBytesShort(field_ext_further)));
    	        	    }
    		    			
    	    			// The declared header length wins: curOffset is set to start2 plus
    	    			// pes_header_data_length. Stuffing and unparsed fields are skipped this
    	    			// way, and a warning is logged only when the parser consumed more than
    	    			// declared.
    	    			if ((curOffset-start2) != pes_header_data_length)
    	    			{
    	    				if ((curOffset-start2) > pes_header_data_length && logThrottle.doLog())
    	    					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 1261 / 214)+(curOffset-start2)+""+pes_header_data_length);
    	    				curOffset = start2+pes_header_data_length;
    	    			}
    	    			// Keeps the payload length, 188 minus curOffset, from going negative.
    	    			if (curOffset > TS_PACKETLEN)
    	    				curOffset = TS_PACKETLEN;
    				}
    				
    				// A PES start first closes the previous frame, which flushPendingFrame writes
    				// only if all expected bytes arrived, and then opens a new one. The payload of
    				// every packet is then appended.
    				if (pid == this.selectedAudioPid)
    				{
    					if (packetStart)
	   					{
    	    				flushPendingFrame(rtpTrack);
    	    				beginAudioFrame(rtpTrack, pes_packet_length, pts, dts);
	   					}
    	    			appendAudioData(rtpTrack, continuityCounter, buffer, offset+rtpOffset+curOffset, TS_PACKETLEN - curOffset);
    	    		}
    				else if (pid == this.selectedVideoPid)
    				{
   						// A PES with no PTS leaves currentSyncTime at its previous value, so such
   						// a PES counts as a repeat.
   						if (pts >= 0)
   						{
			    			currentSyncTime = pts;
   						}
   						
    					if (videoTimingEnabled)
    					{
	    					if (packetStart)
	   						{
	    						// A new video packet opens when the PTS differs from the last one,
	    						// or when more than maxRepeat starts in a row shared one PTS.
	    						// Example: with maxRepeat 30, the 33rd consecutive start with the
	    						// same PTS opens a new packet.
	    						if (this.repeatCount > this.maxRepeat || this.lastSyncTime != this.currentSyncTime)
	    						{	
	    	    					// Nothing is open before the first packet, so the flush is
	    	    					// skipped until started is set.
	    	    					if (started)
	    	    						flushVideoPacket(rtpTrack);
	    	    					beginVideoPacket(rtpTrack, pes_packet_length, pts, dts);
	    	    					started = true;
		    						lastSyncTime = currentSyncTime;
		    						repeatCount = 0;
	    						}
	    						else
	    						{
	    	    					// A merged PES adds its payload length to the expected total
	    	    					// checked at flush.
	    	    					if (started)
	    	    						addPendingVideoLength(rtpTrack, pes_packet_length);
	    	    					repeatCount++;
	    						}
	   						}
		    	    			
	    	    			appendVideoData(rtpTrack, continuityCounter, buffer, offset+rtpOffset+curOffset, TS_PACKETLEN - curOffset);
    					}
    					else
    					{
    						// With timing disabled, the first two transport packets of a new PES
    						// are buffered. Once both are in, the first start code sets the
    						// boundary: bytes before it finish the previous packet, and the rest
    						// open a new one with the saved PTS and DTS.
    						if (this.pendingBuffer != null)
    						{
    							try
    							{
    								System.arraycopy(buffer, offset+rtpOffset+curOffset, pendingBuffer, this.pendingBufferLength, TS_PACKETLEN-curOffset);
    							}
    							catch (Exception e)
    							{
    							}
    							pendingBufferLength += TS_PACKETLEN-curOffset;
    							++pendingPacketCount;
    							
    							if (pendingPacketCount >= 2)
    							{
    				    	        int off = 0;
    				    	        while (off < pendingBufferLength-2)
    				    	        {
    				    	            if (pendingBuffer[off+0] == 0 && pendingBuffer[off+1] == 0 && pendingBuffer[off+2] == 1)
    				    	            {	
    				    	                // Taking in a preceding zero moves a 4-byte start code
    				    	                // whole into the new packet.
    				    	                if (off > 0 && pendingBuffer[off-1] == 0)
    				    	                    off--;
    				    	                
    				    	                // Bytes before the start code go to the previous
    				    	                // packet, but only when a packet is already open.
    				    	                if (off > 0 && started)
    				    	                {
    				    	                	appendVideoData(rtpTrack, -1, pendingBuffer, 0, off);
    				    	                }
    				    	                
    	    	    					if (started)
    	    	    						flushVideoPacket(rtpTrack);
    	    	    					beginVideoPacket(rtpTrack, 0, pendingTimecode, pendingTimecodeOffset);
    	    	    					started = true;
    	    	    					appendVideoData(rtpTrack, -1, pendingBuffer, off, pendingBufferLength-off);
    				    	                break;
    				    	            }
    				    	            off++;
    				    	        }
    								// The buffer is released after the scan, whether or not a
    								// start code was found.
    								pendingBuffer = null;
    								pendingPacketCount = 0;
    								pendingBufferLength = 0;
    							}
    						}
    						else
    						{
	    	    				if (packetStart)
	    	    				{
	    	    					// Uses the same repeat rule as the timed path, except that
	    	    					// merged PES lengths are added as 0.
	    	    					if (repeatCount > maxRepeat || lastSyncTime != currentSyncTime)
	    	    					{
	    	    						pendingOffset = pes_packet_length;
	    	    						pendingTimecode = pts;
	    	    						pendingTimecodeOffset = dts;
	    	    						// 1024 bytes holds both buffered packets, at most 184
	    	    						// payload bytes each.
	    	    						pendingBuffer = new byte[1024];
	    	    						pendingPacketCount = 0;
	    	    						pendingBufferLength = 0;
	    								try
	    								{
	    									System.arraycopy(buffer, offset+rtpOffset+curOffset, pendingBuffer, pendingBufferLength, TS_PACKETLEN-curOffset); 
	    								}
	    								catch (Exception e)
	    								{}
	    								pendingBufferLength += TS_PACKETLEN-curOffset;
	    								++pendingPacketCount;
	    								lastSyncTime = currentSyncTime;
	    								repeatCount = 0;
	    	    					}
	    	    					else
	    	    					{
	    	    						if (started)
	    	    							addPendingVideoLength(rtpTrack, 0);
	    	    						++repeatCount;
	    	    					}
	     						}
	    	    				// While a PES start is being buffered, its payload is not also
	    	    				// appended directly.
	    	    				if (pendingBuffer == null)
	       		    			{
	    	    					appendVideoData(rtpTrack, -1, buffer, offset+rtpOffset+curOffset, TS_PACKETLEN - curOffset);
	       		    			}
    						}
    					}
    				}
    				
    			}

    		}
    		
    		
    		// Moves to the next 188-byte slot and applies the same exact-end and truncation test
    		// as for a bad sync byte.
    		rtpOffset += TS_PACKETLEN;
    		if (rtpOffset == length)
    			break;
			else if (rtpOffset+TS_PACKETLEN > length)
			{
				if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 77 + 8)+(rtpOffset + TS_PACKETLEN)+""+length);
				break;
			}
			
    	}
    	while(true);
    	
    }
    
	/**
	 * Writes the open audio frame only when every expected byte arrived. In every case it then
	 * resets frame state and continuity tracking, so an incomplete frame is discarded. Buffered
	 * payloads are split into AAC ADTS or MP3 frames, each written at a timecode advanced by its
	 * sample count. Single-frame fragment-mode data is written straight from the collected
	 * fragments.
	 */
	private final void flushPendingFrame(RTPTrack rtpTrack)
	{
    	try
    	{   		
    		// A flush is reached both from a PES start and from appendAudioData. The check for a
    		// complete frame makes a second call on the same frame a no-op.
    		if (expectedLength > 0 && accumulatedLength == expectedLength)
    		{
    			int timescale = rtpTrack.getTimescale();
    			
    			// Converts to milliseconds as ticks times 1000 over the timescale. Example: 900000
    			// ticks at a timescale of 90000 gives 10000.
    			long adjTimecode = Math.round(timestamp.get()*1000.0/timescale);
    			
    			// Non-fragment path: the whole buffer, carried-over bytes included, is scanned for
    			// frames, and whatever is left over is carried to the next payload.
    			if (!fragmentMode && this.accessUnitBuffer != null)
    			{
    				// appendAudioData sized the buffer with room for these bytes at the front, so
    				// copying them to offset 0 restores the data in stream order.
    				if (carryOverBuffer != null)
					{
    					try{System.arraycopy(carryOverBuffer, 0, this.accessUnitBuffer, 0, carryOverBuffer.length);}catch(Exception e){}
    					carryOverBuffer = null;
					}
    				
					// bytesCarried marks the end of the last frame written; everything after it is
					// leftover.
					int bytesCarried = 0;
					long timecode = timestamp.get();
					if (audioCodec == 10)	// AAC
					{
						int offset = 0;
						int audioFrameCount=0;
						
						// Needs 7 bytes for an ADTS header. A frame is accepted only when another
						// sync word follows it, so the last frame in the buffer is carried over
						// and waits for the next payload.
						while (offset < accessUnitBuffer.length-7)
						{
							AACFrame frame = AACUtils.decodeFrame(this.accessUnitBuffer, offset);
							if (frame == null)
							{
								offset++;
								continue;
							}
							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								offset++;
								continue;
							}
							int nextOffset = offset+frameSize;
							// Stops when the next frame's sync word would not fit, leaving this
							// frame for the carry-over.
							if (nextOffset+2 >= accessUnitBuffer.length)
								break;
							
							// the next frame must start with an ADTS sync word
							if ((this.accessUnitBuffer[nextOffset+0] & 0xff) == 0xff && (this.accessUnitBuffer[nextOffset+1] & 0xf0) == 0xf0)
							{
		    					boolean decoderConfigChanged = false; 
	
		    					// The config is compared with the indexes of the last stored
		    					// config, and any difference stores a new 2-byte config and resets
		    					// the stream's sent-metadata flag.
		    					if (this.audioRateIndex >= 0)
		    						decoderConfigChanged = !AACUtils.compareFrameParams(this.accessUnitBuffer, offset, this.audioRateIndex, this.audioChannelIndex);
		    					else
		    						decoderConfigChanged = true;  						    	
		    						        
								// The ADTS header is 7 bytes, or 9 when a CRC is present.
								int headerLen = frame.isErrorBitsAbsent()?7:9;
											
								if (decoderConfigChanged)
								{
									audioRateIndex = frame.getRateIndex();
								    audioChannelIndex = frame.getChannelIndex();
								            	
							        byte[] config = new byte[2];
							        AACUtils.encodeAACCodecConfig(frame, config, 0);
							        audioTrack.setCodecConfig(config);
							        rtpTrack.getStream().resetSentMetadataFlag();
								    codecConfigPending = true;
								}
											
								adjTimecode = Math.round(timecode*1000.0/timescale);
								    		
								// A pending config is written at this frame's timecode, before the
								// frame itself.
								if (codecConfigPending)
								{
								    if (audioCodec == 10)
								    {
								        byte[] codecConfig = this.audioTrack.getCodecConfig();
									    if (debugLog)
									        WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 889 / 164)+DebugUtils.formatBytesShort(codecConfig));
								        RTPUtils.writeCodecConfig(this.audioTrack, adjTimecode, codecConfig);
						        	}

								    codecConfigPending = false;
								}							            					            		
											
								// prepare for write
								audioPacket.clearFragments();
								audioPacket.setTimecode(adjTimecode); 		
								// The fragment covers the frame without its ADTS header.
								RTPPacketFragment fragment = new RTPPacketFragment(this.accessUnitBuffer, offset+headerLen, frameSize-headerLen);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, adjTimecode);
								    		
								// Advances by samples times timescale over sample rate. Example:
								// 1024 samples at 48000 Hz with a timescale of 90000 adds 1920
								// ticks.
								int audioSampleRate = frame.getSampleRate();
								if (audioSampleRate > 0)
								    timecode += (long)((frame.getSampleCount() * timescale) / audioSampleRate);
								else
								    timecode += (long)frame.getSampleCount();
								    		
								offset += frameSize;
								bytesCarried = offset;
								// Each written frame raises the limit used below for discarding
								// oversized leftovers.
								this.maxFrameSize = Math.max(this.maxFrameSize, frameSize);
								++audioFrameCount;
							}
							else
							{
								++offset;
							}
							
							if (offset >= accessUnitBuffer.length-7)
								break;
						}
					
					}
					else if (audioCodec == 2)	// MP3
					{
						int offset = 0;
						int audioFrameCount=0;
						
						// Needs 4 header bytes per candidate. A syncHeader result of 0 is treated
						// as no header at this offset, and the scan moves on by one byte.
						while (offset+4 < accessUnitBuffer.length)
						{
					        if (mp3Header==null)
					        {
					          mp3Header = new MP3HeaderData();
					          mp3HeaderBytes = new byte[4];
					        }
							try{System.arraycopy(accessUnitBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}
					        int encodedMP3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					        if (encodedMP3Header==0)
					        {
					        	offset++;
					        	continue;
					        }
					        
					        MP3BufferedDecoder.decodeHeader(encodedMP3Header, 0, mp3Header);
					        
					        // The frame written spans the computed length plus 4 header bytes.
					        int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
					        if (frameLength <= 0)
					        {
					        	offset++;
					        	continue;
					        }

					        // A frame that runs past the buffer ends the scan once at least one
					        // frame has been written. Before that, the scan keeps moving forward
					        // one byte at a time.
					        if (offset+frameLength+4 > accessUnitBuffer.length)
					        {
					        	if (audioFrameCount > 0)
					        		break;
					        	else
						        	offset++;
					        }
					        else
					        {
					        	adjTimecode = Math.round(timecode*1000.0/timescale);
					        	
					    		audioPacket.clearFragments();
					    		audioPacket.setTimecode(adjTimecode); 		
					    		RTPPacketFragment fragment = new RTPPacketFragment(this.accessUnitBuffer, offset, frameLength+4);
					    		audioPacket.addFragment(fragment);
					    		audioPacket.write(audioTrack, adjTimecode);

					    		int audioSampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int samplePerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
					    		if (audioSampleRate > 0)
					    			timecode += (long)((samplePerFrame * timescale) / audioSampleRate);
					    		else
					    			timecode += (long)samplePerFrame;
					    		
					    		offset += frameLength+4;
					    		bytesCarried = offset;
					    		this.maxFrameSize = Math.max(this.maxFrameSize, frameLength);
					    		++audioFrameCount;
					        }
							
						}
					}
					
					// Bytes after the last written frame, or the whole buffer if no frame was
					// written.
					int carriedRemaining = accessUnitBuffer.length - bytesCarried;
					
					if (carriedRemaining > 0)
					{
						boolean carryOver = true;
						// A leftover more than three times the largest frame is dropped. Example:
						// with a largest frame of 400, a 1300-byte tail is discarded.
						if (this.maxFrameSize > 0 && carriedRemaining > this.maxFrameSize * 3)
							carryOver = false;
						if (carryOver)
						{
							carryOverBuffer = new byte[carriedRemaining];
							try{System.arraycopy(accessUnitBuffer, bytesCarried, carryOverBuffer, 0, carryOverBuffer.length);}catch(Exception e){}
						}
					}
    				
    				// The buffer is released here, so the fragment-mode branch below finds it
    				// null.
    				accessUnitBuffer = null;
    			}
	    			
	    		// For AAC, firstFrame stays set until the audio track has a codec config. For
	    		// other codecs, the first completed frame clears it.
	    		if (firstFrame)
	    		{
					if (audioCodec==10)
					{
    					if (audioTrack.isCodecConfig())
    					{
    						firstFrame = false;
    					}
					}
					else
						firstFrame = false;
	    		}
	    		
	    		// A config still pending is written at the frame's timecode, before the
	    		// fragment-mode write below.
	    		if (codecConfigPending)
	    		{
	    			if (audioCodec==10)
	    			{
	    				byte[] codecConfig = this.audioTrack.getCodecConfig();
		        		if (debugLog)
		        			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 64 + 68)+DebugUtils.formatBytesShort(codecConfig));
		        		RTPUtils.writeCodecConfig(this.audioTrack, adjTimecode, codecConfig);
    				}
	    			codecConfigPending = false;
	    		}
	    			    		
	    		// Fragment-mode writes wait until firstFrame has been cleared.
	    		if (!firstFrame && fragmentMode)
	    		{
	    			// In fragment mode a buffer exists only when the payload holds several frames.
	    			// Frames are read back to back from offset 0, with no resync between them.
	    			if (this.accessUnitBuffer != null)
	    			{

		    			int offset = 0;
		    			long timecode = timestamp.get();
	    				int carriedRemaining = accumulatedLength;
	    				
	    				if (this.audioCodec==10)
        				{
	        				// Each pass reads a 7-byte header, then writes the body when it fits.
	        				// A missing header or a short body ends the loop.
	        				while (carriedRemaining > 7)
	    		    		{
	        		    		adjTimecode = Math.round(timecode*1000.0/timescale);
	        		    		
	    						AACFrame frame = AACUtils.decodeFrame(this.accessUnitBuffer, offset);
	    						if (frame == null)
	    							break;
	
	    						// The 7 header bytes are consumed here. A CRC is skipped inside
	    						// the fragment offset below.
	    						carriedRemaining -= 7; offset+= 7;
	    						
	    			    		int frameSize = frame.getSize();
	    			    		
	    			    		// Example: frameSize 200 without a CRC writes 193 bytes starting
	    			    		// after the header, then moves past them.
	    			    		if (frameSize > 7 && (carriedRemaining >= frameSize-7))
	    			    		{
	 			    		      	if (debugLog)
	 			    		      		WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -5 - -18)+adjTimecode);
	
	    				    		int crcLength = frame.isErrorBitsAbsent()?0:2;
	
								    	// prepare for write
								    	audioPacket.clearFragments();
							    		audioPacket.setTimecode(adjTimecode); 		
							    		RTPPacketFragment fragment = new RTPPacketFragment(this.accessUnitBuffer, offset+crcLength, frameSize-7-crcLength);
							    		audioPacket.addFragment(fragment);
							    		audioPacket.write(audioTrack, adjTimecode);
	      			
							    		carriedRemaining -= frameSize-7; offset+= frameSize-7;
							    		
							    		if (carriedRemaining <= 0)
							    			break;
							    		
								    		int audioSampleRate = frame.getSampleRate();
								    		if (audioSampleRate > 0)
								    			timecode += (long)((frame.getSampleCount() * timescale) / audioSampleRate);
								    		else
								    			timecode += (long)frame.getSampleCount();
	    			    		}
	    			    		else
	    			    		{
	    			    			break;
	    			    		}
	    		    		}
        				}
	    				else if (audioCodec == 2)
	    				{
	    					// Same MP3 framing as the non-fragment path, but any failed sync or
	    					// overrun ends the loop at once.
	    					while (offset+4 < accessUnitBuffer.length)
	    					{
	    						if (mp3Header == null)
	    						{
	    							mp3Header = new MP3HeaderData();
	    							mp3HeaderBytes = new byte[4];
	    						}
	    						try{System.arraycopy(accessUnitBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}
	    						int encodedMP3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
	    						if (encodedMP3Header==0)
	    							break;
	    						
	    						MP3BufferedDecoder.decodeHeader(encodedMP3Header, 0, mp3Header);
	    						
	    						int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						        if (frameLength <= 0 || offset+frameLength+4 > accessUnitBuffer.length)
						        	break;
						        
					        	adjTimecode = Math.round(timecode*1000.0/timescale);
						        
				    			// prepare for write
				    			audioPacket.clearFragments();
				    			audioPacket.setTimecode(adjTimecode); 		
				    			RTPPacketFragment fragment = new RTPPacketFragment(this.accessUnitBuffer, offset, frameLength+4);
				    			audioPacket.addFragment(fragment);
				    			audioPacket.write(audioTrack, adjTimecode);
				    			
							    int audioSampleRate = MP3BufferedDecoder.frequency(mp3Header);
							    int samplePerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
							    if (audioSampleRate > 0)
							    	timecode += (long)((samplePerFrame * timescale) / audioSampleRate);
							    else
							    	timecode += (long)samplePerFrame;
							    
							    // carriedRemaining starts at accumulatedLength and falls by each
							    // frame, so the loop stops when the payload is used up.
							    carriedRemaining -= frameLength+4; offset+= frameLength+4;

							    if (carriedRemaining <= 0)
							    	break;
						    			
	    					}
	    				}
	    			}
	    			else
	    			{
	    	    		// Single-frame payload: the fragments collected by appendAudioData, with
	    	    		// their header already skipped, are written as one packet.
	    	    		if (debugLog)
	    	    			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 52 + 5)+adjTimecode);
	    	    		audioPacket.setTimecode(adjTimecode); 		
	    	    		audioPacket.write(audioTrack, adjTimecode);
					}
				}
	    		
    		}
    	}
    	catch (Exception e) {}
    	// Resets run even after an exception, so the next PES always starts from a clean frame.
    	expectedLength = -1;
    	this.accumulatedLength = 0;
    	audioPacket.clearFragments();
    	this.sizeRelation = 0;
    	accessUnitBuffer = null;
    	
    	this.audioContinuityCounter = -1;
    	this.audioContinuityOk = true;
	}
    
	/**
	 * Writes the collected video packet unless its byte count differs from a nonzero expected PES
	 * length, or strict continuity is on and a counter gap was seen. Such packets are dropped.
	 * H.264 data has its start codes converted to lengths, a codec config is found and written
	 * first, and no packet is written until one exists.
	 */
	private final void flushVideoPacket(RTPTrack rtpTrack)
	{
		try
		{
			// The log line for a dropped packet appears only with debugWarnings set.
			if ((this.pendingVideoLength > 0 && this.videoBytes != this.pendingVideoLength) || (strictContinuity && !this.videoContinuityOk))
			{
				if (debugWarnings)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", -8 - -7)+this.videoBytes+""+this.pendingVideoLength+""+this.videoContinuityOk+Base64.copyValueOf("", 279 / 78)+this.videoTimestamp.get());
				}
			}
			else
			{
				int timescale = rtpTrack.getTimescale();
				// The default stamp is the DTS if there is one, otherwise the PTS, with a zero
				// offset.
				long adjTimecode = Math.round(this.videoTimestamp.get()*1000.0/timescale);
    			long adjTimecodeOffset = 0;
    			
				// With both timestamps, the packet is stamped with the DTS and carries PTS minus
				// DTS. Example: PTS 3000 ms and DTS 2960 ms give timecode 2960 and offset 40.
				if (this.hasStartTimestamp && this.hasEndTimestamp)
				{
					long adjPtsStartTimecode = Math.round(this.videoPtsStart.get()*1000.0/timescale);
					long adjPtsEndTimecode = Math.round(this.videoPtsEnd.get()*1000.0/timescale);
					
					adjTimecode = adjPtsEndTimecode;
					adjTimecodeOffset = adjPtsStartTimecode - adjPtsEndTimecode;
				}
				
		           	// Start codes are rewritten in place before the config search, so the packet
		           	// holds length-prefixed NAL units.
		           	if (this.videoCodec == 7)	// H.264
	        	    {
	        	    	convertStartCodesToLengths(this.videoPacket);
	        	    }    				
	
	        	    // The config search runs until it succeeds. H.264 uses the track's config or
	        	    // builds one from SPS and PPS in the packet, while MPEG-4 and MPEG-2 extract
	        	    // it from the packet bytes.
	        	    if (needCodecConfig)
	    	       	{
	           			byte[] codecConfig = null;
	    		        	
	                	switch (this.videoCodec)
	                	{
	            	    	case 7:	// H.264
	            	    	{
	    					codecConfig = this.videoTrack.getCodecConfig();
	            	    		if (codecConfig==null)
	    	    				{
		    						RTPPacketCodecConfigInfo codecConfigInfo = this.videoPacket.getH264CodecConfigInfo(this.videoTrack);
	    							if (codecConfigInfo != null)
	    							{
	    								byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
		    				        	codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
		    				        	if (debugLog)
		    				        		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(55 * 55, "")+DebugUtils.formatBytesShort(codecConfig));
	    							}
	    							
	    	    				}
	            	    		break;
	            			}
	            	    	case 10:	// MPEG-4
	            	    		codecConfig = MPEG4Utils.extractCodecBytes(this.videoPacket);
	            	    		break;
	            	    	case 11:	// MPEG-2
	            	    		codecConfig = MPEG2Utils.extractCodecBytes(this.videoPacket);
	            	    		break;
	                	}
	                	
	    				// The config is stored on the track, the sent-metadata flag is reset and
	    				// the config is written. needCodecConfig stays false from then on.
	    				if (codecConfig != null)
	    		        {
		            		videoTrack.setCodecConfig(codecConfig);
		            		rtpTrack.getStream().resetSentMetadataFlag();
		    	    		RTPUtils.writeCodecConfig(videoTrack, this.videoCodec, adjTimecode, codecConfig);
		    	    		this.needCodecConfig = false;
	    				}
	    	       	}

	    	    if (!needCodecConfig)
	    	    {
			    	if (debugLog)
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(29 - -20, "")+adjTimecode);
			    	videoPacket.setTimecode(adjTimecode);
			    	videoPacket.setTimeoffset(adjTimecodeOffset);
			    	
			    	// Writes the previous packet one flush late. If the new packet's timecode is
			    	// below the held one, the held packet moves to the midpoint between the new
			    	// timecode and lastHeldTimecode, and the gap becomes its offset. Example: held
			    	// 100, new 80, last 40 gives timecode 60 with offset 40.
			    	if (videoCodec == 7 && reorderFrames)
			    	{
			    		if (heldPacket != null)
			    		{
			    			long ptsTimestamp = heldPacket.getTimecode();
			    			if (adjTimecode < ptsTimestamp)
			    			{
				    			long avgTimestamp = (adjTimecode+lastHeldTimecode)/2;
				    			long timestampOffset = ptsTimestamp - avgTimestamp;
				    			heldPacket.setTimecode(avgTimestamp);
				    			heldPacket.setTimeoffset(timestampOffset);
			    			}
			    			lastHeldTimecode = Math.max(lastHeldTimecode, heldPacket.getTimecode());
			    			heldPacket.write(videoTrack, heldPacket.getTimecode());
			    		}
			    		// A clone is kept because videoPacket's fragments are cleared at the end
			    		// of this flush.
			    		heldPacket = videoPacket.clone();
			    	}
			    	else
			    	{
			        	boolean timeSet = true;
				    	
				    	videoPacket.setTimecodeMillis(adjTimecode);
				    	
				    	List<RTPPacket> extraPackets = null;
			    		// MPEG-4 and MPEG-2 data go through formatters that report whether timing
			    		// was set. MPEG-2 can yield several packets, which are written in order.
			    		// Other codecs are written as they are.
			    		switch(videoCodec)
			            {
			            	case 10:	// MPEG-4
			    	    		timeSet = MPEG4Utils.formatPacket(videoPacket, null);
			    	    		break;
			            	case 11:	// MPEG-2
			            		extraPackets = MPEG2Utils.formatPacket(videoPacket, adjTimecode);
			            		timeSet = extraPackets.size() > 0;
			    	    		break;
			            }
			            
			            if (timeSet)
			            {
			            	if (extraPackets != null)
			            	{
				            	for(RTPPacket rtmpVideoPacket: extraPackets)
				            	{
			            			rtmpVideoPacket.setFixH264WrappingProblems(false);
			            			rtmpVideoPacket.write(this.videoTrack, rtmpVideoPacket.getTimecodeMillis());
				            	}
			            	}
			            	else
			            	{
		            			videoPacket.setFixH264WrappingProblems(false);
			        			videoPacket.write(this.videoTrack, videoPacket.getTimecodeMillis());
			            	}
			            }
			    	}
	    	    	
	    	    }    		

			}
		}
		catch (Exception e)
		{
			// Write errors are logged, with their stack trace, only when the throttle allows it.
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 19 - 14)+rtpTrack.getTrackId()+FileChunk.getChars(584 / 184, "")+e.toString());
				e.printStackTrace();
			}
		}

		// Packet state is reset even after a drop or an exception, so the next packet starts
		// empty.
		this.pendingVideoLength = -1;
		
		this.videoBytes = 0;
	
		this.videoFragmentCount = 0;
		this.videoPacket.clearFragments();
		this.pendingFragment.clear();
		this.pendingVideoFragment = null;
		this.hasPendingPayload = false;
		this.pendingFragmentCount = 0;
		this.tempChunks.clear();
		this.tempChunkCount = 0;
		
		this.videoContinuityCounter = -1;
		this.videoContinuityOk = true;
	}
    
	/**
	 * Opens an audio frame expecting expectedLength payload bytes. The stored start time is the
	 * last argument when it is non-negative, otherwise the third; callers pass the PTS, then the
	 * DTS.
	 */
	private final void beginAudioFrame(RTPTrack rtpTrack, int expectedLength, long timecode, long ptsTimestamp)
	{
		this.expectedLength = expectedLength;
		accumulatedLength = 0;
		pendingHeaderBytes = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		timestamp.set(ptsTimestamp >= 0 ? ptsTimestamp : timecode);
		sizeRelation = 0;
		accessUnitBuffer = null;
	}
    
	/**
	 * Adds the payload length of a PES merged into the open video packet.
	 */
	private final void addPendingVideoLength(RTPTrack rtpTrack, int pendingVideoLength)
	{
		this.pendingVideoLength += pendingVideoLength;
	}
	
	/**
	 * Resets per-packet state. A negative value for both timestamps leaves videoTimestamp
	 * unchanged, and the two flags record which of the pair is present for the offset computed at
	 * flush.
	 */
	private final void beginVideoPacket(RTPTrack rtpTrack, int pendingVideoLength, long timecode, long ptsTimestamp)
	{
		this.pendingVideoLength = pendingVideoLength;
		this.videoBytes = 0;
		this.videoPacket.clearFragments();
		this.videoFragmentCount = 0;
		
		if (ptsTimestamp >= 0 || timecode >= 0)
			this.videoTimestamp.set(ptsTimestamp >= 0 ? ptsTimestamp : timecode);
		
		this.hasStartTimestamp = false;
		if (timecode >= 0)
		{
			this.videoPtsStart.set(timecode);
			this.hasStartTimestamp = true;
		}
		this.hasEndTimestamp = false;
		if (ptsTimestamp >= 0)
		{
			this.videoPtsEnd.set(ptsTimestamp);
			this.hasEndTimestamp = true;
		}
		
		this.pendingFragment.clear();
		
		this.pendingVideoFragment = null;
		this.hasPendingPayload = false;
		this.pendingFragmentCount = 0;
		this.tempChunks.clear();
		this.tempChunkCount = 0;
	}
	
	/**
	 * Checks continuity, then drops data when no frame is open or when the data would exceed
	 * expectedLength. At frame start it inspects the first header to set sizeRelation and, for
	 * AAC, the pending header skip and config. Data then becomes fragments or is copied into
	 * accessUnitBuffer, and a complete frame is flushed.
	 */
	private final void appendAudioData(RTPTrack rtpTrack, int continuityCounter, byte[] buf, int offset, int length)
	{
		// Callers always pass the transport counter here; a negative value would skip the check.
		if (continuityCounter >= 0)
		{
			if (this.audioContinuityCounter >= 0)
			{
				// The counter is kept unbounded and compared modulo 16. Example: an expected value
				// of 17 matches an incoming counter of 1.
				if ((this.audioContinuityCounter % 16) != continuityCounter)
					this.audioContinuityOk = false;
				this.audioContinuityCounter++;
			}
			else
			{
				this.audioContinuityCounter = continuityCounter+1;
				this.audioContinuityOk = true;
			}
		}
	
		if (this.audioTrack == null)
			return;
		// Data that would overflow the frame is dropped whole, so the frame never completes and is
		// discarded at the next PES start.
		if (expectedLength < 0 || (this.accumulatedLength+length > this.expectedLength))
			return;

		int remainingLength = length;
		int dataOffset = offset;
		// Frame headers are inspected only in fragment mode. With fragment mode off, sizeRelation
		// stays 0 but the copy path below is still taken.
		if (this.fragmentMode)
		{
			if (audioCodec == 10)
			{
				boolean decoderConfigChanged = false;
				// check if we've just started
				AACFrame frame = null;
				// Only the first append of a frame that holds a full 7-byte header inspects it.
				if (accumulatedLength == 0 && remainingLength >= 7)
				{
					frame = AACUtils.decodeFrame(buf, dataOffset);
					if (audioRateIndex >= 0)
						decoderConfigChanged = !AACUtils.compareFrameParams(buf, dataOffset, this.audioRateIndex, this.audioChannelIndex);
					else
						decoderConfigChanged = true;
					this.pendingHeaderBytes = 7;
					if (frame != null)
						this.pendingHeaderBytes += frame.isErrorBitsAbsent()?0:2;
				}
				
				// 1 when the PES payload holds more than one frame
				if (this.sizeRelation == 0 && frame != null)
					this.sizeRelation = this.expectedLength > frame.getSize() ? 1 : -1;
				
		    	// A changed or first AAC config is encoded into 2 bytes, stored on the audio
		    	// track, and marked pending so the next write path sends it.
		    	if (decoderConfigChanged && frame != null)
				{
		        	this.audioRateIndex = frame.getRateIndex();
		        	this.audioChannelIndex = frame.getChannelIndex();
		        	
		    		byte[] config = new byte[2];
		    		AACUtils.encodeAACCodecConfig(frame, config, 0);
		       		audioTrack.setCodecConfig(config);
		       		rtpTrack.getStream().resetSentMetadataFlag();
		       		codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				// For MP3, the first 4 bytes decide whether the payload is longer than one frame
				// including its 4 header bytes.
				if (accumulatedLength == 0 && remainingLength >= 4)
				{
			        if (mp3Header==null)
			        {
			          mp3Header = new MP3HeaderData();
			          mp3HeaderBytes = new byte[4];
			        }
					try{System.arraycopy(buf, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception e){}
			        int encodedMP3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
			        if (encodedMP3Header != 0)
			        {
				        MP3BufferedDecoder.decodeHeader(encodedMP3Header, 0, mp3Header);
				        
				        int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				        this.sizeRelation = this.expectedLength > frameLength + 4 ? 1 : -1;
			        }
				}
			}
		}
		
		// Single-frame fragment mode: the header bytes still pending are skipped, possibly across
		// several appends, and the remaining bytes become fragments over the input buffer.
		if (this.fragmentMode && this.sizeRelation <= 0)
		{
			if (pendingHeaderBytes > 0)
			{
				if (pendingHeaderBytes <= remainingLength)
				{
					remainingLength -= pendingHeaderBytes;
					dataOffset += pendingHeaderBytes;
					pendingHeaderBytes = 0;
				}
				else
				{
					// A header split across packets: this whole chunk is header, and the rest is
					// skipped on the next append.
					this.pendingHeaderBytes -= remainingLength;
					dataOffset += remainingLength;
					remainingLength = 0;
				}
			}
			if (remainingLength > 0)
			{
				RTPPacketFragment fragment = new RTPPacketFragment(buf, dataOffset, remainingLength);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{
			
			// The copy path reserves the carried bytes at the front, and new payload goes after
			// them at accumulatedLength. The whole chunk is copied, header included.
			int carryOverLength = this.carryOverBuffer != null ? this.carryOverBuffer.length : 0;
			if (this.accessUnitBuffer == null)
			{
				this.accessUnitBuffer = new byte[expectedLength+carryOverLength];
		   	}
	    		
			try{System.arraycopy(buf, offset, accessUnitBuffer, carryOverLength+accumulatedLength, length);}catch(Exception e){}
		}
		    	
		this.accumulatedLength += length;
		// An exact match closes the frame immediately, before the next PES start arrives.
		if (this.accumulatedLength == this.expectedLength)
		{
			flushPendingFrame(rtpTrack);
		}
	}
    
	/**
	 * Video data needs no header handling; every append goes through the fragment path.
	 */
	private final void appendVideoData(RTPTrack rtpTrack, int continuityCounter, byte[] buf, int offset, int length)
	{
		appendVideoFragment(rtpTrack, continuityCounter, buf, offset, length, false);
	}
	
	// replaces Annex B start codes with 4-byte NAL unit lengths
	private final void convertStartCodesToLengths(RTPPacket rtpPacket)
	{
		// totalOffset is the packet-wide position of the current fragment. lastIndex, lastLength,
		// lastData and lastOffset locate the previous start code, whose 4 bytes receive that NAL
		// unit's length.
		int totalOffset = 0;
		int lastIndex = -1;
		int lastLength = -1;
		
		int lastOffset = -1;
		byte[] lastData = null;
        for(RTPPacketFragment fragment: rtpPacket.getFragments())
        {	
        	byte[] buf = fragment.getBuffer();
        	int offset = fragment.getOffset();
        	int length = fragment.getLen();
        	boolean isNew = false;
    		// Steps 3 bytes at a time. Every 00 00 01 has a byte at a visited position, and all
    		// three of its bytes are 0 or 1, so only such bytes start a backward search.
    		for(int j=0; j<length; j+=3) 
    		{
    			if ((buf[offset+j] & 0xff)> 1)
    				continue;

    			int index = j;
    			int inserted = 0;
    			int count = 0;
    			boolean found = false;
				// Walks back at most three positions while the bytes stay 0 or 1, testing each
				// position as the start of 00 00 01.
				for (; (buf[offset+index] & 0xff) <= 1; index--)
				{
	    			if ((index < length-2) && buf[offset+index+0] == 0 && buf[offset+index+1] == 0 && buf[offset+index+2] == 1)
    				{
    					found = true;
	    				break;
    				}
	    			if (++count > 2 || index <= 0)
	    				break;
				}
			
				if (!found)
					continue;

	    		int off = index;
 				// A preceding zero means a 4-byte code, which is overwritten in place. A 3-byte
 				// code gets a zero inserted into a new copy of the fragment, so every code is 4
 				// bytes wide.
 				if (off > 0 && buf[offset+off-1] == 0)
 				{
 					off--;
 					inserted = 1;
 				}

    			// When a new code is found, the previous NAL's length is written over the previous
    			// code. Example: a code at 0 and the next at 20 give 20 - 0 - 4 = 16.
    			if (lastIndex >= 0)
    			{
    				BufferUtils.intToByteArray(totalOffset+off-(lastIndex+lastLength)-4, lastData, lastOffset+lastLength, 4);
    			}

        		// The fragment grows by one byte, and later positions in it shift right by one.
        		if (inserted == 0)
        		{
        			byte[] newBuf = new byte[length+1];
        			int newOffset = 0;
        			if (off > 0)
        			{
        				try{System.arraycopy(buf, offset, newBuf, newOffset, off);}catch(Exception e){}
        				newOffset += off;
        			}
        			newBuf[newOffset] = 0;
        			newOffset++;
    				try{System.arraycopy(buf, offset+off, newBuf, newOffset, length-off);}catch(Exception e){}
    				newOffset += length-off;
    				buf = newBuf;
    				offset = 0;
    				length++;
    				isNew = true;
        		}
        		
        		lastIndex = totalOffset;
        		lastLength = off;
        		lastData = buf;
        		lastOffset = offset;
        		
    			// Resumes after the 4-byte code. The loop's increment then moves j to off+5.
    			j = off + 2;
    		}
    		
    		// A rebuilt buffer replaces the fragment's own, so the packet keeps the inserted
    		// bytes.
    		if (isNew)
    		{
    			fragment.setBuffer(buf);
    			fragment.setOffset(offset);
    			fragment.setLen(length);
    		}

    		// totalOffset advances by the length after any insertion, which keeps later lengths
    		// correct.
    		totalOffset += length;
        }
 			
		// The last NAL unit runs to the end of the packet.
		if (lastIndex >= 0)
		{
			BufferUtils.intToByteArray(totalOffset-(lastIndex+lastLength)-4, lastData, lastOffset+lastLength, 4);
		}

		// The packet size is updated to account for the inserted bytes.
		rtpPacket.setSize(totalOffset);
		
	}
	
	/**
	 * Applies the same continuity check as audio; -1, used for buffered bytes, skips it. Data is
	 * then appended to the packet, or merged into the previous fragment when that fragment ends in
	 * a byte of 0 or 1.
	 */
	private final void appendVideoFragment(RTPTrack rtpTrack, int continuityCounter, byte[] buf, int offset, int length, boolean isPending)
	{
		if (continuityCounter >= 0)
		{
			if (this.videoContinuityCounter >= 0)
			{
				if ((this.videoContinuityCounter % 16) != continuityCounter)
					this.videoContinuityOk = false;
				this.videoContinuityCounter++;
			}
			else
			{
				this.videoContinuityCounter = continuityCounter+1;
				this.videoContinuityOk = true;
			}
		}
		
		RTPPacketFragment lastFrag = this.videoPacket.getLastFragment();
		if (lastFrag != null)
		{
			byte[] lastBuf = lastFrag.getBuffer();
			int lastLen = lastFrag.getLen();
			int lastOffset = lastFrag.getOffset();
			if (lastLen > 0)
			{
				// a start code may span fragments, so keep it in one buffer
				if ((lastBuf[lastOffset+lastLen-1] & 0xff) <= 1)
				{
					// The merged copy holds both the previous and new bytes. videoBytes and the
					// packet size grow only by the new bytes, since the old ones were already
					// counted.
					byte[] tempBuf = new byte[lastLen+length];
					int tempOffset = 0;
					try{System.arraycopy(lastBuf, lastOffset, tempBuf, tempOffset, lastLen);}catch(Exception e){}
					tempOffset += lastLen;
					try{System.arraycopy(buf, offset, tempBuf, tempOffset, length);}catch(Exception e){}
					tempOffset += length;
					
					lastFrag.setBuffer(tempBuf);
					lastFrag.setOffset(0);
					lastFrag.setLen(tempOffset);
					
					this.videoBytes += length;
					this.videoPacket.incSize(length);
					return;
				}

			}
		}
	    		    	
		// Otherwise the new bytes become a separate fragment over the caller's buffer.
		this.videoPacket.addFragment(new RTPPacketFragment(buf, offset, length));
		this.videoBytes += length;
	}
    
    /**
     * Partial PAT loop: data is sized to the full loop, filled counts the bytes received, and
     * continuity holds the counter expected next.
     */
    class PATHolder
    {
    	private byte[] data = null;
    	private int filled = 0;
    	private int continuity = -1;
    }
    
    /**
     * Partial PMT loop with the same fields, plus the program number from the section's first
     * packet, which parsePMT receives when the loop is complete.
     */
    class PMTHolder
    {
    	private byte[] data = null;
    	private int filled = 0;
    	private int continuity = -1;
    	private int programNumber = 0;
    }
    
    /**
     * Holds a slice of a byte array as a start offset and a length.
     */
    class TempChunk
    {
    	public byte[] bytes = null;
    	public int offset = 0;
    	public int len = 0;
    	public TempChunk(byte[] bytes, int offset, int len)
    	{
    		this.bytes = bytes;
    		this.offset = offset;
    		this.len = len;
    	}
    }
    
    /**
     * clear resets every field to its initial value; each flush and each packet start calls it.
     */
    class PendingFragment
    {
    	public byte[] bytes = null;
    	public int offset = 0;
    	public int len = 0;
    	public int index = 0;
    	
    	public void clear()
    	{
    		this.bytes = null;
    		this.offset = 0;
    		this.len = 0;
    		this.index = 0;
    	}
    }
    
    /**
     * Holder for descriptor fields. toString shows the data length and bytes only when data is
     * set.
     */
    class H222Descriptor
    {
    	public int descriptorTag;
    	public int descriptorLen;
    	public int systemId;
    	public int pid;
    	public byte[] data;
    	public int totalLen;
    	
    	@Override
    	public String toString()
    	{
    		return Base64.copyValueOf("", 692 / 138)+descriptorTag+Base64.copyValueOf("", 81 + 31)+descriptorLen+FileChunk.getChars(9 + 13, "")+systemId+Base64.copyValueOf("", 3 * 55)+Integer.toHexString(pid)+FileChunk.getChars(27 - -1, "")+(data==null?Base64.copyValueOf("", 1050 / 253):""+data.length+FileChunk.getChars(40 + 106, "")+DebugUtils.formatBytesShort(data));
    	}
    }
    
    /**
     * Result of splice_time: the decoded PTS, or 0, and the number of bytes consumed, 5 or 1.
     */
    class SpliceTime
    {
    	boolean flag = false;
    	long ptsValue = 0;
    	int size = 0;
    	
    	@Override
    	public String toString()
    	{
    		return Base64.copyValueOf("", 19 * 61)+ptsValue;
    	}
    }
    
    /**
     * Result of splice_descriptor: the header fields, the private bytes, and consumedBytes, which
     * the loop uses both to advance and to reduce the remaining loop length.
     */
    class SpliceDescriptor
    {
    	int tag = 0;
    	int descriptorLength = 0;
    	long identifier = 0;
    	byte[] privateData = null;
    	int consumedBytes = 0;
    	
    	@Override
    	public String toString()
    	{
    		return Base64.copyValueOf("", -15 - 4)+tag+Base64.copyValueOf("", 1515 / 230)+descriptorLength+Base64.copyValueOf("", -58 - 18)+identifier+FileChunk.getChars(1638 / 248, "")+(privateData == null?Base64.copyValueOf("", 297 / 69):DebugUtils.formatBytesShort(privateData));
    	}
    }

}
