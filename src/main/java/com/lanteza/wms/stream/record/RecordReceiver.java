/*
 * Assembles a published stream's audio, video and data packets from pieces, queues each finished
 * packet with its timing, and passes batches of about five seconds to a MediaStreamRecordWriter
 * running on a one-thread executor. The addAudioData, addVideoData and addDataData methods fill a
 * buffer up to the declared packet size. The matching flush method stores the packet with a delta
 * from the previous packet of its kind and calls writeChunks. writeChunks tracks running times and
 * moves the queued lists to the writer once a chunk window is full. publish() hands over the final
 * batch, waits for the writer and resets all queued state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum chunk span in milliseconds; writeChunks uses the larger of this and the stream's
	 * buffer time, so a 3000 ms buffer still gives 5000 ms chunks and an 8000 ms buffer gives
	 * 8000.
	 */
	public static final int RECORD_CHUNKTIME 	= 5*1000;

	IMediaStream mediaStream 					= null;

	/**
	 * Buffers for a packet that is still being assembled; each is null between packets and is
	 * allocated at the full packet size when the first piece arrives.
	 */
	private ByteBuffer audioBuffer				= null;
	private ByteBuffer videoBuffer				= null;
	private ByteBuffer dataBuffer				= null;

	/**
	 * Parallel lists: entry i of a data list pairs with entry i of the matching timestamp list,
	 * and for data packets also with entry i of dataTypes.
	 */
	private List audioData						= new ArrayList();
	private List videoData						= new ArrayList();
	private List dataPackets					= new ArrayList();

	/**
	 * Stored values are deltas from the previous packet of the same kind, except the first after a
	 * reset, which is the absolute timestamp.
	 */
	private List audioTimestamps				= new ArrayList();
	private List videoTimestamps				= new ArrayList();
	private List dataTimestamps					= new ArrayList();

	private List dataTypes						= new ArrayList();

	/**
	 * Last absolute timestamp seen per kind; -1 means none since the last reset, which makes the
	 * next flush store an absolute value.
	 */
	private long lastAudioTs					= -1;
	private long lastVideoTs					= -1;
	private long lastDataTs					= -1;
	
	/**
	 * Each duration is the sum of the stored values, so it tracks the latest absolute timestamp:
	 * stored 1000, 40, 40 gives 1080.
	 */
	private long audioDuration					= -1;
	private long firstAudioTs					= -1;
	private long videoDuration					= -1;
	private long dataDuration					= -1;
	private long firstVideoTs					= -1;
	private long firstDataTs					= -1;
	
	private int audioPacketCount				= 0;
	private int videoPacketCount				= 0;
	private int dataPacketCount					= 0;

	/**
	 * chunkStartTs is the absolute start of the current chunk window, or -1 until one is chosen.
	 * chunkBaseTs is the earliest first timestamp across the kinds, set when a batch is handed
	 * over while firstChunk is true.
	 */
	private long chunkStartTs					= -1;
	private long chunkBaseTs					= -1;
	
	private boolean firstChunk					= true;
	
	/**
	 * Set once the head timestamp of a kind's list has been shifted by tsOffset, so that the shift
	 * is applied at most once per kind.
	 */
	private boolean audioTsAdjusted				= false;
	private boolean videoTsAdjusted				= false;
	private boolean dataTsAdjusted				= false;

	/**
	 * duration holds the recorded length in milliseconds, taken from the writer when publish()
	 * finishes.
	 */
	private long tsOffset						= 0;
	private long duration						= 0;
	
    private ThreadPoolExecutor executor 		= null;

	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter 			= null;

	/**
	 * Completed packets are queued only while recording is true; chunks are handed to the writer
	 * only while publishing is true.
	 */
	private boolean recording					= true;
	private boolean publishing					= false;
	private boolean versionFile					= false;
	private boolean waitForVideoKeyFrame		= false;	

	/**
	 * Guards the two codec ids, which are read and written only inside synchronized blocks on this
	 * object.
	 */
	private Object lock							= new Object();
	private int videoCodecId					= -1;
	private int audioCodecId					= -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.mediaStream = stream;
	}
	
	/**
	 * One worker thread with an unbounded queue, so submitted writer runs wait in line and execute
	 * one at a time in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * shutdown() lets queued tasks finish. The field is cleared even if shutdown throws, so the
	 * next getExecutor call builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
	        try
			{
	        	executor.shutdown();
	        }
	        catch(Exception ex)
	        {
	        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(1769, "")+ex.toString());
	        }
		}
		executor = null;
	}

	/**
	 * Chooses the writer by the stream's lowercased extension. It copies versionFile and
	 * waitForVideoKeyFrame onto the writer, so those setters only affect a writer that is opened
	 * afterwards.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}
	
	public void init()
	{
		recording = true;
	}

	/**
	 * After publish() has cleared recording, queued state is reset before a new publish session
	 * starts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
		// NO OP
	}
	
	/**
	 * Clears queued packets, counters and timing, and drops both writers so that the next
	 * openWriter builds new ones. Partial packet buffers, codec ids, duration and the executor are
	 * left unchanged.
	 */
	public void resetRecord()
	{
		audioData = new ArrayList();
		videoData = new ArrayList();
		dataPackets = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();

		dataTypes = new ArrayList();

		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;
		
		audioDuration = -1;
		firstAudioTs = -1;
		videoDuration = -1;
		dataDuration = -1;
		firstVideoTs = -1;
		firstDataTs = -1;

		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;

		chunkStartTs = -1;
		chunkBaseTs = -1;
		
		firstChunk = true;
		
		audioTsAdjusted = false;
		videoTsAdjusted = false;
		dataTsAdjusted = false;

		tsOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing while a media writer exists. If creation throws, the error is logged, and a
	 * later call tries again provided mediaWriter is still null.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			
			duration = 0;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 2601)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * A piece left from an unfinished packet is discarded with a warning, so the next addVideoData
	 * call starts a new buffer.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 33));
			videoBuffer = null;
		}
	}
	
	/**
	 * tag_bits is the full packet length. If the pieces exceed it, put throws, and the error is
	 * caught and logged. When the buffer is exactly full, the packet is flushed at ts.
	 */
	public void addVideoData(byte[] frame, int offset, int len, int tag_bits, long ts)
	{
		openWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(tag_bits);

			videoBuffer.put(frame, offset, len);
			
			if (videoBuffer.position() == tag_bits)
			{
				
				// A zero-length packet is already complete on its first call and is flushed
				// without touching the codec id.
				if (tag_bits> 0)
				{
					// The video codec is the low nibble of the first byte, so 0x17 gives 7.
					int videoCodec = videoBuffer.get(0) & 0xf;
					synchronized(lock)
					{
						videoCodecId = videoCodec;
					}
				}
				
				flushVideo(ts);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 3363)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(5,""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles data packets the same way as video. A complete packet is parsed as an AMF list,
	 * and one whose first two entries are the expected strings has its third entry copied into the
	 * writer's metadata instead of being recorded.
	 */
	public void addDataData(byte[] frame, int offset, int len, int tag_bits, long ts)
	{
		openWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(tag_bits);

			dataBuffer.put(frame, offset, len);
			
			if (dataBuffer.position() == tag_bits)
			{
				boolean flush = true;
				
				try
				{
					// array() returns the whole backing array whatever the limit, and its length
					// equals tag_bits.
					dataBuffer.flip();
					byte arr[] = dataBuffer.array();
					if (arr != null && arr.length > 0)
					{
						int off = 0;
						
						// skip a leading zero byte before the AMF data
						if (arr[0] == 0)
							off = 1;
						
						AMFDataList amfList = new AMFDataList(arr, off, arr.length-off);
						if (amfList.size() >= 3)
						{
							// AMF type 2 is a string, 3 an object and 8 an ECMA (mixed) array;
							// only these two container types have their keys copied.
							if (amfList.get(0).getType() == 2 && amfList.get(1).getType() == 2)
							{
								String tag = amfList.getString(0);
								String token = amfList.getString(1);
								
								if (tag.equals(FileChunk.getChars(95,"")) && token.equals(Base64.copyValueOf("", 106)))
								{
									flush = false;
									
									if (amfList.get(2).getType() == 3)
									{
										AMFDataObj obj = (AMFDataObj)amfList.get(2);
										Iterator<String> iter = obj.getKeys().iterator();
										while(iter.hasNext())
										{
											String key = iter.next();
											AMFData data = obj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, data);
										}
									}
									else if (amfList.get(2).getType() == 8)
									{
										AMFDataMixedArray obj = (AMFDataMixedArray)amfList.get(2);
										Iterator<String> iter = obj.getKeys().iterator();
										while(iter.hasNext())
										{
											String key = iter.next();
											AMFData data = obj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, data);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					// If parsing fails, the error is logged and flush stays true, so the packet is
					// recorded as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(91,"")+ex.toString());
				}

				// A packet consumed as metadata leaves lastDataTs unchanged, so the next data
				// delta is measured from the last recorded data packet.
				if (flush)
					flushData(ts, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 13)+ex.toString());
			ex.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 6));
			audioBuffer = null;
		}
	}

	/**
	 * Works like addVideoData, except that a zero-length piece is not put into the buffer.
	 */
	public void addAudioData(byte[] frame, int offset, int len, int tag_bits, long ts)
	{
		openWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(tag_bits);

			if (len > 0)
				audioBuffer.put(frame, offset, len);
			if (audioBuffer.position() == tag_bits)
			{
				if (tag_bits > 0)
				{
					// The audio codec is the high nibble of the first byte, so 0xAF gives 10.
					int audioCodec = (audioBuffer.get(0) >> 4) & 0xf;
					synchronized(lock)
					{
						audioCodecId = audioCodec;
					}
				}
				flushAudio(ts);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 369)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * The first packet stores ts and later ones store ts minus lastVideoTs, so 500 then 533 stores
	 * 500 and 33. lastVideoTs advances even when not recording. rewind sets position 0 so the
	 * writer reads from the start.
	 */
	private final void flushVideo(long ts)
	{
		long tsDiff = lastVideoTs == -1 ? 0 : ts-lastVideoTs;
		long tsDiffParam = lastVideoTs == -1 ? ts : tsDiff;
		lastVideoTs = ts;

		if (recording)
		{
			videoBuffer.rewind();
			videoData.add(videoBuffer);
			videoTimestamps.add(new Long(tsDiffParam));
			writeChunks(-1, tsDiffParam, -1);
		}
		
		videoBuffer = null;
	}

	private final void flushData(long ts, int type)
	{
		long tsDiff = lastDataTs == -1 ? 0 : ts-lastDataTs;
		long tsDiffParam = lastDataTs == -1 ? ts : tsDiff;
		lastDataTs = ts;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimestamps.add(new Long(tsDiffParam));
			dataTypes.add(new Integer(type));
			writeChunks(-1, -1, tsDiffParam);
		}

		dataBuffer = null;
	}

	private final void flushAudio(long ts)
	{
		long tsDiff = lastAudioTs == -1 ? 0 : ts-lastAudioTs;
		long tsDiffParam = lastAudioTs == -1 ? ts : tsDiff;
		lastAudioTs = ts;
		
		if (recording)
		{
			audioBuffer.rewind();
			audioData.add(audioBuffer);
			audioTimestamps.add(new Long(tsDiffParam));
			writeChunks(tsDiffParam, -1, -1);
		}
		
		audioBuffer = null;
	}

	/**
	 * Exactly one argument is the new stored value and the others are -1. This selects which
	 * kind's count and duration are updated.
	 */
	private final void writeChunks(long audioTs, long videoTs, long dataTs)
	{
		openWriter();

		int bt = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());
		
		if (audioTs >= 0)
		{
			audioPacketCount++;
			if (firstAudioTs == -1)
			{
				firstAudioTs = audioTs;
				audioDuration = audioTs;
			}
			else
				audioDuration += audioTs;
		}
		else if (videoTs >= 0)
		{
			videoPacketCount++;
			if (firstVideoTs == -1)
			{
				firstVideoTs = videoTs;
				videoDuration = videoTs;
			}
			else
				videoDuration += videoTs;
		}
		else if (dataTs >= 0)
		{
			dataPacketCount++;
			if (firstDataTs == -1)
			{
				firstDataTs = dataTs;
				dataDuration = dataTs;
			}
			else
				dataDuration += dataTs;
		}
		
		if (	chunkStartTs == -1
			&&	audioPacketCount > 0 && videoPacketCount > 0 && dataPacketCount > 0)
		{
			// Once every kind has a packet, the window starts at the earliest first timestamp:
			// firsts of 1000, 980 and 0 give 0.
			chunkStartTs = Math.min(firstAudioTs, Math.min(firstVideoTs, firstDataTs));
		}
		
		// With fewer than all three kinds present, a window opens on the first present kind,
		// checked in the order audio, video, data, once its duration passes first+bt. For video
		// first at 200 with bt 5000, that happens after 5200.
		if (chunkStartTs == -1)
		{
			if (audioPacketCount > 0)
			{
				if (audioDuration > (firstAudioTs + bt))
					chunkStartTs = firstAudioTs;
			}
			else if (videoPacketCount > 0)
			{
				if (videoDuration > (firstVideoTs + bt))
					chunkStartTs = firstVideoTs;
			}
			else if (dataPacketCount > 0)
			{
				if (dataDuration > (firstDataTs + bt))
					chunkStartTs = firstDataTs;
			}
		}

		if (publishing && chunkStartTs >= 0)
		{
			// Kinds without packets become Long.MAX_VALUE so they never hold back the minimum. The
			// batch is handed off only when the present kinds of audio and video have reached the
			// window end, for example 5000 for a window starting at 0.
			long ad = audioPacketCount > 0 ? audioDuration : Long.MAX_VALUE;
			long vd = videoPacketCount > 0 ? videoDuration : Long.MAX_VALUE;
			long dd = dataPacketCount > 0 ? dataDuration : Long.MAX_VALUE;
			if (Math.min(ad,vd) >= (chunkStartTs + bt))
			{
				int audioTimestampCount = audioTimestamps.size();
				int videoTimestampCount = videoTimestamps.size();
				int dataTimestampCount = dataTimestamps.size();
	
				// For the first batch, the base timestamp and tsOffset are computed, and the kinds
				// that already have entries are marked adjusted.
				if (firstChunk)
				{
					chunkBaseTs = Math.min(audioPacketCount > 0 ? firstAudioTs : Long.MAX_VALUE, Math.min(videoPacketCount > 0 ? firstVideoTs : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTs : Long.MAX_VALUE));
					tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					
					audioTsAdjusted = audioTimestampCount > 0;
					videoTsAdjusted = videoTimestampCount > 0;
					dataTsAdjusted = dataTimestampCount > 0;
				}
				
				// Only a kind whose list was empty when tsOffset was taken arrives here with
				// entries; its absolute head value is reduced by tsOffset once.
				if (!audioTsAdjusted && audioTimestampCount > 0)
				{
					long val = ((Long) audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(val - tsOffset));
					audioTsAdjusted = true;
				}
				
				if (!videoTsAdjusted && videoTimestampCount > 0)
				{
					long val = ((Long) videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(val - tsOffset));
					videoTsAdjusted = true;
				}

				if (!dataTsAdjusted && dataTimestampCount > 0)
				{
					long val = ((Long) dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(val - tsOffset));
					dataTsAdjusted = true;
				}

				// The filled lists become the batch, and fresh lists collect the carried-over tail
				// and any later packets.
				List atd = audioData;
				List vtd = videoData;
				List dp = dataPackets;
				List atb = audioTimestamps;
				List vtb = videoTimestamps;
				List dtb = dataTimestamps;
				List dtd = dataTypes;
				
				audioData = new ArrayList();
				videoData = new ArrayList();
				dataPackets = new ArrayList();
	
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
	
				dataTypes = new ArrayList();
				
				// find any remaining audio
				Object abo = null, adbo = null, vbo = null, ddbo = null, dbo = null, vdbo = null;
				// Walks the batch backwards and moves entries to the front of the new lists,
				// keeping their order, while chunkBaseTs plus the stored value is at least the
				// window end. It stops at the first entry below the window end.
				ListIterator audiotb = atb.listIterator(atb.size());
				ListIterator audiod = atd.listIterator(atd.size());
				while(audiotb.hasPrevious() && audiod.hasPrevious())
				{
					abo = audiotb.previous();
					adbo = audiod.previous();
					if ((chunkBaseTs+((Long)abo).longValue()) < (chunkStartTs + bt))
						break;
	
					audioTimestamps.add(0, abo);
					audioData.add(0, adbo);
					
					audiotb.remove();
					audiod.remove();
				}
	
				// find any remaining video
				ListIterator videotb = vtb.listIterator(vtb.size());
				// Same backward carry-over as for audio, applied to the video lists.
				ListIterator videod = vtd.listIterator(vtd.size());
				while(videotb.hasPrevious() && videod.hasPrevious())
				{
					vbo = videotb.previous();
					vdbo = videod.previous();
					if ((chunkBaseTs+((Long)vbo).longValue()) < (chunkStartTs + bt))
						break;
					
					videoTimestamps.add(0, vbo);
					videoData.add(0, vdbo);
					
					videotb.remove();
					videod.remove();
				}
	
				// find any remaining data
				ListIterator datatb = dtb.listIterator(dtb.size());
				// Same carry-over; timestamps, types and payloads move in step so that the three
				// data lists stay aligned.
				ListIterator datad = dtd.listIterator(dtd.size());
				ListIterator datap = dp.listIterator(dp.size());
				while(datatb.hasPrevious() && (datap.hasPrevious() && datad.hasPrevious()))
				{
					dbo = datatb.previous();
					ddbo = datad.previous();
					vdbo = datap.previous();
					if ((chunkBaseTs+((Long)dbo).longValue()) < (chunkStartTs + bt))
						break;
	
					dataTimestamps.add(0, dbo);
					dataTypes.add(0, ddbo);
					dataPackets.add(0, vdbo);
					
					datatb.remove();
					datad.remove();
					datap.remove();
				}
	
				if (recordWriter != null)
				{
					// The batch is added under the writer's monitor. setRunning(true) precedes
					// execute, so a later handoff while the writer runs queues data without
					// submitting it again.
					synchronized (recordWriter)
					{
						recordWriter.add(atd, vtd, dp, atb, vtb, dtb, dtd, firstChunk, false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}
				
				firstChunk = false;
				// The window moves forward by bt, so a window starting at 0 becomes 5000 and the
				// next handoff waits for 10000.
				chunkStartTs += bt;
			}
		}
	}
	
	/**
	 * Bytes still needed to finish the current audio packet: with len 1000 and 600 already
	 * buffered, the result is 400. With no buffer, len is returned unchanged.
	 */
	public int getAudioMissing(int len)
	{
		if (audioBuffer != null)
			len -= audioBuffer.position();
		return len;
	}

	public int getVideoMissing(int len)
	{
		if (videoBuffer != null)
			len -= videoBuffer.position();
		return len;
	}
	
	public int getDataMissing(int len)
	{
		if (dataBuffer != null)
			len -= dataBuffer.position();
		return len;
	}
	
	/**
	 * Finishes a recording. This happens only while recording is true and at least one packet has
	 * been counted since the last reset.
	 */
	public void publish() 
	{
		try
		{
			if (   recording
				&& audioPacketCount+videoPacketCount+dataPacketCount > 0)
			{
				openWriter();
				
				if (recordWriter != null)
				{
					synchronized (recordWriter)
					{
						int audioTimestampCount = audioTimestamps.size();
						int videoTimestampCount = videoTimestamps.size();
						int dataTimestampCount = dataTimestamps.size();

						// If no chunk was handed off yet, the first-chunk base and offset are set
						// here, provided something is queued.
						if (firstChunk)
						{
							if (audioTimestampCount+videoTimestampCount+dataTimestampCount > 0)
							{
								chunkBaseTs = Math.min(audioPacketCount > 0 ? firstAudioTs : Long.MAX_VALUE, Math.min(videoPacketCount > 0 ? firstVideoTs : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTs : Long.MAX_VALUE));
								tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
								
								audioTsAdjusted = audioTimestampCount > 0;
								videoTsAdjusted = videoTimestampCount > 0;
								dataTsAdjusted = dataTimestampCount > 0;
							}
						}

						if (!audioTsAdjusted && audioTimestampCount > 0)
						{
							long val = ((Long) audioTimestamps.get(0)).longValue();
							audioTimestamps.set(0, new Long(val - tsOffset));
							audioTsAdjusted = true;
						}
						
						if (!videoTsAdjusted && videoTimestampCount > 0)
						{
							long val = ((Long) videoTimestamps.get(0)).longValue();
							videoTimestamps.set(0, new Long(val - tsOffset));
							videoTsAdjusted = true;
						}

						if (!dataTsAdjusted && dataTimestampCount > 0)
						{
							long val = ((Long) dataTimestamps.get(0)).longValue();
							dataTimestamps.set(0, new Long(val - tsOffset));
							dataTsAdjusted = true;
						}
						
						// The final true marks this as the last batch.
						recordWriter.add(audioData, videoData, dataPackets, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				
					// Blocks on the writer's monitor while it is marked running; this thread
					// resumes only after a notify on that monitor.
					synchronized (recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
					shutdownExecutor();
					
					duration = recordWriter.getDuration();
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 24)+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			// Runs even after a failure, so later packets are not queued until startPublishing
			// resets state and turns recording back on.
			recording = false;
			publishing = false;
			
			resetRecord();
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
	 * Publishes recording details as global log values only when the stream log key holds one
	 * specific value. They are the file path, its last segment after splitting, its size (0 if
	 * absent) and the duration in seconds. Any other value records zero size and duration.
	 */
	public void updateLoggingValues()
	{
		String streamlog = (String)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", -20));
		if (streamlog == null)
			return;
		
		if (streamlog.equals(Base64.copyValueOf("", 407)))
		{
	        File file = mediaStream.getStreamFileForRead();
	        String recordedFile=file.getPath();

			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-41,""), recordedFile);
			
			// String.split treats its argument as a regular expression.
			String[] recordedFileName = recordedFile.split(Base64.copyValueOf("", 139));
			String fileName="";
			if(recordedFileName.length>0)
			{
				fileName=recordedFileName[(recordedFileName.length-1)];
			}   
			if(fileName.length()>0)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(45,""), fileName);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 3843), new Long(file.exists() ? file.length() : 0));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(42,""), new Double(((double)duration)/1000.0));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 2145), new Long(0));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1995,""), new Double(0.0));
		}
		
	}

	public double length()
	{
		// Milliseconds to seconds, so 12500 gives 12.5.
		return ((double)duration)/1000.0;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		File f = mediaStream.getStreamFileForRead();
		long size = 0;
		if (f != null)
			size = f.exists() ? f.length() : 0;
		return size;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Each codec id is -1 until a non-empty packet of that kind completes or a setter is called.
	 */
	public int getVideoCodecId()
	{
		int id;
		synchronized(lock)
		{
			id = videoCodecId;
		}
		return id;
	}

	public int getAudioCodecId()
	{
		int id;
		synchronized(lock)
		{
			id = audioCodecId;
		}
		return id;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
}
