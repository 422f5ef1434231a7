/*
 * Takes each packet of a live stream, filters it by the allowed media kinds, works out codec
 * details and 90 kHz timescale values, and wraps it in a DvrPacketHolder; audio packets are merged
 * into small groups. Holders go through handleHolder, which asks handleHolderInternal whether each
 * can be written now or must wait in a pending queue, and replays that queue whenever a flush is
 * requested. handleHolderInternal queues everything until the stream's codec ids are known. It
 * then starts, fills and ends chunks on the IDvrPacketWriter given to setChunkWriter, breaking at
 * video key frames or, for streams without video, by duration. setChunkWriter must be called
 * before any holder is processed, because the codec and chunk steps call the writer directly.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

/**
 * Groups incoming stream packets into DVR chunks and hands them to the chunk writer.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream. It makes the next key frame (or, without video, the next holder) break
	 * the current chunk, and is cleared once used.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * While true, non-key video is dropped until the first key frame. It is only true when video
	 * recording is allowed.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * When true, the video composition offset is added to the timecode used for the chunk start
	 * and the minimum-duration check, so breaks follow presentation time.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Last accepted absolute timecode per packet type, -1 before the first. A later packet with an
	 * earlier timecode counts as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private long lastNonConfigAudioTimecode = -1;
	private long lastNonConfigVideoTimecode = -1;

	/**
	 * Layout passed to startChunk: 1 by default, 2 for MP3 and 3 for AAC when chunks carry no
	 * video. It is chosen once, when codecs are resolved.
	 */
	private int chunkMode = 1;
	/**
	 * Holders that handleHolderInternal asked to keep, replayed front to back on each flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	/**
	 * False until the needed codec ids are known or the wait limits run out; until then every
	 * holder is only queued.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first non-data holder, the base for the codec wait time.
	 */
	private long firstPacketTimecode = -1L;

	// The # of audio packets to collect before merging them into a single holder
	private int audioGroupSize = 3;
	/**
	 * Audio group being filled, or null when no group is open.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	// wait before adding pending holders and starting a chunk
	private int codecWaitTime = 8000;

	// do nothing until chunkMinimumDuration is reached
	// do not break until next keyframe after chunkMinimumDuration is reached
	private int chunkDurationMinimum = 500;
	// chunks without video break once the chunkTargetDuration is reached
	private int chunkTargetDuration = 2000;

	/**
	 * Queue length above which codec waiting stops and chunk breaks are forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Number of key frames in one chunk above which a break is forced, whatever the duration.
	 */
	private int maxChunkKeyCount = 50;;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Timecode of the last audio holder seen for the current chunk, passed to endChunk as the
	 * audio end.
	 */
	private long lastAudioChunkTimecode = -1;
	/**
	 * Timecode of the key frame that began a pending break; audio later than it goes into the next
	 * chunk.
	 */
	private long chunkKeyTimecode = -1;
	/**
	 * True between choosing the key frame for a break and actually marking the chunk to end.
	 */
	private boolean chunkBreakStarted = false;
	/**
	 * Start timecode of the current chunk (PTS when chunkBreakOnPTS is set), or -1 before its
	 * first holder.
	 */
	private long chunkStartTimecode = -1;
	private long chunkKeyCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a break is decided. The chunk is ended when the next holder is processed, normally
	 * the first one replayed from the queue.
	 */
	private boolean chunkEndPending = false;
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;

	/**
	 * AAC timing state: the sample rate the count is based on and, in audioSampleTimecode, the
	 * running sample count.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;
	/**
	 * MP3 timing state, plus header buffers reused for every packet.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Counts of out-of-order packets since the last accepted one. Above 10 they trigger a stream
	 * reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True while the single warning allowed per reset may still be logged.
	 */
	private boolean audioOrderWarningShown = true;
	private boolean videoOrderWarningShown = true;

	/**
	 * Codec ids reported by the publisher, -1 until known.
	 */
	private int videoCodecId = -1;
	/**
	 * Codec info taken from the first audio holder or key frame of the current chunk; it is sent
	 * to the writer once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private AACFrame aacFrame = null;
	/**
	 * Latest audio codec info, decoded from an AAC config packet or from the first MP3 header, and
	 * attached to every new audio holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;

	private int audioCodecId = -1;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;
	/**
	 * Last config packet seen while still waiting for the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * Last data packet recognised as metadata. resetState does not clear it, so it is sent again
	 * after a reset.
	 */
	private AMFPacket metadataPacket;

	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;

	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	// time to hold incoming packets for sorting by timecode; 0 or less disables sorting
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which packet types are recorded. The key-frame wait only applies when video is allowed.
	 */
	public void initCapabilities(boolean audioAllowed, boolean videoAllowed, boolean dataAllowed)
	{
		this.audioAllowed = audioAllowed;
		this.videoAllowed = videoAllowed;
		this.dataAllowed = dataAllowed;

		awaitingVideoKeyFrame = canRecordVideo();
	}

	public void startStream(IMediaStream stream)
	{
		resetState();

		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(FileChunk.getChars(37 * 25, "")+describeStream(stream)+"");
		}
	}

	/**
	 * Clears state the same way startStream does and also requests a chunk break, so recording
	 * after a reset continues in a new chunk. handlePacketSorted calls this after too many
	 * out-of-order packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		chunkBreakPending = true;
	}

	/**
	 * Returns ordering, metadata and queue state to the start of a stream. Queued holders and
	 * packets buffered in the old sorter are dropped. Codec ids, codecsResolved, sample counters,
	 * the open audio group and the chunk in progress are kept.
	 */
	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;

		audioOrderWarningShown = true;
		videoOrderWarningShown = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastNonConfigAudioTimecode = -1;
		lastNonConfigVideoTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();
		metadataSent = false;

		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one line per packet: video with its key and config flags and codec id, audio with its
	 * config flag and codec id, and other types with the packet only. Types 8, 9 and 18 are the
	 * FLV audio, video and script-data tag types.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{
		String prefix = String.format(FileChunk.getChars(11 * 33, ""),describeStream(stream));

		int type = packet.getType();
		if (type == 9)
		{
			boolean key = FLVUtils.isVideoKeyFrame(packet);
			boolean config = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(FileChunk.getChars(80 - 33, ""), prefix, (key ? FileChunk.getChars(1103 / 223, "") : FileChunk.getChars(
							-25 - -30, "")),
							(config ? Base64.copyValueOf("", 53 * 51) : Base64.copyValueOf("56789", 55 * 19)),
							codecId, packet));
		}
		else if (type == 8)
		{
			boolean config = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.copyValueOf("", 7 * 13), prefix, (config ? Base64.copyValueOf("", 83 + 122) : FileChunk.getChars(64 + 29, "")),
							codecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(619 / 143, ""), prefix, packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1293 / 206, ""), prefix, packet));
		}
	}

	/**
	 * Joins the application name, instance name and stream name with no separator.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""
				+ stream.getStreams().getAppInstance().getName()+""
				+ stream.getName();
	}

	/**
	 * Entry point for every packet. Raw logging stops after debugRawPacketLimit packets, and a
	 * limit of 0 means no limit. With sorting on, each packet is stored in the sorter with the
	 * wall-clock time, and the packets the sorter releases for the current time and window are
	 * processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(stream, packet);
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}

		long currentTimecode = System.currentTimeMillis();
		packetSorter.addPacket(packet, currentTimecode);
		List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTimecode, packetSortTime);

		if (sortedPackets.size() > 0)
		{
			for (AMFPacket sortedPacket : sortedPackets)
			{
				handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Turns one packet into holders. It filters, reads codec config, checks timecode order,
	 * computes the 90 kHz timecode and hands on the holder. Any exception is logged, and the
	 * out-of-order check at the end still runs.
	 */
	@SuppressWarnings("deprecation")
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();

			if (shouldIgnorePacket(packet, packetType))
			{
				// ignore audio, video, or data if they are not allowed to be recorded
				return;
			}

			long absTimecode = packet.getAbsTimecode();

			// Milliseconds times 90 gives a 90 kHz clock, for example 1000 ms becomes 90000. For
			// MP3 and AAC audio this may be replaced below by a value based on the sample count.
			long absTimecodeTimescale = absTimecode * 90;

			int packetSize = packet.getSize();
			// Empty packets produce no holder.
			if (packetSize <= 0)
			{
				return;
			}

			boolean handlePacket = true;
			boolean configPacket = false;
			boolean isKeyFrame = false;
			int videoCodecIdInPacket = -1;
			int audioCodecIdInPacket = -1;

			if (packetType == 18)
			{
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before the data is decoded as an AMF
						// list.
						if (data[0] == 0x00)
							offset++;
						int length = data.length - offset;

						AMFDataList dataList = new AMFDataList(data, offset, length);

						// The check needs at least two elements, the first of them a string.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							String s = dataList.getString(0);

							// A first string matching one fixed name is removed, so that the next
							// element is the one compared below.
							if (s.equals(Base64.copyValueOf("", 1139 / 208)))
							{
								dataList.remove(0);
							}

							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								s = dataList.getString(0);

								// A case-insensitive match marks this packet as the metadata to
								// send. A parse error is only logged, and the packet is still
								// processed.
								if (s.equalsIgnoreCase(FileChunk.getChars(370 / 110, "")))
								{
									metadataPacket = packet;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 4 - 46)+e.toString());
				}
			}

			// Publisher codec ids are asked for on every packet until codecs are resolved, and
			// only for allowed media kinds. Each is logged once it is found, together with whether
			// it is supported.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					if (canRecordVideo())
					{
						videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
							WMSLoggerFactory.getLogger(loggerClass).info(
									Base64.copyValueOf("", 49 - -44)+describeStream(stream)+Base64.copyValueOf("", 37 * 29)+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(
											32 - 1, "")+isValidVideoCodec(videoCodecId));
					}
				}
				if (audioCodecId == -1)
				{
					if (canRecordAudio())
					{
						audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
							WMSLoggerFactory.getLogger(loggerClass).info(
									Base64.copyValueOf("", 57 * 11)+describeStream(stream)+Base64.copyValueOf("", 23 * 35)+FLVUtils.audioCodecToString(audioCodecId)+Base64.copyValueOf("", 1048 / 175)+isValidAudioCodec(audioCodecId));
					}
				}
			}

			if (packetType == 9)
			{
				videoCodecIdInPacket = FLVUtils.getVideoCodec(packet.getFirstByte());
				configPacket = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				if (configPacket)
				{
					H264CodecConfigInfo codecConfigInfo = null;
					// In an FLV AVC tag the configuration record starts at byte 5, after the flags
					// byte, the packet-type byte and the 3-byte composition time. Those bytes are
					// copied as the codec config, and codec id 7 is AVC.
					if (packet.getSize() > 5)
						codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
					if (codecConfigInfo != null)
					{
						byte[] b = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, b, 0, b.length);

						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						videoCodecInfo.setVideoWidth(codecConfigInfo.width);
						videoCodecInfo.setVideoHeight(codecConfigInfo.height);
						videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(b);
					}
				}

				// Until the first key frame, non-key video produces no holder; a config packet
				// seen meanwhile is kept.
				if (awaitingVideoKeyFrame)
				{
					if (isKeyFrame)
					{
						awaitingVideoKeyFrame = false;
					}
					else
					{
						handlePacket = false;
						if (configPacket)
						{
							videoConfigPacket = packet;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				configPacket = FLVUtils.isAudioCodecConfig(packet);
				audioCodecIdInPacket = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (configPacket)
				{
					// AAC (codec id 10) config starts after the flags byte and the packet-type
					// byte. At least 4 bytes are needed so that two config bytes exist.
					if (audioCodecIdInPacket == 10)
					{
						aacFrame = null;
						if (packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						if (aacFrame != null)
						{
							byte[] b = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, b, 0, b.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(b);
						}
					}
				}
				else
				{
					// For MP3 (codec id 2) with no audio codec info yet, the 4-byte frame header
					// after the flags byte is decoded to build the codec info. The header bytes
					// serve as the codec config.
					if (audioCodecIdInPacket == 2)
					{
						if (audioCodecInfo == null)
						{
							// MP3
							int msize = 4;
							if (packet.getSize() >= 5)
							{
								byte[] b = new byte[msize];
								MP3HeaderData hd = new MP3HeaderData();

								System.arraycopy(packet.getData(), 1, b, 0, msize);

								int h = MP3BufferedDecoder.syncHeader((byte)0, b, hd);
								if (h != 0)
								{
									MP3BufferedDecoder.decodeHeader(h, 0, hd);

									// Mode 3 is mono and every other mode stereo. An unexpected
									// mode keeps the default of 2 channels.
									int channels = 2;
									// 0 = Stereo
									// 1 = Join Stereo
									// 2 = Dual Channel
									// 3 = Single Channel
									switch (hd.h_mode)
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
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
									audioCodecInfo.setCodecConfig(b);
								}
							}
						}
					}
				}
			}
			else if (packetType != 18)
			{
				// Packet types other than audio, video and data produce no holder.
				handlePacket = false;
			}

			if (handlePacket)
			{
				if (packetType == 9)
				{
					// Out-of-order video is counted and dropped, and only the first case after a
					// reset is logged.
					if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
					{
						if (videoOrderWarningShown)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(
									Base64.copyValueOf("", 42 - -39)+describeStream(stream)+Base64.copyValueOf("", 750 / 151)
											+absTimecode+""+lastVideoTimecode);
							videoOrderWarningShown = false;
						}
						videoOutOfOrderCount++;
					}
					else if (!configPacket && packet.getTimecode() > 3000L)
					{
						// skip non-config packets with a large relative timecode
						System.out.println(FileChunk.getChars(33 + 6, "")+packet);
					}
					else
					{
						// Accepted video updates the ordering state and resets the out-of-order
						// count before the holder is built.
						lastVideoTimecode = absTimecode;
						if (!configPacket)
							lastNonConfigVideoTimecode = absTimecode;
						videoOutOfOrderCount = 0;

						// Metadata, when there is any, is sent before the first holder after each
						// reset.
						sendMetadataIfNeeded(stream, absTimecode);

						// Each video holder carries the key flag and the latest codec info and
						// goes straight to handleHolder without grouping.
						DvrPacketHolder holder = new DvrPacketHolder(packet, packetType, videoCodecIdInPacket, configPacket, absTimecode, absTimecodeTimescale);
						holder.setKey(isKeyFrame);
						holder.setCodecInfo(videoCodecInfo);
						handleHolder(holder);
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
					{
						if (audioOrderWarningShown)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(
									Base64.copyValueOf("", 31 * 63)+describeStream(stream)+Base64.copyValueOf("", 758 / 165)
											+absTimecode+Base64.copyValueOf("", 31 * 9)+lastAudioTimecode);
							audioOrderWarningShown = false;
						}
						audioOutOfOrderCount++;
					}
					else if (!configPacket && packet.getTimecode() > 3000L)
					{
						// skip non-config packets with a large relative timecode
						System.out.println(FileChunk.getChars(59 + 17, "")+packet);
					}
					else
					{
						lastAudioTimecode = absTimecode;
						if (!configPacket)
							lastNonConfigAudioTimecode = absTimecode;
						audioOutOfOrderCount = 0;

						// derive the audio timescale from the running sample count
						if (packetSize >= 5 && audioCodecIdInPacket == 2)
						{
							// MP3
							int msize = 4;

							// MP3 timecodes come from a running sample count and stay on it while
							// it agrees with the packet timecode.
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[msize];
								mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, msize);
							int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (h != 0)
							{
								MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);

								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								// Example at 44100 Hz with 1152-sample frames: a count of 44100
								// (1000 ms) becomes 45252, which is 1026 ms. If the packet says
								// 1026, diff is 0 and the timescale is round(45252*90000/44100) =
								// 92351 instead of 1026*90 = 92340.
								if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
								{
									long newSampleCount = mp3SampleCount + samplesPerFrame;
									long newAudioTimecode = Math.round((newSampleCount * 1000.0) / (double)mp3SampleRate);
									int diff = (int)Math.abs((newAudioTimecode - absTimecode));

									if (debugMP3Timecodes)
									{
										System.out.println(Base64.copyValueOf("", 57 * 9)+diff+FileChunk.getChars(904 / 206, "")+newAudioTimecode+""+absTimecode+""+mp3SampleRate);
									}

									if (diff <= 1)
									{
										absTimecodeTimescale = Math.round((double)(newSampleCount * 90000L) / mp3SampleRate);
										mp3SampleCount = newSampleCount;
									}
									else
									{
										// When they drift apart by more than 1 ms, the count is
										// resynced from the packet time, e.g. 2000 ms at 44100 Hz
										// gives 88200. This packet keeps its ms-based timescale.
										mp3SampleCount = Math.round(absTimecode * mp3SampleRate / 1000.0);

										if (debugMP3Timecodes)
										{
											System.out.println(FileChunk.getChars(17 * 23, "")+mp3SampleCount);
										}
									}
								}
								else
								{
									// The first header, or a change of sample rate, seeds the
									// count from the packet time.
									mp3SampleRate = sampleRate;
									mp3SampleCount = Math.round(absTimecode * mp3SampleRate / 1000.0);
								}
							}

						}
						else if (!configPacket && audioCodecIdInPacket == 10)
						{
							// AAC
							if (aacFrame != null)
							{
								// AAC uses the same scheme with the frame's sample count. At 44100
								// Hz with 1024 samples, a count of 44100 becomes 45124, which is
								// 1023 ms.
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									long newSampleCount = audioSampleTimecode + aacFrame.getSampleCount();
									long newAudioTimecode = Math.round((newSampleCount * 1000.0) / (double)audioSampleRate);
									int diff = (int)Math.abs((newAudioTimecode - absTimecode));

									if (debugAACTimecodes)
									{
										System.out.println(Base64.copyValueOf("", 35 * 23)+diff+Base64.copyValueOf("", 77 + 42)+newAudioTimecode+""+absTimecode+""+audioSampleRate);
									}

									if (diff <= 1)
									{
										absTimecodeTimescale = Math.round((double)(newSampleCount * 90000L) / audioSampleRate);
										audioSampleTimecode = newSampleCount;
									}
									else
									{
										audioSampleTimecode = Math.round(absTimecode * audioSampleRate / 1000.0);

										if (debugAACTimecodes)
										{
											System.out.println(FileChunk.getChars(22 - -20, "")+audioSampleTimecode);
										}
									}
								}
								else
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimecode = Math.round(absTimecode * audioSampleRate / 1000.0);
								}
							}
						}

						sendMetadataIfNeeded(stream, absTimecode);

						// A group holder has no packet of its own and takes the timecodes and
						// codec info of the first audio packet put into it.
						if (audioGroupHolder == null)
						{
							audioGroupHolder = new DvrPacketHolder(null, packetType, audioCodecIdInPacket, false, absTimecode, absTimecodeTimescale);
							audioGroupHolder.setCodecInfo(audioCodecInfo);
						}

						DvrPacketHolder holder = new DvrPacketHolder(packet, packetType, audioCodecIdInPacket, configPacket, absTimecode, absTimecodeTimescale);
						holder.setCodecInfo(audioCodecInfo);
						audioGroupHolder.addHolder(holder);
						// The group goes on once it holds audioGroupSize packets (3 by default),
						// and the next packet opens a new group. A size of 1 or less passes each
						// packet on alone.
						if (audioGroupHolder.getPacketCount() >= audioGroupSize)
						{
							handleHolder(audioGroupHolder);
							audioGroupHolder = null;
						}
					}
				}
				else if (packetType == 18 && (lastDataTimecode < 0 || absTimecode >= lastDataTimecode))
				{
					// Data packets are only checked against the previous data timecode. Earlier
					// ones are dropped without counting.
					lastDataTimecode = absTimecode;

					sendMetadataIfNeeded(stream, absTimecode);

					DvrPacketHolder holder = new DvrPacketHolder(packet, packetType, -1, configPacket, absTimecode, absTimecodeTimescale);
					holder.setKey(isKeyFrame);
					handleHolder(holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(345 / 106, "")+e.toString());
			e.printStackTrace();
		}

		// More than 10 out-of-order packets of one kind, with no accepted packet of that kind in
		// between, reset the stream and request a chunk break.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(
					Base64.copyValueOf("", 468 / 83)+describeStream(stream)+Base64.copyValueOf("", 51 + 56)
							+audioOutOfOrderCount+""+videoOutOfOrderCount+Base64.copyValueOf("", 108 + 10));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * Drops packets whose media kind is not allowed. Types other than 8, 9 and 18 pass this check.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
		else if (packetType == 9 && !canRecordVideo())
			return true;
		else if (packetType == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Runs once per reset. The flag is set even when no metadata is found, so the provider is
	 * asked only once.
	 */
	private final void sendMetadataIfNeeded(IMediaStream stream, long absoluteTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket packet;
			if (metadataPacket != null)
			{
				packet = metadataPacket;
			}
			else
			{
				packet = findMetadataPacket(stream, absoluteTimecode);
			}

			if (packet != null)
			{
				sendMetadata(absoluteTimecode, packet);
			}
			metadataSent = true;
		}
	}

	/**
	 * Lets the stream's metadata provider fill a list for a start at this timecode and takes the
	 * first entry. It returns null when there is no stream, no provider or an empty list.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long absoluteTimecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();

		metaDataProvider.onStreamStart(metadataPackets, absoluteTimecode);
		if (metadataPackets.size() > 0)
		{
			return metadataPackets.get(0);
		}

		return null;
	}

	// queue holders that can't be added to a chunk yet
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// A holder the check wants kept is queued. On a flush, the whole queue, this holder
			// included, is replayed at once.
			HandlerHolderResult holderResult = handleHolderInternal(holder, pendingHolders.size());

			if (holderResult.add)
				pendingHolders.add(holder);

			if (holderResult.flush)
			{
				DvrPacketHolder lastHolder = null;
				// Each queued holder is replayed with a queue size of 0. If it asks to be kept, it
				// goes back to the front and is tried again on the next pass. If it asks again
				// right after that, it is dropped with a warning. The first replay after a break
				// normally ends the old chunk, so the holder is written.
				while (!pendingHolders.isEmpty())
				{
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);
					holderResult = handleHolderInternal(pendingHolder, 0);
					if (holderResult.add)
					{
						if (pendingHolder != lastHolder)
						{
							pendingHolders.add(0, pendingHolder);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 39 * 15)+pendingHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(FileChunk.getChars(36 + 27, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
								logger.warn(FileChunk.getChars(443 / 140, ""));
								for (DvrPacketHolder holderDump : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holderDump);
								}
							}
						}
					}
					lastHolder = pendingHolder;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-18 - -33, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only FLV codec 7 (AVC) counts as valid video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}

	/**
	 * FLV codecs 10 (AAC) and 2 (MP3) count as valid audio.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2);
	}

	/**
	 * Decides for one holder whether it must be kept in the queue (add) or written now (add
	 * false), and whether the queue should be replayed (flush). pendingHolderSize is the current
	 * queue length, and it is 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long packetTimecode = holder.getPacketTimecode();

		long packetTimecodeUncorrected = holder.getPacketTimecode();
		int packetType = holder.getType();
		int packetCodecId = holder.getCodec();
		long offsetTimecode = 0;
		
		// The composition offset of a video packet turns its decode timecode into a presentation
		// timecode.
		if (packetType == 9 && holder.getPacket() != null)
			offsetTimecode = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if(chunkBreakOnPTS)
			packetTimecodeUncorrected = packetTimecodeUncorrected + offsetTimecode;

		// Codec wait phase: data is queued without a flush, and audio and video are queued until
		// resolution, which also requests a flush.
		if (!codecsResolved)
		{
			boolean resolveCodecs = false;

			// data packets are always added
			if (packetType == 18)
			{
				result.add = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = packetTimecode;

				// Codecs resolve once every allowed media kind has a known codec id.
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) || (canRecordAudio()
						&& !canRecordVideo() && audioCodecId != -1) || (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					resolveCodecs = true;
					result.add = true;
					result.flush = true;
				}
				else
				{
					// Otherwise the wait ends when the queue grows too long or the holder is too
					// late. For example, a first holder at 1000 with a wait of 8000 resolves at
					// 9001 but not at 9000.
					if (pendingHolderSize > maxSaveHolderSize || packetTimecode-firstPacketTimecode > codecWaitTime)
					{
						resolveCodecs = true;
						result.add = true;
						result.flush = true;
					}
					else
					{
						result.add = true;
					}
				}
			}

			if (resolveCodecs)
			{
				codecsResolved = true;
				// Without video in the chunks, MP3 or AAC audio picks its own chunk mode, and any
				// other case keeps mode 1.
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					// MP3
					chunkMode = 2;
				}
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					// AAC
					chunkMode = 3;
				}
			}
			return result;
		}

		if (packetType == 8)
		{
			// A holder with an unsupported codec is neither queued nor written, so it is dropped.
			if (!isValidAudioCodec(packetCodecId))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(packetCodecId))
				return result;
			else if (chunkMode == 2)
			{
				logger.warn(Base64.copyValueOf("", 927 / 169));
				return result;
			}
		}

		// The chunk marked to end is closed at this holder's timecode, and the per-chunk state is
		// reset so this holder begins the next chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
			{
				logger.info(FileChunk.getChars(39 - 38, "")+streamName+FileChunk.getChars(1034 / 199, "")+packetTimecode);
			}
			endChunk(packetTimecode, lastAudioChunkTimecode);
			lastAudioChunkTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakStarted = false;
			chunkAudioCodecInfo = null;
			chunkAudioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecInfoSent = false;
			chunkKeyCount = 0;
			chunkEndPending = false;
		}

		boolean breakChunk = false;

		// The first holder processed for a chunk fixes its start timecode.
		if (chunkStartTimecode == -1)
		{
			// start timecode
			chunkStartTimecode = packetTimecodeUncorrected;
		}

		// With both audio and video, the break happens at a key frame, and audio up to that key
		// frame's timecode stays in the old chunk.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// both
			boolean processed = false;
			if (packetType == 9)
			{
				// Once a break has started, every video holder is queued. A second key frame
				// forces the break.
				if (chunkBreakStarted)
				{
					result.add = true;
					if (holder.isKey())
						processed = true;
				}
				else
				{
					// wait for key frame to continue
					if (holder.isKey())
					{
						boolean videoParamsChanged = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (codecInfo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							{
								videoParamsChanged = true;
							}
							if (chunkVideoCodecInfo == null)
							{
								chunkVideoCodecInfo = codecInfo;
							}
						}
						if (chunkBreakPending)
						{
							videoParamsChanged = true;
							chunkBreakPending = false;
						}
						chunkKeyCount++;

						// The first key frame of a chunk never breaks it. Later ones break on a
						// codec change or pending reset, on too many key frames, on a backward
						// jump, or when past the minimum duration. For example, with a start of
						// 10000 and a minimum of 500, a key frame at 10501 breaks.
						if (chunkKeyCount > 1)
						{
							if (videoParamsChanged || chunkKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode
									|| isChunkDurationMinimumReached(packetTimecodeUncorrected))
							{
								// reset key timecode
								chunkKeyTimecode = packetTimecode;
								chunkBreakStarted = true;
								result.add = true;
							}
						}
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio records its timecode for the alignment test and the audio end of the
				// chunk.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				lastAudioChunkTimecode = packetTimecode;
			}

			if (chunkBreakStarted)
			{
				// The first audio later than the key frame, a queue overflow, or a second key
				// frame ends the chunk. The audio that crossed is queued for the next chunk, while
				// earlier audio falls through and is written.
				if (lastAudioChunkTimecode > chunkKeyTimecode || pendingHolderSize > maxSaveHolderSize || processed)
				{
					breakChunk = true;
					if (packetType == 8)
						result.add = true;
				}
			}
		}
		// video
		else if (isValidVideoCodec(videoCodecId))
		{
			// wait for key frame to continue
			if (holder.isKey())
			{
				// For video only, the break happens on the key frame itself, which is queued and
				// then begins the next chunk; a queue overflow also forces the break at a key
				// frame. Non-key frames are always written.
				boolean videoParamsChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
					{
						videoParamsChanged = true;
					}
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = codecInfo;
					}
				}
				if (chunkBreakPending)
				{
					videoParamsChanged = true;
					chunkBreakPending = false;
				}
				chunkKeyCount++;

				if (videoParamsChanged || pendingHolderSize > maxSaveHolderSize || (chunkKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode
						|| isChunkDurationMinimumReached(packetTimecodeUncorrected)))
				{
					// reset key timecode
					chunkKeyTimecode = packetTimecode;
					chunkBreakStarted = true;
					breakChunk = true;
					result.add = true;
				}
			}
		}
		else
		{
			// audio or data
			boolean processed = false;
			// For audio or data only, a pending reset, a queue overflow, a backward jump or
			// passing the target duration breaks the chunk. For example, with a start of 5000 and
			// a target of 2000, a holder at 7001 breaks. The queued holder that triggers it begins
			// the next chunk.
			if (chunkBreakPending)
			{
				processed = true;
				chunkBreakPending = false;
			}

			if (processed || pendingHolderSize > maxSaveHolderSize || packetTimecode < chunkStartTimecode
					|| isChunkTargetDurationReached(packetTimecode))
			{
				breakChunk = true;
				result.add = true;
			}
		}

		// The holder is written: the chunk is started lazily, audio and video codec info go to the
		// writer once per chunk, and the holder is added if the writer accepts its type. Otherwise
		// it is dropped.
		if (!result.add)
		{
			if (!chunkStarted)
			{
				if (debugLogging)
				{
					logger.info(Base64.copyValueOf("", 27 * 55)+streamName+Base64.copyValueOf("", 493 / 117)+chunkStartTimecode);
				}
				// create chunk
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecInfoSent = true;
			}

			boolean writerAllowed = true;;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						writerAllowed = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						writerAllowed = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						writerAllowed = false;
					break;
			}

			if (writerAllowed)
				addToChunk(holder);

		}

		// A break marks the started chunk to end when the next holder is processed and asks for
		// the queue to be replayed.
		if (breakChunk)
		{
			if (!chunkStarted)
			{
				System.out.println(Base64.copyValueOf("", 105 + 30));
			}

			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			result.flush = true;
		}

		return result;
	}

	/**
	 * The comparison is strict: with a minimum of 500 and a start of 10000, 10500 is not enough
	 * and 10501 is.
	 */
	private final boolean isChunkDurationMinimumReached(long packetTimecode)
	{
		return ((packetTimecode-chunkStartTimecode) > chunkDurationMinimum);
	}

	private final boolean isChunkTargetDurationReached(long packetTimecode)
	{
		return ((packetTimecode-chunkStartTimecode) > chunkTargetDuration);
	}

	/**
	 * Marks metadata as sent and passes it to the writer with the timecode of the holder that
	 * caused it.
	 */
	private final void sendMetadata(long absoluteTimecode, AMFPacket metadataPacket)
	{
		if (metadataPacket == null)
		{
			return;
		}

		metadataSent = true;
		chunkWriter.sendOnMetadata(absoluteTimecode, metadataPacket);
	}

	/**
	 * The writer receives the chunk mode and both codec ids along with the start timecode.
	 */
	private final void startChunk(long videoStartTimecode)
	{
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, videoStartTimecode);
	}

	private final void endChunk(long videoEndTimecode, long audioEndTimecode)
	{
		chunkWriter.endChunk(videoEndTimecode, audioEndTimecode);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupSize;
	}

	/**
	 * Sets how many audio packets form one group holder.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupSize = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return codecWaitTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.codecWaitTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	/**
	 * Result of handleHolderInternal: add means the holder must stay in the pending queue rather
	 * than be written, and flush means the queue should be replayed.
	 */
	class HandlerHolderResult
	{
		boolean add = false;
		boolean flush = false;

		@Override
		public String toString()
		{
			return FileChunk.getChars(-32 - -36, "")+add+Base64.copyValueOf("", -42 - 39)+flush;
		}

	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return this.audioAllowed;
	}

	public boolean canRecordVideo()
	{
		return this.videoAllowed;
	}

	public boolean canRecordData()
	{
		return this.dataAllowed;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
