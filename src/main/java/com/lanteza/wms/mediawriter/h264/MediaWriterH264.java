/*
 * Writes a live stream's FLV-style audio, video and data packets into a QuickTime-style movie
 * file, one batch per call. writePackets passes each batch to writePacketsInternal and then
 * empties the caller's lists. writePacketsInternal first prepares the output on the start batch:
 * it reopens an existing file for append, versions it or deletes it. It then detects codecs once
 * from the first packets, interleaves the batch by timecode and appends samples to per-track state
 * held in a QTWriterContext. Timing, codec flags and interleave state persist across calls, so
 * batches must arrive in order from one start batch to one end batch, where the moov atom is
 * written.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter 
{
    private IMediaStream parentStream = null;
    private MediaWriterItem mediaWriterItem = null;
    private Map extraMetadata = new HashMap();
    private boolean versionFile = false;
    
    /**
     * Each codec or track setup runs only once per writer. A flag is cleared only after a
     * non-empty first packet of that kind has been examined, so an empty first buffer is retried
     * on the next batch.
     */
    private boolean needAudioConfig = true;
    private boolean needVideoConfig = true;
    private boolean needDataConfig = true;
    /**
     * The audio and video flags force the first written sample of that track to timestamp 0. The
     * data flag triggers the one-off time-coordinate packet before the first data sample.
     */
    private boolean firstAudioPending = true;
    private boolean firstVideoPending = true;
    private boolean firstDataPending = true;
    
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Number of FLV tag header bytes skipped before the sample payload is stored. The defaults of
	 * 1 stay in effect for MP3 audio; AAC raises the audio value to 2 and H.264 raises the video
	 * value to 5.
	 */
	private int videoNalLengthSize = 1;
	private int audioHeaderSize = 1;

	private int unusedCounter = 1;
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
    /**
     * Passed to every interleavePackets call so that ordering continues across batches; it is
     * never reset between calls.
     */
    private long[] interleaveState = new long[3];
    
    /**
     * These start true and are cleared after the first warning, so each unsupported codec is
     * logged once per writer.
     */
    private boolean warnedAudioCodec = true;
    private boolean warnedVideoCodec = true;

    /**
     * When waitForVideoKeyFrame is set, video is dropped until the first key frame. Audio is also
     * dropped during that wait when the start batch holds more than two video packets.
     */
    private boolean waitForVideoKeyFrame = false;
    private boolean skipAudioUntilKeyFrame = false;
    private boolean keyFrameSeen = false;
    /**
     * Absolute timecode of the first packet written to any track, subtracted from every later
     * packet. For example, a first packet at 5000 sets it to 5000 and a later one at 5040 is
     * stored at 40.
     */
    private long startTimecode = 0;
    private boolean startTimecodeSet = false;

    private double unusedRatio = 0.0;
    /**
     * Largest relative timestamp in milliseconds written to any track so far.
     */
    private long duration = 0;

    private boolean debugLogging = false;
    /**
     * Length of the content already in the file, as reported by the context after an append load;
     * it is added to rewritten cue point times.
     */
    private long appendDurationMillis = 0L;
    
    public MediaWriterH264()
    {
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 1170 / 225));
        }
    }
    
    public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
    {
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(25 * 19, "") + this.getClientIdText() + FileChunk.getChars(31 * 7, "") + mediaWriterItem);
        }

        this.mediaWriterItem = mediaWriterItem;
    }

    public void setParent(IMediaStream mediaStream)
	{
        parentStream = mediaStream;

        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 696 / 162) + this.getClientIdText() + Base64.copyValueOf("", 8 - -48) + mediaStream);
        }
	}

    /**
     * The caller's lists are emptied after writing, so their contents must not be needed
     * afterwards. deletePackets may be null.
     */
    public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List deletePackets, boolean isStart, boolean isEnd)
	{
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(22 + 121, "") + this.getClientIdText() + Base64.copyValueOf("", 681 / 144) + isStart + Base64.copyValueOf("", 7 * 61) + isStart);
        }

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, deletePackets, isStart, isEnd);
		
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();

		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		
		if (deletePackets != null)
			deletePackets.clear();
	}
	
	/**
	 * Returns a fixed placeholder text when there is no parent stream or client, otherwise the
	 * client id as a string.
	 */
	private final String getClientIdText()
	{
	    String clientId = FileChunk.getChars(26 - -19, "");
	    if (parentStream != null)
	    {
	        IClient client = parentStream.getClient();
	        if (client != null)
	        {
	            clientId = client.getClientId() + "";
	        }
	    }
	    
	    return clientId;
	}

	/**
	 * Also runs the start and end steps, so isStart must be true on the first call and isEnd on
	 * the last. Exceptions raised while writing are logged and swallowed; the files are still
	 * closed and the end cleanup still runs.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List deletePackets, boolean isStart, boolean isEnd)
	{
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 31 * 19) + this.getClientIdText() + Base64.copyValueOf("", 68 - 54) + isStart + Base64.copyValueOf("", 122 - 60) + isStart + Base64.copyValueOf("", 116 + 106) + parentStream.isAppend());
        }

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(45 * 3, "")+isStart+Base64.copyValueOf("", 1275 / 183)+isEnd+Base64.copyValueOf("", -53 - 6)+audioPackets.size()+FileChunk.getChars(3 * 9, "")+videoPackets.size()+Base64.copyValueOf("", 15 * 41)+dataPackets.size());
		File outFile = parentStream.getStreamFileForWrite();
		// The temporary file sits beside the output, named by appending a fixed suffix to its
		// absolute path.
		File tmpFile = new File(outFile.getAbsolutePath()+FileChunk.getChars(67 + 125, ""));
		boolean isAppend = false;
		
		if (isStart)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(13 * 39, "")+outFile.getAbsolutePath()+Base64.copyValueOf("", 13 * 43)+tmpFile.getAbsolutePath());
			boolean isVersionFile = this.versionFile;
			// Append only applies on the start batch; on later batches isAppend stays false, so no
			// header is rewritten.
			isAppend = parentStream.isAppend();
			
			writerContext.setOutPath(outFile.getAbsolutePath());
			// tmpFile
			if (tmpFile.exists())
			{
			    if (debugLogging)
			    {
			        WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -3 - 30) + this.getClientIdText() + FileChunk.getChars(50 + 12, ""));
			    }

				// A leftover temporary file from an earlier run is removed so the new one starts
				// empty; delete failures are ignored.
				try
				{
					tmpFile.delete();
				}
				catch(Exception e)
				{
				}
			}
			// outFile
			if (outFile.exists())
			{
				// restart existing file
				if (isAppend)
				{
				    RandomAccessFile inFile = null;
				    RandomAccessFile outTmpFile = null;
                
				    try
					{
				        inFile = new WowzaRandomAccessFile(outFile, Base64.copyValueOf("", 61 + 44));
					} 
					catch (Exception e) 
					{
						inFile = null;
					}
				    
				    if (inFile != null)
				    {
				        try
				        {
				            outTmpFile = new WowzaRandomAccessFile(tmpFile, FileChunk.getChars(-65 - -54, ""));
				        }
				        catch (Exception e)
				        {
				            outTmpFile = null;
				        }
				        
				        if (outTmpFile != null)
				        {
				            // loadForAppend reads the existing file's structure into the context
				            // using the temporary file. If it returns false, the writer falls back
				            // to a fresh file and versions the old one instead of deleting it.
				            if (!QTWriterUtils.loadForAppend(inFile, outTmpFile, writerContext))
				            {
				                isAppend = false;
				                isVersionFile = true;
				            }
				            
				            appendDurationMillis = writerContext.getAppendDurationMillis();
				        }
				    }
				   
                    // Both files opened for the append load are closed here; they are opened again
                    // below for writing.
                    if (outTmpFile != null)
                    {
                        try
                        {
                            outTmpFile.close();
                        }
                        catch (Exception e)
                        {
                        }

                        outTmpFile = null;
                    }

                    if (inFile != null)
                    {
                        try
                        {
                            inFile.close();
                        }
                        catch (Exception e)
                        {
                        }

                        inFile = null;
                    }
				}
				
				// Without append, an existing file is either kept under a versioned name or
				// deleted, depending on versionFile or a failed append load.
				if (!isAppend)
				{
				    if (isVersionFile)
				        FileUtils.versionFile(outFile);
				    else
				    {
	                    try
	                    {
	                        outFile.delete();
	                    }
	                    catch (Exception e)
	                    {
	                    }
				    }
				}
			}
			else
			{
			    // new file
			    isAppend = false;
			}
		}
		
		if (needAudioConfig && audioPackets.size() > 0)
		{
			long ts = audioTimecodes.get(0).longValue();
			ByteBuffer audioBytesBuffer = audioPackets.get(0);
			if (audioBytesBuffer.limit() > 0)
			{
				byte firstByte = audioBytesBuffer.get(0);
				// The codec is the upper nibble of the FLV audio byte. For 0xAF, the signed byte
				// shifts to 0xFFFFFFFA, and the mask removes the sign bits, leaving 10 (AAC).
				audioCodecType = (firstByte >> 4) & 0x0F;
				String audioTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 643 / 118)+ts+FileChunk.getChars(894 / 152, "") + Integer.toHexString(audioCodecType)+Base64.copyValueOf("", 59 + 34)+audioTypeStr+Base64.copyValueOf("", 30 - -43)+audioHeaderSize);
				
				// 10: AAC
				if (audioCodecType == 10)
				{
					// An AAC FLV tag has the codec byte plus a packet-type byte before the raw
					// frame. The codec configuration comes from the parent stream at the first
					// packet's timecode.
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(parentStream, audioTrack, ts);
				}
				// 2: MP3
				else if (audioCodecType == 2)
				{
				    // MP3 parameters are read straight from the first packet's bytes rather than
				    // from the stream.
				    byte[] audioPacket = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					
					QTWriterUtils.extractMP3CodecInfoFromPacket(audioPacket, audioTrack);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", 25 * 45)+audioTypeStr);
				}
				
				// Cleared even for unsupported codecs, so detection is not retried and audio of
				// that codec is later skipped with a warning.
				needAudioConfig = false;
			}
		}
		
		if (needVideoConfig && videoPackets.size() > 0)
		{
			long ts = videoTimecodes.get(0).longValue();
			ByteBuffer videoBytesBuffer = videoPackets.get(0);
			if (videoBytesBuffer.limit() > 0)
			{
				byte firstByte = videoBytesBuffer.get(0);
				// The video codec id is the lower nibble. For example, 0x17 gives 7 (H.264), and
				// its upper nibble 1 marks a key frame.
				videoCodecType = (firstByte & 0x0F);
				String videoTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(59 - 19, "")+ts+FileChunk.getChars(87 - 56, "") + Integer.toHexString(videoCodecType)+Base64.copyValueOf("", 123 / 32)+videoTypeStr+Base64.copyValueOf("", -58 - 18)+videoNalLengthSize);
				// 7: H.264
				if (videoCodecType == 7)
				{
					// An FLV AVC tag header is the frame/codec byte, a packet-type byte and a
					// 3-byte composition time, so the NAL data starts at offset 5.
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(parentStream, videoTrack, ts);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", 63 + 11)+videoTypeStr);
				}				
				
				needVideoConfig = false;
			}
		}

		// The data track is configured once, and only if the context supplies one.
		if (needDataConfig && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig dataCodecConfig = new QTWriterContextTrackCodecConfig();
				dataCodecConfig.addDataType(FileChunk.getChars(14 - -42, ""));
				dataCodecConfig.addDataType(Base64.copyValueOf("", 15 - 5));
				dataTrack.addCodecConfig(dataCodecConfig);
				dataTrack.setSampleType(3);
				// A timescale of 1000 units per second makes data track timecodes match the
				// millisecond timestamps.
				dataTrack.setTimescale(1000L);
				needDataConfig = false;
			}
		}
		
		if (isStart)
		{
		    // The decision to hold back audio is made only on the start batch, from that batch's
		    // video count.
		    if (waitForVideoKeyFrame)
		    {
		        if (videoPackets.size() > 2)
		            skipAudioUntilKeyFrame = true;
		        else
		            skipAudioUntilKeyFrame = false;
		    }
		}

		RandomAccessFile out = null;
		RandomAccessFile tmpout = null;

		try 
		{
		    out = new WowzaRandomAccessFile(outFile, Base64.copyValueOf("", 118 + 4));
		    // Both files are opened on every batch and positioned at their ends, so each batch
		    // appends after the previous one.
		    out.seek(out.length());

		    tmpout = new WowzaRandomAccessFile(tmpFile, FileChunk.getChars(39 * 51, ""));			
		    tmpout.seek(tmpout.length());
		    // The context keeps the temporary file so track writes during this batch can use it;
		    // it is closed again at the end of the call.
		    writerContext.setTmpOut(tmpout);
			
			// A header is written only for a fresh file; an appended file keeps the structure
			// loaded earlier.
			if (isStart && !isAppend)
			{
				QTWriterUtils.writeNewFileHeader(out, writerContext);
			}

			List<AMFPacket> interleavedPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, deletePackets, interleaveState);
			
			for(int i=0;i<interleavedPackets.size();i++)
			{
				AMFPacket curPacket = interleavedPackets.get(i);
				
				// Timestamps before the start timecode are clamped to 0 so no sample gets a
				// negative time.
				long curTimestamp = curPacket.getAbsTimecode()-startTimecode;
				if (curTimestamp < 0)
					curTimestamp = 0;
				
				byte[] curBytes = curPacket.getData();
				int curPacketSize = curPacket.getSize();
				int curPacketType = curPacket.getType();

				// Zero-length packets carry nothing to store and are skipped before any type
				// handling.
				if (curPacketSize <= 0)
					continue;
				
				int firstByte = curPacket.getFirstByte();
				
				// 15: AMF3 data, 18: AMF0 data
				if (curPacketType == 15 || curPacketType == 18)
				{
				    // Whichever packet type is written first fixes the start timecode. Setting it
				    // to curTimestamp works because startTimecode is still 0 at that point, so
				    // curTimestamp equals the absolute timecode.
				    if (!startTimecodeSet)
				    {
				    	startTimecode = curTimestamp;
				        curTimestamp = 0;
				        startTimecodeSet = true;
				    }
				    
				    if (firstDataPending)
				    {
				        // Before the first data sample, a time-coordinate packet is written at
				        // time 0 if the track provides one.
				        byte[] timecodeConfigPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
				        if(timecodeConfigPacket != null)
				        {
				            dataTrack.addPacket(out, timecodeConfigPacket, 0, timecodeConfigPacket.length, false, dataTrack.millisToTimecode(0L));
				        }
				        firstDataPending = false;
				    }
				    
					// Cue point times are rewritten to include the prior file length, so cues in
					// an appended file line up after the old content. If the call returns null,
					// the original bytes are kept.
					curPacket = FLVUtils.updateOnCuePointTimecode(curPacket, (curTimestamp+appendDurationMillis));
					if (curPacket != null)
					{
					    curBytes = curPacket.getData();
					    curPacketSize = curPacket.getSize();
					}
					
					dataTrack.addPacket(out, curBytes, 0, curPacketSize, false, dataTrack.millisToTimecode(curTimestamp));
                    
					if (curTimestamp > duration)
                    {
                        duration = curTimestamp;
                    }
					
					continue;
				}
				
				// 8: audio
				if (curPacketType == 8)
				{
					int cur_audioCodecType = FLVUtils.getAudioCodec(firstByte);
					if (cur_audioCodecType == 10 || cur_audioCodecType == 2)
					{
						if (curPacketSize >= 2)
						{
						    int firstByte2 = curPacket.getSecondByte();
					    	// For AAC, a second byte other than 1 means the packet is not a raw
					    	// frame (for example a sequence header), so it is not stored as a
					    	// sample.
					    	if (cur_audioCodecType == 10 && firstByte2 != 1)
                            {
                                continue;
                            }
						}

						// Audio dropped here is discarded, not buffered.
						boolean skipPacket = false;
						if (skipAudioUntilKeyFrame)
						    skipPacket = true;
						
						if (!skipPacket)
						{
							if (!startTimecodeSet)
							{
								startTimecode = curTimestamp;
								curTimestamp = 0;
								startTimecodeSet = true;
							}
							
							if (firstAudioPending)
							{
							    curTimestamp = 0;
							    firstAudioPending = false;
							}
							// The FLV header bytes are skipped, so only the codec payload is
							// stored as the sample.
							audioTrack.addPacket(out, curBytes, audioHeaderSize, curPacketSize-audioHeaderSize, false, audioTrack.millisToTimecode(curTimestamp));
                            
                            if (curTimestamp > duration)
                            {
                            	duration = curTimestamp;
                            }
						}
					}
					else
					{
						if (warnedAudioCodec)
						{
							String audioTypeStr = MediaUtils.audioCodecTypeToString(cur_audioCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(25 * 53, "")+audioTypeStr);
							warnedAudioCodec = false;
						}
					}
				}
				// 9: video
				else if (curPacketType == 9)
				{
					boolean isVideo = false;

					int cur_videoCodecType = FLVUtils.getVideoCodec(firstByte);
					if (cur_videoCodecType == 7)
					{
                        if (curPacketSize >= 2)
                        {
						    int firstByte2 = curPacket.getSecondByte();
						    
						    // Two-byte H.264 packets with bits 0x50 set in the first byte and a
						    // second byte of 0 or 1 are dropped.
						    if (curPacketSize == 2 && ((firstByte & 0x50) == 0x50) && (firstByte2 == 0x00 || firstByte2 == 0x01))
	                            continue;
						    
						    // Only AVC packet type 1 (NAL units) is stored; sequence headers and
						    // other types are skipped.
						    if (cur_videoCodecType == 7 && firstByte2 != 1)
						        continue;
                        }

						isVideo = true;
					}
					else
					{
						if (warnedVideoCodec)
						{
							String videoTypeStr = MediaUtils.videoCodecTypeToString(cur_videoCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(-53 - -21, "")+videoTypeStr);
							warnedVideoCodec = false;
						}
					}
					
					if (isVideo)
					{
					    boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
					    
					    boolean skipPacket = false;
					    // Until the first key frame, non-key frames are dropped. Seeing the key
					    // frame also releases held-back audio for the rest of the stream.
					    if (waitForVideoKeyFrame && !keyFrameSeen)
					    {
					        if (isKeyFrame)
					        {
					            keyFrameSeen = true;
					            skipAudioUntilKeyFrame = false;
					        }
    					    else
                                 skipPacket = true;
					    }
						
						if (!skipPacket)
						{
							if (!startTimecodeSet)
							{
								startTimecode = curTimestamp;
								curTimestamp = 0;
								startTimecodeSet = true;
							}

							if (firstVideoPending)
							{
							    curTimestamp = 0;
							    firstVideoPending = false;
							}
							// composition time offset from the FLV video tag header
							long cttsSampleOffset = 0;
	                        // The 3-byte field at offset 2 is converted to the track's timescale
	                        // as a difference of two conversions. For example, a 40 ms offset at
	                        // 1000 ms on a track with 90000 units per second gives 3600.
	                        if(cur_videoCodecType == 7 && curPacketSize > 5)
	                        {
	                            long cttsOffset = BufferUtils.byteArrayToInt(curBytes,2,3);
	                            if(cttsOffset != 0)
	       		                    cttsSampleOffset = videoTrack.millisToTimecode(curTimestamp+cttsOffset) - videoTrack.millisToTimecode(curTimestamp);
	                        }

							// The key frame flag is passed so the track can record sync samples.
							videoTrack.addPacket(out, curBytes, videoNalLengthSize, curPacketSize-videoNalLengthSize, isKeyFrame, videoTrack.millisToTimecode(curTimestamp), cttsSampleOffset);
                            
                            if (curTimestamp > duration)
                            {
                            	duration = curTimestamp;
                            }
						}
					}
				}
			}
			
			// On the last batch the context flushes its pending data and writes the moov atom,
			// which completes the file.
			if (isEnd)
			{
				QTWriterUtils.flush(out, tmpout, writerContext);
				QTWriterUtils.writeMOOVAtom(out, writerContext);
			}

		}
		catch(Exception e)
		{
		    // The error is logged with the output path; the files are still closed below.
		    WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.copyValueOf("", 35 - 47)+outFile.getPath()+Base64.copyValueOf("", 19 + 1)+e.toString());
			e.printStackTrace();
		}
		
		// Close failures are ignored so that the temporary file is still closed and the end steps
		// still run.
		if (out != null)
		{
		    try
		    {
		        out.close();
		    }
		    catch (Exception e)
		    {
		    }
		    
		    out = null;
		}
		
        if (tmpout != null)
        {
            try
            {
                tmpout.close();
            }
            catch (Exception e)
            {
            }
            
            tmpout = null;
        }


		// The temporary file is deleted only on the end batch, after both files are closed. The
		// application is then notified with the finished output file.
		if (isEnd)
        {
		    try
		    {
		        if (tmpFile.exists())
		        {
		            tmpFile.delete();
		        }
		    }
		    catch (Exception e)
		    {
		    }

		    if (parentStream != null)
            {
                parentStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parentStream, outFile);
            }
        }
	}
	
    public Map getExtraMetadata()
    {
        return extraMetadata;
    }

    /**
     * Replaces the map object itself; later putMetaData calls write into the map supplied here.
     */
    public void setExtraMetadata(Map metaMap)
    {
        this.extraMetadata = metaMap;
    }

    public boolean isVersionFile()
    {
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 6 - -28) + this.getClientIdText() + "");
        }

        return versionFile;
    }

    public void setVersionFile(boolean versionFile)
    {
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 79 + 89) + this.getClientIdText() + Base64.copyValueOf("", 58 - -28) + versionFile);
        }

        this.versionFile = versionFile;
    }

    public void putMetaData(String key, AMFData value)
    {
        extraMetadata.put(key, value);
    }

    public boolean isWaitForVideoKeyFrame()
    {
        return waitForVideoKeyFrame;
    }

    /**
     * Must be set before the start batch, because the audio hold-back decision is made only then.
     */
    public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
    {
        this.waitForVideoKeyFrame = waitForVideoKeyFrame;
    }

    /**
     * Relative milliseconds of the latest sample written on any track, not including
     * appendDurationMillis.
     */
    public long getDuration()
    {
        return duration;
    }
}
