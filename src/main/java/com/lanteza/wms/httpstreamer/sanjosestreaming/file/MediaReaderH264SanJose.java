/*
 * Splits a QuickTime-atom H.264 file into timed chunks and fills each chunk with RTMP-style tagged
 * audio and video frames. indexFile reads the chunk settings once, takes bitrate, frame size and
 * AVC data from the moov track atoms, then cuts the timeline into numbered index items, at video
 * key frames when there are any and at fixed intervals when there are none. fillChunk takes one of
 * those items, moves the shared cursor to its start, and writes frames until the item's stop
 * condition. Both methods hold the inherited lock because they move the same cursor and read-ahead
 * state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * A chunk is closed once a key frame lies at least chunkDurationMillis minus this margin past
	 * the chunk start, so with the defaults a key frame 1850 ms in already ends a chunk.
	 */
	private int minChunkMarginMillis = 150;
	private int chunkDurationMillis = 2000;		
	/**
	 * How far past the requested play start the first key frame may lie and still be used as the
	 * index start.
	 */
	private int keyFrameToleranceMillis = 500;
	/**
	 * Cleared after the first loadProperties call, so settings are read once per reader, even when
	 * no application context was found.
	 */
	private boolean propertiesPending = true;

	/**
	 * The margin and chunk duration are read from the server-level properties first and then from
	 * the application's HTTP streamer properties, so an application value overrides the server
	 * value; the key frame tolerance is read only at application level.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();

				minChunkMarginMillis = props.getPropertyInt(FileChunk.getChars(3 - 53, ""), minChunkMarginMillis);
				minChunkMarginMillis = appProps.getPropertyInt(Base64.copyValueOf("", 650 / 97), minChunkMarginMillis);
				
				keyFrameToleranceMillis = appProps.getPropertyInt(Base64.copyValueOf("", 19 - -61), keyFrameToleranceMillis);

				chunkDurationMillis = props.getPropertyInt(Base64.copyValueOf("", 55 - -1), chunkDurationMillis);
				chunkDurationMillis = appProps.getPropertyInt(FileChunk.getChars(32 - 35, ""), chunkDurationMillis);
			}

			propertiesPending = false;
		}
	}
	
	/**
	 * Adds index items to indexItem numbered from 1 in time order and sets its metadata, duration,
	 * bitrate, dimensions and MIME type; indexItem.getIndex() must be non-null.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{	
		loadProperties(indexItem);

		synchronized(lock)
		{
			try
			{

				QTAtommoov moov =  container.getMoovAtom();

				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				
				// get file info
				int audioBitrate = 0;
				int videoBitrate = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type for files with a video track; an audio-only file gets one of
				// two other types chosen by audioCodec.
				String mimeType = Base64.copyValueOf("", 332 / 51);
				
				if (audioTrack != null)
				{
					double audioRate = 0.0;
					long mediaTimeScale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is media duration over timescale: 441000 units at
					// a timescale of 44100 is 10 s, and 160000 bytes over that gives 128000 bits
					// per second.
					double audioDuration = (double)audioTrack.getMdiaAtom().getDuration() / (double)mediaTimeScale;
					long audioSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
					{
						audioRate = (audioSize * 8L) / audioDuration;
						audioBitrate = (int)Math.round(audioRate);
					}
				}

				if (videoTrack != null)
				{
					QTAtomstbl videoStblAtom = (videoTrack == null) ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
	
					double videoRate = 0.0;
					long mediaTimeScale = videoTrack.getMdiaAtom().getTimescale();
					double videoDuration = (double)videoTrack.getMdiaAtom().getDuration() / (double)mediaTimeScale;
					long videoSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						videoRate = (videoSize * 8L) / videoDuration;
						videoBitrate = (int)Math.round(videoRate);
					}
	
					if (videoStblAtom != null)
					{
						width = videoStblAtom.getFrameWidth();
						height = videoStblAtom.getFrameHeight();
						displayWidth = videoStblAtom.getDisplayWidth();
						displayHeight = videoStblAtom.getDisplayHeight();
						AVCCData avccData = videoStblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					if (audioCodec == 2)
						mimeType = Base64.copyValueOf("", 9 - 48);
					else
						mimeType = Base64.copyValueOf("", 39 + 11);
				}

				// extract meta data and other track information
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Only positive values are stored, so the -1 defaults leave the index item's own
				// values unchanged.
				if (width > 0)
					indexItem.setWidth(width);
				if (height > 0)
					indexItem.setHeight(height);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);
	
				// build file index
				long playbackItemStartTime = indexItem.getPlayStart();
				long playbackItemDuration = indexItem.getPlayDuration();
				
				boolean writeEndItem = true;
				
				// Key frame path: every chunk starts on a video key frame, so it can be decoded
				// from its first sample.
				int videoKeyFrames = cursor.getVideoKeyFrameCount();
				if (videoKeyFrames > 0)
				{
					long indexStartTime = 0;
					long indexStartSample = 0;
					long prevTimeCode = 0;
					long prevSample = 0;
					int indexNbr = 0;
		
					// With no play start the index begins at time 0 and sample 0.
					boolean reachedStart = (playbackItemStartTime > 0) ? false : true;

					for (int i = 0; i < videoKeyFrames; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						if (videoSample >= 0)
						{
							long videoTimeCode = cursor.videoSampleToTimecode(videoSample);
							long time = cursor.videoTimecodeToTimeMillis(videoTimeCode);
							// Key frames before the play start are skipped, and prevTimeCode keeps
							// the last one's time in milliseconds; the first key frame at or after
							// the start is used only if it lies within the tolerance, otherwise
							// the one before it is used. Example: start 10000, key frames at 8000
							// and 10700, gap 700 is not under 500, so the index starts at 8000.
							if (reachedStart == false && playbackItemStartTime > 0)
							{
								if (time < playbackItemStartTime)
								{
									prevTimeCode = time;
									prevSample = videoSample;
									continue;
								}
								else
								{
									long diffMillis = Math.abs(time - playbackItemStartTime);
									if (diffMillis < keyFrameToleranceMillis)
									{
										indexStartTime = time;
										indexStartSample = videoSample;
									}
									else
									{
										indexStartTime = prevTimeCode;
										indexStartSample = prevSample;
									}
								}
							}
							
							reachedStart = true;
							
							// The first key frame at or past the end of the play window closes the
							// last item at min(end, duration) with last sample -2, which makes
							// fillChunk stop by time instead of by sample, and no trailing item is
							// written.
							if (playbackItemDuration > 0 && time >= (playbackItemStartTime + playbackItemDuration))
							{
								HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
								
								indexNbr++;
								idxItem.setIndex(indexNbr);
								idxItem.setStartTimecode(indexStartTime);
								idxItem.setStopTimecode(Math.min(playbackItemStartTime + playbackItemDuration, duration));
								idxItem.setStartVideoSample(indexStartSample);
								idxItem.setLastVideoSample(-2);
								
								indexItem.addIndexItem(idxItem);
								writeEndItem = false;
								break;
							}
							
							// Example with defaults, start 0 and key frames each 1000 ms: at 1000
							// the span is under 1850, at 2000 it is not, so item [0, 2000] is
							// written and the next starts at 2000. The last sample is the key
							// frame that begins the next item; fillChunk stops before it.
							if (time-indexStartTime >= (chunkDurationMillis-minChunkMarginMillis))
							{
								HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
								
								indexNbr++;
								idxItem.setIndex(indexNbr);
								idxItem.setStartTimecode(indexStartTime);
								idxItem.setStopTimecode(time);
								idxItem.setStartVideoSample(indexStartSample);
								idxItem.setLastVideoSample(videoSample);
								
								indexItem.addIndexItem(idxItem);
								
								indexStartTime = time;
								indexStartSample = videoSample;
							}
						}
					}
					
					// Trailing item from the last cut to the end of the play window or file, with
					// last sample -1 so fillChunk reads until the cursor reaches the end.
					if (writeEndItem && videoKeyFrames > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
	
						indexNbr++;
						idxItem.setIndex(indexNbr);
						idxItem.setStartTimecode(indexStartTime);
						if (playbackItemDuration > 0)
							idxItem.setStopTimecode(Math.min(playbackItemStartTime + playbackItemDuration, duration));
						else
							idxItem.setStopTimecode(duration);						
						idxItem.setStartVideoSample(indexStartSample);
						idxItem.setLastVideoSample(-1);					
						
						indexItem.addIndexItem(idxItem);
					}
				}
				else
				{
					// No key frames: items are cut at fixed chunk lengths. Example: duration 5000
					// and chunk 2000 give [0, 2000], [2000, 4000] and [4000, 5000].
					long indexStartTime = 0;
					if (playbackItemStartTime > 0)
						indexStartTime = playbackItemStartTime;
					
					int indexNbr = 0;
					long totalDuration = duration;
					if (playbackItemDuration > 0)
						totalDuration = Math.min(duration, playbackItemStartTime + playbackItemDuration);
					
					do
					{
						long chunkDuration = chunkDurationMillis;
						
						// trim chunk dur
						if ((indexStartTime + chunkDuration) > totalDuration)
							chunkDuration = totalDuration - indexStartTime;
						
						// Stops when the play start lies at or past the total duration, so no
						// empty or negative item is added.
						if (chunkDuration <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
	
						indexNbr++;
						idxItem.setIndex(indexNbr);
						idxItem.setStartTimecode(indexStartTime);
						idxItem.setStopTimecode(indexStartTime + chunkDuration);
						// A start sample of -1 sends fillChunk to its audio-only branch.
						idxItem.setStartVideoSample(-1);
						idxItem.setLastVideoSample(-1);					
						
						indexItem.addIndexItem(idxItem);
						
						indexStartTime += chunkDuration;
					}
					while (indexStartTime < totalDuration);
				}
				
				// The session, when present, gets the file length and duration in seconds under
				// the stream name.
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					session.putFileInfo(indexItem.getStreamName(), fi);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged and ends indexing; items added before it stay in
				// indexItem.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(30 - 2,"") + e.toString());
			}
		}

	}


	/**
	 * indexItem must be an HTTPStreamerSanJoseIndexItemH264 for both its sample fields to be read;
	 * the chunk gets the item's start time and its stop minus start as duration.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTime = indexItem.getStartTimecode(); 		// millis
				long stopTime = indexItem.getStopTimecode(); 		// millis
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();	// sample 
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				
				chunk.setStartTimecode(startTime);
				chunk.setDuration(stopTime-startTime);

				if (startVideoSample >= 0)
				{
					// Seeks only when the cursor is not already at the start sample, so reading
					// consecutive chunks in order continues without repositioning.
					if (cursor.getVideoSample() != startVideoSample)
					{
						// get audio, video and data timecodes
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimeCode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimeCode);	
						audioTimeCode = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);	
			
						// make sure audio over-paces video
						if (audioTimeCode < videoTimecode)
						{
							if (cursor.getAudioSampleValid(audioSample + 1))
							{
								audioSample += 1;
								audioTimeCode = cursor.audioSampleToTimecode(audioSample);
							}							
						}
						
						// set audio, video and data samples 
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						
						// Clears end-of-track flags left from an earlier read so the loop below is
						// not cut short after the seek.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
		
					long videoSample;

					// Starting at -1 forces a codec configuration block before the first frame of
					// each type in every chunk, and again whenever the sample description changes.
					long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					
					do
					{
						int type = cursor.getCurrentType();
						long timestamp = cursor.getTimeMillis();
						long sample = cursor.getSample();

						long sampleDesc = getSampleDesc(cursor, sample, type);
						
						byte[] codecConfig = null;
						int frameDataSize;
						int frameHeaderSize = 1;

						int compositionTimeMillis = 0;
						
						// 9: video, 8: audio
						switch(type)
						{
							case 9:
						
								if (lastVideoSampleDesc != sampleDesc)
								{
									codecConfig = getVideoCodecConfig(sampleDesc);
									if (codecConfig != null)
									{
										// Configuration block header: a fixed first byte followed
										// by four zero bytes, written ahead of the codec config as
										// one tagged block.
										byte[] configHeader = new byte[5];
										configHeader[0] = 23;
										configHeader[1] = 0;
										configHeader[2] = 0;
										configHeader[3] = 0;
										configHeader[4] = 0;
										chunk.addRTMPHeader(type, codecConfig.length + configHeader.length, timestamp);
										chunk.addBlock(configHeader, 0, configHeader.length);
										chunk.addBlock(codecConfig, 0, codecConfig.length);
										chunk.addRTMPFooter(codecConfig.length + configHeader.length);									
									}
									lastVideoSampleDesc = sampleDesc;
								}
						
								// Video frames carry a five-byte header: the first byte from the
								// cursor, a 1, then the composition time in three big-endian
								// bytes; 40 ms gives 0x00, 0x00, 0x28.
								frameHeaderSize += 4;
								compositionTimeMillis = cursor.getCTTSMillis();
								break;
							case 8:
		
								if (lastAudioSampleDesc != sampleDesc)
								{
									codecConfig = getAudioCodecConfig(sampleDesc);
									if (codecConfig != null)
									{
										byte[] configHeader = new byte[2];
										configHeader[0] = getFirstByte(cursor);
										configHeader[1] = 0;
										chunk.addRTMPHeader(type, codecConfig.length + configHeader.length, timestamp);
										chunk.addBlock(configHeader, 0, configHeader.length);
										chunk.addBlock(codecConfig, 0, codecConfig.length);
										chunk.addRTMPFooter(codecConfig.length + configHeader.length);
									}
									lastAudioSampleDesc = sampleDesc;
								}
						
								// Audio gets a second header byte of 1 only when audioCodec is 10.
								if (audioCodec == 10)
									frameHeaderSize++;
								break;
						}

						frameDataSize = 0;
						
						H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
						if (packet != null)
							frameDataSize = (int)packet.getSize();
		
						// A sample with no read-ahead packet or zero size writes nothing, but the
						// cursor still moves past it.
						if (frameDataSize > 0)
						{
							byte[] frameHeader = new byte[frameHeaderSize];
							frameHeader[0] = getFirstByte(cursor);
							if (frameHeaderSize > 1)
								frameHeader[1] = 1;
							if (frameHeaderSize > 2)
							{
								frameHeader[2] = (byte)((compositionTimeMillis >> 16) & 0xFF);
								frameHeader[3] = (byte)((compositionTimeMillis >> 8) & 0xFF);
								frameHeader[4] = (byte)(compositionTimeMillis & 0xFF);
							}
							
							chunk.addRTMPHeader(type, frameDataSize + frameHeader.length, timestamp);
							chunk.addBlock(frameHeader, 0, frameHeader.length);
							chunk.addBlock(packet.getBuffer(), packet.boffset, frameDataSize);
							chunk.addRTMPFooter(frameDataSize + frameHeader.length);
						}	
						
						// The end check comes before getVideoSample so the loop never reads a
						// sample past the end.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						videoSample = cursor.getVideoSample();
					}
					// With last sample -2 frames are read while cursor time is at most stopTime;
					// with a non-negative last sample reading stops when the video sample reaches
					// it; with -1 only the end of the file stops the loop.
					while (
						(lastVideoSample != -2 || cursor.getTimeMillis() <= stopTime) && 
						(lastVideoSample < 0 || videoSample < lastVideoSample)
						);
				}
				else
				{
					// Audio-only branch; the stream mode is 2 when audioCodec is 2 and 3
					// otherwise.
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long audioTimeMillis = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					
					// Seeks only if the cursor is before the start or at least half a chunk past
					// it. With chunks of 2000 ms and start 4000, a cursor at 4020 is kept and one
					// at 5000 is moved back.
					if (audioTimeMillis < startTime || audioTimeMillis >= (startTime+(chunkDurationMillis/2)))
					{
						long audioTimeCode = cursor.audioTimeMillisToTimecode(startTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimeCode);
						cursor.setAudioSample(audioSample);
					}
					
					
					long lastAudioSampleDesc = -1;

					do
					{
						int type = cursor.getCurrentType();
						long timestamp = cursor.getTimeMillis();
						cursor.getTimeScaled(90000);
						long sample = cursor.getSample();

						long sampleDesc = getSampleDesc(cursor, sample, type);
						
						byte[] codecConfig = null;
						int frameDataSize;
						int frameHeaderSize = 1;

						int compositionTimeMillis = 0;
						
						// 9: video, 8: audio
						switch(type)
						{
							// Video samples write nothing in this branch; only audio frames reach
							// the chunk.
							case 9:
								
								break;
							case 8:
		
								if (lastAudioSampleDesc != sampleDesc)
								{
									codecConfig = getAudioCodecConfig(sampleDesc);
									if (codecConfig != null)
									{
										byte[] configHeader = new byte[2];
										configHeader[0] = getFirstByte(cursor);
										configHeader[1] = 0;
										chunk.addRTMPHeader(type, codecConfig.length + configHeader.length, timestamp);
										chunk.addBlock(configHeader, 0, configHeader.length);
										chunk.addBlock(codecConfig, 0, codecConfig.length);
										chunk.addRTMPFooter(codecConfig.length + configHeader.length);
									}
									lastAudioSampleDesc = sampleDesc;
								}
						
								if (audioCodec == 10)
									frameHeaderSize++;

							frameDataSize = 0;
							
							H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
							if (packet != null)
								frameDataSize = (int)packet.getSize();
			
							if (frameDataSize > 0)
							{
								byte[] frameHeader = new byte[frameHeaderSize];
								frameHeader[0] = getFirstByte(cursor);
								if (frameHeaderSize > 1)
									frameHeader[1] = 1;
								if (frameHeaderSize > 2)
								{
									frameHeader[2] = (byte)((compositionTimeMillis >> 16) & 0xFF);
									frameHeader[3] = (byte)((compositionTimeMillis >> 8) & 0xFF);
									frameHeader[4] = (byte)(compositionTimeMillis & 0xFF);
								}
								
								chunk.addRTMPHeader(type, frameDataSize + frameHeader.length, timestamp);
								chunk.addBlock(frameHeader, 0, frameHeader.length);
								chunk.addBlock(packet.getBuffer(), packet.boffset, frameDataSize);
								chunk.addRTMPFooter(frameDataSize + frameHeader.length);
							}	
							
								break;
						}
						
						cursor.moveNextSample();
					
					}
					while (cursor.isAtEnd() == false && cursor.getTimeMillis() < stopTime);
					
				}

			}
			catch (Exception e)
			{
				// Errors are logged with the stack trace; whatever was already added to the chunk
				// stays in it.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("",38 - 1) + e.toString());
				e.printStackTrace();
			}
		}
		
	}

}
