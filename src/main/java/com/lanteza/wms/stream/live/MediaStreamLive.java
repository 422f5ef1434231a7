/*
 * Holds a live stream's incoming audio, video and data in a LiveReceiver created with the object.
 * Nearly every method simply forwards to that receiver. init configures it and registers it as the
 * metadata provider, the add*Data and start*Packet calls feed it, and the getters read back
 * timecodes, buffered packets, codec ids and codec config packets. startPublishing, stopPublishing
 * and publish do nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream, but the forwarding methods depend on init having bound it through
	 * liveReceiver.init(this).
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	@Override
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProperties)
	{
		// The super call comes first so that getProperties returns this stream's properties before
		// the receiver settings are read.
		super.init(mediaStreamMap,streamId,streamProperties);
		
		liveReceiver.init(this);
		
		// Uses 8000 when the property is absent and passes the value to the receiver unchanged.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.getChars(33 * 35, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		// Uses 200 when the property is absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.copyValueOf("", 991 / 168), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

		// The receiver's source id is this stream's id.
		liveReceiver.setSrc(streamId);
		
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * The missing-byte counts and the add*Data calls pass the inherited size and timecode fields
	 * as they stand at each call.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		liveReceiver.addVideoData(data, offset, len, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		liveReceiver.addDataData(data, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		liveReceiver.addAudioData(data, offset, len, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
	
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	public void trim()
	{	
		liveReceiver.trim();
	}
	
	public void publish()
	{
	}

	/**
	 * The receiver is closed before the base stream.
	 */
	public void close()
	{
		liveReceiver.close();

		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
    	
    	// Receiver counters are refreshed only when the stream is not playing; an attached RTP
    	// session is refreshed in either case.
    	if (!isPlay())
	    	liveReceiver.updateLoggingValues();
       	
    	RTPStream rtpStream = getRTPStream();
    	if (rtpStream != null)
    	{
    		RTPSession rtpSession = rtpStream.getSession();
        	if (rtpSession != null)
        		rtpSession.updateLoggingValues();
    	}
    }
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * LiveStreamTranscoderRunner looks up these stored config packets by timecode before a
	 * transcoder's first AAC or H.264 packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long packetTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(packetTC);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long packetTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(packetTC);
	}

	public void addAudioCodecConfigPacket(long packetTC, AMFPacket audioCodecConfigPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(packetTC, audioCodecConfigPacket);
	}
	
	public void addVideoCodecConfigPacket(long packetTC, AMFPacket videoCodecConfigPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(packetTC, videoCodecConfigPacket);	
	}
	
	public void flush()
	{
		liveReceiver .flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	/**
	 * Packetizers are looked up from the receiver by key.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String key)
	{
		return liveReceiver.getLiveStreamPacketizer(key);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Readiness is decided entirely by the receiver from the two flags.
	 */
	public boolean isPublishStreamReady(boolean currentStreamIsReady, boolean checkOtherStreams)
	{
		return liveReceiver.isPublishStreamReady(currentStreamIsReady,checkOtherStreams);
	}

}
