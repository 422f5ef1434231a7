/*
 * Turns incoming FLV-style audio (AAC or MP3) and H.264 video packets into Smooth Streaming
 * fragments. handlePacket can reorder packets through a sorter before handlePacketSorted processes
 * them. handlePacketSorted reads codec configuration into the media info objects and groups frames
 * into pending fragments: audio splits on a target duration, video on keyframes. It reports every
 * accepted frame and every fragment boundary to the packetizer. Closed fragments wait in per-track
 * lists, and once more than readAheadSize are queued, the build methods write moof/mdat header
 * bytes for the oldest, using later fragments as look-ahead. init must run before startStream,
 * because clearStreamState calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVC configuration split into parts, taken from a video sequence header or from the stream's
	 * stored config packet; video frames are not stored while it is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragment currently receiving video frames; null before the first stored frame and right
	 * after a fragment is closed.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for header building; the build methods remove from the front until
	 * only readAheadSize remain.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * While true, video frames are discarded until a keyframe arrives; only clearStreamState sets
	 * it back, resetStream leaves it alone.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecode in 100ns units of the last stored frame per track, or -1 when none; frames earlier
	 * than it are dropped.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;
	/**
	 * Each warning flag lets a backward-timecode warning be logged once until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive dropped backward frames per track; more than 10 on either track triggers
	 * resetStream at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean videoExists = false;
	/**
	 * True when the latest video frame was a keyframe; an audio fragment break clears it.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Keyframes that did not close a video fragment because it was shorter than the minimum
	 * duration; the fourth such keyframe forces a break, and each break resets it to zero.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Ring of the last three closed video fragment durations; because the index only grows, the
	 * summary log fires once, when the third fragment since a full reset closes.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Holds and reorders packets when packetSortTime is positive; replacing it on reset discards
	 * any packets it still holds.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Must be called before startStream, since clearStreamState dereferences the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Starts from a full state clear, so any half-built fragments from a previous stream are
	 * dropped before logging.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 96 + 64) + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Resets only timecode tracking and the sorter. It keeps pending fragments, codec info and
	 * keyframe state, so fragmenting carries on and lower timecodes are accepted again.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.lastAdjAudioTimecode = -1L;
		this.lastAdjVideoTimecode = -1L;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset: timing, keyframe wait, duration statistics, both pending fragments and queues,
	 * plus the packetizer's current audio and video fragments.
	 */
	private final void clearStreamState()
	{
		this.waitingForKeyFrame = true;
		this.lastAdjAudioTimecode = -1L;
		this.lastAdjVideoTimecode = -1L;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.videoExists = false;
		this.videoHitKeyFrame = false;
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;
		this.packetSorter = new LiveReceiverPacketSorter();

		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;
		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();

		this.smoothStreamingPacketizer.clearFragmentAudio();
		this.smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Rebuilds a duration by summing gaps between consecutive frame timecodes plus the gap to
	 * timecode, replacing any negative gap with the last non-negative one (0 if none). For frames
	 * 0, 400000, 300000 and timecode 700000, the gaps are 400000, then -100000 replaced by 400000,
	 * then 400000, for 1200000 in total. An empty fragment yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment inPendingFragment, long timecode)
	{
		long newDuration = 0L;
		long prevTimecode = -1L;
		long prevIncTime = 0L;
		for (SmoothStreamingMediaPacket packet : inPendingFragment.frames)
		{
			long packetTimecode = packet.getTimecode();
			if (prevTimecode >= 0L)
			{
				long timecodeInc = packetTimecode - prevTimecode;
				if (timecodeInc < 0L)
				{
					timecodeInc = prevIncTime;
				}
				else
				{
					prevIncTime = timecodeInc;

				}
				newDuration += timecodeInc;
			}
			prevTimecode = packetTimecode;
		}

		if (prevTimecode >= 0L)
		{
			long timecodeInc = timecode - prevTimecode;
			if (timecodeInc < 0L)
			{
				timecodeInc = prevIncTime;
			}
			newDuration += timecodeInc;
		}
		return newDuration;
	}

	/**
	 * With packetSortTime at or below zero, packets go straight through. Otherwise the sorter
	 * releases only the packets whose sort window has passed by lastRunTime, which can be none.
	 */
	public void handlePacket(final long lastRunTime, final IMediaStream stream, final AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(lastRunTime, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, lastRunTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(lastRunTime, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(lastRunTime, stream, sortedPacket);
				}
			}
		}
	}

	public void handlePacketSorted(final long lastRunTime, final IMediaStream stream, final AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long srcTimecode = packet.getAbsTimecode();
		// adjust timecode from ms -> 100ns
		long timecode = srcTimecode * 10000L;
		// Breaking out of this labelled block skips the rest of the handling but still runs the
		// backward-count check after the try.
		packetHandling:
		try
		{
			// Type 8 is audio; two bytes are needed for the FLV audio header and the AAC packet
			// type byte.
			if (packetType == 8 && packetSize >= 2)
			{
				byte audioData[] = packet.getData();
				int audioHeader = audioData[0] & 0x0ff;
				int aacPacketType = audioData[1] & 0x0ff;
				int codecId = FLVUtils.getAudioCodec(audioHeader);
				// 10 = AAC, 2 = MP3
				if (codecId == 10 || codecId == 2)
				{
					// An AAC packet that is not a raw frame only updates media info: type 0 is the
					// sequence header, and any other type is ignored.
					if (codecId == 10 && aacPacketType != 1)
					{
						if (aacPacketType == 0)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is two bytes per channel for 16-bit samples, so
								// stereo gives 4.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}

							mediaInfoAudio.setAudioFourCC(FileChunk.getChars(530 / 107, ""));
							mediaInfoAudio.setAudioTag(Base64.copyValueOf("", 57 * 41));

							// The WaveFormatEx is built from the codec config that follows the
							// 2-byte FLV header; its presence is what lets AAC frames be stored
							// later.
							byte waveFormatEx[] = AACUtils.codecConfigToWaveFormatEX(audioData, 2, packetSize - 2);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						}
					}
					else
					{
						if (codecId == 2)
						{
							// MP3 media info is derived once, from the first frame seen while no
							// WaveFormatEx is set.
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Needs the FLV audio byte plus a 4-byte MP3 frame header.
								if (packetSize < 5)
									break packetHandling;

								byte[] headerBytes = new byte[4];
								System.arraycopy(audioData, 1, headerBytes, 0, headerBytes.length);
								byte mp3WaveFormatEx[] = MP3Utils.mp3FrameToWaveFormatEX(headerBytes);
								if (mp3WaveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(mp3WaveFormatEx);

								// Stays at two channels if the header does not sync, in which case
								// sampling rate and channel info are not set.
								int channels = 2;
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								int headerVal = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
								if (headerVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerVal, 0, mp3HeaderData);
									int freq = MP3BufferedDecoder.frequency(mp3HeaderData);
									// mode 3 is single channel, all others are two channels
									switch (mp3HeaderData.h_mode)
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

									mediaInfoAudio.setAudioSamplingRate(freq);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);
								}
								mediaInfoAudio.setAudioFourCC(FileChunk.getChars(-58 - -64, ""));
								// Tag and warning depend on whether the MPEG layer value is below
								// 3.
								mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? Base64.copyValueOf("", 11 * 17) : Base64.copyValueOf("", 55 + 29));

								if (mp3HeaderData.h_layer < 3)
								{
									String objType = FileChunk.getChars(50 + 86, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(81 + 126, "") + stream.getContextStr() + FileChunk.getChars(37 * 15, "") + objType + FileChunk.getChars(416 / 114, ""));
								}

							}
						}

						// Audio frames are stored only once a WaveFormatEx exists, so frames
						// arriving before the config are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							/*
							 * store current pending audio fragment and open a new audio fragment when the target
							 * duration is exceeded or the timecode goes backwards.
							 */
							if (pendingAudioFragment != null)
							{
								boolean startNewFragment = false;
								if (pendingAudioFragment.startTime >= 0L && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)))
								{
									startNewFragment = true;
								}

								if (startNewFragment)
								{
									if (videoHitKeyFrame)
									{
										videoHitKeyFrame = false;
									}

									// Duration runs from the fragment start to the frame that
									// opens the next fragment. A backward timecode makes it
									// negative, so it is rebuilt from the frame gaps instead.
									pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
									pendingAudioFragments.add(pendingAudioFragment);
									// The packetizer is told the fragment ended before headers are
									// built, and headers are built only for fragments that are not
									// within the read-ahead window.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);

									Map<Long, SmoothStreamingFragmentHeader> encodedMovieFragments = buildAudioFragmentHeaders(pendingAudioFragments);
									Iterator<Long> entryIter = encodedMovieFragments.keySet().iterator();
									while (entryIter.hasNext())
									{
										Long key = entryIter.next();
										SmoothStreamingFragmentHeader fragmentHeader = encodedMovieFragments.get(key);
										smoothStreamingPacketizer.setFragmentAudioHeader(key, fragmentHeader, mediaInfoAudio);
									}
									encodedMovieFragments.clear();
									pendingAudioFragment = null;
								}
							}

							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// A fresh fragment starts at the timecode of the frame that opens
								// it; that start time is the key used for every packetizer call
								// about this fragment.
								if (pendingAudioFragment.startTime == -1L)
								{
									pendingAudioFragment.startTime = timecode;

								}
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

								// Per-fragment sample data is created only when the packetizer has
								// an audio encryptor, so it collects that fragment's encryption
								// results.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}

							/*
							 * store frames
							 */
							if (lastAdjAudioTimecode >= 0L && timecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(1110 / 177, "") + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", 61 + 98) + timecode + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjAudioTimecode = timecode;
								lastAdjAudioTimecodeBackwardsCount = 0;

								// The payload starts after the FLV header: 2 bytes for AAC (header
								// plus packet type), 1 byte for MP3.
								int adjDataOffset = 1;
								if (codecId == 10)
									adjDataOffset = 2;

								SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
								smoothStreamingMediaPacket.setType(8);
								smoothStreamingMediaPacket.setTimecode(timecode);

								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioData, adjDataOffset, packetSize - adjDataOffset);
									if (encryptionResult != null)
									{
										smoothStreamingMediaPacket.setFragmentList(encryptionResult.getFragments());
										pendingAudioFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									smoothStreamingMediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(audioData, adjDataOffset, packetSize - adjDataOffset));
								}

								// Each packet goes both to the packetizer, under the fragment
								// start time, and into the pending fragment; there it drives
								// header writing and the size total used for bitrate.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothStreamingMediaPacket);
								pendingAudioFragment.frames.add(smoothStreamingMediaPacket);
								pendingAudioFragment.size += smoothStreamingMediaPacket.getSize();

							}
						}
					}

				}
			}
			else if (packetType == 9 && packetSize >= 5)
			{
				byte videoData[] = packet.getData();
				int videoHeader = videoData[0] & 0x0ff;
				int avcPacketType = videoData[1] & 0x0ff;
				int codecId = FLVUtils.getVideoCodec(videoHeader);
				// 7 = H.264
				if (codecId == 7)
				{
					if (codecId == 7 && avcPacketType != 1)
					{
						// A sequence header supplies AVCC data from offset 5, filling codec
						// private data, coded and display sizes, and the FourCC; other non-frame
						// AVC types are ignored.
						if (avcPacketType == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, packetSize - 5);
							H264CodecConfigInfo avcInfo = H264Utils.decodeAVCC(videoData, 5);

							if (h264CodecConfigPart != null)
							{
								byte codecPrivateData[] = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}

							mediaInfoVideo.setVideoWidth(avcInfo.width);
							mediaInfoVideo.setVideoHeight(avcInfo.height);
							mediaInfoVideo.setDisplayWidth(avcInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(avcInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(Base64.copyValueOf("", -32 - -30));
						}
					}
					else
					{
						// Frame type 1 is a keyframe. videoExists is set for any frame, even one
						// later skipped while waiting for a keyframe.
						int frameType = FLVUtils.getFrameType(videoHeader);
						videoExists = true;
						int compositionTime = 0;
						if (codecId == 7 && packetSize >= 5)
						{
							// The composition offset is read from the 3 bytes at offset 2 and
							// scaled by MILLISTOSILVERLIGHT, then stored as the packet's CTTS.
							compositionTime = BufferUtils.byteArrayToInt(videoData, 2, 3) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
						}

						if (waitingForKeyFrame && frameType != 1)
							break packetHandling;

						videoHitKeyFrame = frameType == 1;

						waitingForKeyFrame = false;

						// Without a sequence header seen earlier, config is looked up from the
						// stream at this frame's source time; if none is found, the frame is not
						// stored.
						if (h264CodecConfigPart == null)
						{
							AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(srcTimecode);
							if (codecConfigPacket != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, codecConfigPacket.getSize() - 5);
							}
						}

						if (h264CodecConfigPart != null)
						{
							/*
							 * store current pending video fragment and open a new video fragment on a keyframe,
							 * unless the fragment is still shorter than the minimum duration.
							 */
							if (pendingVideoFragment != null)
							{
								// Only a keyframe closes a fragment, and never an empty one.
								boolean startNewFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
								if (startNewFragment)
								{
									// A break is held back while the fragment is positive but
									// shorter than the minimum duration. For a 2000 ms minimum
									// with keyframes every 500 ms, the first three early keyframes
									// are skipped and the fourth closes the fragment anyway. A
									// zero or negative span always allows the break.
									if (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long fragmentDuration = timecode - pendingVideoFragment.startTime;
										if (fragmentDuration > 0 && fragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
										{
											videoMinDurationSkipBreakCount++;
											if (videoMinDurationSkipBreakCount < 4)
												startNewFragment = false;
										}
									}
								}

								if (startNewFragment)
								{
									pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
									if (pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
									pendingVideoFragments.add(pendingVideoFragment);
									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
									videoMinDurationSkipBreakCount = 0;

									// Stores the closed duration in a three-slot ring for the
									// one-time duration summary.
									fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
									fragmentDurationIndex++;
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										int goodDurationCount = 0;
										String durationList = "";
										for (int i = 0; i < fragmentDurations.length; i++)
										{
											if (i > 0)
												durationList += "";
											long duration = fragmentDurations[i];
											// Gives tenths of a second, truncated: 38,999,999
											// becomes 38 and then 3.8 seconds.
											double durationSec = ((double) (duration / 1000000L)) / 10.0;
											if (durationSec < 4.1)
												goodDurationCount++;
											durationList += durationSec + "";
										}

										// Info is logged only when all three durations are under
										// 4.1 seconds; otherwise a warning is logged.
										if (goodDurationCount == fragmentDurations.length)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 115 - 102) + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", 618 / 104) + durationList + "");
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 423 / 137) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(43 + 106, "") + durationList + "");
										}

									}

									Map<Long, SmoothStreamingFragmentHeader> encodedMovieFragments = buildVideoFragmentHeaders(pendingVideoFragments);
									Iterator<Long> entryIter = encodedMovieFragments.keySet().iterator();
									while (entryIter.hasNext())
									{
										Long key = entryIter.next();
										SmoothStreamingFragmentHeader fragmentHeader = encodedMovieFragments.get(key);
										smoothStreamingPacketizer.setFragmentVideoHeader(key, fragmentHeader, mediaInfoVideo);
									}
									encodedMovieFragments.clear();

									pendingVideoFragment = null;
								}
							}

							if (pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (pendingVideoFragment.startTime == -1L)
								{
									pendingVideoFragment.startTime = timecode;

								}
								// Same value as the fragment start time, which the later frame and
								// header calls use as the key.
								smoothStreamingPacketizer.startFragmentVideo(timecode);

								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}

							if (lastAdjVideoTimecode >= 0L && timecode < lastAdjVideoTimecode)
							{
								if (lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 889 / 185) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(23 - -1, "") + timecode + "" + lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}

								lastAdjVideoTimecodeBackwardsCount++;

							}
							else
							{
								lastAdjVideoTimecode = timecode;
								lastAdjVideoTimecodeBackwardsCount = 0;

								RTPPacketFragmentList fragmentList = null;
								// Major version 2 and later keep the payload after the 5-byte
								// header, encrypted with a clear-size setting when a video
								// encryptor exists. Earlier versions split the payload into
								// delimited NAL units using the config parts.
								if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, 5, packetSize - 5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if (encryptionResult != null)
										{
											fragmentList = encryptionResult.getFragments();
											pendingVideoFragment.playReadySampleData.add(encryptionResult);
										}
									}
									else
									{
										fragmentList = new RTPPacketFragmentList();
										fragmentList.addPacketFragment(new RTPPacketFragment(videoData, 5, packetSize - 5));
									}

								}
								else
								{
									fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, 5, packetSize - 5, frameType, h264CodecConfigPart);
								}

								// A null list means the frame is not stored, although its timecode
								// has already been recorded as the last accepted one.
								if (fragmentList != null)
								{
									SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
									smoothStreamingMediaPacket.setType(9);
									smoothStreamingMediaPacket.getFragmentList().addPacketFragments(fragmentList);
									smoothStreamingMediaPacket.setTimecode(timecode);
									smoothStreamingMediaPacket.setCTTS(compositionTime);
									smoothStreamingMediaPacket.setFrameType(frameType);
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothStreamingMediaPacket);
									pendingVideoFragment.frames.add(smoothStreamingMediaPacket);
									// This running size feeds calculateBitrate through the closed
									// fragment.
									pendingVideoFragment.size += fragmentList.size();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 19 * 17) + e.toString());
			e.printStackTrace();
		}

		// Once more than 10 frames in a row are dropped on either track, timing is reset so the
		// stream's new lower timecodes are accepted instead of discarded forever.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 105 - 64) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(31 - 17, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.copyValueOf("", 505 / 143));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/*
	 * Average bitrate over the pending fragments, truncated to int.
	 * bitrate in bits/second = (size * 8) / (duration in 100ns / 10000000)
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		// Multiplies before dividing in long arithmetic to keep precision. For example, 500,000
		// bytes over 20,000,000 units gives 500000*8*10000000/20000000 = 2,000,000. It returns 0
		// for an empty list or zero total duration.
		int bitrate = 0;
		long fragDuration = 0;
		long fragSize = 0;
		for (SmoothStreamingPendingFragment pendingFragment : pendingFragments)
		{
			fragDuration += pendingFragment.duration;
			fragSize += pendingFragment.size;
		}

		if (fragDuration > 0)
			bitrate = (int) ((fragSize * 8 * 10000000 / (fragDuration)));

		return bitrate;
	}

	/**
	 * Repeatedly takes the oldest queued fragment while more than readAheadSize remain. The next
	 * fragment's start serves as the end timecode, and the following readAheadSize fragments
	 * supply look-ahead start times and durations. Headers are returned keyed by start time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> encodedMovieFragments = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is measured once over all queued fragments, before removal, and only until
			// media info holds a positive value.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 60 + 117) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(367 / 117, "") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				// Removal happens before anything that can throw, so the loop still shrinks the
				// queue if writing fails and the fragment is lost.
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment readAheadFragment = pendingFragments.get(0);
				long lastTimecode = readAheadFragment.startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = lastTimecode;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				// Sample data is flushed before the sizes are computed, so the optional PlayReady
				// atom is sized and written from the same state.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				int pos = 0;
				int fragmentSize = 0;
				int mediaSize = 0;
				long startTimecode = fragment.startTime;
				long targetFragmentDuration = fragment.duration;

				media.startTimecode = startTimecode;
				media.duration = targetFragmentDuration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// Sizes are computed first so the buffer matches exactly what the write calls
				// fill.
				fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte fragmentData[] = new byte[fragmentSize];

				// Atoms are written in a fixed nesting: moof holds mfhd and traf, and traf holds
				// tfhd, trun, sdtp, an optional PlayReady uuid and a uuid. Then comes the mdat
				// header carrying mediaSize. Each call returns the next write position.
				pos = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentData, 0, context);
				pos = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentData, pos, context, media);
				if (media.playReadySampleData != null)
					pos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentData, pos, context, mediaSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();

				fragmentHeader.setHeaderData(new RTPPacketFragment(fragmentData, 0, fragmentData.length));
				// The key matches the start time given to startFragmentVideo, so the packetizer
				// can attach the header to the right fragment.
				encodedMovieFragments.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 15 + 55) + e.toString());
				e.printStackTrace();
			}
		}
		return encodedMovieFragments;
	}

	/**
	 * Same steps as the video builder, but bitrate goes to the audio media info and the result is
	 * passed with audio media info by the caller.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> encodedMovieFragments = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{

					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", -64 + 69) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(109 + 33, "") + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				// Taken before the look-ahead read, so a failure further down still drops this
				// fragment from the queue.
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment readAheadFragment = pendingFragments.get(0);
				long lastTimecode = readAheadFragment.startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = lastTimecode;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				int pos = 0;
				int fragmentSize = 0;
				int mediaSize = 0;
				long startTimecode = fragment.startTime;
				long targetFragmentDuration = fragment.duration;

				media.startTimecode = startTimecode;
				media.duration = targetFragmentDuration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte fragmentData[] = new byte[fragmentSize];

				pos = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentData, 0, context);
				pos = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentData, pos, context, media);
				if (media.playReadySampleData != null)
					pos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentData, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentData, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentData, pos, context, mediaSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();

				fragmentHeader.setHeaderData(new RTPPacketFragment(fragmentData, 0, fragmentData.length));
				// Keyed by the same start time given to startFragmentAudio for this fragment.
				encodedMovieFragments.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 774 / 229) + e.toString());
				e.printStackTrace();
			}
		}
		return encodedMovieFragments;
	}

}
