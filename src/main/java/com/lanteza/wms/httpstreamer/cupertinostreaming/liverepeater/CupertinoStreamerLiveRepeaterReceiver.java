/*
 * Feeds a live repeater stream into a Cupertino live packetizer on the receiving side. init must
 * run first: it resolves the stream name and packetizer name that key every packetizer lookup.
 * Audio and data calls only move fill counters. Video bytes are gathered into one buffer, and when
 * the buffer is full its contents are deserialized into a CupertinoRepeaterHolder. The holder's
 * type picks which packetizer call to make. The first video call, and one repeater message, remove
 * and recreate the packetizer as a repeater edge, and close removes it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	/**
	 * Used only as the key for every logger lookup in this class.
	 */
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> receiverClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Collects the bytes of one serialized repeater holder until maxChunkSize bytes have arrived;
	 * it is null between chunks.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
    /**
     * Counts video TS holders added to the current chunk; it is reset to 0 when an end message
     * arrives and is not read in this class.
     */
    private int chunkDataCount = 0;
    private int audioChunkDataCount = 0;

	/**
	 * Makes the first addVideoData call recreate the packetizer, once per receiver.
	 */
	private boolean initPending = true;

    public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}
    
    @Override
    public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		// Kept so getContextStr can build its log prefix.
		this.appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		String streamNameParsed = MediaCasterItem.parseIdString(streamName).getName();
		
        // decode the stream name if we found the stream info
		if (streamNameParsed.indexOf(Base64.copyValueOf("", 872 / 228)) >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameParsed);
			if (newStreamName != null)
				this.streamName = newStreamName;
		}
		else
		{
			// use the stream name as is
			this.streamName = streamNameParsed;
		}

		// Paired with streamName to find, create and remove the packetizer in the stream map.
		packetizerName=this.stream.getLiveStreamPacketizer();
	}

	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.getChars(600 / 200, "")+getContextStr()+""+streamName+""+packetizerName);
		
		MediaStreamMap streams = stream.getStreams();
		// Uses the same name pair as the lookups in addVideoData, so the packetizer this receiver
		// fed is the one dropped.
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Remove and re-fetch happen under the map's packetizer lock, so another holder of that lock
	 * never sees the pair half replaced. The fetched packetizer is marked as a repeater edge
	 * without a null check.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(receiverClass).info(Base64.copyValueOf("", -30 - -19)+getContextStr()+""+streamName+""+packetizerName);
		
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns how many bytes remain before a chunk of chunkSize is full; for example, chunkSize
	 * 1000 with audioLevel 400 gives 600, and the result goes negative if the level has passed
	 * chunkSize.
	 */
	public int getAudioMissing(int chunkSize)
	{
		return chunkSize-super.audioLevel;
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize-super.dataLevel;
	}

	public int getVideoMissing(int chunkSize)
	{
		return chunkSize-super.videoLevel;
	}

	/**
	 * Audio bytes are not stored; only the level advances, and it drops to 0 once it reaches
	 * maxChunkSize, so with a max of 100, a level of 60 plus 50 gives 0 and not 10.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int maxChunkSize, long injestTS)
	{
		super.audioLevel+=length;
		if (super.audioLevel >= maxChunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int length, int maxChunkSize, long injestTS)
	{
		super.dataLevel+=length;
		if (super.dataLevel >= maxChunkSize)
			super.dataLevel = 0;
	}

	/**
	 * The buffer is sized by the maxChunkSize of the first packet of each chunk, because later
	 * calls keep the existing buffer.
	 */
	private final void allocateVideoBuffer(int maxChunkSize)
	{
		// allocate and reset the buffer on the first packet
		if (videoBuffer == null)
		{
			videoBuffer = new byte[maxChunkSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int length, int maxChunkSize, long injestTS)
	{
		if (initPending)
		{
			resetPacketizer();
			initPending = false;
		}

		allocateVideoBuffer(maxChunkSize);
		try
		{
			// Copies at the current fill level. A failed copy is only logged, and the level still
			// advances below.
			System.arraycopy(buffer, offset, videoBuffer, super.videoLevel, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.copyValueOf("", 21 * 47)+e.toString());
		}

		super.videoLevel += length;
		try
		{
			// The whole buffer length is deserialized, not just videoLevel bytes.
			if (super.videoLevel >= maxChunkSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// The instanceof test also rejects null; when the packetizer is of another type,
				// the chunk is dropped but the buffer is still reset below.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino streamPacketizer = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
					streamPacketizer.touch(System.currentTimeMillis());
					
					CupertinoRepeaterHolder streamHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (streamHolder != null)
					{
						// START and END messages open and close video chunks, the TS messages
						// append holders between them, and the AUDIO variants do the same for
						// audio chunks.
						switch (streamHolder.getRepeaterType())
						{
							case CupertinoRepeaterHolder.REPEATER_START:
								streamPacketizer.startChunkTS(streamHolder.getChunkId(), true, streamHolder.getStreamMode(), streamHolder.getVideoCodec(), streamHolder.getAudioCodec(), streamHolder.getTimecode(), streamHolder.getEncUrl(), streamHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_STARTAUDIO:
								streamPacketizer.startChunkAudioTS(streamHolder.getChunkId(), true, streamHolder.getStreamMode(), streamHolder.getVideoCodec(), streamHolder.getAudioCodec(), streamHolder.getTimecode(), streamHolder.getEncUrl(), streamHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_TS:
								chunkDataCount++;
								streamPacketizer.addToChunkTS(streamHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_TSAUDIO:
								audioChunkDataCount++;
								streamPacketizer.addToChunkAudioTS(streamHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_END:
								chunkDataCount=0;
								streamPacketizer.endChunkTS(streamHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_ENDAUDIO:
								audioChunkDataCount=0;
								streamPacketizer.endChunkAudioTS(streamHolder.getTimecode());
								break;
		                    case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
		                    	streamPacketizer.setCodecInfoVideo(streamHolder.getCodecInfoVideo());
		                    	break;
		                    case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
		                    	streamPacketizer.setCodecInfoAudio(streamHolder.getCodecInfoAudio());
		                    	break;
		                    case CupertinoRepeaterHolder.REPEATER_RESET:
		                    	streamPacketizer.resetStream();
		                    	break;
		                    case CupertinoRepeaterHolder.REPEATER_MSG:
		                    	// On the matching message, the packetizer is recreated as in
		                    	// resetPacketizer. The local streamPacketizer is rebound to the
		                    	// new instance, but nothing more is dispatched to it in this call.
		                    	if (streamHolder.getRepeaterMessage().equals(Base64.copyValueOf("", 1149 / 225)))
		                    	{
		                    		// recreate the packetizer as a repeater edge
		        					synchronized (streams.getLiveStreamPacketizerLock())
		        					{
		        						streams.removeLiveStreamPacketizer(streamName, packetizerName);
		        						liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		        						liveStreamPacketizer.setRepeaterEdge(true);
		        						streamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
		        					}	                    		
		                    	}
		                    	
		                    	break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.getChars(8 - 48, "")+e.toString());
			e.printStackTrace();
		}
		
		//reset the buffer
		if (super.videoLevel >= maxChunkSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

}
