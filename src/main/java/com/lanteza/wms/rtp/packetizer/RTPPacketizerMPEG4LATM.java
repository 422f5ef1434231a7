/*
 * Turns FLV-wrapped AAC audio packets into RTP packets whose payload is a length prefix followed
 * by the raw AAC bytes, and builds the SDP media description for that stream. handleAMFPacket
 * learns the sample rate, channel count and samples per frame from the stream's codec config
 * packet, keeps RTP timecodes advancing by whole frames, and queues one pending block per packet
 * before writing. getDescribeInfo sets the same timescale, channels and sampleCount fields from
 * the decoder config and the RTP track's info. If it runs first, handleAMFPacket uses its
 * timescale and never reads the codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate in Hz, used as the RTP clock; it stays -1 until the codec config or
	 * getDescribeInfo supplies it, and no media packet is written while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
    /**
     * Samples per AAC frame, the step between consecutive RTP timecodes; getDescribeInfo doubles
     * it when the track rate exceeds the decoded rate.
     */
    protected int sampleCount = 1024;
    /**
     * Rate and RTP timecode of the previous packet, which let the next timecode be predicted as
     * the previous one plus sampleCount.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    
	public RTPPacketizerMPEG4LATM()
	{
		super();
		// 96 is the first dynamic RTP payload type number.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outPutStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeMs)
	{
		int result = 0;
		
		// RTCP output is attempted for every packet, including ones dropped below, and its byte
		// count is part of the returned total.
		result += rtcpSender.sendRTCP(outPutStream, this, stream, rtpTrack, amfPacket, timecodeMs);
		
		try
		{
			if (amfPacket.getSize() < 4)
				return result;
			
		    int tagType = amfPacket.getFirstByte();
	    	int headerByte2 = amfPacket.getSecondByte();
		    
			// With codec id 10, only packets whose second byte is 1 carry frame data; others, such
			// as the sequence header with 0, produce nothing here.
			if (FLVUtils.getAudioCodec(tagType) == 10 && headerByte2 != 1)
				return result;
			
			// The codec config is read only while no rate is known; offset 2 skips the two FLV
			// header bytes. Without a usable config, timescale stays negative and this packet is
			// dropped.
			if (timescale<0)
			{
				AMFPacket aacSeqHeaderPacket = stream.getAudioCodecConfigPacket(timecodeMs);
				if (aacSeqHeaderPacket != null && aacSeqHeaderPacket.getSize()>=4)
				{
					byte [] seqData = aacSeqHeaderPacket.getData();
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(seqData, 2);
					if (aacFrame != null)
					{
						timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
						sampleCount = aacFrame.getSampleCount();
					}
				}
			}
			
			if (timescale > 0)
			{
				// Milliseconds to sample ticks, e.g. 1000 ms at 44100 Hz gives 44100.
				long timeCode = Math.round(timecodeMs * timescale / 1000.0);
								
				// keep the timecodes continuous unless they drift by more than 1 ms
				if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
				{
					// Predict from the previous packet: after 44100 with 1024 samples the guess is
					// 45124, which maps back to round(45124000/44100) = 1023 ms; an input of 1023
					// ms gives dt 0 and keeps the guess, while 1030 ms gives dt 7 and resyncs to
					// 45423.
					timeCode = lastAACTimecode+sampleCount;
					
					double t1 = (double)timeCode * 1000.0;
					double t2 = (double)lastAACSampleRate;
					int dt = (int)Math.abs(Math.round(t1/t2)-timecodeMs);
					
					if (dt > 1)
					{
						timeCode = Math.round(timecodeMs * lastAACSampleRate / 1000.0);
						lastAACTimecode = timeCode;								
					}
					else
					{
						lastAACTimecode = timeCode;								
					}
				}
				else
				{
					// On the first packet, or after a rate change, the sequence restarts from the
					// timecode computed above, which is also the one this packet uses.
					lastAACSampleRate = timescale;		
					lastAACTimecode = Math.round(timecodeMs * lastAACSampleRate / 1000.0);
				}
				
				byte[] packetBytes = amfPacket.getData();
                
                // The first two FLV bytes are skipped; the rest is the AAC payload.
                int outBufferLength = 2;
                
				int dataLength = amfPacket.getSize()-outBufferLength;
                int adtsCount = 0;

                // One slot per full 255 bytes plus a final one, enough for every case below: 600
                // bytes needs 600/255+1 = 3 slots.
                byte adtsFrameSectionBytes[] = new byte[dataLength / 255 + 1];

                // payload length as a run of 0xff bytes followed by the remainder
                int dataLengthToFrag = dataLength;
                // For example, 600 bytes becomes ff ff 5a, and exactly 255 becomes ff 00, so the
                // last length byte is always below 255 and every 0xff means another length byte
                // follows.
                while(dataLengthToFrag > 255)
                {
                	adtsFrameSectionBytes[adtsCount] = (byte)0xff;
                	adtsCount++;
                	dataLengthToFrag = dataLengthToFrag - 255;
                }
                
                if (dataLengthToFrag==255)
                {
                	adtsFrameSectionBytes[adtsCount] = (byte)0xff;
                	adtsCount++;
                	adtsFrameSectionBytes[adtsCount] = 0;
                	adtsCount++;
                }
                else
                {
                	adtsFrameSectionBytes[adtsCount] = (byte)dataLengthToFrag;
                	adtsCount++;
                }
                
				// Layout: RTPHEADERSIZE bytes reserved at the front, then the length bytes, then
				// the payload.
				byte[] outputData = new byte[RTPHEADERSIZE + adtsCount + dataLength];
				
				PendingBlock outputPacket = new PendingBlock(outputData, outputData.length, timeCode);
				this.addPendingBlock(outputPacket);
                
				System.arraycopy(adtsFrameSectionBytes, 0, outputData, RTPHEADERSIZE, adtsCount);
				System.arraycopy(packetBytes, outBufferLength, outputData, RTPHEADERSIZE+adtsCount, dataLength);
				
				result += this.writePendingBlocks(outPutStream, rtpTrack, sdpTypeId);
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(17 - 43, "")+e.toString());
        	e.printStackTrace();
        }
        
		return result;
	}

	@Override
	public int flushPackets(OutputStream outPutStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo( RTPTrack rtpTrack,
            								IMediaStream mediaStream, 
            								AMFPacket metaDataPacket, 
            								AMFPacket decoderConfigPacket, 
            								int startTrackId,
            								int timescale)
	{
		StringBuffer sdpString = new StringBuffer();
		// Reset so channels stay 0 when neither the decoder config nor the track reports them.
		channels = 0;
		
		// A caller-supplied timescale is kept; the decoded config rate replaces it only when it is
		// not positive.
		this.timescale = timescale;

		try
		{
			long absTimecode = 0;
			if (metaDataPacket != null)
				absTimecode = metaDataPacket.getAbsTimecode();
			
			String config = null;

			// Defaults for the fmtp values, where -1 means the value is left out of the SDP. A
			// missing key sets -1, while a present value that fails to parse keeps its default, so
			// a bad sizeLength still emits 0.
			int sizeLength = 0;
			int cts_delta_length = -1;
			int indexLength = 15;
			int indexDeltaLength = 2;
			int trackChannels = -1;
			int trackTimescale = -1;

			if (mediaStream != null)
			{
				RTPStream rtpStream = mediaStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// The fmtp values and the track rate and channels are read only when the
						// track info under this key matches the expected value; otherwise the
						// defaults above remain.
						String mp4a_num = audioTrack.getTrackInfo(Base64.copyValueOf("", 53 * 29));
						if (mp4a_num != null && mp4a_num.equalsIgnoreCase(Base64.copyValueOf("", 61 + 44)))
						{
							String sizeLengthStr = audioTrack.getTrackInfo(Base64.copyValueOf("", 105 + 25));
							if (sizeLengthStr != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sizeLengthStr);
								}
								catch(Exception e)
								{
									
								}
							}
							else
								sizeLength = -1;

							String configStr = audioTrack.getTrackInfo(Base64.copyValueOf("", 835 / 237));
							if (configStr != null)
								config = configStr;

							String cts_delta_lengthStr = audioTrack.getTrackInfo(Base64.copyValueOf("", 103 - 11));
							if (cts_delta_lengthStr != null)
							{
								try
								{
									cts_delta_length = Integer.parseInt(cts_delta_lengthStr);
								}
								catch(Exception e)
								{
									
								}
							}
							else
								cts_delta_length = -1;

							String indexLengthStr = audioTrack.getTrackInfo(FileChunk.getChars(4 + 53, ""));
							if (indexLengthStr != null)
							{
								try
								{
									indexLength = Integer.parseInt(indexLengthStr);
								}
								catch(Exception e)
								{
									
								}
							}
							else
								indexLength = -1;

							String indexDeltaLengthStr = audioTrack.getTrackInfo(FileChunk.getChars(19 * 7, ""));
							if (indexDeltaLengthStr != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(indexDeltaLengthStr);
								}
								catch(Exception e)
								{
									
								}
							}
							else
								indexDeltaLength = -1;

							// The track rate and channels are applied after the decoder config
							// below, so they override it.
							trackTimescale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
						}
					}
				}
			}
			
			int mpegType = 2;
			int sampleRateIdx = 4;
			int channelCfg = 2;
			byte[] configData = new byte[1];

			// The two FLV header bytes are skipped before decoding; a missing or shorter packet
			// keeps profile 2, rate index 4 and channel config 2.
			if (decoderConfigPacket != null && decoderConfigPacket.getSize() >= 4)
			{
				byte tmpData[] = new byte[decoderConfigPacket.getSize() - 2];
				System.arraycopy(decoderConfigPacket.getData(), 2, tmpData, 0, tmpData.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(tmpData, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
					mpegType = aacFrame.getProfileObjectType();
					sampleRateIdx = aacFrame.getRateIndex();
					channelCfg = aacFrame.getChannelIndex();
				}
			}
			
			if (config == null)
			{
				// build a default config from the decoder config values
				int totalConfigSize = 6;

				byte[] configBytes = new byte[totalConfigSize];
				
				BitWriter bw = new BitWriter(configBytes);
				
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);
				bw.putInt(5, mpegType);
				bw.putInt(4, sampleRateIdx);
				bw.putInt(4, channelCfg);
				bw.putInt(3, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);

				bw.putInt(8, 255);
				bw.putInt(6, 0);
				
				config = BufferUtils.encodeHexString(configBytes);
			}
			
			// A track rate above the decoded rate doubles the samples per frame, e.g. config 24000
			// with track 48000 turns 1024 into 2048, and then the track's rate and channels
			// replace the decoded ones.
			if (trackTimescale > 0)
			{
				if (trackTimescale > this.timescale)
					sampleCount = sampleCount<<1;
				
				this.timescale = trackTimescale;
				channels = trackChannels;
			}
			
			sdpString.append(FileChunk.getChars(-5 - -51, "") + this.sdpTypeId + Base64.copyValueOf("", -17 - -37));
			sdpString.append(this.timescale + "" +channels + FileChunk.getChars(79 - 59, ""));
			
			String fmtpSettings = "";
			// Each setting is added with its own prefix only when it is not negative, and config
			// is upper-cased.
			if (indexLength >= 0)
				fmtpSettings = fmtpSettings        + Base64.copyValueOf("", 95 + 5)         + indexLength;
			if (indexDeltaLength >= 0)
				fmtpSettings = fmtpSettings        + FileChunk.getChars(57 * 63, "")        + indexDeltaLength;
			if (sizeLength >= 0)
				fmtpSettings = fmtpSettings        + Base64.copyValueOf("", 51 * 11)         + sizeLength;
			if (config != null)
				fmtpSettings = fmtpSettings        + Base64.copyValueOf("", -60 - 32)         + config.toUpperCase();
			if (cts_delta_length >= 0)
				fmtpSettings = fmtpSettings        + FileChunk.getChars(11 - 42, "")        + cts_delta_length;
			
			if (fmtpSettings.length()>0) 
				fmtpSettings = fmtpSettings.substring(1);

			sdpString.append(FileChunk.getChars(57 * 23, "") + this.sdpTypeId + " " + fmtpSettings + FileChunk.getChars(847 / 128, ""));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(1 - 3, "")+e.toString());
		}
		
		// The describe info is returned even after an exception, carrying whatever SDP text was
		// built so far.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpString.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}

}
