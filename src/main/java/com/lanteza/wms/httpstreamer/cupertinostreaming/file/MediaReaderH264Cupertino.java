/*
 * Builds a segment index for a file read through the MediaReaderH264 base class, and fills each
 * segment with FLV-style audio and video packets for Cupertino streaming. indexFile runs first: it
 * copies codec details into the index and cuts the timeline into items, at keyframes when video
 * exists and at fixed steps otherwise. fillChunk is then called per item: it moves the shared
 * cursor to the item's start, wraps each sample with its tag header and a 90 kHz timestamp, and
 * passes the list to a cached chunker. Both methods hold the base class lock. Tuning properties
 * are read once, on the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds settings and audio timing state that last for the reader's lifetime, so the AAC and MP3
 * reference counters carry over from one fillChunk call to the next.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino {
	/**
	 * Milliseconds, 500 by default; indexFile cuts an item once a keyframe is at least
	 * maxChunkDuration minus this value past the item start.
	 */
	private int minChunkDuration = 5 * 100;
	/**
	 * Milliseconds, 10000 by default; also the fixed item length for audio-only files.
	 */
	private int maxChunkDuration = 10 * 1000;
	/**
	 * Milliseconds a keyframe may sit after the requested play start and still be used as the
	 * start point.
	 */
	private int playStartTolerance = 500;
	/**
	 * Only passed on to the chunker when it is created.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True means properties have not been read yet; loadProperties clears it after its first call.
	 */
	private boolean propertiesLoaded = true;
	private boolean firstVideoConfig = true;
	private boolean firstAudioConfig = true;
	private boolean forceH264BaselineProfile = false;
	private boolean debugAACTimecodes = false;
	/**
	 * Set from the first AAC codec config seen in fillChunk; while it is -1, AAC timestamp
	 * smoothing stays off.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	private boolean debugMP3Timecodes = false;
	/**
	 * Stays -1 until an MP3 frame header syncs, which also keeps MP3 smoothing off.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Reference rate and running sample count used to derive audio timestamps from sample counts
	 * instead of per-sample millisecond times; -1 means not started.
	 */
	private long aacRefSampleRate = -1;
	private long aacRefTimecode	= -1;
	private long mp3RefSampleRate = -1;
	private long mp3RefTimecode	= -1;
	
	/**
	 * Reads each setting from several keys in a fixed order, application properties then server
	 * properties. Each call gets the current value as its default, so the last key that is present
	 * wins. Runs only once per reader.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpApplicationContext = index.getApplicationContext();
			if (httpApplicationContext != null)
			{
				WMSProperties appProperties = httpApplicationContext.getProperties();
				WMSProperties serverProperties = httpApplicationContext.getAppInstance().getHTTPStreamerProperties();
				minChunkDuration = appProperties.getPropertyInt(Base64.copyValueOf("", 10 + 54), minChunkDuration);
				minChunkDuration = serverProperties.getPropertyInt(Base64.copyValueOf("", 41 - 27), minChunkDuration);
				minChunkDuration = appProperties.getPropertyInt(FileChunk.getChars(47 - 19, ""), minChunkDuration);
				minChunkDuration = serverProperties.getPropertyInt(FileChunk.getChars(855 / 181, ""), minChunkDuration);

				playStartTolerance = appProperties.getPropertyInt(FileChunk.getChars(120 - 24, ""), playStartTolerance);
				playStartTolerance = serverProperties.getPropertyInt(Base64.copyValueOf("", 60 - 15), playStartTolerance);

				maxChunkDuration = appProperties.getPropertyInt(FileChunk.getChars(19 - 61, ""), maxChunkDuration);
				maxChunkDuration = serverProperties.getPropertyInt(Base64.copyValueOf("", 52 - 47), maxChunkDuration);
				maxChunkDuration = appProperties.getPropertyInt(Base64.copyValueOf("", 1010 / 218), maxChunkDuration);
				maxChunkDuration = serverProperties.getPropertyInt(Base64.copyValueOf("", 202 / 31), maxChunkDuration);

				audioGroupCount = appProperties.getPropertyInt(Base64.copyValueOf("", 63 * 49), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(Base64.copyValueOf("", 1193 / 231), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(Base64.copyValueOf("", 40 - 59), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(FileChunk.getChars(7 * 31, ""), audioGroupCount);		

				forceH264BaselineProfile = appProperties.getPropertyBoolean(Base64.copyValueOf("", 51 * 43), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean(FileChunk.getChars(105 - 57, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(FileChunk.getChars(8 + 43, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProperties.getPropertyBoolean(FileChunk.getChars(-65 - -59, ""), forceH264BaselineProfile);

				debugAACTimecodes = appProperties.getPropertyBoolean(Base64.copyValueOf("", 31 * 45), debugAACTimecodes);
				debugAACTimecodes = serverProperties.getPropertyBoolean(Base64.copyValueOf("", -92 + 97), debugAACTimecodes);
				
				debugMP3Timecodes = appProperties.getPropertyBoolean(FileChunk.getChars(1072 / 238, ""), debugMP3Timecodes);
				debugMP3Timecodes = serverProperties.getPropertyBoolean(Base64.copyValueOf("", 645 / 138), debugMP3Timecodes);

			}
			// Cleared even when there is no application context, so in that case the built-in
			// defaults stay in effect for good.
			propertiesLoaded = false;
		}
	}
	
	/**
	 * Fills the index with audio and video codec info, bitrates and duration, then adds index
	 * items. An item's last video sample tells fillChunk where to stop: -2 means at the stop time,
	 * -1 means at the end of the file, and 0 or more means at that keyframe. Any exception is
	 * logged and leaves the index partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov moov = container.getMoovAtom();
				
				double audioDuration = 0;
				QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
				if (audioTrak != null)
				{
					double audioOff = 0;
					long audioTimescale = audioTrak.getMdiaAtom().getTimescale();
					double tsize = (double)audioTrak.getMdiaAtom().getDuration() / (double)audioTimescale;
					long totalRawSize = cursor.audioGetTotalTrackSize();
					if (tsize >= 0)
					{
						// Average bits per second over the whole track; for example, 1,250,000
						// bytes over 10 s gives 1,000,000.
						int bitrate = (int)Math.round(((double)totalRawSize * 8.0) / tsize);
						index.setAudioBitrate(bitrate);
						audioDuration = tsize;
					}
					
					QTAtomstbl stblAtom = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int)audioTrak.getMdiaAtom().getTimescale());
						// Defaults taken from the track: the sample rate is the media timescale
						// and there are 1024 samples per frame. For AAC (codec 10), the values
						// decoded from the stored config replace them.
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
						
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								codecInfoAudio.setCodecConfig(avccBytes);
								if (audioCodec == 10)
								{
									AACFrame ampg4AudioConfig = AACUtils.decodeAACCodecConfig(avccBytes,  0);
									if (ampg4AudioConfig != null)
									{
										codecInfoAudio.setAudioObjectType(ampg4AudioConfig.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(ampg4AudioConfig.getSampleCount());
										codecInfoAudio.setAudioChannels(ampg4AudioConfig.getChannels());
										codecInfoAudio.setAudioSampleFrequency(ampg4AudioConfig.getSampleRate());
									}
								}
							}
						}
						
						// Both branches only log; they differ by whether the audio is at most 2
						// channels and 48000 Hz, and do not change what is indexed.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 95 + 20) + stream.getContextStr() + FileChunk.getChars(-27-22, "") + codecInfoAudio.toCodecsStr() + FileChunk.getChars(1329/219, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.copyValueOf("", 13 + 102) + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 84 + 46) + stream.getContextStr() + Base64.copyValueOf("", 96 + 45) + codecInfoAudio.toCodecsStr() + FileChunk.getChars(39 * 19, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.getChars(901 / 145, "") + codecInfoAudio.toString());
					}
				}
				
				double videoDuration = 0;
				QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
				if (videoTrak != null)
				{
					double videoOff = 0;
					long videoTimescale = videoTrak.getMdiaAtom().getTimescale();
					double tsize = (double)videoTrak.getMdiaAtom().getDuration() / (double)videoTimescale;
					long totalRawSize = cursor.videoGetTotalTrackSize();
					if (tsize >= 0)
					{
						int bitrate = (int)Math.round(((double)totalRawSize * 8.0) / tsize);
						index.setVideoBitrate(bitrate);
						videoDuration = tsize;
					}
					
					QTAtomstbl stblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();

							// 7 is the FLV codec id for H.264.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
							codecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
							
							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
								codecInfoVideo.setCodecConfig(avccBytes);
							
							// 66 is the H.264 baseline profile
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 1153 / 165) + stream.getContextStr() + FileChunk.getChars(728/174, "") + codecInfoVideo.toCodecsStr() + FileChunk.getChars(16+113, "") + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(809/200, "") + stream.getContextStr() + FileChunk.getChars(22 + 68, "") + codecInfoVideo.toCodecsStr() + Base64.copyValueOf("", 21 * 61) + codecInfoVideo.toString());
						}
					}
				}
				// Seconds, from the longer of the two tracks; a missing track counts as 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				// Both in milliseconds; a value of 0 or less means no start offset or no length
				// limit.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					boolean playStartFound = false;
					boolean itemAdded = false;
					long startTimecode = 0;
					long startVideoSample = 0;
					long prevVideoTimecode = 0;
					long prevVideoSample = 0;
					
					int itemIndex = 0;
					
					// Walks the keyframes in order and cuts an item at each keyframe at least 9500
					// ms (default max minus min) past the item start. For example, with keyframes
					// at 0, 4000, 8000, 10000 and 12000 ms, the first item is 0 to 10000, ending
					// at sample 10000, and the next one starts there.
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						if (videoSample >= 0)
						{
							long videoTimecode = cursor.videoSampleToTimecode(videoSample);
							long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
							// Finds the start only on the first keyframe at or after playStart.
							// For example, with playStart 7000 and keyframes at 4000 and 8000,
							// 8000 is 1000 ms late, which is not under the 500 ms tolerance, so
							// the item starts at the earlier keyframe, 4000. A keyframe at 7200
							// would be used as is.
							if (playStartFound == false && playStart > 0)
							{
								if (videoTimeMillis < playStart)
								{
									prevVideoTimecode = videoTimeMillis;
									prevVideoSample = videoSample;
									continue;
								}
								else if (Math.abs(videoTimeMillis-playStart) < playStartTolerance)
								{
									startTimecode = videoTimeMillis;
									startVideoSample = videoSample;
								}
								else
								{
									startTimecode = prevVideoTimecode;
									startVideoSample = prevVideoSample;
								}
							}
							playStartFound = true;
			
							// With a play length set, the item that reaches its end is the last
							// one. It is marked -2 so fillChunk stops on time instead of at a
							// keyframe.
							if (playDuration > 0 && videoTimeMillis >= playStart + playDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								itemAdded = true;
								indexItem.setIndex(++itemIndex);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
								indexItem.setStartVideoSample(startVideoSample);
								indexItem.setLastVideoSample(-2);
								index.addIndexItem(indexItem);
								break;
							}
							else if ((videoTimeMillis - startTimecode) >= (maxChunkDuration-minChunkDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++itemIndex);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(videoTimeMillis);
								indexItem.setStartVideoSample(startVideoSample);
								indexItem.setLastVideoSample(videoSample);
								index.addIndexItem(indexItem);
								startTimecode = videoTimeMillis;
								startVideoSample = videoSample;
							}
						}
					}
	
					// itemAdded is only set by the play-length branch, so otherwise this always
					// adds a tail item from the last cut to the end, marked -1 to read to the end.
					if (itemAdded == false && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++itemIndex);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
				}
				else
				{
					// No keyframes, so the file is indexed as audio only and its stream mode
					// depends on whether the audio codec is 2.
					if (audioCodec == 2)
						index.setStreamMode(2);
					else
						index.setStreamMode(3);
					
					long timecode = 0;
					if (playStart > 0)
						timecode = playStart;

					int itemIndex = 0;
					
					long stopTimecode = duration;
					
					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart+playDuration);
					
					// Steps in fixed maxChunkDuration pieces and clips the last one. For example,
					// a 25000 ms file gives 0–10000, 10000–20000 and 20000–25000. With playStart
					// 3000 and playDuration 15000, it gives 3000–13000 and 13000–18000.
					do
					{
						long itemDuration = maxChunkDuration;
						if ((timecode+itemDuration) > stopTimecode)
							itemDuration = stopTimecode - timecode;
						// Stops before adding an empty or negative item, for example when
						// playStart lies past the stop time.
						if (itemDuration <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++itemIndex);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode+itemDuration);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						timecode += itemDuration;
					}
					while(timecode < stopTimecode);
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The length is passed through as is; the duration is converted from
					// milliseconds to seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000d);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.copyValueOf("", -44 - -41) + e.toString());
			}
		}
	}
	
	/**
	 * Creates the chunker on the first call and returns the same one after that, so the audio
	 * group count and baseline setting are fixed when it is first made.
	 */
	private final LiveStreamPacketizerCupertinoChunker createChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(11*41, "") + appInstance.getContextStr() + "" + mediaName + Base64.copyValueOf("", 19 * 51));
			}
		}
		
		return chunker;

	}
	
	
	/**
	 * Reads the samples for one index item into packet holders and hands them to the chunker. The
	 * video path starts at the item's keyframe. The other path, used for audio-only items and
	 * whenever syncRequired is set, reads only audio samples between the item's start and stop
	 * times.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean syncRequired, ID3Frames audioID3Frames, ID3Frames videoID3Frames)
	{
		
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = createChunker();
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
				
				// Needs a real start keyframe and no sync request; otherwise the time-based audio
				// path below is used.
				if (!syncRequired && startVideoSample >= 0)
				{
					// Sequential requests usually find the cursor already at this keyframe, left
					// there by the previous chunk, so the cursor is only moved when it is
					// somewhere else.
					if (cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						// update the audio and data cursors too
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						long nextAudioTimecode = cursor.audioSampleToTimecode(audioSample);
						// Moves one audio sample forward when the matched audio sample begins
						// before the video timecode and a next sample exists.
						if (nextAudioTimecode < videoTimecode && cursor.getAudioSampleValid(audioSample+1))
						{
							nextAudioTimecode = cursor.audioSampleToTimecode(++audioSample);
						}
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						// Clears the at-end flags, so a cursor that reached the end on an earlier
						// read can read again from the new position.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					// The last-seen descriptors start at -1 on every call, so each chunk begins
					// with a codec config packet for each stream it contains.
					List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
					long audioLastDesc = -1;
					long videoLastDesc = -1;
					
					long audioTimescale = cursor.getAudioTimescale();
					
					do
					{
						AMFPacket codecConfigPacket = null;
						int type = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						// Timestamp on a 90 kHz clock, which the chunker receives with each
						// packet.
						long cupertinoTimecode = cursor.getTimeScaled(90000);
						
						long sample = cursor.getSample();
	
						// A change of sample descriptor inside the file triggers a new config
						// packet before the sample.
						long desc = getSampleDesc(cursor, sample, type);
						
						// Tag header size: 1 byte, plus 1 for AAC or plus 4 for video.
						int header_len = 1;
						int cts = 0;
						
						switch(type)
						{
							case 8:
								if (audioLastDesc != desc)
								{
									byte[] codecConfig = getAudioCodecConfig(desc);
									if (codecConfig != null)
									{
										codecConfigPacket = new AMFPacket(8, 0, codecConfig.length+2);
										codecConfigPacket.setAbsTimecode(timecode);
										packetHolders.add(new CupertinoPacketHolder(codecConfigPacket, cupertinoTimecode));
										byte[] audioConfigData = codecConfigPacket.getData();
										// AAC audio tag header
										audioConfigData[0] = (byte)(0xaf);
										System.arraycopy(codecConfig, 0, audioConfigData, 2, codecConfig.length);
										
										if (firstAudioConfig)
										{
											// update audio sample rate info
											AACFrame aacConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacConfig != null)
											{
												audioSampleRate = aacConfig.getSampleRate();
												audioSamplesPerFrame = aacConfig.getSampleCount();
											}
											
											firstAudioConfig = false;
										}
									}
									audioLastDesc = desc;
								}
								// Only applies when the track timescale differs from the AAC
								// sample rate. Each frame adds audioSamplesPerFrame to the
								// reference count. For example, at 44100 Hz with the reference at
								// 44100 (1000 ms), the next count is 45124, which is 1023 ms. If
								// the cursor also says 1023 ms, the 90 kHz timestamp becomes
								// round(90000*45124/44100) = 92090.
								if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
								{
									// Derive the timecode from the running sample count to avoid drift
									if (aacRefSampleRate != -1 && aacRefSampleRate == audioSampleRate)
									{
										long aacCurTimecode = aacRefTimecode + audioSamplesPerFrame;
										long aacNewST0TimeMillis  = Math.round(1000d * (double)aacCurTimecode / (double)aacRefSampleRate);
										int tmpDelta = (int)Math.abs(aacNewST0TimeMillis-timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.copyValueOf("", 41 * 25)+tmpDelta+FileChunk.getChars(23*11, "")+aacNewST0TimeMillis+""+timecode+""+aacRefSampleRate);
										
										// Trusts the counted position only while it agrees with
										// the cursor to within 1 ms.
										if (tmpDelta <= 1)
										{
											cupertinoTimecode = Math.round(1000d * 90d * (double)aacCurTimecode / (double)aacRefSampleRate);
											aacRefTimecode = aacCurTimecode;
										}
										else
										{
											// Resyncs the counter to the cursor time; this packet
											// keeps the cursor's own 90 kHz timestamp.
											aacRefTimecode = Math.round(timecode * aacRefSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.copyValueOf("", 629 / 123) + aacRefTimecode);
										}
									}
									else
									{
										// First frame, or the sample rate changed: sets the
										// reference from the current time without changing this
										// packet's timestamp.
										aacRefSampleRate = audioSampleRate;
										aacRefTimecode = Math.round(timecode * aacRefSampleRate / 1000.0);
									}
								}
								// AAC data packets get a second header byte, set to 1 below.
								if (audioCodec == 10)
									header_len += 1;
								break;
							case 9:
								if (videoLastDesc != desc)
								{
									byte[] codecConfig = getVideoCodecConfig(desc);
									if (codecConfig != null)
									{
										codecConfigPacket = new AMFPacket(9, 0, codecConfig.length+5);
										codecConfigPacket.setAbsTimecode(timecode);
										packetHolders.add(new CupertinoPacketHolder(codecConfigPacket, cupertinoTimecode));
										byte[] videoConfigData = codecConfigPacket.getData();
										// keyframe, H.264 video tag header
										videoConfigData[0] = 23;
										System.arraycopy(codecConfig, 0, videoConfigData, 5, codecConfig.length);
										if (firstVideoConfig)
										{
											try
											{
												if (H264Utils.decodeAVCC(codecConfigPacket.getData(), 5) != null)
												{
												}
												
											}
											catch(Exception e)
											{
												// cannot parse avcc data
											}
											
											firstVideoConfig = false;
										}
									}
									videoLastDesc = desc;
								}
								// For video, header byte 1 is set to 1 and bytes 2–4 carry the
								// composition time offset.
								header_len += 4;
								cts = cursor.getCTTSMillis();
								break;
						}
						
						int dataSize = 0;
						// The sample's bytes come from the base class read-ahead buffer; a missing
						// or empty packet adds no holder, but the cursor still moves on.
						H264ReadAheadPacket curPacket = getReadAheadPacket(type, sample);
						if (curPacket != null)
							dataSize = (int)curPacket.getSize();
						if (dataSize > 0)
						{
							AMFPacket amfPacket = new AMFPacket(type, 0, dataSize+header_len);
							amfPacket.setAbsTimecode(timecode);
							byte[] outbuf = amfPacket.getData();
							outbuf[0] = getFirstByte(cursor);
							if (header_len > 1)
								outbuf[1] = 1;
							if (header_len > 2)
							{
								// The composition offset is written as 24-bit big-endian
								// milliseconds.
								outbuf[2] = (byte) ((cts >> 16) & 0xff);
								outbuf[3] = (byte) ((cts >>  8) & 0xff);
								outbuf[4] = (byte) ((cts >>  0) & 0xff);
							}
	
							System.arraycopy(curPacket.getBuffer(), curPacket.boffset , outbuf, header_len, dataSize);
							
							// Only MP3 audio packets of at least 5 bytes go on to header parsing
							// and smoothing.
							if (dataSize < 5 || type != 8 || audioCodec != 2)
							;
							else
							{
								if (mp3SampleRate < 0)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									// The frame header is the four bytes after the one-byte tag
									// header.
									System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
									// If no header syncs, mp3SampleRate stays -1 and the next MP3
									// packet is tried.
									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
		
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									}
								}	
	
								if (firstAudioConfig)
								{
									firstAudioConfig = false;
								}

								// Derive the timecode from the running sample count to avoid drift
								if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
								{
									if (mp3RefSampleRate != -1 && mp3RefSampleRate == mp3SampleRate)
									{
										long mp3CurTimecode = mp3RefTimecode + mp3SamplesPerFrame;
										long mp3NewST0TimeMillis  = Math.round((double)mp3CurTimecode * 1000.0 / (double)mp3RefSampleRate);
										int tmpDelta = (int)Math.abs(mp3NewST0TimeMillis-timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.copyValueOf("", 135/37)+tmpDelta+FileChunk.getChars(43*3,"")+mp3NewST0TimeMillis+""+timecode+""+mp3RefSampleRate+""+audioTimescale);
										
										if (tmpDelta <= 1)
										{
											cupertinoTimecode = Math.round(1000d * 90d * (double)mp3CurTimecode / (double)mp3RefSampleRate);
											mp3RefTimecode = mp3CurTimecode;
										}
										else
										{
											mp3RefTimecode = Math.round((double)timecode * (double)mp3RefSampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.getChars(63*35, "")+mp3RefTimecode);
										}
									}
									else
									{
										mp3RefSampleRate = mp3SampleRate;
										mp3RefTimecode = Math.round((double)timecode * (double)mp3RefSampleRate / 1000.0);
									}
								}
								
							}

							packetHolders.add(new CupertinoPacketHolder(amfPacket, cupertinoTimecode));
						}
						
						// The loop stops at end of file, or when the item's end rule from
						// indexFile is met.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						
						long newVideoSample = cursor.getVideoSample();
						// For -2 items, the sample that passes the stop time has already been
						// added before this check.
						if (lastVideoSample == -2 && cursor.getTimeMillis() > stopTimecode)
							break;
						// Stops at the next item's keyframe without reading it, so that keyframe
						// begins the next chunk.
						if (lastVideoSample >= 0 && newVideoSample >= lastVideoSample)
							break;
					}
					while(true);
					
					chunker.fillChunk(httpApplicationContext, index, indexItem, syncRequired, chunk, packetHolders, videoCodec, audioCodec, audioID3Frames, videoID3Frames);
				}
				else
				{
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long timeMillis = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long startCupertinoTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
					
					// Moves the audio cursor only when it is before the item start or at least
					// half an item past it. For example, with start 20000 and max 10000, it is
					// left alone anywhere in 20000–24999. A cursor at end of file counts as time
					// 0.
					if (timeMillis < startTimecode || timeMillis >= startTimecode+(maxChunkDuration/2))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
					
					List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
					long audioLastDesc = -1;
					
					do
					{
						int type = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						long cupertinoTimecode = cursor.getTimeScaled(90000);
						
						long sample = cursor.getSample();
	
						long desc = getSampleDesc(cursor, sample, type);
						
						int header_len = 1;
						int cts = 0;
						
						AMFPacket codecConfigPacket = null;
						// Other sample types are skipped without adding packets.
						if (type == 8)
						{
							if (audioLastDesc != desc)
							{
								byte[] codecConfig = getAudioCodecConfig(desc);
								if (codecConfig != null)
								{
									codecConfigPacket = new AMFPacket(8, 0, codecConfig.length+2);
									codecConfigPacket.setAbsTimecode(timecode);
									packetHolders.add(new CupertinoPacketHolder(codecConfigPacket, cupertinoTimecode));
									byte[] audioConfigData = codecConfigPacket.getData();
									// AAC audio tag header
									audioConfigData[0] = (byte)(0xaf);
									System.arraycopy(codecConfig, 0, audioConfigData, 2, codecConfig.length);
									
									if (firstAudioConfig)
									{
										AACFrame aacConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacConfig != null)
										{
											// check audio params
											if (aacConfig.getChannels() <= 2 && aacConfig.getSampleRate() <= 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 161 / 53) + stream.getContextStr() + FileChunk.getChars(586 / 184, "") + aacConfig.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(51 - -37, "") + stream.getContextStr() + Base64.copyValueOf("", 63 - 6) + aacConfig.toString());
										}
										firstAudioConfig = false;
									}
								}
								audioLastDesc = desc;
							}
							if (audioCodec == 10)
								header_len += 1;
		
							int dataSize = 0;
							H264ReadAheadPacket curPacket = getReadAheadPacket(type, sample);
							if (curPacket != null)
								dataSize = (int)curPacket.getSize();
							if (dataSize > 0)
							{
								AMFPacket amfPacket = new AMFPacket(type, 0, dataSize+header_len);
								amfPacket.setAbsTimecode(timecode);
								// The holder is added before the buffer is filled; it refers to
								// the same packet, so the bytes written next are included.
								packetHolders.add(new CupertinoPacketHolder(amfPacket, cupertinoTimecode));
								
								byte[] outbuf = amfPacket.getData();
								outbuf[0] = getFirstByte(cursor);
								if (header_len > 1)
									outbuf[1] = 1;
								if (header_len > 2)
								{
									outbuf[2] = (byte) ((cts >> 16) & 0xff);
									outbuf[3] = (byte) ((cts >>  8) & 0xff);
									outbuf[4] = (byte) ((cts >>  0) & 0xff);
								}
		
								System.arraycopy(curPacket.getBuffer(), curPacket.boffset , outbuf, header_len, dataSize);
							}
						}
						
						cursor.moveNextSample();
	
						if (cursor.isAtEnd())
							break;
						
						timecode = cursor.getTimeMillis();
						
						// The first sample at or after the stop time is left for the next chunk.
						if (timecode >= stopTimecode)
							break;
					}
					while(true);
					
					// Passes -1 as the video codec because no video packets were collected.
					chunker.fillChunk(httpApplicationContext, index, indexItem, syncRequired, chunk, packetHolders, -1, audioCodec, audioID3Frames, videoID3Frames);
				}
	
			}
			catch (Exception e)
			{
				// Logs the error and returns; the chunk keeps only what was set before the
				// failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.copyValueOf("", 1 - 54) + e.toString());
				e.printStackTrace();
			}
		}
	}

}
