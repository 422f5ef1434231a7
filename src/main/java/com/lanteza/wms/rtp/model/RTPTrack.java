/*
 * Holds the state of one RTP track (a whole-stream, audio or video track) and drives its
 * transport. It parses track info into codec config and connection data, parses RTSP SETUP
 * transport headers, reserves and binds UDP port pairs or interleaved channels, and sends and
 * receives RTP and RTCP packets. Most mutable fields are guarded by the owning RTPStream's stream
 * lock, so setStream must come before any locked accessor; the out port numbers synchronize on the
 * track itself instead. A typical order is announce, then setup, then record or play to bind, and
 * finally shutdown to unbind and release ports.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Public names for track-info and stream-info entries.
	 */
	public final static String STREAMINFO_SAMPLETYPE			= "sample-type";
    public final static String STREAMINFO_TIMESCALE 			= "timescale";
    public final static String STREAMINFO_CHANNELCOUNT			= "channel-count";
    public final static String STREAMINFO_PARAMETERSETS 		= "sprop-parameter-sets";   

    public final static String STREAMINFO_CLIPRECT 				= "cliprect";
    public final static String STREAMINFO_CONFIG 				= "config";
    public final static String STREAMINFO_CONFIGURATION 		= "configuration";
    public final static String STREAMINFO_PROFILELEVELID 		= "profile-level-id";
    public final static String STREAMINFO_SESSIONCONNECTIONDATA	= "connectiondata";
    
    public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
    public final static String STREAMINFO_CONSTANTSIZE = "constantsize";
    public final static String STREAMINFO_CONSTANTDURATION = "constantduration";
    public final static String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
    public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
    public final static String STREAMINFO_SIZELENGTH = "sizelength";
    public final static String STREAMINFO_INDEXLENGTH = "indexlength";
    public final static String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
    public final static String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
    public final static String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
    public final static String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
    public final static String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
    
    /**
     * Default for samplesPerFrame.
     */
    public final static int SAMPLES_PERFRAME = 1024;
    
	/**
	 * RTP payload type numbers: 14 is the static type for MPEG audio, and 96 and 97 are dynamic
	 * types used here for H.264 and AAC.
	 */
	public final static int RTPMAPTYPE_MP3 = 14;
	public final static int RTPMAPTYPE_H264 = 96;	
	public final static int RTPMAPTYPE_AAC = 97;	
	
    /**
     * Replaced by the constructor argument.
     */
    private String trackId = FileChunk.getChars(7 * 31, "");
    /**
     * Owning stream. Its stream lock guards most fields below, and most accessors dereference it,
     * so it must be set before use.
     */
    private RTPStream rtpStream = null;

    /**
     * Per-track attributes keyed by name, read and written only under the stream lock.
     */
    private Map<String, String> trackInfos = new HashMap<String, String>();
    /**
     * 0 marks a whole-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
     * isVideo.
     */
    private int trackType = 0;
    /**
     * Zero or less means unknown; the getters then try to parse the sizes from codecConfig.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    // decode fields
    private IRTPDePacketizer dePacketizer = null;
    /**
     * Name looked up in the context's depacketizer list during setup; announce chooses one when it
     * is not set.
     */
    private String dePacketizerName = null;
    private int timescale=0;
    private int channelCount = 0;
    private String sampleType= "";
    private String announceData = "";
    private boolean interleaved = false;
    /**
     * Set when setup picks the interleave channels itself, which makes getTransportStr report them
     * back.
     */
    private boolean autoAllocatedInterleave = false;
    /**
     * Raw codec config; setCodecConfig also splits it into sps and ppsList.
     */
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> ppsList = null;
    private int samplesPerFrame = SAMPLES_PERFRAME;	
    private boolean waitForFirstEnd = true;
    private String host = null;
    private String outHost = null;

    // packetize fields
    private long ssrc = 0L;
    /**
     * 1460 minus 4, 12 and 6 bytes gives 1438; the 4 matches the interleave header written by
     * sendRTPMessage.
     */
    private int maxPacketSize = 1460 - 4 - 12 - 6; // 1438
    
    /**
     * -1 until a payload type is assigned.
     */
    private int rtpMapType = -1;
    private int bitrate = -1;
    
    /**
     * While true, the next failed interleaved write is logged; it is then cleared so a broken
     * connection logs once, and bind sets it again.
     */
    private boolean rtpWriteWarned=true;
    private boolean rtcpWriteWarned=true;

    /**
     * Handlers are created once and reused across bind cycles and interleave registrations.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
    
    /**
     * UDP ports created in bind, then shut down and cleared in unbind.
     */
    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;
    /**
     * Out numbers are the peer's ports or interleave channels from SETUP; in numbers are local
     * ports, -1 when none is held.
     */
    private int rtpOutPortNum = -1;
    private int rtcpOutPortNum = -1;
    private int rtpInPortNum = -1;
    private int rtcpInPortNum = -1;
    /**
     * Multicast TTL and address count handed to the ports in bind; connection data or SETUP may
     * override them.
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
    private boolean rtcpEnabled = true;
    /**
     * When false, payloads are sent without RTP wrapping; bind pushes the value to the packetizer.
     */
    private boolean rtpWrapped = true;
    /**
     * True when setup accepts the stream's RTPDestination, in which case bind opens no local
     * ports.
     */
    private boolean destinationMatched = false; 
    private String rtspSetupURL = null;
    
    /**
     * Cached lazily by getRTPOutAddress and getRTCPOutAddress.
     */
    private InetSocketAddress rtpOutAddress = null;
    private InetSocketAddress rtcpOutAddress = null;

    private IRTPPacketizer rtpPacketizer = null;
	
    /*
     * Constructor
     */

	public RTPTrack(String trackId)
	{
    	// Each track takes the next SSRC from the shared generator at construction.
    	this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

    /*
     * resources
     */
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return rtpStream;
	}

	public void setStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	/**
	 * Falls back to the stream's value when no track-level override is set; getHost works the same
	 * way.
	 */
	public String getOutHost() 
	{
		return outHost==null?rtpStream.getOutHost():outHost;
	}

	public void setOutHost(String outHost) 
	{
		this.outHost = outHost;
	}

	public String getHost() 
	{
		return host==null?rtpStream.getHost():host;
	}

	public void setHost(String host) 
	{
		this.host = host;
	}

	/**
	 * Reads under the stream lock so a concurrent setTrackType is seen consistently; the other
	 * type checks do the same.
	 */
	public boolean isStreamTrack()
	{
		boolean result = false;
		synchronized(rtpStream.getStreamLock())
		{
			result = (trackType == 0);
		}
		return result;
	}
	
	public boolean isAudio()
	{
		boolean result = false;
		synchronized(rtpStream.getStreamLock())
		{
			result = (trackType == 8);
		}
		
		return result;
	}

	public boolean isVideo()
	{
		boolean result = false;
		synchronized(rtpStream.getStreamLock())
		{
			result = (trackType == 9);
		}
		return result;
	}
	
	public int getTrackType()
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			result = trackType;
		}
		return result;
	}

	public void setTrackType(int trackType)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * Returns a copy of the keys so callers can iterate without holding the lock.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> result = new ArrayList<String>();
		synchronized(rtpStream.getStreamLock())
		{
			result.addAll(trackInfos.keySet());
		}
		return result;
	}
	
	public void addTrackInfo(String name, String info)
	{
		synchronized(rtpStream.getStreamLock())
		{
			trackInfos.put(name, info);
		}
	}
	
	public String getTrackInfo(String name)
	{
		String result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = trackInfos.get(name);
		}
		return result;
	}
	
	/**
	 * -1 when the stream has no media stream attached yet; getAudioCodecId behaves the same.
	 */
	public int getVideoCodecId()
	{
		int codec = -1;
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			codec = stream.getPublishVideoCodecId();
		
		return codec;
	}
	
	public int getAudioCodecId()
	{
		int codec = -1;
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			codec = stream.getPublishAudioCodecId();
		
		return codec;
	}
	
	/**
	 * Parses dimensions from codecConfig, for video tracks only. Callers already hold the stream
	 * lock, and Java monitors are reentrant, so isVideo and the nested synchronized block do not
	 * deadlock. A null parse result leaves the old values.
	 */
	private final void updateFrameDimensions()
	{
		if (isVideo() && codecConfig != null)
		{
			// The codec id comes from the published media stream, -1 when there is none, so the
			// parse depends on that id being set.
			ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (info != null)
			{
				synchronized(rtpStream.getStreamLock())
				{
					frameWidth = info.getFrameWidth();
					frameHeight = info.getFrameHeight();
					displayWidth = info.getDisplayWidth();
					displayHeight = info.getDisplayHeight();
				}
			}
		}
	}
	
	/**
	 * The display size wins when known; otherwise the frame size is used. For example, with
	 * display 0 and frame 1280, the method returns 1280 after one parse attempt.
	 */
	public int getDisplayWidth()
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateFrameDimensions();
			result = displayWidth > 0 ? displayWidth : frameWidth;
		}
		return result;
	}
	
	/**
	 * A parse is attempted only while the stored width is zero or less.
	 */
	public int getFrameWidth()
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateFrameDimensions();
			result = frameWidth;
		}
		return result;
	}
	
	public void setFrameWidth(int width)
	{
		synchronized(rtpStream.getStreamLock())
		{
			frameWidth = width;
		}
	}
	
	public void setDisplayWidth(int width)
	{
		synchronized(rtpStream.getStreamLock())
		{
			displayWidth = width;
		}
	}

	public int getDisplayHeight()
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateFrameDimensions();
			result = displayHeight > 0 ? displayHeight : frameHeight;
		}
		return result;
	}
	
	public int getFrameHeight()
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateFrameDimensions();
			result = frameHeight;
		}
		return result;
	}
	
	public void setDisplayHeight(int height)
	{
		synchronized(rtpStream.getStreamLock())
		{
			displayHeight = height;
		}
	}

	public void setFrameHeight(int height)
	{
		synchronized(rtpStream.getStreamLock())
		{
			frameHeight = height;
		}
	}

	public boolean isCodecConfig()
	{
		boolean result = false;
		synchronized(rtpStream.getStreamLock())
		{
			result = (codecConfig != null);
		}
		return result;
	}
	
	public byte[] getSPS() 
	{
		byte[] result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = sps;
		}
		return result;
	}
	
	public List<byte[]> getPPS() 
	{
		List<byte[]> result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = ppsList;
		}
		return result;
	}

	public byte[] getCodecConfig() 
	{
		byte[] result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = codecConfig;
		}
		return result;
	}

	/**
	 * Clears sps and ppsList first, so a null or unparsable config leaves no stale parameter sets.
	 * A non-null config is split as an AVCC record whatever the track type.
	 */
	public void setCodecConfig(byte[] config) 
	{
		synchronized(rtpStream.getStreamLock())
		{
			codecConfig = config;
			ppsList = null;
			sps = null;
			if (codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				if (parts != null)
				{
					ppsList = parts.ppss;
					sps = parts.sps;
				}
			}
		}
	}
	
	/**
	 * Looks the config up in track info and decodes it as hex; returns null when the entry is
	 * absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] result = null;
		String configStr = getTrackInfo(FileChunk.getChars(1023 / 238, ""));
		if (configStr != null)
			result = BufferUtils.decodeHexString(configStr);
		return result;
	}

	/**
	 * Returns null when the stream says to ignore the profile level id, when the entry is missing,
	 * or when hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] result = null;
		String profileLevelIdStr = getTrackInfo(Base64.copyValueOf("", 104 + 71));
		RTPStream rtpStream = getStream();
		// A track without a stream behaves as if the ignore flag were off.
		boolean ignoreProfileLevelId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		if (ignoreProfileLevelId || profileLevelIdStr == null)
			return result;
		
		try 
		{
			profileLevelIdStr = profileLevelIdStr.replace("", "");
			profileLevelIdStr = profileLevelIdStr.replace("", "");
			result = BufferUtils.decodeHexString(profileLevelIdStr);
		}
		catch(Exception e)
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Builds codec config from track info: for video from base64 parameter sets, for audio from a
	 * base64 or hex config entry. It then parses connection data into host, TTL and address count.
	 * An existing codecConfig is replaced only when a new one is found.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[]codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps  = null;
		
		if (this.isVideo())
		{
			if (codecConfig == null)
			{
				String sprop = getTrackInfo(FileChunk.getChars(1360 / 218, ""));
				if (sprop != null)
				{
					// Each parameter set is base64 encoded; blank items are skipped.
					String params[] = sprop.split(Base64.copyValueOf("", -2 - -64));
					int ppsCount =0;
					for(int i=0;i<params.length;i++)
					{
						if (params[i].trim().length()>0)
						{
							byte[] paramBytes = Base64.decode(params[i].trim());
							if (paramBytes != null)
							{
								// The low 5 bits of the first NAL byte give the type: 0x67 & 0x1f
								// = 7 (SPS) and 0x68 & 0x1f = 8 (PPS). A later SPS replaces an
								// earlier one, while every PPS is kept.
								int nalType = paramBytes[0] & 0x1f;
								if (nalType == 7) //sps
								{
									sps=paramBytes;
								}
								else if (nalType == 8) //pps
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									pps.add(paramBytes);
									ppsCount++;
								}
							}
						}
					}
					
					// An AVCC config needs one SPS and at least one PPS. A formatting failure is
					// logged and leaves codecConfig unchanged.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(-56 - 48, "")+e.toString());
						}
					}
					else
					{
						// Each missing part gets its own warning.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 11 * 47));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 570 / 108));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 59 * 21));
					}
				}
			}
		}
		else if (this.isAudio())
		{
			// A base64 config is used only when the sample type matches; a hex config entry, read
			// afterwards, overrides it when both exist.
			String type = getTrackInfo(Base64.copyValueOf("", 41 + 117));
			if (type != null && type.equalsIgnoreCase(FileChunk.getChars(-3 - -22, "")))
			{
				String config = getTrackInfo(Base64.copyValueOf("", -11 - 19));
				if (config != null)
				{
					codecConfig = Base64.decode(config);
				}
			}
			String config = getTrackInfo(Base64.copyValueOf("", 21 * 9));
			if (config != null)
			{
				codecConfig = BufferUtils.decodeHexString(config);
			}
		}

		if (codecConfig != null)
			this.codecConfig = codecConfig;
		
		// For video, the parsed SPS and PPS are stored even when null, unlike codecConfig.
		if (isVideo())
		{
			this.sps = sps;
			this.ppsList = pps;
		}

		String parts[] = null;
		// Connection data comes from the track, or else from the stream. Only its third token is
		// used, and fewer than three tokens discard it.
		String cdata = getTrackInfo(Base64.copyValueOf("", 47 * 29));
		
		if (cdata == null)
			cdata = getStream().getStreamInfo(FileChunk.getChars(1430 / 242, ""));
		
		if (cdata != null)
		{
			parts = cdata.split(Base64.copyValueOf("", 72 + 48));
			if (parts.length>=3)
			{
				cdata = parts[2];
			}
			else
			{
				cdata = null;
			}

			if (cdata != null)
			{
				String ttl_ip =null;
				String ttl_ipParts[] = null;
				// A token containing the separator yields host, TTL and address count in that
				// order. A non-numeric or negative TTL or count keeps the current value. Without
				// the separator, the whole token is the host.
				if (cdata.indexOf("")>=0)
				{
					ttl_ipParts = cdata.split("");
					if (ttl_ipParts.length>0)
						host = ttl_ipParts[0];
					if (ttl_ipParts.length>1)
					{
						int rtpTTL = -1;
						try
						{
							rtpTTL = Integer.parseInt(ttl_ipParts[1]);
						}
						catch(Exception e){}
						if (rtpTTL >= 0)
						{
							// A TTL of 0 is accepted here, unlike setup, which requires more than
							// 0.
							this.rtpTTL = rtpTTL;
							this.rtcpTTL = rtpTTL;
						}
					}
					if (ttl_ipParts.length>2)
					{
						int addrCount = -1;
						try
						{
							addrCount = Integer.parseInt(ttl_ipParts[2]);
						}
						catch(Exception e){}
						if (addrCount >= 0)
						{
							rtpAddressCount = addrCount;
							rtcpAddressCount = addrCount;
						}
					}
				}
				else
					host = cdata;
			}
		}
  
	}

	/**
	 * Out port numbers synchronize on the track rather than on the stream lock.
	 */
	public synchronized int getRTPOutPortNum() 
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum) 
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum() 
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum) 
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return rtpStream.getVHost();
	}

	/**
	 * Null when the stream has no virtual host; bind, addPorts and unbind dereference the result.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = rtpStream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}
	
	/**
	 * Opens local UDP ports unless the track uses a matched destination or interleaved channels,
	 * in which case nothing is bound locally.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		
		if (!destinationMatched && !interleaved)	// local ports
		{
			String bindAddress = resolveBindAddress();	//bind address is the address we bind to and receive the packets from
			// Uses the track's out host, or else the stream's.
			String outHost = getOutHost();	//out address is the address we send the packets to
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			boolean isMulticast = false;
			// publish mode checks the bind address for multicast, play mode the out address
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			// Multicast uses the ports already set. Unicast takes a port pair when none is held,
			// with RTCP one above RTP; for example, 6970 gives 6971.
			if (!isMulticast)
			{
				if (rtpInPortNum < 0)
				{
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}
			
			// 1 in publish mode and 2 in play mode; RTPPort interprets the value.
			int bindMode = getRTPStream().isModePublish()?1:2;
			
			// Ports are created once and rebound on later calls, keeping their numbers.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}				
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindMode);
			}
			// The RTCP port opens only while RTCP is on; setup turns RTCP off when the client
			// gives a single port.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindMode);
				}
			}
		}
		// Re-arms the one-time write-failure logging for the new binding.
		rtpWriteWarned=true;
		rtcpWriteWarned=true;
	}

	/**
	 * Shuts down both ports and returns acquired port numbers to the context. The numbers reset to
	 * -1, so a later bind acquires new ones.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort=null;
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// A pair with an even RTP number and RTCP one above is released once, by its first
			// number; any other layout releases each number separately.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinds first, then stops and drops the depacketizer, so a later setup must create a new
	 * one.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;		
	}

	/**
	 * For a multicast host, binds to that host. For unicast over RTSP, binds to the server's RTSP
	 * address. Otherwise uses the host, which may be null.
	 */
	private final String resolveBindAddress() 
	{
		String bindAddress = null;
		
		// if multicast we bind to this address
		// if unicast we only use our address if we're the server
		boolean isMulticast = false;
		String streamHost = getHost();
		if (streamHost != null && streamHost.length()>0)
			isMulticast = NetworkUtils.isAddressMulticast(streamHost);

		if (!isMulticast && rtpStream.isRTSP())
		{
			bindAddress = rtpStream.getRTSPBindIpAddress();		//bind to our server address
		}
		else
		{
			bindAddress = getHost();	//try binding to the stream host address
		}
		return bindAddress;
	}
	
	/**
	 * Acquires a pair only when neither port is set, so a port given by setRTPInPortNum is kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort() 
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort() 
	{
		return rtcpPort;
	}

	/**
	 * Interleaved tracks receive through the RTSP connection, so both handlers are registered
	 * under their channel numbers; UDP tracks need nothing here.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Binds only when the flag is false; play does the same.
	 */
	public void record(RTPRequestStatus status, boolean bind)
	{		
		if (bind == false)
			bind();
	}

	public void play(RTPRequestStatus status, boolean bind)
	{
		if (bind == false)
			bind();
	}
	
	public void pause(RTPRequestStatus status)
	{
	}
	
	// output fields
	public int getTimescale() 
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			result = timescale;
		}
		return result;
	}

	public void setTimescale(int timescale) 
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount() 
	{
		int result = 0;
		synchronized(rtpStream.getStreamLock())
		{
			result =channelCount;
		}
		return result;
	}

	public void setChannelCount(int channelCount) 
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType() 
	{
		String result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = sampleType;
		}
		return result;
	}

	public void setSampleType(String sampleType) 
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream() 
	{
		return rtpStream;
	}

	/**
	 * Drops the port references without shutting the ports down, unlike unbind.
	 */
	public void clearPorts() 
	{
		synchronized(rtpStream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	// used when getting SETUP requests from player
	public void setup(RTPRequestStatus status, String transportHeader)
	{
		// Parses the transport header into out ports, TTL, multicast and interleave settings. In
		// publish mode it then creates the depacketizer; in play mode it checks the stream's
		// destination or allocates interleave channels. Finally it reserves local ports unless a
		// destination or interleave applies. Errors in that second phase are swallowed, while
		// other errors are logged.
		try
		{
			String transportName = null;
			boolean multicast = false;
			// Parse transport
			if (transportHeader != null)
			{
				// The header is first reduced to the best matching transport option; its first
				// item is the transport name.
				transportHeader = getRTPStream().transportFindBestMatch(transportHeader);
				
				String tParts[] = transportHeader.split(FileChunk.getChars(602 / 156, ""));
				for(int i=0;i<tParts.length;i++)
				{
					String tPart= tParts[i].trim();
					if (tPart.length()>0)
					{
						if (i==0)
							transportName=tPart;
						
						// Items are matched by prefix to set multicast or unicast, ports, TTL and
						// interleave channels.
						if (tPart.startsWith(FileChunk.getChars(41 * 33, "")))
						{
							multicast=true;
						}
						else if (tPart.startsWith(FileChunk.getChars(70 - 25, "")))
						{
							multicast=false;
						}
						else if (tPart.startsWith(FileChunk.getChars(45 * 55, "")))
						{
							// The text after the separator is split into RTP and RTCP numbers. Two
							// values set both, such as 5000 and 5001; one value sets RTP only and
							// switches RTCP off. Unparsable numbers are ignored.
							if (tPart.indexOf("")>=0)
								tPart = tPart.substring(0,tPart.indexOf(""));
							
							int eq = tPart.indexOf("");
							if (eq < 0)
								eq = tPart.indexOf("");
							
							if (eq >= 0)
							{
								tPart = tPart.substring(eq+1);
								String[] portPart = tPart.split(FileChunk.getChars(62 - -57, ""));

								if (portPart.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portPart[0]);
										rtcpOutPortNum = Integer.parseInt(portPart[1]);
									}
									catch(Exception e1){}
								}
								else if (portPart.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portPart[0]);
										setRTCP(false);
									}
									catch(Exception e1){}
								}
							}
						}
						else if (tPart.startsWith(Base64.copyValueOf("", 26 - -31)))
						{
							// A TTL is accepted only above 0 and is applied to both RTP and RTCP.
							int rtpTTL = -1;
							int eqIndex = tPart.indexOf("");
							if (eqIndex >= 0)
							{
								tPart = tPart.substring(eqIndex + 1);
								try
								{
									rtpTTL = Integer.parseInt(tPart);;
								}
								catch(Exception e1){}
								
								if (rtpTTL > 0)
								{
									this.rtpTTL = rtpTTL;
									this.rtcpTTL = rtpTTL;
								}
							}
						}
						else if (tPart.startsWith(FileChunk.getChars(119 - 8, "")))
						{
							// Interleave is switched on even when the channel numbers cannot be
							// parsed; the channels reuse the out port fields.
							interleaved = true;
							int eq = tPart.indexOf("");
							if (eq < 0)
								eq = tPart.indexOf("");
							
							if (eq >= 0)
							{
								tPart = tPart.substring(eq+1);
								String[] portPart = tPart.split(Base64.copyValueOf("", 100 - 32));

								if (portPart.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portPart[0]);
										rtcpOutPortNum = Integer.parseInt(portPart[1]);
									}
									catch(Exception e1){}
								}
								else if (portPart.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portPart[0]);
										setRTCP(false);
									}
									catch(Exception e1){}
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				// Everything below runs under the stream lock. Publish mode builds the
				// depacketizer from the name chosen in announce.
				synchronized(rtpStream.getStreamLock())
				{
					//depacketize
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (dePacketizerItem != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(575 / 171, "")+this.getSampleType()+"");
						}
						// startup runs only after a depacketizer was created; a missing list item
						// is only logged.
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					// check for alt destination instructions
					else if (transportName != null)
					{
						RTPStream rtpStream = getRTPStream();
						
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						// A destination whose multicast setting disagrees with the SETUP request
						// is dropped from the stream; a matching one makes bind skip local ports.
						if (rtpDestination != null)
						{
							// SETUP has a different unicast/multicast than the destination info
							if (multicast != rtpDestination.isMulticast())
							{
								// remove bad destination
								rtpStream.setRTPDestination(null);
							}
							else
							{
								destinationMatched = true;
								// track the ttl if we're multicast
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
						}
						
						if (destinationMatched == false)
						{
							// For MPEG-TS output, the transport name decides whether packets are
							// RTP wrapped.
							if (rtpStream.isMPEGTSOut())
							{
								if (transportName.startsWith(FileChunk.getChars(837 / 199, "")))
								{
									rtpWrapped = false;
								}
								else if (transportName.startsWith(Base64.copyValueOf("", 455 / 104)))
								{
									rtpWrapped = true;
								}
							}
							
							// A transport name with the tested suffix but no interleave item gets
							// channels from the stream, with RTCP one above RTP; getTransportStr
							// later reports them.
							if (transportName.endsWith(FileChunk.getChars(894 / 158, "")) && interleaved == false)
							{
								int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
	
								autoAllocatedInterleave = true;
								rtpOutPortNum = interleavePort;
								rtcpOutPortNum = interleavePort + 1;
							}
						}
					}
					
					// create and bind packetizer ports
					if (destinationMatched == false && interleaved == false)
					{
						boolean isMulticast = false;
						String streamHost = getHost();
						if (streamHost != null && streamHost.length()>0)
							isMulticast = NetworkUtils.isAddressMulticast(streamHost);

						// without multicast reset the in ports unless the SDP ports are always used
						if (!isMulticast && rtpStream.isRTSP() && rtpStream.isRTSPAlwaysUseSDPPorts() == false)
						{
							// Resetting to 0 makes addPorts acquire a fresh pair instead of
							// reusing SDP ports.
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 771 / 244)+e.toString());
			e.printStackTrace();
		}		
	}
	
	public String getAnnounceData() 
	{
		return announceData;
	}

	public void setAnnounceData(String announceData) 
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer() 
	{
		IRTPDePacketizer result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = dePacketizer;
		}
		return result;
	}

	public String getRTPDePacketizerName() 
	{
		String result = null;
		synchronized(rtpStream.getStreamLock())
		{
			result = dePacketizerName;
		}
		return result;
	}

	public void setRTPDePacketizerName(String dePacketizerName) 
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the context when it is not set; if none is found, the
	 * status becomes 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, FileChunk.getChars(10 - 20, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 4 + 44)+e.toString());
		}
	}
	
	/**
	 * Builds the transport response from the best match, adding destination, interleave channels
	 * or local ports, plus the SSRC in play mode. An interleaved track whose channels came from
	 * the client gets only the best match and SSRC.
	 */
	public String getTransportStr(String transportStr)
	{
		String result = null;
		
		RTPStream rtpStream = getRTPStream();
		result = rtpStream.transportFindBestMatch(transportStr);
		
		String ssrcStr = "";
		if (rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
		    // The SSRC is written in upper-case hex.
		    String SSRCStr = Long.toHexString(getSSRC());
		    while (SSRCStr.length()<8)
		    	SSRCStr = "" + SSRCStr;
		    SSRCStr = SSRCStr.toUpperCase();
	    	ssrcStr = Base64.copyValueOf("", 49 - 33) + SSRCStr;
		}
		
		// A matched destination reports its host, port, port + 1 and TTL; for example, port 5000
		// gives 5000 and 5001. A stream destination uses one host and port, and other destinations
		// use the audio or video ones.
		if (destinationMatched)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String destIpAddress = null;
				int destPort = 0;
				
				if (rtpDestination.isStream())
				{
					destIpAddress = rtpDestination.getHost();
					destPort = rtpDestination.getStreamPort();
				}
				else if (isVideo())
				{
					destIpAddress = rtpDestination.getVideoHost();
					destPort = rtpDestination.getVideoPort();
				}
				else
				{
					destIpAddress = rtpDestination.getAudioHost();
					destPort = rtpDestination.getAudioPort();
				}
				
				result += FileChunk.getChars(47 * 49, "")+destIpAddress+Base64.copyValueOf("", 59 * 15)+destPort+""+(destPort + 1)+FileChunk.getChars(-99 + 100, "")+rtpDestination.getTTL()+ssrcStr;			
			}

		}
		else if (autoAllocatedInterleave)
		{
			// The RTCP channel is listed only while RTCP is on.
			result += Base64.copyValueOf("", 38 - 2)+rtpOutPortNum + (isRTCP()?""+rtcpOutPortNum:"")+ssrcStr;			
		}
		else if (!interleaved)
		{
			// Prefers the RTSP connection address and falls back to the host when that address is
			// null or equals the tested value.
			String connectionIpAddress = getStream().getRTSPConnectionIpAddress();
			if (connectionIpAddress == null)
				connectionIpAddress = getHost();
			else if (connectionIpAddress.equals(Base64.copyValueOf("", 35 + 48)))
				connectionIpAddress = getHost();

			result += Base64.copyValueOf("", 553 / 123)+connectionIpAddress+FileChunk.getChars(571 / 120, "")+getRTPInPortNum() + (isRTCP()?""+getRTCPInPortNum():"")+ssrcStr;			
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(21 - -51, "")+result);
		return result;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean result = false;
		synchronized(rtpStream.getStreamLock())
		{
			result = interleaved;
		}
		return result;
	}

	public int getSamplesPerFrame() 
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame) 
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd() 
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd) 
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long timecode)
	{
		rtpStream.checkSendMetadata(timecode, this);
	}
	
	// packetize
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer() 
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer) 
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType() 
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getBitrate() 
	{
		return bitrate;
	}

	public void setBitrate(int bitrate) 
	{
		this.bitrate = bitrate;
	}

	/**
	 * Built once from the stream's out host, not from the track override, and then cached. It
	 * stays null while the port is 0 or less, and later port changes do not refresh it.
	 */
	public InetSocketAddress getRTPOutAddress() 
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress() 
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved tracks write a 4-byte header and the payload to the given stream. Otherwise the
	 * packet goes by UDP to the out address, and nothing is sent while that address is null. The
	 * counters count len in both cases, including failed writes.
	 */
	public void sendRTPMessage(OutputStream os, byte[] data, int off, int len)
	{
		if (interleaved)
		{
			// Request format 
			// 0 = 0x24
			// 1 = channel 
			// 2:3 = data size
			try
			{
				byte[] sendHdr = new byte[4];
				sendHdr[0] = (byte) 0x24;
				// The channel byte is masked to 7 bits, so channel 130 becomes 2; the 2-byte
				// length cannot carry more than 65535.
				sendHdr[1] = (byte) (rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, sendHdr, 2, 2);
				os.write(sendHdr, 0, sendHdr.length);
				os.write(data, off, len);
			}
			catch(Exception e)
			{
				// Logs only the first failure after bind.
				if (rtpWriteWarned)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.copyValueOf("", 37 * 13)+e.toString());
				rtpWriteWarned = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
				getRTPPort().sendResponse(data, off, len, addr);
		}

		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1);
	}
	
	/**
	 * Uses the same framing for RTCP. Returns header plus payload bytes for an interleaved write,
	 * such as 4 + 52 = 56, and 0 for UDP or a failed write.
	 */
	public int sendRCTPMessage(OutputStream os, byte[] data, int off, int len)
	{
		int sent = 0;
		if (interleaved)
		{
			try
			{
				byte[] sendHdr = new byte[4];
				sendHdr[0] = (byte) 0x24;
				sendHdr[1] = (byte) (rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, sendHdr, 2, 2);
				os.write(sendHdr, 0, sendHdr.length);
				os.write(data, off, len);
				sent = sendHdr.length+len;
			}
			catch(Exception e)
			{
				if (rtcpWriteWarned)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.copyValueOf("", 59 - 13)+e.toString());
				rtcpWriteWarned = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
				getRTCPPort().sendResponse(data, off, len, addr);
		}

		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1);
		
		return sent;
	}

	public IRTPMessageHandler getRTPMessageHandler() 
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler() 
	{
		return rtcpMessageHandler;
	}
	
	/**
	 * Off after a SETUP with a single port; bind then opens no RTCP port.
	 */
	public boolean isRTCP() 
	{
		return rtcpEnabled;
	}

	public void setRTCP(boolean rtcpEnabled) 
	{
		this.rtcpEnabled = rtcpEnabled;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when there is no stream or media stream; the audio setter is the same.
	 */
	public void setPublishVideoCodecId(int codec)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(codec);
		}
	}
	
	public void setPublishAudioCodecId(int codec)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(codec);
		}
	}
	
	public int getRTPTTL() 
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL) 
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL() 
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL) 
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	// packet handlers
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		/**
		 * Receives RTCP packets. Under the stream lock it touches the stream and passes the packet
		 * to the current depacketizer. It then counts input bytes outside the lock and, when the
		 * media stream sends direct messages, processes them under the lock again.
		 */
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track) 
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress srcAddr, byte[] rtpPacket, int offset, int length) 
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(srcAddr, track, rtpPacket, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				// This cast requires the media stream to be a MediaStream.
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as the RTCP handler, for RTP data packets; packets arriving while no depacketizer
	 * exists, before setup or after shutdown, are only counted.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		 
		public HandleRTPMessage(RTPTrack track) 
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress srcAddr, byte[] rtpPacket, int offset, int length) 
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(srcAddr, track, rtpPacket, offset, length);
			}

			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
}
