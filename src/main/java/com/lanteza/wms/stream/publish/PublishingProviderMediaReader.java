/*
 * Replays a stored media file as a live publish, paced against the wall clock. The constructor
 * splits the stream spec into a name and a type and opens a media reader for them, and seek moves
 * the reader and records the media timecode to start from. Each call to play pulls the packets
 * that are due by elapsed real time, shifts their timecodes, sends metadata once and hands audio,
 * video and data to the publisher. Playback state carries from one play call to the next, and
 * close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase  implements IPublishingProvider
{
	private String streamName = FileChunk.getChars(325/73, "");
	private String streamType = Base64.copyValueOf("", 61*63);
	private long timeOffset = 0;
	/**
	 * -1 means not started: the first play call stamps the current wall-clock time, unless
	 * setRealTimeStartTime has set it first.
	 */
	private long realTimeStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode of the seek point, subtracted from each packet timecode so that output starts
	 * near zero.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * The same 8-element array goes to every writePackets call, so it lasts across play calls.
	 */
	private long[] lastTimecodes;
	private boolean debugEnabled = false;
	/**
	 * Zero or less means no length limit in play.
	 */
	private long duration = 0;
	/**
	 * Cleared once the first packet gets past the timecode checks, so metadata is sent only once.
	 */
	private boolean needsMetadata = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamSpec)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		// Failures are logged and not rethrown, so the reader and cursor fields may stay unset.
		try
		{
			/*
			 * Parse the stream spec into a streamType and streamName
			 */
			String filePath = "";
			// Element 0 holds the path and element 1 the stream type, used below.
			String[] filePathInfo = ModuleUtils.decodeStreamExtension(streamSpec, Base64.copyValueOf("", 94-80));
			filePath = filePathInfo[0];
			boolean hasFilePrefix = filePath.indexOf(FileChunk.getChars(672/107, "")) >= 0;
			int sindexPos = filePath.indexOf("");
			if (!hasFilePrefix && sindexPos >= 0)
			{
				filePath.substring(sindexPos + 1);
				filePath = filePath.substring(0, sindexPos);
			}
			streamName = filePath;
			streamType = filePathInfo[1];
			
			// Must run after streamName and streamType are set, because openMediaReader reads
			// both.
			mediaReader = openMediaReader(publisher.getAppInstance());
			
			playlistCursor = new PlaylistCursor();
			lastTimecodes = new long[8];

			debugEnabled  = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(57*63, "") + e.toString());
		}
	}
	
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mr = null;

		// The factory lookup uses the lowercase type, while init still gets the type as given.
		String lowerPlayType = streamType.toLowerCase();

		mr = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerPlayType);
		// The factory can return null for an unknown type; init and open run only on a real
		// reader.
		if (mr != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mr.init(appInstance, publisher.getStream(), streamType, streamStoragePath, streamName);
			mr.open(streamStoragePath, streamName);
		}
		
		return mr;
	}
	
	public boolean seek(long offset)
	{
		return seek(offset, 3);
	}

	public boolean seek(long offset, int seekType)
	{
		boolean success = false;
		
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResults = mediaReader.seek(offset, seekType);
			if (seekResults != null)
			{
				long resultTimecode = 0;

				switch (1)
				{
					case 1:
						
						// A valid video position is preferred, so playback starts where the video
						// resumes, and the general position is the fallback.
						if (seekResults.getVideoStreamPos() != null && seekResults.getVideoStreamPos().isValid())
						{
							resultTimecode = seekResults.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
						}
						else
						{
							resultTimecode = seekResults.getResultTimecode();
							mediaReader.setStreamPosition(seekResults.getStreamPos());
						}
						break;
					case 3:
					case 4:
						resultTimecode = seekResults.getResultTimecode();
						mediaReader.setStreamPosition(seekResults.getStreamPos());
						break;
				}
				// Changes only when the reader is open and returns a result; otherwise the earlier
				// seek point stays.
				seekTimecode = resultTimecode;
			}
		}
		
		return success;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean bresult = true;

		if (realTimeStartTime == -1)
			realTimeStartTime = System.currentTimeMillis();
		
		try
		{
			// Example: seekTimecode 10000, called 2500 ms after the start gives 12500, which
			// setMaxTC uses as the read limit.
			long timecode = seekTimecode + (System.currentTimeMillis() - realTimeStartTime);
			
			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeCtrl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				
				writeCtrl.setMaxTC(timecode);
				
				List<AMFPacket> packetList = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packetList, playlistCursor, writeCtrl, writeResults, lastTimecodes, null);
				// Becomes false once the reader reports end of file, telling the caller to stop.
				bresult = !writeResults.isHitEnd();		


				for (AMFPacket amfPacket : packetList)
				{
					long packetTimecode = amfPacket.getAbsTimecode();
					
					// Example: packet 12300 minus seek 10000 gives 2300, which becomes 2800 with a
					// timeOffset of 500; packets before the seek point come out negative and are
					// skipped.
					long writeTimecode = (packetTimecode - seekTimecode);
					
					if (writeTimecode < 0)
						continue;
					
					// Duration is checked before timeOffset is added, and returning stops the rest
					// of this batch.
					if (duration > 0 && writeTimecode > duration)
						return false;

					writeTimecode += timeOffset;

					// Metadata goes out at the first emitted packet's timecode, ahead of that
					// packet.
					if (needsMetadata)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadatalist = mediaReader.getMetadata();
								
								for(ByteBuffer metadata: metadatalist)
								{
									byte[] metaBytes = metadata.array();
									
									if (metaBytes == null)
										continue;
	
									if (debugEnabled)
									{
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(3*35, "") + writeTimecode);
									}
									
									publisher.addDataData(metaBytes, metaBytes.length, writeTimecode);
								}
							}
							catch(Exception metaEx)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(421/73, "") + metaEx.toString());
								metaEx.printStackTrace();
							}
						}
						
						needsMetadata = false;
					}					

					// These are the FLV/RTMP message types: 9 video, 8 audio, 15 and 18 data. Any
					// other type is dropped.
					switch (amfPacket.getType())
					{
						case 9:
						{
							if (debugEnabled)
							{
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(34-20, "")+(FLVUtils.isVideoKeyFrame(amfPacket) ? "" : "")+""+writeTimecode);
							}
							
							publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), writeTimecode);	
							break;
						}
						case 8:
						{
							if (debugEnabled)
							{
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.copyValueOf("", 10-(- 40))+writeTimecode);
							}
							
							publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), writeTimecode);	
							break;
						}
						case 15:
						case 18:
						{
							if (debugEnabled)
							{
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(5+43, "") + writeTimecode);
							}
							
							publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), writeTimecode);	
							break;
						}
					}										
				}
			}
			else
			{
				bresult=false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(17+45, "") + e.toString());
			e.printStackTrace();
		}
		
		return bresult;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Set to null after closing, so a second close does not call the reader again.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(17*53, "") + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Lets a caller fix the pacing origin instead of the first play call.
	 */
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

}
