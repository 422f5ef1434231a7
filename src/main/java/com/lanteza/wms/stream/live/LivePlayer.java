/*
 * Streams a live source to one client by copying newly buffered packets from the source stream
 * into the client's output stream. A caller repeatedly invokes play, and playAll or playKeyFrame
 * decide what goes out. Each pass picks up after the last sent sequence number and rebases
 * timecodes against the first packet sent. It also emits play start, stop and switch status
 * messages and adds codec config and marker packets on the first send. Timecode ranges of each
 * write are recorded in LiveTracker objects on the client's write listener, so later passes can
 * estimate how far behind the client is and drop audio or video frame types. State is guarded by
 * lock, while a pending stream switch is handed over through the atomic liveSwitch reference.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter behind LiveTracker.trackerSeq; each tracker pre-increments it, so trackers made by
	 * this player carry rising numbers starting at 1.
	 */
	protected long trackerSeqSource = 0;
	/**
	 * Its parent is the outgoing stream: status messages go to it and its client supplies chunk
	 * size and write listener, while source packets come from the IMediaStream passed into play.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to StreamUtils.packetOutput; checkWorkBuffer grows it to at least the
	 * send chunk size before any packets are written.
	 */
	protected byte[] workBuffer = null;

	protected boolean isDebugLog = false;

	// transition data
	protected long lastSeq = -1;
	/**
	 * Last timecodes written per packet kind, relative to firstPacketTC; -1 means nothing of that
	 * kind has been sent since the last reset.
	 */
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, subtracted from every later one; forced to 0
	 * when sendOriginalTimecodes is set, so later packets keep their absolute values.
	 */
	protected long firstPacketTC = -1;

	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;

	/**
	 * While true, the next packet that is sent triggers the startup sequence (metadata, codec
	 * config, keyframe) before the packet itself.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Makes the next playAllInternal pass re-read client capabilities once; resetInternal sets it
	 * again.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	/**
	 * True after a play start has been sent, so a following play start is preceded by a play stop.
	 */
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * Timecode span of buffered media ahead of the instant-on start point; subtracted from the lag
	 * estimate so that this deliberate head start does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	
	/**
	 * While true, video is held back until a keyframe arrives, so no inter frame is sent without
	 * the frame it depends on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag from the most recent pass, exposed through getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video filter bitmask used in the previous pass; 7 accepts all three frame types, matching
	 * the default in playAllInternal.
	 */
	protected int lastTCFilter = 7;

	/**
	 * Tracker of the most recent write; its lastTC is the newest timecode handed to the client,
	 * compared against how much the client has actually received.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * trackerSeq of the tracker written when the startup sequence went out; older trackers are
	 * ignored when measuring lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	
	/**
	 * When set, the first send waits until the buffered packets span the allowed delay, as worked
	 * out in playAllInternal.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	
	/**
	 * Wall-clock start of the current buffer-fill wait, or -1 when no wait has begun.
	 */
	protected long waitForBufferFillStarTime = -1;
	
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds, in the same units as packet timecodes, above which disposable frames, inter
	 * frames, keyframes and audio are dropped; init can replace each of them.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	
	protected Object lock = new Object();
	
	/**
	 * Pending switch set by switchName and consumed in playAllInternal/playAll; atomic so it can
	 * be set without holding lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;

	/**
	 * packetsSent counts every packet written; startPacketsSent snapshots it at the start of a
	 * pass so burst markers wrap only passes that wrote something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput; recomputed after each pass from the rolling average of
	 * the last eight packet sizes held in avgPacketSizes.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, init leaves isBurstCapable at its current value instead of querying the client.
	 */
	private boolean checkBurstCapable = true;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Monitor taken by the play, close and reset paths; setLock lets several players share one
	 * monitor so they serialize against each other.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Reports whether the client passes testFlashVersion with an empty requirement list (result 0
	 * or more); without a client the answer is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVer = client.testFlashVersion(new int[] {});
			return flashVer >= 0;
		}

		return false;
	}

	/**
	 * Uses the same client test as isEnhancedSeekCapable; the result is cached in isBurstCapable
	 * by the play paths.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVer = client.testFlashVersion(new int[] {});
			return flashVer >= 0;
		}

		return false;
	}

	/**
	 * Writes the stream's burst start marker when the client supports bursts; an exception from
	 * the write is discarded and the pass continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStart = stream.getBurstStartStop(true);
			try
			{
				out.write(burstStart);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart to sendBurstStart; the play paths call it only when packetsSent moved during the
	 * pass.
	 */
	protected void sendBurstEnd(java.io.OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstEnd = stream.getBurstStartStop(false);
			try
			{
				out.write(burstEnd);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Emits the burst start marker before the first packet of a pass, detected by packetsSent
	 * still equal to the snapshot in startPacketsSent, then counts and writes the packet. Returns
	 * the bytes written by StreamUtils.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long baseTimecode, AMFObj lastObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);

		packetsSent++;

		return StreamUtils.packetOutput(out, stream, packet, baseTimecode, lastObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a transition into a new stream: an empty audio packet, a codec-7 header packet, play
	 * status and play start, a second empty audio packet, an optional seek notice plus
	 * seekInfoPacket, then the keyframe wrapped in enhanced-seek markers and beginDataPacket.
	 * countsSent slots 0/1 count audio bytes and packets, 2/3 video.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[], long baseTimecode, byte prevVideoFrameType, AMFPacket seekInfoPacket, AMFPacket beginDataPacket, AMFPacket keyFramePacket)
	{
		int bytesOut = 0;
		
		// Requires the stream's client to be a Client, since the chunk size comes from that class.
		int sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();

		this.checkWorkBuffer(sendChunkSize);

		// Zero-length audio packet; it adds one to the audio packet count but no bytes, and setNew
		// marks the audio type info as new.
		AMFPacket tempPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (tempPacket != null)
		{
			countsSent[0] += 0;
			countsSent[1]++;
			bytesOut += this.packetOutput(out, stream, tempPacket, baseTimecode, audioTypeInfo, workBuffer, sendChunkSize);
			audioTypeInfo.setNew(true);
		}

		AMFPacket videoTypePacket = null;
		// Low nibble of the previous video first byte is the codec id; only codec 7 gets the extra
		// five-byte packet.
		int videoCodec = (prevVideoFrameType & 0xFF) & 0x0F;
		if (videoCodec == 7)
		{
			videoTypePacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoTypePacket != null)
			{
				byte videoData[] = new byte[5];
				// The high nibble becomes 1: for example prevVideoFrameType 0x27 keeps nibble 0x07
				// and adding 0x10 gives 0x17.
				videoData[0] = (byte) (prevVideoFrameType & 0x0F);
				videoData[0] += 0x10; // keyframe
				videoData[1] = 0x02;
				videoData[2] = 0;
				videoData[3] = 0;
				videoData[4] = 0;
				videoTypePacket.addData(videoData, 0, videoData.length);				
			}
		}
		
		if (videoTypePacket != null)
		{
			countsSent[2] += videoTypePacket.getSize();
			countsSent[3]++;
			bytesOut += this.packetOutput(out, stream, videoTypePacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
			videoTypeInfo.setNew(true);
		}

		// Play status code 1 is written between the header packets and the play start message.
		bytesOut += stream.sendPlayStatus(out, baseTimecode, 1, 0, 0);

		bytesOut += stream.sendPlayStart(out, stream.getName(), true, true, baseTimecode, null);

		if (tempPacket != null)
		{
			countsSent[0] += 0;
			countsSent[1]++;
			bytesOut += this.packetOutput(out, stream, tempPacket, baseTimecode, audioTypeInfo, workBuffer, sendChunkSize);
			audioTypeInfo.setNew(true);
		}

		if (seekInfoPacket != null)
		{
			ResponseFunction responseFunc = null;
			AMFDataObj objObj = null;
			responseFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			// A data-type message (type 18) built from fixed strings is written first, so the
			// client receives it just before seekInfoPacket, which follows at the same base
			// timecode.
			responseFunc.createSeekMessage(FileChunk.getChars(1100 / 169, ""));
			responseFunc.setSrc(stream.getSrc());
			responseFunc.setType(18);
			responseFunc.setTimecode(baseTimecode);
			objObj = new AMFDataObj();
			objObj.put(FileChunk.getChars(63 - 17, ""), new AMFDataItem(FileChunk.getChars(51 - -40, "")));
			responseFunc.addBody(objObj);
			bytesOut += responseFunc.write(out, true, sendChunkSize);

			bytesOut += this.packetOutput(out, stream, seekInfoPacket, baseTimecode, dataTypeInfo, workBuffer, sendChunkSize);
		}

		if (keyFramePacket != null)
		{
			// The codec comes from the keyframe itself here, not from prevVideoFrameType, so the
			// marker packet matches the frame it precedes.
			byte frameType = (byte) keyFramePacket.getFirstByte();
			AMFPacket enhanceSeekPacket = null;
			videoCodec = (frameType & 0xFF) & 0x0F;
			if (videoCodec == 7)
			{
				enhanceSeekPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (enhanceSeekPacket != null)
				{
					byte videoData[] = new byte[5];
					videoData[0] = (byte) (frameType & 0x0F);
					videoData[0] += 0x10; // keyframe
					videoData[1] = 0x02;
					videoData[2] = 0;
					videoData[3] = 0;
					videoData[4] = 0;

					enhanceSeekPacket.addData(videoData, 0, videoData.length);
				}
			}

			// For enhanced-seek clients the keyframe is wrapped by a begin marker and, after it,
			// an end marker built by getEnhanceSeekPacket.
			if (isEnhancedSeekCapable)
			{
				if (enhanceSeekPacket != null)
					bytesOut += this.packetOutput(out, stream, getEnhanceSeekPacket(stream, frameType, true), baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
			}

			if (enhanceSeekPacket != null)
			{
				countsSent[2] += enhanceSeekPacket.getSize();
				countsSent[3]++;
				bytesOut += this.packetOutput(out, stream, enhanceSeekPacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
			}
			
			countsSent[2] += keyFramePacket.getSize();
			countsSent[3]++;
			bytesOut += this.packetOutput(out, stream, keyFramePacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable)
			{
				if (enhanceSeekPacket != null)
					bytesOut += this.packetOutput(out, stream, getEnhanceSeekPacket(stream, frameType, false), baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
			}

			if (beginDataPacket != null)
			{
				bytesOut += this.packetOutput(out, stream, beginDataPacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
			}
		}
		
		return bytesOut;
	}

	/**
	 * Loads tuning values from the parent stream's properties; every lookup passes the current
	 * field as its default, so absent properties keep the initializer values. Also caches whether
	 * debug logging is on for LiveReceiver.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.copyValueOf("", 1254 / 243), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.getChars(23 - -58, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.getChars(61 - 44, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.getChars(115 + 89, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.getChars(45 * 9, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.getChars(712 / 127, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.copyValueOf("", 16 - -64), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.copyValueOf("", 54 - 50), behindDropKFrames);
			// Audio dropping defaults to the keyframe-drop threshold and is then overridden only
			// if its own property is set.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.getChars(158 / 44, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(7 * 61, ""), maximumLiveLatency); 
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.getChars(9 * 31, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.copyValueOf("", 20 - -15), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.getChars(51 + 97, ""),referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(FileChunk.getChars(97 + 17, ""),checkBurstCapable);
		}
		
		isDebugLog = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
	}

	/**
	 * Extracts the frame type from bits 4-5 of the first byte and checks the matching bit of the
	 * filter: 0x17 gives 1 (bit 0), 0x27 gives 2 (bit 1), 0x37 gives 3 (bit 2). So filter 1 passes
	 * only the first, filter 3 the first two.
	 */
	protected boolean testVideoFrame(int videoFrameType, int frameType)
	{
		int codec = (frameType & 0x30) >> 4;
		if ((videoFrameType & (1 << (codec-1))) != 0)
			return true;

		return false;
	}

	/**
	 * Grows the shared work buffer only when it is missing or smaller than the chunk size; a
	 * smaller chunk size keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean resizeWorkBuffer = false;
		if (workBuffer == null)
			resizeWorkBuffer = true;
		else if (workBuffer.length < sendChunkSize)
			resizeWorkBuffer = true;

		if (resizeWorkBuffer)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}

	/**
	 * Builds a two-byte video marker: the first byte is 0x50 combined with the frame's codec
	 * nibble, for example 0x17 gives 0x57; the second byte is 0 for the marker before a keyframe
	 * and 1 for the one after.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int frameType, boolean beginFrame)
	{
		AMFPacket enhanceSeekPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte videoData[] = new byte[2];
		videoData[0] = (byte) (0x50 | (((byte) frameType) & 0x0F));
		videoData[1] = (byte) (beginFrame ? 0 : 1);
		enhanceSeekPacket.addData(videoData, 0, videoData.length);
		return enhanceSeekPacket;
	}

	/**
	 * Used when playLen is 0: sends one keyframe with its startup packets, then play status 2 and
	 * play stop, and sets playlistEnd so later calls return 0. If the source has no keyframe yet
	 * it returns 0 before playlistEnd is set, so a later call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		int bytesOut = 0;

		IMediaStream currentStream = this.stream.getParent();
		if (!currentStream.isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		// Snapshot for the burst markers: packetOutput sends the start marker on the first write,
		// and the end marker is sent below only if something was written.
		startPacketsSent = packetsSent;
		synchronized (lock)
		{
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			this.checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if(checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			AMFPacket keyFramePacket = null;

			long baseTimecode = 0;

			// Every packet in this path is sent at base timecode 0, regardless of the source
			// timecodes.
			keyFramePacket = getLastKeyFrame(stream);
			if (keyFramePacket == null)
				return 0;

			int videoCodec = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());
			
			// The first play in this player sends play start, logs the play event and marks all
			// three type-info objects new; a stop left over from an earlier play goes out first.
			if (!sentPlayStart)
			{
				if (sendPlayStop)
				{
					bytesOut += currentStream.sendPlayStop(out, baseTimecode, currentStream.getName());
					sendPlayStop = false;
				}

				bytesOut += currentStream.sendLivePlayStart(out, currentStream.getName(), baseTimecode, firstPacketTC);
				sentPlayStart = true;
				sendPlayStop = true;
				currentStream.setSendPlayStopLogEvent(true);
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 58 + 78),new Long(0));
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, FileChunk.getChars(359 / 65, ""), "", 200, currentStream.getName());
				currentStream.notifyActionPlay(currentStream.getName(), playStart, playLen, playTransition);
				dataTypeInfo.setNew(true);
				audioTypeInfo.setNew(true);
				videoTypeInfo.setNew(true);
			}

			if (sendFirstKeyFrame == true)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> packets = new ArrayList<AMFPacket>();
					// The metadata provider fills the list; only a non-empty result causes the
					// notice message and the packets to be written.
					metaDataProvider.onStreamStart(packets, 0);
					if (packets.size() > 0)
					{
						ResponseFunction responseFunc = null;
						AMFDataObj objObj = null;
						responseFunc = new ResponseFunction(this.stream.getParent().getClient(),
								this.stream.getParent().getRespAMFDataObj());
						responseFunc.createSeekMessage(Base64.copyValueOf("", -64 - -24));
						responseFunc.setSrc(this.stream.getParent().getSrc());
						responseFunc.setType(18);
						responseFunc.setTimecode(baseTimecode);
						objObj = new AMFDataObj();
						objObj.put(Base64.copyValueOf("", -43 - 33), new AMFDataItem(Base64.copyValueOf("", 309 / 96)));
						responseFunc.addBody(objObj);

						bytesOut += responseFunc.write(out, true, sendChunkSize);

						Iterator<AMFPacket> packetIterator = packets.iterator();
						while (packetIterator.hasNext())
						{
							AMFPacket packet = packetIterator.next();
							bytesOut += this.packetOutput(out, this.stream.getParent(), packet, baseTimecode, dataTypeInfo, workBuffer, sendChunkSize);
						}
					}
				}

				boolean sentFirstVideoFrame = false;
				if (sendFirstVideoFrame)
				{
					AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
					if (videoConfigPacket != null)
					{
						bytesOut += this.packetOutput(out, this.stream.getParent(), videoConfigPacket,
								baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
					}
					// The config packet is looked up at the keyframe's timecode;
					// sentFirstVideoFrame controls the enhanced-seek markers around the keyframe.
					sendFirstVideoFrame = false;
					sentFirstVideoFrame = true;
				}

				if (sentFirstVideoFrame && isEnhancedSeekCapable)
				{
					bytesOut += this.packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
				}

				countsSent[2] += keyFramePacket.getSize();
				countsSent[3]++;
				
				bytesOut += this.packetOutput(out, this.stream.getParent(), keyFramePacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);

				if (sentFirstVideoFrame && isEnhancedSeekCapable)
				{
					bytesOut += this.packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
				}

				AMFPacket tempPacket = new AMFPacket(8, stream.getSrc(), 0);
				if (tempPacket != null)
				{
					countsSent[0] += 0;
					countsSent[1]++;
					bytesOut += this.packetOutput(out, this.stream.getParent(), tempPacket, baseTimecode, audioTypeInfo, workBuffer, sendChunkSize);

					audioTypeInfo.setNew(true);
				}

				// Codec 7 keyframes are followed by a fixed five-byte packet (first byte 0x17,
				// second 0x02) counted as 5 video bytes.
				if (videoCodec == 7)
				{
					tempPacket = new AMFPacket(9, stream.getSrc(), 5);
					if (tempPacket != null)
					{
						countsSent[2] += 5;
						countsSent[3]++;
						byte videoData[] = new byte[5];
						videoData[0] = 0x17;
						videoData[1] = 0x02;
						videoData[2] = 0;
						videoData[3] = 0;
						videoData[4] = 0;
						tempPacket.addData(videoData, 0, videoData.length);

						bytesOut += this.packetOutput(out, this.stream.getParent(), tempPacket, baseTimecode, videoTypeInfo, workBuffer, sendChunkSize);
					}
				}
				
				// Logs and notifies the stop only if the play start left the stop event pending,
				// so a stop is not reported twice.
				if (currentStream.isSendPlayStopLogEvent())
				{
					currentStream.setSendPlayStopLogEvent(false);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, FileChunk.getChars(88 + 104, ""), "", 200, currentStream.getName());
					currentStream.notifyActionStop();
				}
				
				bytesOut += currentStream.sendPlayStatus(out, baseTimecode, 2, 0, 0);
				bytesOut += currentStream.sendPlayStop(out, baseTimecode, currentStream.getName());
				sendPlayStop = false;
				
				sendFirstKeyFrame = false;
			}

			// Set even when the first keyframe was already sent, ending this play request.
			playlistEnd = true;
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return bytesOut;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet back and returns {last audio timecode, last video timecode}
	 * using types 8 and 9, with -1 for a kind that never appears; it stops once both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packetsList)
	{
		long[] lastTimecodes = new long[2];
		lastTimecodes[0] = -1;
		lastTimecodes[1] = -1;
		
		for (int i = packetsList.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packetsList.get(i);

			int packetType = packet.getType();
			long timecode = packet.getAbsTimecode();

			if (packetType == 8)
			{
				if (lastTimecodes[0] == -1)
					lastTimecodes[0] = timecode;
			}
			else if (packetType == 9)
			{
				if (lastTimecodes[1] == -1)
					lastTimecodes[1] = timecode;
			}

			if (lastTimecodes[0] >= 0 && lastTimecodes[1] >= 0)
				break;
		}

		return lastTimecodes;
	}

	/**
	 * Runs one pass over the current source, then, if that pass reached the target of a pending
	 * switch, renames the outgoing stream, clears the switch and runs a second pass over the new
	 * source. The burst end marker covers both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		int bytesOut = 0;

		startPacketsSent = packetsSent;
		bytesOut += playAllInternal(stream, out, audioTypeInfo, videoTypeInfo, dataTypeInfo, countsSent);

		IMediaStream newStream = null;
		LivePlayerSwitch playerSwitch = liveSwitch.get();

		if (playerSwitch != null)
		{
			if (playerSwitch.switchTimecodeFound)
			{
				// Resetting these flags makes the next sent packet announce the switch and resend
				// audio and video codec config.
				sendPlaySwitch = true;
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;

				// switchVideoKeyFrameSeq is one below the chosen keyframe's sequence, so the new
				// pass starts exactly at that keyframe.
				lastSeq = playerSwitch.switchVideoKeyFrameSeq;

				((MediaStream) this.stream.getParent()).setJustName(playerSwitch.getName());

				// The new source is found by the name just set, so it depends on setJustName
				// having run first.
				newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

				liveSwitch.set(null);
			}
		}

		if (newStream != null)
			bytesOut += playAllInternal(newStream, out, audioTypeInfo, videoTypeInfo, dataTypeInfo, countsSent);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return bytesOut;
	}

	/**
	 * Main copy loop for one pass: waits for the buffer to fill, finds the first unsent packet,
	 * estimates client lag and picks a video filter, prepares any pending switch, then rebases and
	 * writes each packet with startup packets where needed, and finally records a LiveTracker for
	 * the bytes written.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		int bytesOut = 0;
		
		IMediaStream currentStream = this.stream.getParent();
		if (!currentStream.isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int videoFilter = 7;
		int receiveVideoFPS = -1;

		// Receive flags are read under the outgoing stream's monitor, then used for the whole pass
		// without holding it.
		synchronized (currentStream)
		{
			receiveAudio = currentStream.isReceiveAudio();
			receiveVideo = currentStream.isReceiveVideo();
			receiveVideoFPS = currentStream.getReceiveVideoFPS();
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch playerSwitch = liveSwitch.get();

			List packetsList = getPlayPackets(stream);
			
			AMFPacket lastKeyPacket = stream.getLastKeyFrame();
			
			// Runs once per reset; a client reporting any live repeater capability switches on
			// original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if(checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					int liveRepeaterCapabilities = client.getLiveRepeaterCapabilities();
					if (liveRepeaterCapabilities > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client client = (Client) currentStream.getClient();
			int sendChunkSize = client.getSendChunkSize();

			boolean dropAudio = false;
			long tcOffset = 0;
			AMFPacket keyFramePacket = null;
			LiveTracker fastLiveTracker = null;			

			ClientWriteListener clientWriteListener = client.getWriteListener();

			// The tracker key combines a fixed prefix with the outgoing stream's src, so trackers
			// from different streams on one client stay apart.
			String fastLiveTrackerKey = FileChunk.getChars(303 / 61, "") + this.stream.getParent().getSrc();

			int packetsListSize = packetsList.size();

			sendPackets:
			{
				if (packetsListSize == 0)
				{
					// Remembers that the source was seen empty; instant-on later treats this as
					// having waited at the live edge, unless waitForBufferFill is on.
					bufferEmptyOnce = true;
				}
				else
				{
					AMFPacket packet0 = (AMFPacket) packetsList.get(0);

					if (waitForBufferFill && sendFirstKeyFrame)
					{
						boolean waitForBuffer = true;

						long currTime = System.currentTimeMillis();

						long bufferTime = this.stream.getParent().getBufferTime();
						// Allowed wait is the smaller of the client buffer time and
						// maximumLiveLatency: bufferTime 3000 with the default 8000 gives 3000, so
						// a list spanning only 2000 skips sending this pass.
						long delayMaxTime = Math.min(bufferTime, maximumLiveLatency);

						if (waitForBufferFillStarTime == -1)
							waitForBufferFillStarTime = currTime;
						else if (currTime - waitForBufferFillStarTime > delayMaxTime && !waitForBufferKeyFrame)
							waitForBuffer = false;

						if (waitForBuffer && delayMaxTime > 0)
						{
							if (((AMFPacket) packetsList.get(packetsListSize - 1)).getAbsTimecode() - packet0.getAbsTimecode() < delayMaxTime)
								break sendPackets;

							// With no keyframe known yet, more than two buffered video packets
							// also keep the wait going.
							if (waitForBufferKeyFrame && lastKeyPacket == null)
							{
								int videoPacketCount = 0;
								for (int i = 0; i < packetsListSize; i++)
								{
									if (((AMFPacket) packetsList.get(i)).getType() == 9)
									{
										videoPacketCount++;
										if (videoPacketCount > 2)
											break;
									}
								}
								if (videoPacketCount > 2)
									break sendPackets;
							}
						}
					}

					long seqBase = packet0.getSeq();

					// Index of the packet after the last one sent: seqBase 100 and lastSeq 104
					// give index 5, which holds sequence 105. A lastSeq older than the list gives
					// a negative index, clamped to 0.
					int i = ((lastSeq == -1) ? 0 : (int) (lastSeq - seqBase + 1));
					if (i < 0)
						i = 0;

					if (i < packetsListSize)
					{
						// if the client has not seen any previous streams and this is a new stream that implements
						// instant on then we need to determine the new starting point
						if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
						{
							// Instant-on scans audio and video from the newest packet back.
							// instantOnIndex is the first packet more than the buffer time older
							// than the newest, and trackerBufferTime keeps the span up to that
							// point. For example, with buffer time 3000 and newest 20000, a packet
							// at 16900 (span 3100) becomes the start.
							long lastTimecode = -1;
							int instantOnIndex = -1;
							trackerBufferTime = 0;
							long maxForwardStreamTime = this.stream.getParent().getBufferTime();
							for (int p = packetsListSize - 1; p >= 0; p--)
							{
								AMFPacket packetFF = (AMFPacket) packetsList.get(p);
								int packetType = packetFF.getType();
								if (packetType != 9 && packetType != 8)
									continue;

								long packetTimecode = packetFF.getAbsTimecode();

								if (lastTimecode == -1)
									lastTimecode = packetTimecode;
								else
								{
									if (instantOnIndex == -1)
										trackerBufferTime = lastTimecode - packetTimecode;

									if (instantOnIndex == -1 && (lastTimecode - packetTimecode) > maxForwardStreamTime)
										instantOnIndex = p;
								}

								if (packetType == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packetFF);

									// Enhanced-seek clients take a keyframe at or before the start
									// point, stopping at the first one when instantOnBufferTime is
									// 0 or less, otherwise at the first one at least that far
									// behind the newest packet.
									if (isEnhancedSeekCapable)
									{
										if (instantOnIndex != -1 && isKeyFrame)
										{
											keyFramePacket = packetFF;

											if (instantOnBufferTime <= 0)
												break;
											else if (lastTimecode - packetTimecode >= instantOnBufferTime)
												break;
										}
									}
									else
									{
										// Other clients keep the oldest keyframe seen before the
										// start point is found, then stop.
										if (isKeyFrame)
											keyFramePacket = packetFF;
									}
								}

								if (!isEnhancedSeekCapable && instantOnIndex != -1)
									break;
							}

							i = instantOnIndex < 0 ? 0 : instantOnIndex;
						}

						// Starting at index 0 after earlier sends means the list no longer holds
						// lastSeq+1, so packets were missed and video waits for a keyframe.
						if (i == 0 && lastSeq != -1 && ((AMFPacket) packetsList.get(i)).getSeq() != (lastSeq + 1))
							waitForKeyFrame = true;

						ClientResponseTracker lastTracker = null;
						LiveTracker lastTrackerInfo = null;

						lastTracker = clientWriteListener.getLastTracker();
						if (lastTracker != null)
							lastTrackerInfo = (LiveTracker) lastTracker.getInfo(fastLiveTrackerKey);

						// Lag is measured only against trackers written since the startup sequence
						// went out, and only once this player has written one.
						if (lastTrackerInfo != null && lastSentLiveTracker != null && lastTrackerInfo.trackerSeq >= trackerStartSeq)
						{
							long totalSent = lastTracker.getSent();
							long totalSize = lastTracker.getSize();

							// Interpolates how far the client has received: firstTC 1000, lastTC
							// 2000 and 250 of 1000 bytes sent give 1250.
							long lastSentTimecode = lastTrackerInfo.firstTC + (lastTrackerInfo.lastTC - lastTrackerInfo.firstTC) * totalSent / totalSize;

							// Lag equals the newest timecode written minus the client's estimated
							// position and the deliberate buffer: with lastTC 5000, 1250 received
							// and buffer 0 the lag is 3750, which with default thresholds drops
							// audio and sets filter 0.
							tcOffset = lastSentLiveTracker.lastTC - lastSentTimecode - trackerBufferTime;

							if (!disableLowBandwidthThrottling)
							{
								if (tcOffset > behindDropAudio)
									dropAudio = true;

								// Filter 0 drops all video, 1 keeps keyframes, 3 keeps keyframes
								// and inter frames; with defaults a lag of 1000 gives 3 and 2000
								// gives 1.
								if (tcOffset > behindDropKFrames)
									videoFilter = 0;
								else if (tcOffset > behindDropPFrames)
									videoFilter = 1;
								else if (tcOffset > behindDropDFrames)
									videoFilter = 3;
							}

							if (lastTCFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf("", 36 + 118) + fastLiveTrackerKey + FileChunk.getChars(622 / 98, "") + lastTCFilter + "" + videoFilter + FileChunk.getChars(32 - -30, "") + tcOffset + FileChunk.getChars(67 - 47, "") + lastSentLiveTracker.lastTC + FileChunk.getChars(779 / 150, "") + lastTrackerInfo.lastTC + FileChunk.getChars(35 * 63, "") + trackerBufferTime + FileChunk.getChars(39 * 15, "") + lastTC);
							}

							lastTCFilter = videoFilter;
						}

						lastTCOffset = tcOffset;

						// A negative receive FPS below -1 narrows the filter: -2 drops disposable
						// frames, -3 keeps only keyframes and forces a keyframe wait.
						if (receiveVideoFPS < -1)
						{
							if (receiveVideoFPS == -2 && videoFilter == 7)
							{
								videoFilter = 3;
							}
							else if (receiveVideoFPS == -3)
							{
								if (videoFilter == 7 || videoFilter == 3)
								{
									videoFilter = 1;
									waitForKeyFrame = true;
								}
							}
						}

						long TC_ALLOW_GAP = 300;

						if (playerSwitch != null)
						{
							List playPacketsList = null;

							IMediaStream stream2 = this.stream.getParent().getStreams().getStream(playerSwitch.getName());
							if (stream2 != null)
							{
								playPacketsList = stream2.getPlayPackets();
							}

							// switchMode -1 means the switch was not yet examined. Transition 12
							// forces offset mode; otherwise the last audio and video timecodes of
							// both sources are compared and the smaller delta is used. For
							// example, deltas 100 and 230 give 100, within 300, so mode 0 with no
							// offset.
							if (playerSwitch.switchMode == -1)
							{
								if (playerSwitch.getPlayerTransition() == 12)
								{
									playerSwitch.switchMode = 1;
								}

								long timecodeOffset = 0;

								if (playerSwitch.switchMode == -1)
								{
									playerSwitch.switchMode = 1;

									if (playPacketsList != null)
									{
										int playPacketsListSize = playPacketsList.size();
										if (playPacketsListSize > 0)
										{
											// check to see if the current and playlist audio/video are close else fall back to sequence delta switching
											long[] lastStreamTimecodes = getLastPacketTimecodes(packetsList);

											long[] lastPlaylistTimecodes = getLastPacketTimecodes(playPacketsList);
											long audioDelta = -1;
											long videoDelta = -1;
											boolean foundAudio = false;
											boolean foundVideo = false;

											if (lastStreamTimecodes[0] >= 0 && lastPlaylistTimecodes[0] >= 0)
											{
												audioDelta = lastPlaylistTimecodes[0] - lastStreamTimecodes[0];
												foundAudio = true;
											}
											if (lastStreamTimecodes[1] >= 0 && lastPlaylistTimecodes[1] >= 0)
											{
												videoDelta = lastPlaylistTimecodes[1] - lastStreamTimecodes[1];
												foundVideo = true;
											}

											if (foundAudio && foundVideo)
												timecodeOffset = (Math.abs(videoDelta) < Math.abs(audioDelta)) ? videoDelta : audioDelta;
											else if (foundVideo)
												timecodeOffset = videoDelta;
											else
												timecodeOffset = audioDelta;

											if (Math.abs(timecodeOffset) <= TC_ALLOW_GAP)
												playerSwitch.switchMode = 0;
										}
									}
								}

								switch (playerSwitch.switchMode)
								{
									case 0: // none
										playerSwitch.switchTimecodeOffset = 0;
										break;
									case 1:
										playerSwitch.switchTimecodeOffset = timecodeOffset;
										break;
								}
							}

							// first time find the starting point for seq switching
							if (playerSwitch.lastSeq == -1 && playPacketsList != null)
							{
								int playPacketsListSize = playPacketsList.size();
								if (playPacketsListSize > 0)
								{
									long scanAudioFirstTC = -1;
									long scanAudioLastTC = -1;
									long scanVideoFirstTC = -1;
									long scanVideoLastTC = -1;

									for (int p = i; p < packetsListSize; p++)
									{
										AMFPacket packetFF = (AMFPacket) packetsList.get(p);

										int packetType = packetFF.getType();
										long packetFFTimecode = packetFF.getAbsTimecode();

										if (packetType == 8)
										{
											if (scanAudioFirstTC == -1)
												scanAudioFirstTC = packetFFTimecode;
											scanAudioLastTC = packetFFTimecode;
										}
										else if (packetType == 9)
										{
											if (scanVideoFirstTC == -1)
												scanVideoFirstTC = packetFFTimecode;
											scanVideoLastTC = packetFFTimecode;
										}
									}

									long maxDuration = Math.max(scanVideoLastTC - scanVideoFirstTC, scanAudioLastTC - scanAudioFirstTC);

									long scanReverseAudioLastTC = -1;
									long scanReverseVideoLastTC = -1;

									int startReverse = -1;
									for (int p = playPacketsListSize - 1; p >= 0; p--)
									{
										AMFPacket packetFF = (AMFPacket) playPacketsList.get(p);

										int packetType = packetFF.getType();
										long packetFFTimecode = packetFF.getAbsTimecode();

										if (packetType == 8)
										{
											if (scanReverseAudioLastTC == -1)
												scanReverseAudioLastTC = packetFFTimecode;
											else
											{
												long duration = scanReverseAudioLastTC - packetFFTimecode;
												if (duration >= maxDuration)
												{
													startReverse = p;
													break;
												}
											}
										}
										else if (packetType == 9)
										{
											if (scanReverseVideoLastTC == -1)
												scanReverseVideoLastTC = packetFFTimecode;
											else
											{
												long duration = scanReverseVideoLastTC - packetFFTimecode;
												if (duration >= maxDuration)
												{
													startReverse = p;
													break;
												}
											}
										}
									}

									if (startReverse < 0)
										startReverse = 0;
									playerSwitch.lastSeq = ((AMFPacket) playPacketsList.get(startReverse)).getSeq();
								}
							}

							// Scans the new source forward from its start point. Every keyframe
							// found overwrites the target, so the last keyframe in the list wins,
							// and lastSeq advances to the final packet so a later pass resumes
							// scanning from there.
							if (playerSwitch.lastSeq >= 0 && playerSwitch.switchVideoKeyFrameSeq < 0 && playPacketsList != null)
							{
								int playPacketsListSize = playPacketsList.size();
								if (playPacketsListSize > 0)
								{
									long seqBase2 = ((AMFPacket) playPacketsList.get(0)).getSeq();
									int switchIndex = ((playerSwitch.lastSeq == -1) ? 0 : (int) (playerSwitch.lastSeq - seqBase2 + 1));
									if (switchIndex < 0)
										switchIndex = 0;
									if (switchIndex < playPacketsListSize)
									{
										for (int p = switchIndex; p < playPacketsListSize; p++)
										{
											AMFPacket packetFF = (AMFPacket) playPacketsList.get(p);

											long seqFF = packetFF.getSeq();
											int packetType = packetFF.getType();

											playerSwitch.lastSeq = seqFF;

											if (packetType != 9)
												continue;

											if (!FLVUtils.isVideoKeyFrame(packetFF))
												continue;

											packetFF.getFirstByte();

											long packetFFTimecode = packetFF.getAbsTimecode();

											playerSwitch.switchVideoKeyFrameSeq = seqFF - 1;
											// Target timecode is in the old stream's timebase: the
											// keyframe timecode shifted by the offset from mode
											// selection.
											playerSwitch.switchTimecodeTarget = packetFFTimecode + playerSwitch.switchTimecodeOffset;
										}
									}
								}
							}
						}

						if (!sendFirstKeyFrame)
						{
							// Re-enabling video forces a wait for a keyframe before any video is
							// sent.
							if (lastReceiveVideo != receiveVideo)
							{
								if (receiveVideo)
									waitForKeyFrame = true;
								lastReceiveVideo = receiveVideo;
							}
						}

						this.checkWorkBuffer(sendChunkSize);

						// copy up to limit
						AMFPacket packet = null;
						long lastPacketSeq = -1;
						int packetType = -1;
						AMFObj lastObj = null;
						long packetTimecode = -1;
						long timecode = 0;
						int packetSize = 0;

						for (; i < packetsListSize; i++)
						{
							packet = (AMFPacket) packetsList.get(i);
							lastObj = null;

							packetTimecode = packet.getAbsTimecode();
							timecode = 0;
							packetType = packet.getType();

							packetSize = 0;

							if (playerSwitch != null)
							{
								// Once a video packet of the old source reaches the target,
								// sending from this source stops; playAll then continues with the
								// new one.
								if (packetType == 9 && playerSwitch.switchVideoKeyFrameSeq >= 0 && packetTimecode >= playerSwitch.switchTimecodeTarget && !playerSwitch.switchTimecodeFound)
									playerSwitch.switchTimecodeFound = true;

								if (playerSwitch.switchTimecodeFound)
									break;
							}
							
							switch (packetType)
							{
								case 8:
									if (!receiveAudio || dropAudio)
										break;
									
									// The first sent packet defines timecode 0: a first packet at
									// 10000 sets firstPacketTC 10000 and one at 10040 then goes
									// out as 40. Packets with negative results are skipped.
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = packetTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										timecode = (packetTimecode - firstPacketTC);
									if (timecode >= 0)
									{
										lastObj = audioTypeInfo;
										lastTC = timecode;
										lastAudioTC = timecode;
										packetSize = packet.getSize();
										countsSent[0] += packetSize;
										countsSent[1]++;
									}
									break;
								case 9:
									{
										// filter out based on limit
										int packetFirstByte = packet.getFirstByte();

										int videoCodec = FLVUtils.getVideoCodec(packetFirstByte);

										// With video turned off, codec 7 frames still pass but are
										// cut to at most five bytes below; other codecs are
										// dropped.
										if (!receiveVideo && videoCodec != 7)
											break;

										boolean acceptFrame = false;
										if (videoFilter == 7)
											acceptFrame = true;
										else
											acceptFrame = testVideoFrame(videoFilter, packetFirstByte);

										if (acceptFrame)
										{
											if (waitForKeyFrame)
											{
												if (!FLVUtils.isVideoKeyFrame(packet))
													break;
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf("", 936 / 192));
												waitForKeyFrame = false;
											}
	
											if (firstPacketTC == -1)
											{
												timecode = 0;
												firstPacketTC = packetTimecode;
												if (sendOriginalTimecodes)
													firstPacketTC = 0;
											}
											else
												timecode = (packetTimecode - firstPacketTC);
											if (timecode >= 0)
											{
												lastObj = videoTypeInfo;
												lastTC = timecode;
												lastVideoTC = timecode;
	
												if (!receiveVideo && videoCodec == 7)
												{
													// Truncates a clone rather than the listed packet.
													int truncSize = Math.min(packet.getSize(), 5);
													packet = packet.clone();
													packet.truncatePacket(truncSize);
												}

												packetSize = packet.getSize();
												countsSent[2] += packetSize;
												countsSent[3]++;
											}
										}
										else
										{
											// Frames rejected by the filter are counted in slots 6
											// and 7 and are not written.
											packetSize = packet.getSize();
											countsSent[6] += packetSize;
											countsSent[7]++;
										}
									}
									break;
								case 15:
								case 18:
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = packetTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										// Data packets older than the first packet are clamped to
										// timecode 0 instead of being skipped.
										timecode = (packetTimecode - firstPacketTC);
										if (timecode < 0)
											timecode = 0;
									}
									lastObj = dataTypeInfo;
									lastTC = timecode;
									lastDataTC = timecode;
									countsSent[4] += packet.getSize();
									countsSent[5]++;
									break;
								default:
									WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.copyValueOf("", 568 / 123) + packet.getType());
									break;
							}
							
							// Ring of eight sizes: the slot being overwritten is subtracted from
							// the total before the new size is added, so the total always covers
							// the last eight packets.
							if (packetSize > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += packetSize;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
								avgPacketSizeCount++;
							}
							
							// lastObj is set only for packets that will be written; skipped
							// packets still advance lastPacketSeq below.
							if (lastObj != null)
							{
								if (!sentPlayStart)
								{
									if (sendPlayStop)
									{
										bytesOut += currentStream.sendPlayStop(out, timecode, currentStream.getName());
										sendPlayStop = false;
									}
									bytesOut += currentStream.sendLivePlayStart(out, currentStream.getName(), timecode, firstPacketTC);
									sentPlayStart = true;
									sendPlayStop = true;
									currentStream.setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -2 - -4),new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, FileChunk.getChars(979 / 246, ""), "", 200, currentStream.getName());
									currentStream.notifyActionPlay(currentStream.getName(), playStart, playLen, playTransition);
									dataTypeInfo.setNew(true);
									audioTypeInfo.setNew(true);
									videoTypeInfo.setNew(true);
								}

								// First packet after a switch announces it and sends the new
								// source's start metadata at this packet's timecode.
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;

									bytesOut += currentStream.sendLivePlaySwitch(out, stream.getName(), timecode);
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									List<AMFPacket> packets = new ArrayList<AMFPacket>();
									if (metaDataProvider != null)
										metaDataProvider.onStreamStart(packets, packet.getAbsTimecode());
									if (packets.size() > 0)
									{
										Iterator<AMFPacket> packetIterator = packets.iterator();
										while (packetIterator.hasNext())
										{
											AMFPacket tmpPacket = packetIterator.next();
											bytesOut += this.packetOutput(out, this.stream.getParent(), tmpPacket, timecode, dataTypeInfo, workBuffer, sendChunkSize);
										}
									}
								}

								// One tracker spans every packet written in this pass, from the
								// first absolute timecode to the last.
								if (fastLiveTracker == null)
								{
									fastLiveTracker = new LiveTracker();
									fastLiveTracker.firstTC = packetTimecode;
								}
								fastLiveTracker.lastTC = packetTimecode;
								
								boolean sentFirstVideoFrame = false;
								if (sendFirstKeyFrame)
								{
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> packets = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(packets, packet.getAbsTimecode());
										if (packets.size() > 0)
										{
											ResponseFunction responseFunc = null;
											AMFDataObj objObj = null;
											responseFunc = new ResponseFunction(this.stream.getParent().getClient(),
													this.stream.getParent().getRespAMFDataObj());
											responseFunc.createSeekMessage(FileChunk.getChars(222 / 32, ""));
											responseFunc.setSrc(this.stream.getParent().getSrc());
											responseFunc.setType(18);
											responseFunc.setTimecode(timecode);
											objObj = new AMFDataObj();
											objObj.put(FileChunk.getChars(345 / 111, ""), new AMFDataItem(Base64.copyValueOf("", -40 - 59)));
											responseFunc.addBody(objObj);

											bytesOut += responseFunc.write(out, true, sendChunkSize);

											Iterator<AMFPacket> packetIterator = packets.iterator();
											while (packetIterator.hasNext())
											{
												AMFPacket tmpPacket = packetIterator.next();
												bytesOut += this.packetOutput(out, this.stream.getParent(), tmpPacket, timecode, dataTypeInfo, workBuffer, sendChunkSize);
											}
										}
									}
									
									// Uses the instant-on keyframe if one was chosen, otherwise
									// the source's last keyframe; foundKeyFrame records which.
									boolean foundKeyFrame = true;
									if (keyFramePacket == null)
									{
										keyFramePacket = getLastKeyFrame(stream);
										foundKeyFrame = false;
									}

									if (!receiveVideo)
										keyFramePacket = null;
									
									if (keyFramePacket != null)
									{
										if (sendFirstVideoFrame)
										{
											AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
											if (videoConfigPacket != null)
											{
												bytesOut += this.packetOutput(out, this.stream.getParent(), videoConfigPacket,
														timecode, lastObj, workBuffer, sendChunkSize);
											}
											sendFirstVideoFrame = false;
											sentFirstVideoFrame = true;
										}

										if (sentFirstVideoFrame && isEnhancedSeekCapable)
										{
											bytesOut += this.packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), 
													keyFramePacket.getFirstByte(), true), 
													timecode, lastObj, workBuffer, sendChunkSize);
										}

										countsSent[2] += keyFramePacket.getSize();
										countsSent[3]++;
										
										bytesOut += this.packetOutput(out, this.stream.getParent(), keyFramePacket, timecode, videoTypeInfo, workBuffer, sendChunkSize);
										videoTypeInfo.setNew(true);

										// For enhanced-seek clients starting from an instant-on
										// keyframe, the video between that keyframe and the start
										// index is also sent, except disposable frames (type 3),
										// to fill the client buffer.
										if (isEnhancedSeekCapable)
										{
											int keyFrameIndex = (int) (keyFramePacket.getSeq() - seqBase + 1);
											if (foundKeyFrame)
												waitForKeyFrame = false;
											if (foundKeyFrame)
											{
												if (keyFrameIndex >= 0 && keyFrameIndex < packetsListSize)
												{
													int cnt = 0;
													for (int n = keyFrameIndex; n < i; n++)
													{
														AMFPacket packetDD = (AMFPacket) packetsList.get(n);
														if (packetDD.getType() == 9)
														{
															int frameType = FLVUtils.getFrameType(packetDD.getFirstByte());
															// send all except inter disposable frames to fill buffer
															if (frameType != 3)
															{
																countsSent[2] += packetDD.getSize();
																countsSent[3]++;
																bytesOut += this.packetOutput(out, this.stream.getParent(), packetDD, timecode, videoTypeInfo, workBuffer, sendChunkSize);
																cnt++;
															}
														}
													}
												}
											}
										}
										
										if (sentFirstVideoFrame && isEnhancedSeekCapable)
										{
											bytesOut += this.packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), 
													keyFramePacket.getFirstByte(), false), 
													timecode, lastObj, workBuffer, sendChunkSize);
										}
										sentFirstVideoFrame = false;
									}
									// Lag checks start with this pass's tracker, so trackers from
									// before startup are ignored.
									trackerStartSeq = fastLiveTracker.trackerSeq;

									sendFirstKeyFrame = false;
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else
								{
									// When audio is toggled back on, a play seek message goes out;
									// on any toggle an empty audio packet is written.
									if (lastReceiveAudio != receiveAudio)
									{
										if (receiveAudio)
										{
											bytesOut += currentStream.sendLivePlaySeek(out, currentStream.getName(), timecode);
										}
										
										AMFPacket tempPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (tempPacket != null)
										{
											countsSent[0] += 0;
											countsSent[1]++;
											bytesOut += this.packetOutput(out, currentStream, tempPacket, timecode, audioTypeInfo, workBuffer, sendChunkSize);
										}
										lastReceiveAudio = receiveAudio;
									}
								}

								// After a reset or switch, the first audio and first video packet
								// are each preceded by their codec config packet, looked up at
								// that packet's timecode.
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									if (packetType == 8 && sendFirstAudioFrame)
									{
										AMFPacket tempPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (tempPacket != null)
										{
											countsSent[0] += 0;
											countsSent[1]++;
											bytesOut += this.packetOutput(out, currentStream, tempPacket, timecode, audioTypeInfo, workBuffer, sendChunkSize);
											audioTypeInfo.setNew(true);
										}

										AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (audioConfigPacket != null)
										{
											bytesOut += this.packetOutput(out, currentStream, audioConfigPacket,
													timecode, lastObj, workBuffer, sendChunkSize);
										}
										sendFirstAudioFrame = false;
									}
									else if (packetType == 9 && sendFirstVideoFrame)
									{
										AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (videoConfigPacket != null)
										{
											bytesOut += this.packetOutput(out, currentStream, videoConfigPacket,
													timecode, lastObj, workBuffer, sendChunkSize);
										}

										sendFirstVideoFrame = false;
										sentFirstVideoFrame = true;
									}
								}

								if (sentFirstVideoFrame && isEnhancedSeekCapable)
								{
									bytesOut += this.packetOutput(out, currentStream, getEnhanceSeekPacket(currentStream, packet
											.getFirstByte(), true), timecode, lastObj, workBuffer, sendChunkSize);
								}
								
								bytesOut += this.packetOutput(out, currentStream, packet, timecode, lastObj, workBuffer, sendChunkSize);

								if (sentFirstVideoFrame && isEnhancedSeekCapable)
								{
									bytesOut += this.packetOutput(out, currentStream, getEnhanceSeekPacket(currentStream, packet
											.getFirstByte(), false), timecode, lastObj, workBuffer, sendChunkSize);
									sentFirstVideoFrame = false;
								}
							}
							
							lastPacketSeq = packet.getSeq();

							if (playLen > 0)
							{
								// playLen above 0 ends the play once a rebased timecode reaches
								// it, for example playLen 5000.4 rounds to 5000.
								if (timecode >= Math.round(playLen))
								{
									if (currentStream.isSendPlayStopLogEvent())
									{
										currentStream.setSendPlayStopLogEvent(false);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, Base64.copyValueOf("", 45 * 13), "", 200, currentStream.getName());
										currentStream.notifyActionStop();
									}
									
									bytesOut += currentStream.sendPlayStatus(out, timecode, 2, 0, 0);
									bytesOut += currentStream.sendPlayStop(out, timecode, currentStream.getName());
									playlistEnd = true;
									break;
								}
							}
						}

						// After dropping inter frames, the next pass must restart on a keyframe.
						if (videoFilter == 0 || videoFilter == 1)
							waitForKeyFrame = true;

						if (lastPacketSeq != -1)
							lastSeq = lastPacketSeq;
					}
				}
			}
			
			long avgPacketSize = 0;
			// The average is used only after more than 16 samples; for example, sizes averaging
			// 320 against the default 500 turn reference writes off, and a threshold of 0 or less
			// leaves the flag unchanged.
			if (avgPacketSizeCount > avgPacketSizes.length << 1)
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				long currTime = System.currentTimeMillis();
				long ptime = lastSendTime == -1 ? 0 : currTime - lastSendTime;
				lastSendTime = currTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(-37 - -62, "") + this.stream.getParent().getClientId() + FileChunk.getChars(-63 - -10, "") + bytesOut + "" + avgPacketSize + FileChunk.getChars(55 * 59, "") + videoFilter + FileChunk.getChars(1297 / 193, "") + ptime + Base64.copyValueOf("", -60 + 70) + tcOffset + Base64.copyValueOf("", -65 - -27) + referenceWrite);
			}

			// The tracker is handed to the pending write tracker under the stream key; a later
			// pass reads it back through getLastTracker to measure lag.
			if (fastLiveTracker != null)
			{
				fastLiveTracker.totalLen = bytesOut;
				lastSentLiveTracker = fastLiveTracker;
				clientWriteListener.getPendingTracker().putInfo(fastLiveTrackerKey, fastLiveTracker);
			}
		}

		return bytesOut;
	}

	/**
	 * playLen 0 selects single-keyframe mode; any other value, including the default -1, streams
	 * continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		if (playLen == 0)
			return playKeyFrame(stream, out, audioTypeInfo, videoTypeInfo, dataTypeInfo, countsSent);
		return playAll(stream, out, audioTypeInfo, videoTypeInfo, dataTypeInfo, countsSent);
	}

	/**
	 * Looks up the source by the outgoing stream's name each call; when it is absent nothing is
	 * sent and 0 is returned.
	 */
	public int play(OutputStream out, AMFObj audioTypeInfo, AMFObj videoTypeInfo, AMFObj dataTypeInfo, long countsSent[])
	{
		int fileBytesSent = 0;

		IMediaStream currentStream = this.stream.getParent();
		if (!currentStream.isOpen())
			return 0;

		// play from incoming stream
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			fileBytesSent += play(stream, out, audioTypeInfo, videoTypeInfo, dataTypeInfo, countsSent);
		}

		return fileBytesSent;
	}

	public void pause(int on, long timecode)
	{		
	}

	public void pauseRaw(int on, long timecode)
	{		
	}

	public void seek(int offset)
	{		
	}

	public boolean play(IMediaStream stream)
	{
		IMediaStream currentStream = this.stream.getParent();
		if (!currentStream.isOpen())
			return false;

		return true;
	}

	/**
	 * Reports whether the source exists; stream-not-found is sent at most once, since the flag is
	 * cleared on every call until a reset sets it again.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (this.sendStreamNotFound)
			{
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
			}
		}
		this.sendStreamNotFound = false;
		return stream != null;
	}

	public void setBufferTime(int clientBufferTime)
	{		
	}

	/**
	 * Only the play range and transition are kept; they feed notifyActionPlay and the playLen
	 * checks.
	 */
	public void setName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void startPlay()
	{		
	}

	public void interruptPlay()
	{		
	}

	public double length()
	{
		return 0L;
	}

	public long size()
	{
		return 0L;
	}

	/**
	 * Stores lastTC, clamped to at least 0, as a global log value only when the checked global
	 * value is not already set.
	 */
	public void updateLoggingValues()
	{
		long totalSent = lastTC;
		if (totalSent < 0)
			totalSent = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(-35 - 44, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -11 - -48), new Long(totalSent));
	}

	/**
	 * Clearing lastSeq makes the next pass start from the beginning of the buffered list.
	 */
	public void close()
	{		
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns the player to its pre-play state under the lock and drops any pending switch. With
	 * doLookupLastSeq, lastSeq is set to the source's newest packet, so playback resumes at the
	 * live edge instead of replaying the buffer.
	 */
	protected void resetInternal(boolean needsQueue, boolean doLookupLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;

			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;

			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd = false;
			bufferEmptyOnce = false;

			sendStreamNotFound = true;
			
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (doLookupLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Reports a pending stop event with lastTC before resetting, then resumes from the newest
	 * packet.
	 */
	public void reset(boolean needsQueue)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-34 - -56, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.copyValueOf("", -18 - 16), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(needsQueue, true);
	}

	/**
	 * Same stop reporting as reset, but lastSeq stays -1, so the next pass can start from the
	 * buffer or an instant-on point.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 596 / 139), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.getChars(474 / 158, ""), "", 200, stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	public void stopName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition)
	{		
	}

	public void shutdown()
	{		
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Records a switch to another stream name, mapped to a media caster name when the stream type
	 * enables it; playAllInternal and playAll act on it during later passes.
	 */
	public void switchName(String name, String baseURL, String queryStr, String user, double playStart, double playLen, int playTransition)
	{
		IApplicationInstance appInstance = this.stream.getParent().getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		boolean useMediaCasterNames = false;

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			useMediaCasterNames = streamDef.getProperties().getPropertyBoolean(FileChunk.getChars(18 + 104, ""), useMediaCasterNames);
		
		if (useMediaCasterNames)
		{
			// map the name to mediacaster names
			IMediaStream stream = this.stream.getParent();

			String authName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);
			name = authName;
		}
		
		liveSwitch.set(new LivePlayerSwitch(name, baseURL, playTransition));
	}

	// timecode range of one write, used to estimate how far the client is behind
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			this.trackerSeq = ++LivePlayer.this.trackerSeqSource;
		}
	}

}
