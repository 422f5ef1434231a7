/*
 * Encodes decoded audio for one named output destination of a live transcoder, and forwards
 * pass-through and pre-sorted audio packets for it. Callers queue work through the three add
 * methods under the session-audio lock, and run drains that queue in bounded batches on a worker.
 * Decoded frames go to a native encoder created by setupEncoder and configured by
 * initializeEncoder, which must be called in that order after init. The first encoded packet
 * triggers a codec-config step before any frames are published. Output goes either to the
 * session's packet sorter or, when there is none, straight to the destination publisher under the
 * destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String							destinationName							= null;
	private TranscoderStreamDestinationAudio		streamDestination						= null;
	private TranscoderSessionAudio					sessionAudio							= null;
	private TranscoderSessionDestination			sessionDestination						= null;
	private TranscoderVideoFrameSize				frameSize								= null;
	private TranscoderWorkerAudioDecoder			audioDecoderWorker						= null;
	/**
	 * Native encoder handle; stays -1 when the destination is pass-through or audioEncoderAdd
	 * fails.
	 */
	private long						encoderHandle							= -1;
	/**
	 * Pending work shared by the add methods and run; every access is inside synchronized(lock).
	 */
	private List<TranscoderEncodeFrameHolder>			frameQueue								= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean						passThrough								= false;
	private int							codec									= -1;
	/**
	 * Stays true until the codec config for the first encoded packet has been accepted; frames are
	 * published only after that.
	 */
	private boolean						firstFrame								= true;
	/**
	 * Three-byte lacing prefix followed by the encoder headers; built in initializeEncoder and
	 * reused as Vorbis codec config.
	 */
	private byte[] 						privateData								= null;
	private int							channels								= 0;
	private int							sampleRate								= 0;
	private TranscoderSessionAudioEncode 			sessionAudioEncode 						= null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs once per
	 * worker.
	 */
	private boolean                     checkMp3Layer                           = true;		

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();		
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// Shares the session-audio lock, so this worker's queue and the session's encode objects
		// are guarded by one monitor.
		lock = sessionAudio.getLock();

		passThrough = streamDestination.isPassTrough();		

		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codec = streamDestination.getCodec();
		
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	public void initializeEncoder(int channels, int sampleRate)
	{
		long errRet = 0;
		try
		{
			// Stored before the pass-through return, so the timecode math in the send methods has
			// a sample rate even without an encoder.
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestination.isPassTrough())
				return;

			// Each native setter returns nonzero on error; the first failure logs and returns,
			// skipping the remaining setup and initialization.
			errRet = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (errRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1200 / 223) + destinationName + FileChunk.getChars(108 - 95, "") + errRet);
				return;
			}
			errRet = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (errRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(13 * 59, "") + destinationName + Base64.copyValueOf("", -50 - -42) + errRet);
				return;
			}
			errRet = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (errRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -48 - 43) + destinationName + Base64.copyValueOf("", 42 + 87) + errRet);
				return;
			}
			errRet = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (errRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1015 / 210, "") + destinationName + FileChunk.getChars(528 / 167, "") + errRet);
				return;
			}
			errRet = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (errRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -25 - 53) + destinationName + Base64.copyValueOf("", 895 / 249) + errRet);
				return;
			}
			
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
			doNativeLogging();
			
			// The first loop only sums header lengths; the offset it counts is overwritten with 3
			// before copying.
			int privateOffset = 0;
			int privateTotal = 0;

			for (TranscoderPacket packet : headers)
			{
				privateTotal += packet.len;
				privateOffset++;
			}
			if (privateTotal > 0)
			{
				privateOffset = 3;
				// Example: headers of 30, 4000 and 3000 bytes give a 7033-byte array, with the
				// headers starting at index 3.
				privateData = new byte[privateTotal + 3];
				for (TranscoderPacket packet : headers)
				{
					System.arraycopy(packet.buffer, 0, privateData, privateOffset, (int)packet.len);
					privateOffset += packet.len;
				}

				// Lacing header: count byte followed by the sizes of the first two headers
				privateData[0] = 0x02;
				// Only the low byte of each length is kept, so a 4000-byte header is stored as
				// 0xA0. With fewer than two headers the get throws, which the outer catch logs.
				privateData[1] = (byte)(headers.get(0).len & 0xff);
				privateData[2] = (byte)(headers.get(1).len & 0xff);
				
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sae = sessionAudio.getEncode(destinationName);
					// The encode entry is looked up again under the lock rather than using the
					// field captured in init.
					if (sae != null)
					{
						sae.setAudioPrivateData(privateData);
						sae.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 63 * 53) + destinationName + Base64.copyValueOf("", 53 * 63) + errRet);
		}
	}
	
	public void setupEncoder()
	{
		long errRet = 0;

		try
		{
			if (!streamDestination.isPassTrough())
			{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				// The handle comes back through the reference object; a nonzero return leaves
				// encoderHandle at -1.
				if ((errRet = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleRef)) != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(48 + 64, "") + errRet);
				}
				else
				{
					encoderHandle = encoderHandleRef.value;

					transcodingSession.addLogContextMap(Base64.copyValueOf("", 70 + 57) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -66 - 63) + destinationName + FileChunk.getChars(33 * 29, "") + errRet);
		}
		
		// Runs after the try, so setup is marked and announced even for pass-through or after a
		// native failure.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one info line from the destination, bitrate and, when set, the codec info fields,
	 * then sets the destination's log-stop flag.
	 */
	private final void logCodecInfo()
	{			
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(53 * 45, "") + destinationName + FileChunk.getChars(44 - 39, ""));
		sb.append(Base64.copyValueOf("", 118 + 89) + streamDestination.getBitrate() + FileChunk.getChars(697 / 179, ""));
		if (codecInfo != null)
		{
			sb.append(Base64.copyValueOf("", 37 - 43) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.copyValueOf("", 901 / 150));
			sb.append(FileChunk.getChars(45 + 73, "") + codecInfo.getAudioObjectType() + Base64.copyValueOf("", -10 + 88));
			sb.append(FileChunk.getChars(59 * 43, "") + codecInfo.getAudioSampleFrequency() + Base64.copyValueOf("", 161 / 49));				
			sb.append(FileChunk.getChars(57 + 66, "") + codecInfo.getAudioChannels());				
		}								
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.getChars(21 + 10, ""), "", 200, liveStreamTranscoder.getStreamName());
		streamDestination.setLogStop(true);
	}

	/**
	 * Each add method wraps its input in a holder, queues it and calls runIfNeeded while still
	 * holding the lock.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even when frames remain queued.
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Returns true once the packet was handed off, whether or not a publisher existed; the MP3
	 * check below does not change the result.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if(packetSorter != null)
			{
				TranscoderPacketSorterHolder fragmentList = new TranscoderPacketSorterHolder(this, 8, amfPacket.getAbsTimecode());
				fragmentList.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorter.addAudioPacket(destinationName, fragmentList);
			}
			else
			{								
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			ret = true;
						
			if (checkMp3Layer && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// Codec 2 is MP3 in the FLV audio tag; a layer below 3 only logs a warning and the
				// packet has already been sent.
				if (FLVUtils.getAudioCodec(amfPacket) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(amfPacket);
					if (mp3Layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 117 + 97) + destinationName + FileChunk.getChars(13 + 7, "") + mp3Layer + Base64.copyValueOf("", 49 * 15));	
					}					
				}
				checkMp3Layer = false; 
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 56 - 22) + destinationName + FileChunk.getChars(71 + 116, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Publishes a sorted holder's fragments in order; returns true even when the destination has
	 * no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment fragment :sorterHolder.fragmentList.getFragments())
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 841 / 165) + destinationName + Base64.copyValueOf("", 48 - -42) + e.toString());
		}
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	public boolean sendAACFrame(TranscoderPacket packet, byte[] configData)
	{
		boolean ret = false;

		try
		{
			// Rejects empty packets and any packet of 7 bytes or less, which includes the config
			// call path since the check runs on the packet, not on configData.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return ret;
			
			int nDataBuffLen = 0;
			
			int dataLenOffset = 0;
			
			byte[] header = null;
			byte[] dataBuff = null;

            if(configData == null)
            {
                // Frame data starts after the 7-byte ADTS header. Example: a 207-byte packet
                // publishes 200 bytes of raw AAC after the FLV header.
                dataBuff = packet.buffer;
                dataLenOffset = 7;
                nDataBuffLen = (int)(packet.len-dataLenOffset);
                
                header = new byte[2];
                // FLV AAC tag header: 0xAF marks AAC audio and 0x01 marks a raw frame, as opposed
                // to 0x00 for a sequence header.
                header[0] = (byte)0xAF;					
                header[1] = 0x01;
            }
            else
            {
                // A caller-supplied config buffer is sent whole from offset 0 and already carries
                // its own FLV header, so none is added.
                dataBuff = configData;
                nDataBuffLen = dataBuff.length;
            }
			
			// Converts a timecode in samples to milliseconds. Example: 96000 at 48000 Hz gives
			// (960000000+5)/480000 = 2000. A zero sample rate throws here and the outer catch
			// returns false.
			long timecode = (packet.timecode*10000+5)/(sampleRate*10);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if(packetSorter != null)
				{
					TranscoderPacketSorterHolder fragmentList = new TranscoderPacketSorterHolder(this, 8, timecode);
					if(header != null)
						fragmentList.addFragment(header, 0, header.length);
					fragmentList.addFragment(dataBuff, dataLenOffset, nDataBuffLen);
					packetSorter.addAudioPacket(destinationName, fragmentList);
				}
				else
				{								
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();						
						if (publisher != null)
						{
							publisher.startAudioData(nDataBuffLen + (header == null ? 0 : header.length), timecode);
							if(header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(dataBuff, dataLenOffset, nDataBuffLen);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", -33 - -7) + destinationName + FileChunk.getChars(55 * 7, "") + e.toString());
			}

			// A failure inside the inner try is logged but still returns true; only a failure
			// before publishing returns false.
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 32 - -59) + destinationName + FileChunk.getChars(13 * 51, "") + e.toString());
			e.printStackTrace();	
		}
		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;

			byte[] header = new byte[1];
			// One-byte FLV audio header whose high nibble is 9, the codec id run uses for Vorbis.
			header[0] = (byte)0x90;
			
			long timecode = (packet.timecode*10000+5)/(sampleRate*10);
			
			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if(packetSorter != null)
				{
					TranscoderPacketSorterHolder fragmentList = new TranscoderPacketSorterHolder(this, 8, timecode);
					fragmentList.addFragment(header, 0, header.length);
					fragmentList.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addAudioPacket(destinationName, fragmentList);
				}
				else
				{								
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();						
						if (publisher != null)
						{
							// The length passed counts the one header byte plus the packet data.
							publisher.startAudioData((int)(packet.len+1), timecode);
							publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 7 * 19) + destinationName + Base64.copyValueOf("", 109 - 92) + e.toString());
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1311 / 207, "") + destinationName + Base64.copyValueOf("", 723 / 181) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Publishes no packet; it records codec info on the encode session and destination and
	 * notifies the transcoder. The packet is used only for its timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);	
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
			// privateData is set only if initializeEncoder built it, so the config may lack
			// headers.
			if (privateData != null)
				codecInfoAudio.setCodecConfig(privateData);			
			
			long timecode = (packet.timecode*10000+5)/(sampleRate*10);
			
			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			logCodecInfo();

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", -50 - 24) + destinationName + Base64.copyValueOf("", 231 / 64) + e.toString());
		}
		return ret;
	}

	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer == null)
				return ret;

			// Reads the ADTS header at the start of the first encoded packet to get profile, rate
			// and channels for the two-byte AudioSpecificConfig.
			AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
			// A null frame returns false, so run keeps firstFrame set and retries with the next
			// packet.
			if(aacFrame != null)
			{
				byte[] data = new byte[2];
				AACUtils.encodeAACCodecConfig(aacFrame, data, 0);				
				
				MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(10);
				codecInfoAudio.setAudioChannels(channels);	
				codecInfoAudio.setAudioSampleFrequency(sampleRate);
				codecInfoAudio.setCodecConfig(data);				
				
				long timecode = (packet.timecode*10000+5)/(sampleRate*10);
				
				sessionAudioEncode.setCodecInfo(codecInfoAudio);
				sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
				logCodecInfo();
			
				byte[] pktdata = new byte[2+data.length];
				// FLV AAC sequence header: 0xAF then 0x00, followed by the config bytes, sent with
				// the same packet's timecode.
				pktdata[0] = (byte)0xAF;					
				pktdata[1] = 0x00;
				System.arraycopy(data, 0, pktdata, 2, data.length);
				this.sendAACFrame(packet, pktdata);
				ret = true;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 11 * 39) + destinationName + Base64.copyValueOf("", 115 - 50) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{								        
	        Publisher publisher = sessionDestination.getPublisher();

			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}	
	}
	
	/**
	 * Processes at most maxCycleCount+1 holders per call, since the check happens before
	 * frameCount is incremented.
	 */
	public void run()
	{
		int frameCount = 0;
		long totalFrames = sessionAudio.getDecoderTotalFrames();
		
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				boolean done = false;
				synchronized(lock)
				{
					// On exit, isRunning is cleared and runIfNeeded called under the same lock, so
					// work added during the batch gets rescheduled.
					done = !active || frameCount > maxCycleCount || frameQueue.size() <= 0;
					if (!done)
					{
						frameHolder = frameQueue.remove(0);
						frameCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (frameHolder.encoderNextFrame != null)
				{
					try
					{
						List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
			        	// The decoder frame index is reduced modulo the decoder's total frame
			        	// count. Example: index 19 with 8 frames selects slot 3. A zero count
			        	// throws and the inner catch logs it.
			        	nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame % totalFrames, packets);
						doNativeLogging();
						
						for (TranscoderPacket packet : packets)
						{	
							// Before the first packet is published the publish codec is set and
							// config is sent; on success the same packet then falls through and is
							// sent as a frame.
							if (firstFrame)
							{
								setPublishCodec(codec);	
															
								switch(codec)
								{
									case 9: // Vorbis
										if (this.sendVorbisCodecConfig(packet))
											firstFrame = false;
										break;
									case 10: // AAC
										if (this.sendAACCodecConfig(packet))
											firstFrame = false;
										break;											
									// Codecs other than 9 and 10 skip config and publish nothing
									// below.
									default:
										firstFrame = false;
										break;
								}
							}
							if(!firstFrame)
								switch (codec)
								{
									case 10: // AAC
										this.sendAACFrame(packet);
										break;
									case 9: // Vorbis
										this.sendVorbisFrame(packet);
										break;
									default:
										break;
								}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(60 - 55, "") + destinationName + FileChunk.getChars(1001 / 158, "") + e.toString());
					}
					// Runs even after an encode failure, passing the unreduced index so the
					// decoder can release that frame.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				// One holder may carry several kinds of work; they are handled in this order:
				// encode, pass-through, sorter.
				if(frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);

				if(frameHolder.sorterHolder != null)
					sendSorterHolder(frameHolder.sorterHolder);
				
				// Called after every holder, whatever kind of work it carried.
				sessionDestination.sendOnMetadataUpdate();								
			}
			catch (Exception e)
			{
				// Errors are logged and the loop continues with the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(905 / 162, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reflects the flag captured in init; initializeEncoder and setupEncoder read the destination
	 * directly.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
