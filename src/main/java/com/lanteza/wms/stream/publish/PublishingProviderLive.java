/*
 * Relays a live stream that is already published in the application instance into a Publisher.
 * Each play call looks up the named source stream, compares the newest buffered packet's sequence
 * number with the last one relayed, and passes each newer packet to sendPacket. sendPacket rebases
 * timecodes so that lastTimecode becomes zero, adds the offset, and hands the packet to the
 * Publisher by type. The constructor, play and sendPacket share lastSeq, lastTimecode and one-shot
 * flags for metadata and codec config.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long offset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet relayed; -1 means no packet has been seen yet.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute source timecode that maps to an output time of zero; sendPacket drops earlier
	 * packets.
	 */
	private long lastTimecode = -1;
	private long playStartTime = -1;
	/**
	 * While true, video packets that are not key frames are skipped, so the output never starts on
	 * a delta frame.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock limit in milliseconds; zero or less means play never stops on time.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long startTimeMillis = -1;
	private boolean pendingMetadata = true;

	public PublishingProviderLive(Publisher publisher, long offset, String streamName)
	{
		super();
		this.offset = offset;
		this.streamName = streamName;

		// When the source stream exists and has buffered packets, lastSeq and lastTimecode are
		// taken from its newest packet, so only packets that arrive later get relayed.
		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;
		
		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket p = playPackets.get(playPackets.size()-1);

		lastSeq = p.getSeq();
		lastTimecode = p.getAbsTimecode();
		
		// Only reached when the stream had packets; the early returns leave debugEnabled false.
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();
		

		long curTS = System.currentTimeMillis();
		
		if (startTimeMillis < 0)
			startTimeMillis = curTS;
		
		if (duration > 0)
		{
			long playTStime = curTS - startTimeMillis;
			// Example: duration 5000, first call at 1000 and a call at 6000 give 5000 >= 5000, so
			// play returns false from then on.
			if (playTStime >= duration)
			{
				playing = false;
				return playing;
			}
		}
		
		IMediaStream stream = streamMap.getStream(streamName);
		// A missing source or an empty buffer returns the current flag, so the caller can keep
		// polling.
		if (stream == null)
			return playing;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() <= 0)
			return playing;

		if (playStartTime < 0)
			playStartTime = curTS;

		if (firstPlay)
		{
			AMFPacket p = playPackets.get(playPackets.size()-1);
			if (lastSeq == -1)
			{
				lastSeq = p.getSeq();
				lastTimecode = p.getAbsTimecode();
			}

			AMFPacket keyFrame = stream.getLastKeyFrame();
			if (keyFrame != null)
			{
				// Both calls use lastTimecode as the override, so the empty audio anchor and the
				// latest key frame both land at output time equal to offset.
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, keyFrame, lastTimecode);
			}
			
			firstPlay = false;
		}

		AMFPacket p = playPackets.get(playPackets.size()-1);
		
		if (p.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", -91+106)+playPackets.size()+""+p.getSeq()+""+lastSeq);

			// index of the first packet not yet sent
			int packetNumber = (int)(playPackets.size()-(p.getSeq()-lastSeq));
			
			// The value is negative when more packets arrived than the buffer holds. For example,
			// size 10 with a sequence gap of 15 gives -5, so relaying starts at index 0 and waits
			// for a key frame across the gap.
			if (packetNumber < 0)
			{
				waitingForKeyFrame = true;
				packetNumber = 0;
			}
			
			for(int i = packetNumber;i<playPackets.size();i++)
			{
				p = playPackets.get(i);
				
				// Only video (type 9) is gated, so audio and data still pass while waiting.
				if (waitingForKeyFrame)
				{
					// video
					if (p.getType() == 9)
					{
						if (!FLVUtils.isVideoKeyFrame(p))
							continue;
						else
							waitingForKeyFrame = false;
					}
				}

				sendPacket(stream, publisher, p, -1);
				lastSeq = p.getSeq();
			}			
		}
		
		return playing;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket p, long timeCodeOverride)
	{
		long timecode = timeCodeOverride<0?p.getAbsTimecode():timeCodeOverride;
		
		timecode = timecode - lastTimecode;
		// Example: lastTimecode 5000 and offset 1000; a packet at 4980 gives -20 and is dropped,
		// while one at 5040 is written at 1040.
		if (timecode < 0)
			return;
		timecode = timecode + offset;
		
		// Metadata goes out once, before the first packet that passes the timecode check. The flag
		// is cleared even when sending is disabled or throws.
		if (pendingMetadata)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						// The provider receives the raw override value, which is -1 for ordinary
						// packets, while its packets are written at the rebased timecode.
						metaDataProvider.onStreamStart(dataPackets, timeCodeOverride);
						for(AMFPacket dataPacket : dataPackets)
						{
							if (dataPacket != null && dataPacket.getSize() > 0)
							{
			                    byte data[] = dataPacket.getData();
			                    if (data != null)
			                    {
			                    	if (debugEnabled)
			                    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.copyValueOf("", -31-(-39))+timecode);
									publisher.addDataData(data, data.length, timecode);            	
			                    }
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.getChars(1259/191, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			pendingMetadata = false;
		}
		
		if (p == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(57*15, "")+timecode+Base64.copyValueOf("", -20-57));
			// A zero-length audio packet fixes the output's starting timecode before any media
			// arrives.
			publisher.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
	        switch (p.getType())
	        {
	        // Audio
	        case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(15-20, "")+timecode+""+p.getSeq());
	        	// Codec config is sent once, before the first audio packet. The flag is cleared
	        	// even when no config packet exists.
	        	if (sendAudioConfig)
	        	{
					AMFPacket config = stream.getAudioCodecConfigPacket(p.getAbsTimecode());
					if (config != null)
						publisher.addAudioData(config.getData(), config.getSize(), timecode);
	        		sendAudioConfig = false;
	        	}
	        	publisher.addAudioData(p.getData(), p.getSize(), timecode);
	            break;
	            
	        // Video
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(-9-50, "")+(FLVUtils.isVideoKeyFrame(p) ? "" : "")+""+timecode+""+p.getSeq());
	        	if (sendVideoConfig)
	        	{
					AMFPacket config = stream.getVideoCodecConfigPacket(p.getAbsTimecode());
					if (config != null)
						publisher.addVideoData(config.getData(), config.getSize(), timecode);
	        		sendVideoConfig = false;
	        	}
	        	publisher.addVideoData(p.getData(), p.getSize(), timecode);
	            break;
	            
	        // Data
	        case 15:
	        // Packets of type 15 and 18 go to addDataData, which marks them as type 18. The switch
	        // has no default, so any other type is skipped.
	        case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(542/99, "")+timecode+""+p.getSeq());
	        	publisher.addDataData(p.getData(), p.getSize(), timecode);
	            break;
	        }			
		}
	}

	/**
	 * Seeking is not supported on a live relay; both overloads return false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int skip)
	{
		return false;
	}


	public long getDuration()
	{
		return duration;
	}


	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long startTime)
	{
		this.playStartTime = startTime;
	}
	
}
