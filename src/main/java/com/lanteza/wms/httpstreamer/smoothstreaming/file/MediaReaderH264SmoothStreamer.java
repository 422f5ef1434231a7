/*
 * Extends the H.264 media reader with Smooth indexing and fragment building. indexEntry must run
 * first: it fills the entry's video and audio fragment lists and track descriptions, which
 * getVideoFragment and getAudioFragment later search by start time. Both steps move the inherited
 * cursor, so each runs inside the reader's lock, and one never disturbs the other halfway. Errors
 * are logged: indexing keeps whatever it had set, and fragment building returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an MP4 file for Smooth-style VOD: indexes it into fragments (video fragments start at key frames
 * at least a fragment duration apart, audio fragments cut by time) with the track descriptions of the
 * manifest, and builds the fragment (moof + mdat) of a track at a fragment start time. Times of the index
 * and of the fragments are in 100 ns units.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	/**
	 * Target fragment length; video fragments can run longer because they end only at a key frame.
	 */
	public static final long FRAGMENT_DURATION = 2000;	// ms

	/**
	 * Both tracks are indexed by default; setting either flag false leaves that track's fragment
	 * list unset.
	 */
	private boolean smoothVideo = true;
	private boolean smoothAudio = true;
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 0;
	/**
	 * When set, indexEntry reports the file's info to this session; when null, that step is
	 * skipped.
	 */
	private IHTTPStreamerSession httpSession = null;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpSession = httpSession;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				// The inherited duration is in milliseconds: 5000 becomes 5.0 seconds for the
				// bitrates and the file info.
				double durationSeconds = duration / 1000.0;
				// A track is indexed only when it is enabled and present in the file, and only
				// then is the entry flagged as having it.
				if (smoothVideo && cursor.containsVideo())
				{
					indexVideo(indexEntry, durationSeconds);
					indexEntry.setVideo(true);
				}
				if (smoothAudio && cursor.containsAudio())
				{
					indexAudio(indexEntry, durationSeconds);
					indexEntry.setAudio(true);
				}

				if (httpSession != null)
					httpSession.putFileInfo(indexEntry.getStreamName(), new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, durationSeconds));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry: " + e.toString());
			}
		}
	}

	private void indexVideo(HTTPStreamerSmoothStreamerIndexEntry indexEntry, double durationSeconds)
	{
		List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
		long fragStart = -1;
		// Key frames at 0, 1000, 2100, 3000 and 4500 ms in a 5000 ms file give the fragments
		// 0–2100 and 2100–4500, then 4500–5000 after the loop; each boundary is a key frame at
		// least FRAGMENT_DURATION past the previous one.
		for (int i = 0; i < cursor.getVideoKeyFrameCount(); i++)
		{
			long time = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(cursor.getVideoKeyFrameSample(i)));
			if (fragStart < 0)
				fragStart = time;
			else if (time - fragStart >= FRAGMENT_DURATION)
			{
				// Times are stored in 100 ns units: 2100 ms × 10000 gives 21,000,000.
				frags.add(new SmoothStreamerIndexBaseFrag(fragStart * 10000L, time * 10000L));
				fragStart = time;
			}
		}
		// The last key frame opens the final fragment, which closes at the file duration; with no
		// key frames fragStart stays -1 and the list stays empty.
		if (fragStart >= 0 && fragStart < duration)
			frags.add(new SmoothStreamerIndexBaseFrag(fragStart * 10000L, duration * 10000L));
		indexEntry.setVideoFrags(frags);

		SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
		// The sample description of the first key frame, or of sample 0 when there are none,
		// supplies the AVC configuration; 9 is the video tag type.
		long desc = getSampleDesc(cursor, cursor.getVideoKeyFrameCount() > 0 ? cursor.getVideoKeyFrameSample(0) : 0, 9);
		byte[] avcc = getVideoCodecConfig(desc);
		if (avcc != null)
		{
			// the AVC configuration as the body of a video tag, the form H264Utils reads
			byte[] videoData = new byte[avcc.length + 5];
			// 0x17 is the FLV key-frame AVC byte; bytes 1 to 4 stay zero as packet type and
			// composition time, so the configuration starts at offset 5.
			videoData[0] = 0x17;
			System.arraycopy(avcc, 0, videoData, 5, avcc.length);
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoData, 5, avcc.length);
			// Private data is set only when the configuration splits into its parts; otherwise the
			// entry keeps whatever it held.
			if (configParts != null)
				mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
			H264CodecConfigInfo avcInfo = H264Utils.decodeAVCC(videoData, 5);
			if (avcInfo != null)
			{
				mediaInfoVideo.setVideoWidth(avcInfo.width);
				mediaInfoVideo.setVideoHeight(avcInfo.height);
				mediaInfoVideo.setDisplayWidth(avcInfo.displayWidth);
				mediaInfoVideo.setDisplayHeight(avcInfo.displayHeight);
			}
		}
		mediaInfoVideo.setVideoFourCC(Base64.copyValueOf("", -32 - -30));
		// The average bitrate is track bytes × 8 divided by seconds: 1,250,000 bytes over 10 s
		// give 1,000,000. A zero duration leaves the bitrate unset instead of dividing by zero.
		if (durationSeconds > 0)
			mediaInfoVideo.setVideoBitrate((int)Math.round(cursor.videoGetTotalTrackSize() * 8L / durationSeconds));
		// Track duration in 100 ns units, like the fragment times.
		mediaInfoVideo.setVideoTrackDuration(duration * 10000L);
	}

	private void indexAudio(HTTPStreamerSmoothStreamerIndexEntry indexEntry, double durationSeconds)
	{
		List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
		// Audio is cut on fixed boundaries: a 5000 ms file gives 0–2000, 2000–4000 and 4000–5000,
		// with the last one clipped to the duration. A zero duration gives no fragments.
		for (long fragStart = 0; fragStart < duration; fragStart += FRAGMENT_DURATION)
			frags.add(new SmoothStreamerIndexBaseFrag(fragStart * 10000L, Math.min(fragStart + FRAGMENT_DURATION, duration) * 10000L));
		indexEntry.setAudioFrags(frags);

		SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
		// The audio configuration comes from the description of sample 0; 8 is the audio tag type.
		byte[] codecConfig = getAudioCodecConfig(getSampleDesc(cursor, 0, 8));
		if (codecConfig != null)
		{
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
			// Rate and channels come from the decoded configuration; when decoding fails, only the
			// wave format is filled.
			if (aacFrame != null)
			{
				mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
				mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaInfoAudio.setAudioBitsPerSample(16);
				// Bytes per sample frame at 16 bits: 2 channels × 2 bytes gives 4.
				mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
			}
			mediaInfoAudio.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length));
		}
		mediaInfoAudio.setAudioFourCC(FileChunk.getChars(530 / 107, ""));
		mediaInfoAudio.setAudioTag(Base64.copyValueOf("", 57 * 41));
		// Same bitrate rule as the video track.
		if (durationSeconds > 0)
			mediaInfoAudio.setAudioBitrate((int)Math.round(cursor.audioGetTotalTrackSize() * 8L / durationSeconds));
		mediaInfoAudio.setAudioTrackDuration(duration * 10000L);
	}

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		// 9 and 8 select video or audio samples, compared against the cursor's current type.
		return getFragment(indexEntry.getVideoFrags(), 9, timecode);
	}

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		return getFragment(indexEntry.getAudioFrags(), 8, timecode);
	}

	/**
	 * The fragment of one track that starts at timecode: the samples of that track from its start up to its
	 * end, behind the moof box and mdat header.
	 */
	private RTPPacketFragmentList getFragment(List<SmoothStreamerIndexBaseFrag> frags, int type, long timecode)
	{
		if (frags == null)
			return null;
		int fragIndex = -1;
		// Matches the fragment's exact start time in 100 ns units; a time that falls inside a
		// fragment but not at its start gives null.
		for (int i = 0; i < frags.size(); i++)
		{
			if (frags.get(i).timecode == timecode)
			{
				fragIndex = i;
				break;
			}
		}
		if (fragIndex < 0)
			return null;
		SmoothStreamerIndexBaseFrag frag = frags.get(fragIndex);
		// Converted back to milliseconds for the cursor: 21,000,000 becomes 2100.
		long startMillis = frag.timecode / 10000L;
		long endMillis = frag.endTimecode / 10000L;

		synchronized(lock)
		{
			try
			{
				// Each track is positioned at its sample for the start time, and the walk below
				// begins there.
				long videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startMillis));
				long audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMillis));
				long dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startMillis));
				setStreamPosition(new H264StreamPosition(audioSample, videoSample, dataSample));
				cursor.resetVideoAtEnd();
				cursor.resetAudioAtEnd();

				List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
				// Samples of all tracks come interleaved. Samples of other types are stepped over,
				// this track's samples before the start are skipped, and the first one at or past
				// the end stops the walk.
				while (!cursor.isAtEnd())
				{
					if (cursor.getCurrentType() == type)
					{
						long time = cursor.getTimeMillis();
						if (time >= endMillis)
							break;
						if (time >= startMillis)
						{
							H264ReadAheadPacket readPacket = getReadAheadPacket(type, cursor.getSample());
							if (readPacket != null && readPacket.getSize() > 0)
							{
								int size = (int)readPacket.getSize();
								byte[] data = new byte[size];
								// The sample bytes are copied into an array of their own before
								// the cursor reads on.
								System.arraycopy(readPacket.getBuffer(), readPacket.boffset, data, 0, size);
								SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
								packet.setType(type);
								// The timecode is in 100 ns units, from a scale of 10,000,000 per
								// second; the composition offset is likewise converted as ms ×
								// 10000.
								packet.setTimecode(cursor.getTimeScaled(10000000L));
								if (type == 9)
								{
									packet.setCTTS(cursor.getCTTSMillis() * 10000);
									// 1 marks a key frame and 2 any other frame.
									packet.setFrameType(cursor.isKeyFrame() ? 1 : 2);
								}
								packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, size));
								packets.add(packet);
							}
						}
					}
					cursor.moveNextSample();
				}
				// A fragment with no samples of this track yields null rather than an empty moof.
				if (packets.isEmpty())
					return null;

				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = packets;
				media.startTimecode = frag.timecode;
				media.lastTimecode = frag.endTimecode;
				media.duration = frag.endTimecode - frag.timecode;
				// Sequence numbers are 1-based: the first fragment in the list is 1.
				media.sequenceNumber = fragIndex + 1;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				// The header array holds only the moof box and the mdat header. The boxes are
				// written in this order, each call returning the next position, and the mdat size
				// is filled in from the media size.
				byte[] header = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media, false)];
				int pos = SmoothStreamingFragmentWriter.writeStartMOOF(header, 0, context);
				pos = SmoothStreamingFragmentWriter.writeAtomMFHD(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStartTRAF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeAtomTFHD(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomTRUN(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomSDTP(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomUUID(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStopTRAF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMOOF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStartMDAT(header, pos, context);
				SmoothStreamingFragmentWriter.writeStopMDAT(header, pos, context, SmoothStreamingFragmentWriter.getMediaSize(media));

				// The returned list is the header followed by each sample's bytes in order, which
				// together form the fragment's moof and mdat.
				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(header, 0, header.length));
				for (SmoothStreamingMediaPacket packet : packets)
				{
					for (RTPPacketFragment fragment : packet.getFragmentList().getFragments())
						fragmentList.addPacketFragment(fragment);
				}
				return fragmentList;
			}
			catch (Exception e)
			{
				// After logging, control falls through to the final return of null.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
			}
		}
		return null;
	}
}
