/*
 * Receives serialized San Jose repeater holders on an edge and feeds them into the local San Jose
 * live packetizer for the stream. init derives the stream name from the media caster id. Each
 * video packet is collected in videoBuffer until wmspktLength bytes have arrived, then
 * deserialized and dispatched by repeater type to start, extend, end or reset chunks, set codec
 * info or metadata, or recreate the packetizer. The first video packet also recreates the
 * packetizer, and close removes it. Audio and data packets are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds one video packet during reassembly; allocated with its first fragment and dropped once
	 * the packet is complete.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts TS and metadata holders since the last chunk end; set back to 0 on REPEATER_END.
	 */
	private int chunkCount = 0;
	/**
	 * Makes the first video packet recreate the packetizer before anything is added to it.
	 */
	private boolean needsInit = true;

	@Override
	public void init(IMediaStream stream) {
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();

		streamName = mediaStream.getName();

		MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
		String name = item.getName();
		// Names containing this marker are decoded by LiveMediaStreamURL, and the original stream
		// name is kept if decoding returns null; other names are used as parsed.
		if (name.indexOf(FileChunk.getChars(14 - 60, "")) >= 0) {
			String s = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (s != null)
				streamName = s;
		}
		else {
			streamName = name;
		}
			
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	@Override
	public void close() {
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(59 * 7, "") + getContextStr() + "" + streamName + "" + packetizerName);
		// After this removal, readers no longer find a packetizer under this stream and packetizer
		// name.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public String getContextStr() {
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	private final void resetPacketizer() {
		MediaStreamMap streams = mediaStream.getStreams(); 
		
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(114 - 33, "") + getContextStr() + "" + streamName + "" + packetizerName);
		
		// Removal and recreation happen under the shared packetizer lock, as one step for any code
		// that takes the same lock.
		synchronized (streams.getLiveStreamPacketizerLock()) {
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			// Marks the fresh packetizer as a repeater edge, as is also done when a message holder
			// forces recreation.
			livePacketizer.setRepeaterEdge(true);
		}
	}

	@Override
	public int getAudioMissing(int wmspktLength) {
		// Bytes still needed to complete the current packet; for example, wmspktLength 1000 with
		// 400 received gives 600.
		return wmspktLength - super.audioLevel;
	}

	@Override
	public int getDataMissing(int wmspktLength) {
		return wmspktLength - super.dataLevel;
	}

	@Override
	public int getVideoMissing(int wmspktLength) {
		return wmspktLength - super.videoLevel;
	}

	@Override
	public void addAudioData(byte[] data, int offset, int len, int wmspktLength, long timecode) {
		// Audio bytes are counted to track packet boundaries but are discarded; the level wraps to
		// 0 once a whole packet has arrived.
		super.audioLevel += len;
		if (super.audioLevel >= wmspktLength) {
			super.audioLevel = 0;
		}
	}

	@Override
	public void addDataData(byte[] data, int offset, int len, int wmspktLength, long timecode) {
		super.dataLevel += len;
		if (super.dataLevel >= wmspktLength) {
			super.dataLevel = 0;
		}
	}

	/**
	 * Allocates a buffer of the packet length only when none exists and restarts the fill level;
	 * an existing buffer is kept as it is.
	 */
	private final void ensureVideoBuffer(int size) {
		if (videoBuffer == null) {
			videoBuffer = new byte[size];
			super.videoLevel = 0;
		}
	}

	@Override
	public void addVideoData(byte[] data, int offset, int len, int wmspktLength, long timecode) {
		if (needsInit) {
			resetPacketizer();
			needsInit = false;
		}
		
		ensureVideoBuffer(wmspktLength);
		try {
			// Appends the fragment at the current fill level.
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, len);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(581 / 184, "") + e.toString());
		}

		super.videoLevel += len;
		// process the buffer when wmspktLength reached
		try {
			// The packet is processed only once the fill level reaches wmspktLength, with the
			// whole buffer deserialized as one holder.
			if (super.videoLevel >= wmspktLength && videoBuffer != null) {
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (livePacketizer != null && livePacketizer instanceof LiveStreamPacketizerSanJose) {
					LiveStreamPacketizerSanJose repeater = (LiveStreamPacketizerSanJose)livePacketizer;
					
					// Stamps the packetizer with the current time before the holder is applied.
					repeater.touch(System.currentTimeMillis());
											
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null) {
						switch(holder.getRepeaterType()) {
							case SanJoseRepeaterHolder.REPEATER_TS:
								chunkCount++;
								repeater.addToChunkTS(holder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								repeater.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								repeater.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case SanJoseRepeaterHolder.REPEATER_START:
								repeater.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case SanJoseRepeaterHolder.REPEATER_END:
								chunkCount = 0;
								repeater.endChunkTS(holder.getTimecode());
								break;
							case SanJoseRepeaterHolder.REPEATER_RESET:
								repeater.resetStream();
								break;
							case SanJoseRepeaterHolder.REPEATER_METADATA:
								chunkCount++;
								repeater.setMetaData(holder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_MSG:
								String msg = holder.getRepeaterMessage();
								// One particular message makes the receiver drop and recreate the
								// packetizer under the shared lock, the same way resetPacketizer
								// does.
								if (msg.equals(Base64.copyValueOf("", 968 / 222))) {
									synchronized (streams.getLiveStreamPacketizerLock()) {
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										livePacketizer.setRepeaterEdge(true);
										repeater = (LiveStreamPacketizerSanJose)livePacketizer;
									}
								}
								break;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(46 - 7, "") + e.toString());
		}

		// Clearing the level and the buffer after a full packet makes the next fragment start a
		// fresh buffer sized to its own wmspktLength.
		if (super.videoLevel >= wmspktLength) {
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

}
