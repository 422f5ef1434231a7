/*
 * Builds a time-based fragment index for an MP3 file and then fills each fragment with RTMP audio
 * messages. indexFile runs first: it loads tuning properties once, records metadata, duration,
 * mime type and an estimated bitrate on the index item, and cuts the play range into slices of
 * indexStepDuration milliseconds. fillChunk later takes one slice, seeks the inherited reader only
 * when its current sample lies outside that slice, and copies frames until the slice's stop
 * timecode. Both methods hold the inherited lock, because they move the reader position that they
 * share.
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
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3
	implements IMediaReaderSanJose
{
	/**
	 * Defaults in milliseconds; loadProperties may replace them from the application properties
	 * and then from the HTTP streamer properties.
	 */
	private int indexMinDuration = 500;
	private int indexStepDuration = 10 * 1000;
	/**
	 * Starts true and is cleared after the first call to loadProperties, even when no application
	 * context was found, so properties are read at most once per reader.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties streamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// Each value is read from the application properties first and then from the
				// streamer properties, so a streamer setting wins; a missing key keeps the value
				// already held.
				indexMinDuration = props.getPropertyInt(FileChunk.getChars(77-59, ""), indexMinDuration);
				indexMinDuration = streamerProps.getPropertyInt(FileChunk.getChars(518/77, ""), indexMinDuration);
				
				indexStepDuration = props.getPropertyInt(Base64.copyValueOf("", 789/230), indexStepDuration);
				indexStepDuration = streamerProps.getPropertyInt(Base64.copyValueOf("", 1393/213), indexStepDuration);
			}
			propertiesLoaded = false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{
				String meta = SanJoseHTTPStreamerUtils.extractMetaDataString(this);

				String mimeType = FileChunk.getChars(25-45, "");
			    
				long itemPlayStart = 0;
				int chunkIdx = 0;
	
				if (meta != null)
					indexItem.setMetaData(meta);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Bits per second from bytes and milliseconds: 1,250,000 bytes over 100,000 ms
				// gives 1,250,000*8*1000/100,000 = 100,000. The guard avoids dividing by a zero
				// duration.
				if(streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int)((streamSize*8*1000)/duration));

				long playStart = indexItem.getPlayStart();
				long itemPlayDuration = indexItem.getPlayDuration();
	
				long start = itemPlayStart;
				if(playStart > 0)
					start = playStart;
				
				long stop = duration;
				long stepDuration = indexStepDuration;
	
				// With a positive play duration the range ends at playStart+playDuration, capped
				// at the file duration.
				if(itemPlayDuration > 0)
					stop = Math.min(duration, (playStart+itemPlayDuration));

				while (true)
				{
					// Example: start 0, stop 25,000 and step 10,000 give slices 0–10,000,
					// 10,000–20,000 and 20,000–25,000, the last step shortened to fit. A start at
					// or past stop yields a step of zero or less and no slices.
					stepDuration = indexStepDuration;
					if (start + stepDuration > stop)
						stepDuration = stop - start;
	
					if (stepDuration <= 0)
						break;
	
					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
	
					item.setIndex(++chunkIdx);
					item.setStartTimecode(start);
					item.setStopTimecode(start + stepDuration);
					// fillChunk finds audio by timecode, so no sample bounds are stored for these
					// slices.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					
					indexItem.addIndexItem(item);
	
					start = start + stepDuration;
	
					if (start >= stop)
						break;
				}
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// Duration is converted from milliseconds to seconds for the file info.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.);
					session.putFileInfo(indexItem.getStreamName(), fileInfo);		
				}
			}
			catch (Exception e)
			{
				// A failure is logged and the index item keeps any slices already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(53*19, "") + e.toString());
			}
		}

	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long start = indexItem.getStartTimecode();
				long stop = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(start);
				chunk.setDuration(stop - start);
				chunk.setStreamMode(2);
				
				// currentSample persists between calls, so consecutive slices continue from where
				// the last call stopped.
				long currentSampleTime = sample2TC(currentSample);
	
				// Seeks only when the reader is before the slice start or at least half a step
				// past it. With a 10,000 ms step and a slice at 20,000, a reader at 24,000 keeps
				// reading, while one at 26,000 seeks.
				if (currentSampleTime < start || currentSampleTime >= start + indexStepDuration / 2)
				{
					PlaylistSeekResult seekResult = seek(start, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentSampleTime = sample2TC(currentSample);
					}
				}
	
				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends this chunk; bitrateErrorSent limits the error
					// log to once per reader.
					if (bitstream.framesize <= 0)
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(389/88,"") + bitstream.framesize + FileChunk.getChars(474/87,""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if (bitstream.framesize + 5 > 0)
					{
						int offset = 0;
						
						// Block layout: one packet header byte, then the sync header, then the
						// frame payload.
						byte[] dataBlock = new byte[1 + syncHeader.length + bitstream.framesize];
	
						h.getSyncHeader(syncHeader);
	
						dataBlock[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, dataBlock, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, dataBlock, offset, bitstream.framesize);
						offset += bitstream.framesize;
	
						// 8 = RTMP audio data message
						chunk.addRTMPHeader(8, dataBlock.length, currentSampleTime);
						chunk.addBlock(dataBlock,0,dataBlock.length);
						chunk.addRTMPFooter(dataBlock.length);
					}
	
					bitstream.closeFrame();
					// The loop stops once the next frame's timecode reaches stop, so the reader is
					// left at the frame where the following slice begins.
					currentSample += samplesPerFrame;
					currentSampleTime = sample2TC(currentSample);
	
					if (currentSampleTime >= stop)
						break;
				}
	
			}
			catch (Exception e)
			{
				// The chunk keeps any frames added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.copyValueOf("", 21*39) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
