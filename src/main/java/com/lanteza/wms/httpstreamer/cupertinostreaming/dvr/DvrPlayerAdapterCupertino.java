/*
 * Turns recorded DVR manifest entries into playlist text, and turns one video chunk and/or one
 * audio chunk into a single LiveStreamPacketizerCupertinoChunk of packetized blocks.
 * convertDvrChunks parses both chunks into AMFPackets, merges them by timecode, smooths audio
 * timestamps and groups audio packets. It then sends each group or video frame through
 * ingestPacketHolder to the shared tsPacketizer, and the blocks reach the chunk through
 * writePendingHolder. The fields encryptor and pendingTSHolder are instance state shared by these
 * private methods during one conversion. The order is a header block first, then media blocks,
 * then a final flush with lastChunk true so the last held block is written and marked final for
 * the encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterCupertino> CLASS = DvrPlayerAdapterCupertino.class;
	private static final Object LOGPREFIX = Base64.copyValueOf("", 11 + 66);
	/**
	 * One packetizer serves every call on this adapter; video codec-config packets are handed to
	 * it instead of being written as blocks.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Cleared at the start of each convertDvrChunks call and created only when the entry carries a
	 * CupertinoEncInfo in encryption slot 1; writePendingHolder encrypts blocks only while it is
	 * non-null.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * Holds the single block that is kept back one step; it is written when the next block arrives
	 * or on the final flush.
	 */
	private CupertinoTSHolder pendingTSHolder = null;

	/**
	 * Resolves the manifest entries for the request through getPlaylistEntries and hands them to
	 * the list overload; returns null when there is no store, no entries or any exception.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest) {
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(-28 - 63, ""), LOGPREFIX, dvrStreamStore.getContextStr(), playlistRequest));

		if (dvrStreamStore == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(53 - 13, ""), LOGPREFIX, dvrStreamStore));
			return null;
		}

		try {
			List<DvrManifestEntry> playlistEntries = getPlaylistEntries(dvrStreamStore, playlistRequest);
			if (playlistEntries == null || playlistEntries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpCtx, dvrStreamStore, playlistEntries, playlistRequest);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.copyValueOf("", 1 - 28), LOGPREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the playlist text for the given manifest entries.
	 **/
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> playlistEntries, DvrPlaylistRequest playlistRequest) {
		// Returns null rather than an empty playlist when there are no entries, so callers must
		// treat null as "nothing to serve".
		try {
			if (playlistEntries == null || playlistEntries.isEmpty()) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 65 - 47), LOGPREFIX));
				return null;
			}

			// The playlist counts as live only if the request is live and the store is still
			// recording; with a null store the request flag decides alone.
			boolean isLiveEvent = playlistRequest.isLiveRequest();
			if (dvrStreamStore != null)
				isLiveEvent = isLiveEvent && dvrStreamStore.isRecording();

			// The media sequence number is the index of the first entry, or 0 when that element is
			// null, so the player can align segment numbering with manifest indexes.
			int mediaSequence = 0;
			DvrManifestEntry firstEntry = playlistEntries.get(0);
			if (firstEntry != null)
				mediaSequence = firstEntry.getIndex();

			// Target duration comes from the longest entry, so it must be computed before any
			// header text is written.
			int targetDuration = computeTargetDuration(playlistEntries);

			StringBuffer sb = new StringBuffer();
			sb.append(Base64.copyValueOf("", 88 + 101));
			sb.append(Base64.copyValueOf("", 796 / 156));
			// Each numeric header value is followed by a newline; the two fixed lines before it
			// carry their own line endings.
			sb.append(FileChunk.getChars(37 + 69, "") + targetDuration + "\n");
			sb.append(Base64.copyValueOf("", 349 / 65) + mediaSequence + "\n");

			// This extra fixed line is written only for a finished recording or a non-live
			// request, never while a live recording is still growing.
			if (!isLiveEvent)
				sb.append(FileChunk.getChars(35 + 112, ""));

			String entryLines = buildEntryLines(playlistEntries);

			sb.append(entryLines);

			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(13 - 36, "") + sb);

			// getBytes with no argument encodes with the platform default charset.
			return sb.toString().getBytes();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(40 + 30, ""), LOGPREFIX), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Takes the largest getDuration in milliseconds and yields floor(seconds) + 1: 4200 ms gives
	 * round(4.7) = 5, 3999 ms gives round(4.499) = 4, and an exact 4000 ms gives round(4.5) = 5.
	 * An empty list yields 2.
	 */
	private final int computeTargetDuration(List<DvrManifestEntry> playlistEntries) {
		int ret = 2;
		if (!playlistEntries.isEmpty()) {
			long dur = 0;
			for (DvrManifestEntry dme : playlistEntries) {
				long ldur = dme.getDuration();
				if (ldur > dur)
					dur = ldur;
			}
			ret = (int) Math.round((dur / 1000.0) + 0.5);
		}
		return ret;
	}

	/**
	 * Packetizes one holder by packet type: 8 is an audio group, 9 a single video packet, and 18 a
	 * data packet, which is dropped. When the packetizer returns null, tsHolder stays null and
	 * writePendingHolder ignores it, so nothing is written for that input.
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk liveStreamChunk, CupertinoPacketHolder packetHolder, int streamMode) {
		CupertinoTSHolder tsHolder = null;
		if (packetHolder.getType() == 8) {
			byte[] audioTSBlock = null;
			// streamMode picks the audio format: 2 gives MP3 output, 3 gives AAC output, and any
			// other mode (1, with video) wraps the audio group as transport-stream packets.
			if (streamMode == 2)
				audioTSBlock = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == 3)
				audioTSBlock = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else {
				List<CupertinoPacketHolder> pHolders = packetHolder.getHolders();
				audioTSBlock = tsPacketizer.audioPacketsToTS(pHolders);
			}
			if (audioTSBlock != null) {
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), audioTSBlock, 0, audioTSBlock.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				// The source data length is carried over so addHolderToChunk adds media bytes to
				// the chunk's data size rather than the packetized block length.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			writePendingHolder(liveStreamChunk, tsHolder, false);
		} else if (packetHolder.getType() == 9) {
			// Codec-config packets only prime the packetizer and produce no block of their own.
			if (packetHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else {
				byte[] videoTSBlock = tsPacketizer.videoPacketToTS(packetHolder);
				if (videoTSBlock != null) {
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), videoTSBlock, 0, videoTSBlock.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key-frame flag travels with the block so addHolderToChunk can count
					// video key frames.
					tsHolder.setKey(packetHolder.isKey());
				}
				writePendingHolder(liveStreamChunk, tsHolder, false);
			}
		} else if (packetHolder.getType() == 18) {
			// data packets are not written to the chunk
		}
	}

	/**
	 * Builds the per-entry lines: an optional key line when the encryption URL changes, then a
	 * duration line and a line formatted from the entry index.
	 */
	private final String buildEntryLines(List<DvrManifestEntry> playlistEntries) {
		StringBuffer mplayerEntry = new StringBuffer();

		// Starts empty, so the first entry with a non-empty URL always emits a key line. Entries
		// without encryption leave it unchanged, so the same URL after an unencrypted gap does not
		// repeat the key line.
		String encUrl = "";
		int len = playlistEntries.size();
		if (len > 0)
			for (int i = 0; i < len; i++) {
				DvrManifestEntry dme = playlistEntries.get(i);

				// Per-entry duration uses stop minus start timecode, while computeTargetDuration
				// uses getDuration; the two can differ.
				long duration = dme.getStopTimecode() - dme.getStartTimecode();

				String currentEncUrl = null;
				if (dme instanceof DvrManifestChunkEntry) {
					DvrEncryptionInfoHolder ech = ((DvrManifestChunkEntry) dme).getEncryptions();
					if (ech != null && !ech.isEmpty()) {
						IDvrEncryptionInfo ei = ech.getEncryption(1);
						if (ei != null && ei instanceof CupertinoEncInfo) {
							currentEncUrl = ((CupertinoEncInfo) ei).getEncUrl();
						}
					}
				}

				// a key line is written whenever the encryption url changes
				if (currentEncUrl != null && currentEncUrl.length() > 0 && !encUrl.equalsIgnoreCase(currentEncUrl)) {
					String key = Base64.copyValueOf("", 21 * 15).replace("", FileChunk.getChars(5 * 23, ""));
					String keyfile = "";
					if (currentEncUrl.indexOf("") >= 0)
						keyfile = "";
					key = key.replace(Base64.copyValueOf("", 45 * 19), currentEncUrl + keyfile + Base64.copyValueOf("", 15 * 19));
					mplayerEntry.append(key + "\n");
					encUrl = currentEncUrl;
				}

				// millisToSecondsDuration converts the millisecond duration, for example 4000,
				// into the seconds value written on this line.
				mplayerEntry.append(FileChunk.getChars(49 * 23, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
				// The segment line is formatted from getIndex, so segment naming follows manifest
				// indexes rather than list positions.
				mplayerEntry.append(String.format(Base64.copyValueOf("", 46 - -23), dme.getIndex(), FileChunk.getChars(257 / 46, "")) + "\n");
			}

		return mplayerEntry.toString();
	}
	
	/**
	 * Converts one video entry/chunk and/or one audio entry/chunk into a chunk of packetized
	 * blocks, with optional encryption. It returns null when neither pair is complete or on any
	 * exception. Timing, chunk index and encryption come from the video entry when present,
	 * otherwise from the audio entry.
	 */
	@Override
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpCtx, IDvrStreamManager dvrStreamManager, DvrManifestEntry dme, DvrChunk vChunk, DvrManifestEntry dmeAudio, DvrChunk aChunk) {
		try {
			boolean hasVideo = dme != null && vChunk != null;
			boolean hasAudio = dmeAudio != null && aChunk != null;
			
			if (!hasVideo && !hasAudio) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 707 / 211), LOGPREFIX));
				return null;
			}
			
			// Number of audio packets grouped into one packetized audio block; the default is 3
			// unless the stream manager's properties override it.
			int fullMediaToTSHolderRatio = 3;
			if (dvrStreamManager != null) {
				fullMediaToTSHolderRatio = dvrStreamManager.getProperties().getPropertyInt(FileChunk.getChars(47 - 6, ""), fullMediaToTSHolderRatio);
			}

			long audioPacketTS = 0;
			long videoPacketTS = 0;
			int chunkIndex = 0;
			
			// Despite their names, audioPacketTS holds the chunk start timecode and videoPacketTS
			// its stop. For example, start 60000 and stop 64000 give a chunk duration of 4000 ms.
			if (hasVideo) {
				audioPacketTS = dme.getStartTimecode();
				videoPacketTS = dme.getStopTimecode();
				chunkIndex = dme.getIndex();
			}
			else {
				audioPacketTS = dmeAudio.getStartTimecode();
				videoPacketTS = dmeAudio.getStopTimecode();
				chunkIndex = dmeAudio.getIndex();
			}

			MediaCodecInfoAudio mediaInfoAudio = null;
			MediaCodecInfoVideo mediaInfoVideo = null;
			
			int audioCodec = -1;
			int videoCodec = -1;
			int audioSPFrame = -1;
			int audioSampleFrequency = -1;
					
			// Without media info, audio defaults to codec 10, which is the AAC path in
			// extractAudioInfoFromPacket, and video defaults to 7. Sample rate and samples per
			// frame stay -1 until probed.
			if (hasAudio) {
				audioCodec = 10;
				mediaInfoAudio = aChunk.getMediaInfoAudio();
				if (mediaInfoAudio != null) {
					audioCodec = mediaInfoAudio.getCodecId();
					audioSampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
					audioSPFrame = mediaInfoAudio.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo) {
				videoCodec = 7;
				mediaInfoVideo = vChunk.getMediaInfoVideo();
				if (mediaInfoVideo != null)
					videoCodec = mediaInfoVideo.getCodecId();
			}
			
			// Mode 1 means any video is present, 2 means audio only with codec 2 (MP3), and 3
			// means any other audio only. The mode drives both buildTSHeader and
			// ingestPacketHolder.
			int streamMode;
			if (hasVideo)
				streamMode = 1;
			else if (audioCodec == 2)
				streamMode = 2;
			else
				streamMode = 3;

			long videoFrameTimeCode90 = audioPacketTS * 90L;

			// Reset so an encryptor left from a previous conversion cannot encrypt this chunk's
			// blocks.
			encryptor = null;

			DvrEncryptionInfoHolder encInfoHolder = null;
			if (hasVideo && dme instanceof DvrManifestChunkEntry)
				encInfoHolder = ((DvrManifestChunkEntry) dme).getEncryptions();
			else if (hasAudio && dmeAudio instanceof DvrManifestChunkEntry)
				encInfoHolder = ((DvrManifestChunkEntry) dmeAudio).getEncryptions();
			
			CupertinoEncInfo cei = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			if (encInfoHolder != null && !encInfoHolder.isEmpty()) {
				IDvrEncryptionInfo ei = encInfoHolder.getEncryption(1);
				if (ei != null && ei instanceof CupertinoEncInfo) {
					cei = (CupertinoEncInfo) ei;
					encryptor = new CupertinoEncryptor();
					// The encryptor is initialized with the chunk index, so the same chunk yields
					// the same encryption setup on each request.
					encryptor.init(cei, chunkIndex);
					encUrl = cei.getEncUrl();
					encRepeaterBytes = cei.getEncRepeaterBytes();
				}
			}

			LiveStreamPacketizerCupertinoChunk liveStreamChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);

			liveStreamChunk.setStartTimecode(audioPacketTS);
			liveStreamChunk.setCacheable(false);
			liveStreamChunk.setEncUrl(encUrl);
			liveStreamChunk.setEncRepeaterBytes(encRepeaterBytes);

			liveStreamChunk.setStreamMode(streamMode);

			liveStreamChunk.setDuration(videoPacketTS - audioPacketTS);
			if (hasAudio)
				liveStreamChunk.setCodecInfoAudio(mediaInfoAudio);
			if (hasVideo)
				liveStreamChunk.setCodecInfoVideo(mediaInfoVideo);

			// Written first as a type-18 block, which addHolderToChunk counts as neither audio nor
			// video. If buildTSHeader returns null, no header block is written.
			byte[] TSHeader = buildTSHeader(streamMode, videoCodec, audioCodec, audioPacketTS);

			if (TSHeader != null)
				writePendingHolder(liveStreamChunk, new CupertinoTSHolder(18, -1, TSHeader, 0, TSHeader.length, audioPacketTS, audioPacketTS * 90L), false);

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoAmfPackets = null;
			if (hasVideo)
				videoAmfPackets = parser.createAMFPacketsFromAVChunk(vChunk);
			long timeOffset90Offset = 0;
			List<AMFPacket> audioAmfPackets = null;
			if (hasAudio) {
				audioAmfPackets = parser.createAMFPacketsFromAVChunk(aChunk);

				// The audio chunk header gives both a millisecond and a 90 kHz start. For example,
				// packetStart 1000 and packetStart90 90045 give an offset of 45 ticks. Offsets
				// beyond 180 ticks, which is 2 ms, are dropped to 0.
				UUIDDvrHeaderData uuidDvrHeaderData = parser.extractHeaderInfo(aChunk);
				if (uuidDvrHeaderData != null) {
					timeOffset90Offset = uuidDvrHeaderData.packetStart90 - ((uuidDvrHeaderData.packetStart) * 90L);
					// cancel offset if it's too big (unrealistic)
					if (Math.abs(timeOffset90Offset) > 180)
						timeOffset90Offset = 0;
				}

			}

			if (hasAudio && audioAmfPackets != null) {
				// When media info lacks the sample rate or samples per frame, they are probed from
				// the first audio packet. If probing fails they stay -1, and audio packets are
				// then skipped in the loop below.
				if (audioSampleFrequency == -1 || audioSPFrame == -1) {
					MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(audioCodec, audioAmfPackets.get(0));
					if (mediaCodecInfoAudio != null) {
						audioSampleFrequency = mediaCodecInfoAudio.getAudioSampleFrequency();
						audioSPFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
					}
				}

			}

			List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();

			if (audioAmfPackets != null && !audioAmfPackets.isEmpty()) {
				// With codec 2, the first audio packet is removed and not written; only the
				// remaining ones are merged.
				if (audioCodec == 2) {
					AMFPacket micAmf = audioAmfPackets.remove(0);
				}
				amfPackets.addAll(audioAmfPackets);
			}

			if (videoAmfPackets != null && !videoAmfPackets.isEmpty()) {
				amfPackets.addAll(videoAmfPackets);
			}

			// Collections.sort is stable, so audio packets and video packets with equal timecodes
			// keep audio first.
			Collections.sort(amfPackets, new PacketTimeComparator());

			CupertinoPacketHolder audioPacketHolder = null;
			int audioNMAX = 0;

			// Despite its name, lastPTS stores the sample rate the running sample count was seeded
			// with; -1 means the count is not seeded yet.
			int lastPTS = -1;
			long audioSampleCount = 0;
			for (AMFPacket amfPacket : amfPackets) {
				int amfPacketType = amfPacket.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(amfPacket);
				amfPacket.setAbsTimecode(packetHolder.getTimecode());

				// Audio packets are handled only when the rate and samples per frame are known;
				// otherwise they match neither branch and are not written.
				if (amfPacketType == 8 && audioSampleFrequency > 0 && audioSPFrame > 0) {

					long timecodeUse = packetHolder.getTimecode();

					long timecodeUse90 = timecodeUse * 90L + timeOffset90Offset;
					// derive audio timestamps from the running sample count while it stays within 1 ms of the packet time
					if (audioCodec == 2 || audioCodec == 10) {
						// Worked example at 44100 Hz with 1024 samples per frame and zero offset:
						// a packet at 1000 ms seeds the count at 44100. At 1023 ms, the estimated
						// count 45124 maps to 1023 ms, within 1 ms, so the count is accepted and
						// timecodeUse90 becomes 92090 instead of 92070. A larger gap reseeds the
						// count from the packet time.
						if (lastPTS == -1 || lastPTS != audioSampleFrequency) {
							lastPTS = audioSampleFrequency;
							audioSampleCount = Math.round(((timecodeUse * 90L + timeOffset90Offset) * lastPTS) / 90000.0);
						} else {
							long estAudioSampleCount = audioSampleCount + audioSPFrame;
							long estAudioSampleCountTS = Math.round((estAudioSampleCount * 1000.0) / lastPTS);
							if ((int) Math.abs(estAudioSampleCountTS - timecodeUse) <= 1) {
								audioSampleCount = estAudioSampleCount;
								timecodeUse90 = Math.round(audioSampleCount * 90000L / (double)lastPTS);
							} else {
								audioSampleCount = Math.round(((timecodeUse * 90L + timeOffset90Offset) * lastPTS) / 90000.0);
								timecodeUse90 = timecodeUse * 90L + timeOffset90Offset;
							}
						}
					}
					packetHolder.setTimecode90(timecodeUse90);

					// Each group takes the timecodes of its first packet. It is flushed when it
					// reaches the ratio, so with ratio 3, packets 1 to 3 form the first block.
					if (audioPacketHolder == null) {
						audioPacketHolder = new CupertinoPacketHolder();
						audioPacketHolder.setType(8);
						audioPacketHolder.setCodecInfo(mediaInfoAudio);
						audioPacketHolder.setTimecode(timecodeUse);
						audioPacketHolder.setTimecode90(timecodeUse90);
					}

					audioPacketHolder.addHolder(packetHolder);
					if (audioPacketHolder.getHolders().size() == fullMediaToTSHolderRatio) {
						ingestPacketHolder(liveStreamChunk, audioPacketHolder, streamMode);
						audioNMAX++;
						audioPacketHolder = null;
					}
				} else if (amfPacketType == 9) {
					// Video packets are not grouped; each gets the chunk's video codec info and
					// becomes its own block.
					packetHolder.setCodecInfo(mediaInfoVideo);
					ingestPacketHolder(liveStreamChunk, packetHolder, streamMode);
				}
			}

			// A partial final group, for example 2 packets with ratio 3, is still packetized so no
			// audio is lost.
			if (audioPacketHolder != null) {
				ingestPacketHolder(liveStreamChunk, audioPacketHolder, streamMode);
				audioNMAX++;
			}

			// audioNMAX counts the audio groups handed to ingestPacketHolder.
			liveStreamChunk.setAudioCount(audioNMAX);

			// The final flush writes the held block and tells the encryptor it is the last one.
			writePendingHolder(liveStreamChunk, null, true);

			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.copyValueOf("", 87 + 125), LOGPREFIX, liveStreamChunk.getCodecInfoAudio(), liveStreamChunk.getCodecInfoVideo(), liveStreamChunk.getAudioCount(), liveStreamChunk.getVideoCount(), liveStreamChunk.getBlockCount(), liveStreamChunk.getDataSize()));

			return liveStreamChunk;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.copyValueOf("", 47 * 61), LOGPREFIX, dvrStreamManager.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds audio codec info from the first bytes of a packet for codec 10 or 2, returning null
	 * for any other codec or when parsing fails. For codec 10, the codec config is decoded from
	 * byte 2 onward and those same bytes are stored as the config.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecType, AMFPacket amfPacket) {
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (codecType == 10) {
			
			AACFrame aacFrame = null;
			if (amfPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
			
			if (aacFrame != null) {
				byte[] codecBytes = new byte[amfPacket.getSize() - 2];
				System.arraycopy(amfPacket.getData(), 2, codecBytes, 0, codecBytes.length);
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(codecBytes);
			}
		} else if (codecType == 2) {
			// Needs bytes 1 to 4, hence at least 5 bytes. The four bytes are matched as an MP3
			// frame header, and a return of 0 means no sync, which leaves the result null.
			if (amfPacket.getSize() >= 5) {
				byte[] codecBytes = new byte[4];
				MP3HeaderData m_mp3HeaderData = new MP3HeaderData();
				System.arraycopy(amfPacket.getData(), 1, codecBytes, 0, codecBytes.length);
				int ret = MP3BufferedDecoder.syncHeader((byte) 0, codecBytes, m_mp3HeaderData);
				if (ret != 0) {

					MP3BufferedDecoder.decodeHeader(ret, 0, m_mp3HeaderData);
					int numberOfChannels = 2;
					// Only channel mode 3 is mono; the other modes, and any unmatched value, give
					// 2 channels.
					switch (m_mp3HeaderData.h_mode) {
						case 0:
							numberOfChannels = 2;
							break;
						case 1:
							numberOfChannels = 2;
							break;
						case 2:
							numberOfChannels = 2;
							break;
						case 3:
							numberOfChannels = 1;
							break;
					}

					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(m_mp3HeaderData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(m_mp3HeaderData));
					mediaCodecInfoAudio.setAudioChannels(numberOfChannels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(m_mp3HeaderData));

				}
			}
		}
		return mediaCodecInfoAudio;
	}

	/**
	 * Returns the sign of the long difference instead of casting it to int, which could flip the
	 * sign for gaps beyond the int range.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket> {
		public int compare(AMFPacket o1, AMFPacket o2) {
			long diff = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			return 0;
		}
	}

	/**
	 * Wraps a packet with its codec, its codec-config flag, and its timecode in both milliseconds
	 * and 90 kHz ticks: 1000 ms becomes 90000. The key-frame flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		long amfPacketTime = packet.getAbsTimecode();
		boolean isAudioVideoCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, type, codec, isAudioVideoCodecConfig, amfPacketTime, amfPacketTime * 90L);
		if (type == 9)
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
		return packetHolder;
	}

	/**
	 * Mode 1 gets a full header for the video and audio codecs. Audio-only modes get an ID3 tag
	 * header stamped with the start time in 90 kHz ticks. Any other mode returns null.
	 */
	private final byte[] buildTSHeader(int streamMode, int vCodec, int aCodec, long hlsCurTimecode) {
		byte[] TSHeader = null;
		if (streamMode == 1)
			TSHeader = tsPacketizer.getTSHeader(vCodec, aCodec);
		else if (streamMode == 3 || streamMode == 2)
			TSHeader = tsPacketizer.getAudioID3TagHeader(hlsCurTimecode * 90L);
		return TSHeader;
	}

	// blocks are written one step late so the last one can be encrypted as the final block
	private final void writePendingHolder(LiveStreamPacketizerCupertinoChunk liveStreamChunk, CupertinoTSHolder tsHolder, boolean lastChunk) {
		// A null holder is ignored unless this is the final flush, so a failed packetize keeps the
		// current block pending.
		if (tsHolder == null && !lastChunk)
			return;
		if (pendingTSHolder != null) {
			if (encryptor != null) {
				byte[] chunkToEncrypt = pendingTSHolder.getBlock();
				int encIn = pendingTSHolder.getOffset();
				int inLen = pendingTSHolder.getLen();
				// The last argument is true only on the final flush, because only then is tsHolder
				// null here. If encryptChunk returns null, the block is added as it was.
				byte[] bout = encryptor.encryptChunk(chunkToEncrypt, encIn, inLen, tsHolder == null);
				if (bout != null) {
					pendingTSHolder.setBlock(bout);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(bout.length);
				}
			}
			addHolderToChunk(liveStreamChunk, pendingTSHolder);

			pendingTSHolder = null;
		}
		pendingTSHolder = tsHolder;
	}

	/**
	 * Increments the audio or video counters by block type, and the key count for key video
	 * blocks, then appends the block bytes and adds the holder's data length to the chunk size.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk liveStreamChunk, CupertinoTSHolder tsHolder) {
		if (liveStreamChunk == null)
			return;

		byte[] chunkToAdd = tsHolder.getBlock();

		switch (tsHolder.getType()) {
			case 8:
				liveStreamChunk.incAudioCount();
				break;
			case 9:
				liveStreamChunk.incVideoCount();
				if (tsHolder.isKey())
					liveStreamChunk.incVideoKeyCount();
				break;
		}

		liveStreamChunk.addBlock(chunkToAdd, tsHolder.getOffset(), tsHolder.getLen());
		liveStreamChunk.incDataSize(tsHolder.getDataLen());
	}

}
