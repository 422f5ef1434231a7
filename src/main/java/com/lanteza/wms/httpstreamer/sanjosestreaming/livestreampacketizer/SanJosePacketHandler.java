/*
 * Cuts a live stream's audio, video and data packets into chunks and hands them to an
 * ISanJoseChunkWriter. handlePacket can reorder packets by arrival time first, then
 * handlePacketSorted records metadata and codec configuration, drops packets that go back in time
 * and wraps each kept packet in a SanJosePacketHolder. handleHolder runs each holder through
 * handleHolderInternal, which picks chunk boundaries from key frames, a PTS deadline, a key-frame
 * count, codec changes or elapsed time. Holders held back at a boundary are queued and replayed
 * once the boundary fires. All chunk state lives in fields shared across calls, so holders must
 * arrive in order, and setChunkWriter must be called before the first chunk starts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler 
{
	/**
	 * Set by resetStream; forces a chunk break at the next video key frame, or at the next holder
	 * when no video codec is known.
	 */
	private boolean pendingChunkBreak = false;
	/**
	 * While true, handlePacketSorted drops non-key video packets; the first key frame clears it.
	 */
	private boolean awaitingVideoKey = true;
	/**
	 * Last kept timecode per packet type; -1 means none yet, and a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Cleared once the first usable configuration is decoded; for MP3 it limits the codec warning
	 * to one time.
	 */
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	
	/**
	 * Last decoded AAC configuration; it supplies the samples per frame and sample rate for the
	 * AAC timecode check.
	 */
	private AACFrame aacFrame = null; 
	
	/**
	 * Running AAC sample position, used to compare each frame's timecode with the time implied by
	 * frame sizes.
	 */
	private int audioSampleRate = -1;
	private long audioSampleCount = -1;
	
	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids stay -1 until the stream reports them; once both are known, the codec wait ends
	 * and chunking uses the audio+video rules.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * False during the startup phase, when every holder is queued; firstTimecode marks where that
	 * phase began.
	 */
	private boolean waitDone = false;
	private long firstTimecode = -1;
	private int chunkIndex = 1;

	/**
	 * Holders held back from the current chunk; handleHolder replays them when a flush is
	 * signalled.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Milliseconds, compared against packet timecodes.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	
	/**
	 * Queue size above which the codec wait ends or an armed chunk break flushes.
	 */
	private int maxSaveHolderSize = 500;
	
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition time offset is added before comparing against the chunk
	 * deadline.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Milliseconds of arrival-time reordering; zero or less bypasses the sorter.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * Once a break is armed, the chunk flushes as soon as audio reaches keyChunkTimecode, the
	 * timecode of the key frame that armed it, so audio up to that frame stays in the closing
	 * chunk.
	 */
	private long lastAudioEnd = -1;
	private long keyChunkTimecode = -1;

	private boolean chunkBreakArmed = false;
	private long chunkStartTimecode = -1;
	private long chunkPtsStart = -1;
	private long chunkPtsDeadline = -1;
	private long keyCountInChunk = 0;
	private boolean chunkOpen = false;

	/**
	 * The chunk is not ended when the flush is decided; the next holder processed calls endChunk
	 * with its own timecode.
	 */
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Per-type packet counts in the open chunk; a zero count makes addHolderToChunk prepend codec
	 * configuration.
	 */
	private int audioCountInChunk = 0;
	private int videoCountInChunk = 0;
	private int dataCountInChunk = 0;
	private boolean packetizeEnabled = true;
	
	/**
	 * Latest codec info seen on the stream, versus the snapshot sent with the current chunk and
	 * whether it has been sent.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecSent = false;
	
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Dropped counts are consecutive late packets; a true warned flag means the next late packet
	 * may still log a warning.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean audioLateWarned = true;
	private boolean videoLateWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears late-packet counters, warning flags and the sorter, then logs the stream key; chunk
	 * state and codec ids are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", -59 - 56) + buildStreamKey(stream) + "");
	}

	/**
	 * Same resets as resetState, plus a pending chunk break so the next key frame (or holder,
	 * without video) starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingVideoKey = true;
		pendingChunkBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, application instance name and stream name for log lines.
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	handlePacket(stream, amfPacket, false);
    }
    
    /**
     * With a sort window, each packet is stamped with wall-clock arrival time and queued;
     * getPackets returns those older than the window, and each is processed with the same
     * endOfStream flag.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean endOfStream)
    { 
   		if (packetSortTime <= 0)
   			handlePacketSorted(stream, amfPacket, endOfStream);
   		else
   		{
			long timecode = System.currentTimeMillis();
   			packetSorter.addPacket(amfPacket, timecode);
   			List<AMFPacket> packets = packetSorter.getPackets(timecode, packetSortTime);
   			if (packets.size() > 0)
   			{
   				for(AMFPacket pkt : packets)
   				{
   					handlePacketSorted(stream, pkt, endOfStream);
   				}
   			}
   		}
    }
    
    public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean endOfStream)
    { 
    	try
    	{
	    	long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();

			// Empty packets are ignored, but the dropped-packet check at the end still runs.
			if (amfPacket.getSize() > 0)
			{
				boolean add = true;
				boolean key=false;
				boolean isConfig=false;
				int videoCodec=-1;
				int audioCodec=-1;
				
				
				if (type == 18) {
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int pos = 0;
							// A leading zero byte is skipped so the AMF list is parsed from the
							// first value.
							if (data[0] == 0)
								pos++;
							
							AMFDataList dataList = new AMFDataList(data, pos, data.length-pos);
							// If the first value is a string matching a handler name it is
							// removed; if the next string then matches the metadata name, this
							// packet becomes the stream metadata.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								String handler = dataList.getString(0);
								if (handler.equals(Base64.copyValueOf("", 63 - -47))) {
									dataList.remove(0);
								}
								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									handler = dataList.getString(0);
									if (handler.equalsIgnoreCase(FileChunk.getChars(3 * 33, ""))) {
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						// A parse failure is only logged; the packet still continues as a data
						// packet.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.copyValueOf("", 15 * 63)+e.toString());			
					}
				}
					

				
				// Until metadata is found, the stream's provider is asked on every packet, and the
				// first packet it returns is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						if (metaDataPackets.size() > 0)
						{
							AMFPacket packet = metaDataPackets.get(0);
							if (packet != null)
								metaDataPacket = packet;
						}
					}
				}
				
				
				
				// Codec ids are polled from the publisher only during the wait phase.
				if (!waitDone)
				{
					if (videoCodecId == -1)
					{
						int vid = stream.getPublishVideoCodecId();
						if (vid != -1)
						{
							videoCodecId = vid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(-26 - 12, "")+buildStreamKey(stream)+FileChunk.getChars(23 * 59, "")+FLVUtils.videoCodecToString(videoCodecId));
						}
					}

					if (audioCodecId == -1)
					{
						int aid = stream.getPublishAudioCodecId();
						if (aid != -1)
						{
							audioCodecId = aid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 48 - 18)+buildStreamKey(stream)+Base64.copyValueOf("", 959 / 181)+FLVUtils.audioCodecToString(audioCodecId));
						}
					}
				}
				
				
				if (type == 9)
				{
					isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					key = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (isConfig)
					{
						// Only H.264 (id 7) configuration is decoded; the AVCC record starts after
						// the 5-byte FLV AVC header (format byte, packet type, composition time).
						switch (videoCodecId)
						{
							case 7:
								H264CodecConfigInfo h264CodecConfigInfo = null;
								if (amfPacket.getSize()>5)
								{
									h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(),5);
								}
								
								if (h264CodecConfigInfo != null)
								{
									byte[] codecHeader = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecHeader, 0, codecHeader.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecHeader);

									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
								}
								break;
						}
					}
					

					// Video before the first key frame is not added, so each stream starts on a
					// decodable frame.
					if (awaitingVideoKey)
					{
						if (key)
							awaitingVideoKey = false;
						else
							add = false;
					}
						
				}
				else if (type == 8)
				{
					isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					 
					// The AAC configuration follows the format byte and packet type, so at least 4
					// bytes are needed; a 4-byte packet yields a 2-byte config.
					if (isConfig && audioCodec == 10) // AAC
					{
						if (amfPacket.getSize() >= 4)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(),2);
						}
						else
						{
							aacFrame = null;
						}
						
						if (aacFrame != null)
						{
							byte[] codecHeader = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, codecHeader, 0, codecHeader.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecHeader);
							
							if (needAudioConfig)
							{

								needAudioConfig = false;
							}
						}
					}
					
					// MP3 info is taken from the first frame header at offset 1, only while no
					// audio codec info exists; channel mode 3 means one channel, every other mode
					// two.
					if (audioCodec == 2 && audioCodecInfo == null && amfPacket.getSize() >= 5)
					{
						byte[] hdr = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, hdr, 0, 4);
						int nHeaderData = MP3BufferedDecoder.syncHeader((byte)0, hdr, mp3HeaderData);
						if (nHeaderData != 0)
						{
							MP3BufferedDecoder.decodeHeader(nHeaderData, 0, mp3HeaderData);
							
							int channels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if (needAudioConfig)
							{
								String codecs = audioCodecInfo.toCodecsStr();
								int aot = audioCodecInfo.getAudioObjectType();
								if (aot != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 61 - 30)+buildStreamKey(stream)+Base64.copyValueOf("", 1295 / 240)+codecs+Base64.copyValueOf("", 47 + 46));
								
								
								needAudioConfig = false;
							}
						}
					}
				}
				else if (type != 18)
				{
					add = false;
				}
				
				if (add)
				{
					if (type == 9)
					{
						// A video packet older than the last kept one is dropped and counted; only
						// the first such drop warns until resetStream re-arms the warning.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoLateWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.getChars(59 * 19, "")+buildStreamKey(stream)+FileChunk.getChars(-25 - 17, "")+timecode+""+lastVideoTimecode);
								videoLateWarned = false;
							}
							droppedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;

							if (add)
							{
								SanJosePacketHolder vholder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isConfig, timecode);
								vholder.setKey(key);
								vholder.setCodecInfo(videoCodecInfo);
								vholder.setMetaDataPacket(metaDataPacket);
								handleHolder(vholder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioLateWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 438 / 114)+buildStreamKey(stream)+Base64.copyValueOf("", 110 - 80)+timecode+""+lastAudioTimecode);		
								audioLateWarned = false;
							}
							droppedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
						
						
							long pts90k = timecode*90;

						
							// Example at 44100 Hz: a frame at 1000 ms seeds the count at 44100.
							// The next 1024-sample frame gives 45124 samples, i.e. round(1023.2) =
							// 1023 ms. A timecode of 1023 (diff 0) keeps the running count, while
							// 1030 (diff 7) resyncs it to 45423.
							if (!isConfig && audioCodec == 10 && aacFrame != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleCount = Math.round(timecode * (double)audioSampleRate/(double)1000);
								}
								else
								{
									long tmpSampleCount = audioSampleCount + aacFrame.getSampleCount();
									long tmpMs = Math.round(tmpSampleCount*(double)1000/(double)audioSampleRate);
									
									int diff = (int)Math.abs(tmpMs-timecode);
									
									if (debugAACTimecodes)
										System.out.println(Base64.copyValueOf("", 53 * 59)+diff+FileChunk.getChars(35 * 23, "")+tmpMs+""+timecode+""+audioSampleRate);

									if (diff <= 1)
									{
										long pts90k2 = Math.round(tmpSampleCount*(double)90000/(double)audioSampleRate);
										audioSampleCount = tmpSampleCount;
									}
									else
									{
										audioSampleCount = Math.round(timecode *(double)audioSampleRate/(double)1000);
										
										if (debugAACTimecodes)
											System.out.println(FileChunk.getChars(31 + 85, "")+audioSampleCount);
									}
								
								}
							}
							
							if (add)
							{
								SanJosePacketHolder aholder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isConfig, timecode);
								aholder.setCodecInfo(audioCodecInfo);
								aholder.setMetaDataPacket(metaDataPacket);
								handleHolder(aholder);
							}
						}
					}
					else if (type == 18)
					{
						// Out-of-order data packets are dropped silently and not counted.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (add)
							{
								SanJosePacketHolder dholder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);							
								dholder.setMetaDataPacket(metaDataPacket);
								handleHolder(dholder);
							}
						}
					}
				}
			}
    	}
    	catch(Exception e)
    	{
			// Any failure is logged, and the dropped-packet check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(45 - -1, "")+e.toString());			
			e.printStackTrace();
    	}
    	
    	// More than 10 late packets of one type with no in-order packet of that type between them
    	// trigger resetStream, which also forces a chunk break.
    	if (droppedAudioCount > 10 || droppedVideoCount > 10)
    	{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 13 - -2)+buildStreamKey(stream)+Base64.copyValueOf("", 17 * 51)+droppedAudioCount+""+droppedVideoCount+FileChunk.getChars(16 + 8, ""));			
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
    	}
    }
    
    
    
    
    /**
     * The first pass decides whether to queue the holder. On a flush, each queued holder,
     * including this one, is replayed with a pending size of 0 so size limits cannot fire again,
     * and holders that still ask to be held form the new queue.
     */
    public void handleHolder(SanJosePacketHolder holder)
    {
    	try
    	{
			HandlerHolderResult result1 = handleHolderInternal(holder, false,pendingHolders.size());
			if (result1.addHolder)
			{
				pendingHolders.add(holder);
			}

			if (result1.flushChunk)
			{
				List<SanJosePacketHolder> tmpHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder tmpHolder : pendingHolders)
				{
					HandlerHolderResult result2 = handleHolderInternal(tmpHolder, true,0);
					if (result2.addHolder)
						tmpHolders.add(tmpHolder);
				}

				pendingHolders.clear();
				pendingHolders = tmpHolders;
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(15 * 21, "")+e.toString());			
			e.printStackTrace();
    	}
    }

    /**
     * addHolder means hold the holder back instead of writing it; flushChunk asks handleHolder to
     * replay the queue.
     */
    class HandlerHolderResult
    {
    	boolean addHolder = false;
    	boolean flushChunk = false;
    }
    
    /**
     * Returns the decision for one holder and, when it is not held, writes it into the open chunk,
     * opening the chunk and sending metadata and codec info first if needed.
     */
    public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flush, int pendingHolderSize)
    {
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecodeEnd = timecode + holder.getDuration();
		int type = holder.getType();
		holder.getCodec();
		int holderSize = 0;

		// Example: a video key frame at 9990 ms with a 40 ms composition offset gives holderPTS
		// 10030 when chunkBreakOnPTS is on.
		long holderPTS = holder.getTimecode();
		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			holderPTS += ptsOffset;
		
		// Every holder is queued until both codec ids are known, the queue exceeds
		// maxSaveHolderSize, or more than waitForCodecTime has passed since the first holder
		// (first at 0 ms, one at 9001 ms ends a 9000 ms wait). Then the whole queue is flushed.
		if (!waitDone)
		{
			boolean flag = false;
			
			if (firstTimecode == -1)
				firstTimecode = timecode;
				
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				waitDone = true;
				flag = true;
				
				result.addHolder = true;
				result.flushChunk = true;
			}
			else if(pendingHolderSize > maxSaveHolderSize || timecode - firstTimecode > waitForCodecTime)
			{
				waitDone = true;
				flag = true;
				
				result.addHolder = true;
				result.flushChunk = true;
			}
			else
			{
				// still waiting for codec info: keep the holder for later
				flag = true;
				
				result.addHolder = true;
			}
				
			
			if (flag)
				return result;
		}
			
			
		// On replay after a flush, the first held-back holder lands here: it closes the previous
		// chunk at its own timecode and clears per-chunk state, so the new chunk resends metadata
		// and codec info.
		if (chunkEndPending)
		{
			endChunk(timecode);

			lastAudioEnd = -1;
			keyChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkPtsStart = -1;
			chunkPtsDeadline = -1;

			chunkBreakArmed = false;
			chunkAudioCodecInfo = null;
			audioCodecSent = false;
			chunkVideoCodecInfo = null;
			videoCodecSent = false;
			metaDataSent = false;
			
			keyCountInChunk = 0;
			
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean doChunkFlush = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean keyFrame = false;
			
			if (type == 9)
			{
				// While a break is armed, video holders are held for the next chunk; a further key
				// frame forces the flush.
				if (chunkBreakArmed)
				{
					result.addHolder = true;
					keyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean doBreak = false;
					
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						{
							// break chunk here
							doBreak = true;
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
					
					if (pendingChunkBreak)
					{
						doBreak = true;
						pendingChunkBreak = false;
					}
					
					keyCountInChunk++;
					
					// The deadline is the next multiple of the target above the chunk's first key
					// PTS: start 12345 with target 10000 gives (1+1)*10000 = 20000.
					if (chunkPtsStart < 0)
					{
						chunkPtsStart = holderPTS;
						chunkPtsDeadline = ((chunkPtsStart / chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// A key frame that breaks (codec change, pending break, too many keys, time
					// going back, or deadline reached) is held and becomes the first packet of the
					// next chunk.
					if (doBreak || keyCountInChunk > maxChunkKeyCount || timecode < chunkStartTimecode || holderPTS >= chunkPtsDeadline)
					{
						keyChunkTimecode = timecode;
						chunkBreakArmed = true;
						result.addHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEnd = timecodeEnd;
			}
			
			holderSize = pendingHolderSize;
						
			if (chunkBreakArmed)
			{
				// The audio holder that triggers the flush is held for the next chunk; earlier
				// audio after the armed key frame stays in the closing chunk.
				if (holderSize > maxSaveHolderSize || keyFrame || lastAudioEnd >= keyChunkTimecode)
				{
					doChunkFlush = true;
					if (type == 8)
						result.addHolder = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			if (holder.isKey())
			{
				boolean doBreak = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
					{
						// break chunk here
						doBreak = true;
					}

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}
				
				if (pendingChunkBreak)
				{
					doBreak = true;
					pendingChunkBreak = false;
				}
				
				keyCountInChunk++;
				
				if (chunkPtsStart < 0)
				{
					chunkPtsStart = holderPTS;
					chunkPtsDeadline = ((chunkPtsStart / chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				
				if (doBreak || keyCountInChunk > maxChunkKeyCount || timecode < chunkStartTimecode || holderPTS >= chunkPtsDeadline)
				{
					keyChunkTimecode = timecode;
					chunkBreakArmed = true;
					doChunkFlush = true;
					result.addHolder = true;
				}
			}			
		}
		else
		{
			boolean doFlush = false;
			
			if (pendingChunkBreak)
			{
				doFlush = true;				
				pendingChunkBreak = false;
			}
			
			if (doFlush || pendingHolderSize > maxSaveHolderSize || timecodeEnd < chunkStartTimecode || timecodeEnd - chunkStartTimecode >= chunkDurationTarget)
			{
				doChunkFlush = true;				
			}
		}
		
		// The chunk is opened lazily at chunkStartTimecode, and metadata plus codec info are sent
		// once per chunk before the first packet.
		if (!result.addHolder)
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket packet = holder.getMetaDataPacket();
				if (packet != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(packet, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioCodecSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecSent = true;
			}
			
			// The writer may decline a packet type; that holder is then skipped but chunk state
			// still advances.
			boolean packetizeOK = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
				{
					packetizeOK = false;
				}
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
				{
					packetizeOK = false;
				}
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
				{
					packetizeOK = false;
				}
					break;
			}
			
			if (packetizeOK)
			{
				addHolderToChunk(holder);
			}
		}
		
		// The chunk is only marked to end; the next holder processed closes it, and flushChunk
		// makes handleHolder replay the queue.
		if (doChunkFlush)
		{
			if (!chunkOpen)
				System.out.println(FileChunk.getChars(49 - 43, ""));
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			
			result.flushChunk = true;
		}

		
		return result;
    }
    
    /**
     * chunkIndex is passed as it stands; the per-type counts reset so codec configuration is
     * prepended again.
     */
    private final void startChunk(long timecode)
    {
    	chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, timecode);
    	audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
    }
    
    private final void endChunk(long timecode)
    {
    	chunkWriter.endChunk(timecode);
    	audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
    }
    
    /**
     * Before the first H.264 packet of a chunk, an AVC sequence header is rebuilt: 23 (0x17: key
     * frame, codec 7), packet type 0 and three zero composition bytes, then the stored AVCC.
     * Before the first AAC packet, 0xAF and packet type 0 precede the stored config.
     */
    private final void addHolderToChunk(SanJosePacketHolder holder)
    {
		int type = holder.getType();
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			if (type == 9 && videoCountInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] buf = videoCodecInfo.getCodecConfig();
					if (buf != null)
					{
						byte[] buf2 = new byte[buf.length + 5];
						buf2[0] = 23;
						buf2[1] = 0;
						System.arraycopy(buf, 0, buf2, 5, buf.length);
						AMFPacket avccPacket = new AMFPacket(9, 0, buf2.length);
						avccPacket.setAbsTimecode(timecode);
						avccPacket.addData(buf2, 0, buf2.length);
					
						SanJosePacketHolder avccHolder = new SanJosePacketHolder(avccPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(avccHolder);
					}
				}
			}
		
			if (type == 8 && audioCountInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] buf = audioCodecInfo.getCodecConfig();
					if (buf != null)
					{
						byte[] buf2 = new byte[buf.length + 2];
						buf2[0] = (byte)0xaf;
						buf2[1] = 0;
						System.arraycopy(buf, 0, buf2, 2, buf.length);
						AMFPacket aacPacket = new AMFPacket(8, 0, buf2.length);
						aacPacket.setAbsTimecode(timecode);
						aacPacket.addData(buf2, 0, buf2.length);
					
						SanJosePacketHolder aacHolder = new SanJosePacketHolder(aacPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(aacHolder);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}
		
		// Counts advance even when no writer is set.
		if (type == 9)
			videoCountInChunk++;
		else if (type == 8)
			audioCountInChunk++;
		else
			dataCountInChunk++;
    }
    
    public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of timecode span allowed before the codec wait ends without both codec ids.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, since the chunk deadline divides the start PTS by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}



	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}



	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}



	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}



	/**
	 * Used both to end the codec wait and to force an armed break when too many holders are
	 * queued.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}



	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}



	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}



	public int getPacketSortTime()
	{
		return packetSortTime;
	}



	/**
	 * A value above zero routes every packet through the arrival-time sorter with this window in
	 * milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}



	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}



	/**
	 * Controls whether the video composition offset counts toward the chunk deadline.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
