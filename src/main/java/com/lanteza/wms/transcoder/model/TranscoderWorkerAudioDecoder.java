/*
 * Decodes one stream's audio for the transcoder: handlePacket queues packets in the session audio
 * state, and run pulls each with a decoder frame slot under the shared lock, then decodes it
 * outside the lock in decodePacket. Packets go unchanged to pass-through encoders; otherwise codec
 * info from a config packet or a data header leads to creating the native decoder and setting up
 * encoders. The first decoded frame's sample rate and channels then initialize the encoders and
 * size the decoder buffers, and each later frame is queued to every non-pass-through encoder and
 * counted.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * One-shot flags cleared by decodePacket; data frames are decoded only once both are false.
	 */
	private boolean needsDecoderCreate = true;
	private boolean needsEncoderSetup = true;
    /**
     * Decoder implementation used for MP3 sources; replaced by the layer number parsed from the
     * first MP3 frame header.
     */
    private int mp3Implementation = 3; 

	public TranscoderWorkerAudioDecoder()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
	{
		super.init(liveStreamTranscoder);
		
		sessionAudio = transcodingSession.getSessionAudio();

		// Sharing the session audio lock serializes packet queuing, frame-done marking and the run
		// loop on the same state.
		this.lock = sessionAudio.getLock();
		this.audioSource = audioSource;
		
	}
	
	/**
	 * Called once the first frame reveals the sample rate and channels. Buffers are created for
	 * the session's total decoder frames first, and only if that succeeds are they allocated with
	 * a per-frame sample size: the MP3 or AAC size for codec ids 2 and 10, 1024 for any other
	 * codec. Native errors and exceptions are logged, not thrown.
	 */
	private final void allocateDecoderBuffers(int audioCodecId, int channels, int sampleRate)
	{
		try
		{
			long nativeErrno = 0;
			
			// create decoder buffers
			nativeErrno = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (nativeErrno != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -10 - 62) + nativeErrno);
			}
			else
			{
				// set the frame buffer size based on the codec type
				long audioFrameSize = 1024;
				switch (audioCodecId)
				{
					case 2: // MP3
						audioFrameSize = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
						break;
					case 10: // AAC
						audioFrameSize = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
						break;
				}
				
				// allocate decoder buffers
				nativeErrno = nativeSession.audioDecoderBuffersAllocate(nativeObj, audioFrameSize, channels, sampleRate);
				doNativeLogging();
				if (nativeErrno != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-8 - 53, "") + nativeErrno);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.copyValueOf("", 13 * 23) + e.toString());
		}		
	}
	
	private final void createAudioDecoder(int srcAudioCodecId)
	{
		try
		{
			long nativeErrno = 0;
			
			// For MP3 the configured implementation is replaced by mp3Implementation, the parsed
			// layer, or 3 if no header has been parsed.
			int encoderImpl = liveStreamTranscoder.getDecoderAudioImplementation(srcAudioCodecId);
			
			// MP3 uses the implementation taken from the stream's MP3 layer
			if (srcAudioCodecId == 2)
				encoderImpl = mp3Implementation;
			
			// Create the audio decoder
			nativeErrno = nativeSession.audioDecoderCreate(nativeObj, srcAudioCodecId, encoderImpl);
			doNativeLogging();
			if (nativeErrno != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1052 / 222) + nativeErrno);
			}
			else
			{
				// Initialize the audio decoder
				nativeErrno = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				if (nativeErrno != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(54 - 42, "") + nativeErrno);
				}
				else
				{
					// Output useful log info on the audio decoder settings
					MediaCodecInfoAudio srcCodecInfoAudio = sessionAudio.getCodecInfo();
					StringBuffer sb = new StringBuffer();
					if (srcCodecInfoAudio != null)
					{
						sb.append(Base64.copyValueOf("", 1322 / 225) + FLVUtils.audioCodecToString(srcCodecInfoAudio.getCodecId()) + FileChunk.getChars(58 + 110, ""));
						sb.append(FileChunk.getChars(-3 - 42, "") + srcCodecInfoAudio.getAudioObjectType() + FileChunk.getChars(574 / 89, ""));
						sb.append(FileChunk.getChars(1053 / 234, "") + srcCodecInfoAudio.getAudioSampleFrequency() + Base64.copyValueOf("", 1093 / 203));
						sb.append(FileChunk.getChars(-25 - -10, "") + srcCodecInfoAudio.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.getChars(51 * 63, ""), "", 200, liveStreamTranscoder.getStreamName());
					// stop further source logging
					audioSource.setLogStop(true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.copyValueOf("", 37 * 19) + e.toString());
		}		
	}
	
	protected boolean isWorkWaiting()
	{
		// Returns false while the worker is inactive, whatever the session has queued.
		synchronized(lock)
		{
			if (active)
			{
				return sessionAudio.isDecoderWorkWaiting();
			}
			return false;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			// Each entry point that changes session state calls runIfNeeded while still holding
			// the lock, so a new packet or freed frame slot can start the worker.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	public void run()
	{
		int work = 0;
		long frame = -1;
		boolean passthru = false;
		AMFPacket packet = null;
		// Each pass takes a free decoder frame slot and the next packet under the lock. The loop
		// ends when the worker is inactive, after more than maxCycleCount decoded packets, when no
		// slot is free (negative frame) or when the queue is empty. Each exit clears isRunning and
		// calls runIfNeeded inside the lock, so work arriving during the exit still gets a run.
		while(true)
		{
			try
			{
				passthru = true;
				frame = -1;
				packet = null;
				synchronized(lock)
				{
					if (!active || work > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					frame = sessionAudio.getDecoderNextFrame();
					if(frame < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
					if(packetHolder != null)
					{
						packet = packetHolder.packet;
						// filtered audio data is skipped
						if (packet != null && !FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
							passthru = false;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					// With decoder filter 255, data packets are popped and dropped without
					// counting toward maxCycleCount, while codec-config packets still pass so
					// codec info keeps being applied.
					if (passthru)
						work++;
				}
				
				if (passthru)
					decodePacket(packet, frame);			
			}
			catch(Exception e)
			{
				// Exceptions are logged per packet and the loop goes on with the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(47 * 37, "")+e.toString());
			}
		}
	}
	
	/**
	 * Called from run outside the lock, so the one-shot flags and mp3Implementation change without
	 * synchronization, while session counters and encoder queues are only touched inside the lock.
	 */
	private final void decodePacket(AMFPacket packet, long frame)
	{
		try
		{
			long nativeErrno = 0;
			long totalDecoderFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			// Cleared when every encoder is pass-through and nothing needs decoding
			boolean needsDecode = true;
			// Type 8 is the FLV audio tag type; any other packet is ignored.
			if (packet == null || packet.getType() != 8)
			{
				return;
			}
			
			// If any encoder is pass-through, forward the packet to it without decoding
			if (sessionAudio.getPassThroughCount() > 0)
			{
				// Forward the packet to any pass through encoders
				int nonPassThruCount = 0;
				for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
				{
					if (audioEncoder.isPassThrough())
						audioEncoder.addPassThroughPacket(packet);
					else
						nonPassThruCount++;
				}
				
				// If we have pass through encoders, but no encoders that require decoding, we are done
				if (nonPassThruCount == 0)
				{
					// With every encoder pass-through, the slot is counted as sent and released at
					// once; codec info below is still parsed.
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
						needsDecode = false;
					}
				}
			}
			
			// Read the audio packet data
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);		
			byte[] arrayBuffer = packet.getData();
			int nBufferSize = packet.getSize();
			// A packet needs more than the flag byte plus one byte to carry audio, else it is
			// ignored.
			if (nBufferSize <= 2)
			{
				return;
			}			

			// The codec id is in the first byte of the packet
			int srcAudioCodecId = FLVUtils.getAudioCodec(arrayBuffer[0]);

			// audio data start offset
			int bufferOffset = 1;			
			// AAC data has an extra packet-type byte after the flag byte, so its payload starts at
			// 2.
			if (srcAudioCodecId == 10)
				bufferOffset = 2;
			
			// If the packet is codec config, set the source codec info from it
			boolean codecConfigApplied = false;
			if (isCodecConfig)
			{
				nativeErrno = 0;
				// Config packets of other codecs, or an AAC config that fails to parse, still mark
				// the config applied without changing the codec info.
				if (srcAudioCodecId == 10)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(arrayBuffer, bufferOffset);
					if (aacFrame != null)
					{
						byte codecConfig[] = new byte[packet.getSize() - bufferOffset];
						System.arraycopy(arrayBuffer,bufferOffset,codecConfig,0,codecConfig.length);
						
						MediaCodecInfoAudio srcCodecInfoAudio = new MediaCodecInfoAudio();
						srcCodecInfoAudio.setCodecId(10);
						srcCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						srcCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						srcCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
						srcCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						srcCodecInfoAudio.setCodecConfig(codecConfig);
						
						sessionAudio.setCodecInfo(srcCodecInfoAudio);
						liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(srcCodecInfoAudio);
					}
				}
				codecConfigApplied = true;
			}
			// Otherwise derive the source codec info from the packet until the decoder and encoders are set up
			else if (needsDecoderCreate || needsEncoderSetup)
			{
				MediaCodecInfoAudio srcCodecInfoAudio = null;
				
				switch(srcAudioCodecId)
				{
					// AAC codec info only comes from the codec config packet
					case 10:
						break;
					case 2:
					
						// Five bytes are the flag byte plus the four-byte MPEG frame header copied
						// below.
						if (packet.getSize() < 5)
							return;
						
						byte headerBuf[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();				

						System.arraycopy(packet.getData(),1,headerBuf,0,headerBuf.length);
	
						// Parse the frame header into a useable form
						int mp3SyncLong = MP3BufferedDecoder.syncHeader((byte)0,headerBuf,mp3HeaderData);

						// Zero means no frame sync in those bytes; the packet is skipped and the
						// next data packet tries again.
						if (mp3SyncLong == 0)
						{
							return;
						}
						
						MP3BufferedDecoder.decodeHeader(mp3SyncLong,0,mp3HeaderData);
						
						int channelCount = 2;
						// Only channel mode 3 (single channel) gives mono; the other modes count
						// as two channels.
						switch (mp3HeaderData.h_mode)
						{
							case 0:
							case 1:
							case 2:
								channelCount = 2;
								break;
							case 3: // mono
								channelCount = 1;
								break;
						}
						
						srcCodecInfoAudio = new MediaCodecInfoAudio();
						srcCodecInfoAudio.setCodecId(2);
						srcCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						srcCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						srcCodecInfoAudio.setAudioChannels(channelCount);
						srcCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						mp3Implementation = mp3HeaderData.h_layer;
						
						break;
					case 7:
					case 8:
						// G.711 gets fixed values here: mono, 16000 Hz, 1024 samples per frame;
						// the rate handed to the decoder is chosen separately below.
						srcCodecInfoAudio = new MediaCodecInfoAudio();
						srcCodecInfoAudio.setCodecId(srcAudioCodecId);
						srcCodecInfoAudio.setAudioObjectType(0);
						srcCodecInfoAudio.setAudioSamplesPerFrame(1024);
						srcCodecInfoAudio.setAudioChannels(1);
						srcCodecInfoAudio.setAudioSampleFrequency(16000);
						break;

					case 11:
						srcCodecInfoAudio = new MediaCodecInfoAudio();
						srcCodecInfoAudio.setCodecId(11);
						srcCodecInfoAudio.setAudioObjectType(1);
						srcCodecInfoAudio.setAudioSamplesPerFrame(320);
						srcCodecInfoAudio.setAudioChannels(1);
						srcCodecInfoAudio.setAudioSampleFrequency(16000);
						break;
				}
				// Codec ids with no case here, and AAC data packets, leave codecConfigApplied
				// false, so nothing is created until usable info arrives.
				if (srcCodecInfoAudio != null)
				{
					sessionAudio.setCodecInfo(srcCodecInfoAudio);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(srcCodecInfoAudio);
					codecConfigApplied = true;
				}
			}
			if (needsDecode)
			{
				if (codecConfigApplied)
				{
					nativeErrno = 0;
					// The flag is cleared even when no encoder is active, so creation is tried
					// only on the first applied codec info. Only a failed codec-config decode
					// returns before clearing it, letting the next applied info retry.
					if (needsDecoderCreate)
					{
						// Only create a decoder setup if we actually have active encoder
						if (sessionAudio.getEncoderCount() > 0)
						{
							createAudioDecoder(srcAudioCodecId);
							if (isCodecConfig)
							{
								nativeErrno = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, arrayBuffer, bufferOffset, nBufferSize - bufferOffset);
								doNativeLogging();
								if (nativeErrno != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(138 / 46, "") + nativeErrno);
									return;
								}
							}
						}
	
						// only call this the first time through
						needsDecoderCreate = false;
					}
					if (needsEncoderSetup)
					{
						for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
						{
							audioEncoder.setupEncoder();
						}
						// only setup encoder once
						this.needsEncoderSetup = false;
					}
				}
				
				// only decode actual audio data (not codec config)
				// if we have at least 1 encoder set up and encoding ready
				if (!isCodecConfig && !needsDecoderCreate && !this.needsEncoderSetup  && sessionAudio.getEncoderCount() > 0)
				{
					nativeErrno = 0;
					// Until the native decoder reports its first frame decoded, each data packet
					// goes to audioDecoderDecodeFirstFrame instead.
					long nativeBool = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
					doNativeLogging();
					
					if (nativeBool == 0)
					{
						nativeErrno = 0;
						
						// Try to decode the first frame
											
						if ((srcAudioCodecId == 7) || (srcAudioCodecId == 8))
						{
							// G.711 defaults to 8000 Hz mono, with the rate replaced by the RTP
							// audio track's timescale when the source stream is RTP with an audio
							// track.
							int sampleRate = 8000;
							int channels = 1;
							
							String streamName = liveStreamTranscoder.getStreamName();
							if (streamName != null)
							{
								IMediaStream inputStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
								if (inputStream != null)
								{
									RTPStream rtpStream = inputStream.getRTPStream();
									if (rtpStream != null)
									{
										RTPTrack audioTrack = rtpStream.getAudioTrack();
										if (audioTrack != null)
											sampleRate = audioTrack.getTimescale();
									}
								}
							}
							
							// build a config block (flag byte, sample rate, channels) for the decoder
							byte tmpBuffer[] = new byte[9];
							// Layout: byte 0 is 1, bytes 1 to 4 the sample rate, bytes 5 to 8 the
							// channels, nine bytes in all; e.g. 8000 Hz mono stores 8000 then 1.
							int pos = 0;
							tmpBuffer[pos++] = 1;
							BufferUtils.intToByteArray(sampleRate, tmpBuffer, pos, 4);
							pos += 4;
							BufferUtils.intToByteArray(channels, tmpBuffer, pos, 4);
							nativeErrno = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, tmpBuffer, 0, tmpBuffer.length);
						}
						else
							nativeErrno = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, arrayBuffer, bufferOffset, nBufferSize - bufferOffset);
						doNativeLogging();
						if (nativeErrno != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(111 / 37, "") + nativeErrno);
							return;
						}
						
						// Check to see when the first frame of audio is decoded
						nativeBool = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						// If the first frame is still not decoded, this packet ends without output
						// and the next data packet tries again.
						if (nativeBool == 0)
							return;
						
						// If the first frame of audio is decoded, we can extract the sample rate and channels and setup the encoder
						TranscoderLongByReference longByReference = new TranscoderLongByReference();
						nativeSession.audioDecoderGetSampleRate(nativeObj,longByReference);
						doNativeLogging();
						int sampleRate = (int)longByReference.value;

						longByReference = new TranscoderLongByReference();
						nativeSession.audioDecoderGetChannels(nativeObj,longByReference);
						doNativeLogging();
						int channels = (int)longByReference.value;
						
						// Setup encoders
						for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
						{
							// Encoders are initialized before the buffers are allocated, both from
							// the decoder's own sample rate and channels rather than the codec
							// info taken from headers.
							audioEncoder.initializeEncoder(channels, sampleRate);
						}
						
						// allocate decoder buffers now that sample rate and channels are known
						allocateDecoderBuffers(srcAudioCodecId, channels, sampleRate);
					
						sessionAudio.setDecoderAudioInfo(channels, sampleRate);
					}

					// After a successful first-frame decode the same packet falls through here and
					// is decoded as a normal frame.
					if (nativeBool != 0)
					{
						nativeErrno = 0;
						
						// Decode the frame and queue it for the encoders
						nativeErrno = nativeSession.audioDecoderDecodeFrame(nativeObj, arrayBuffer, bufferOffset, nBufferSize - bufferOffset, packet.getAbsTimecode(), frame % totalDecoderFrames);
						doNativeLogging();
						if (nativeErrno != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(9 * 39, "") + nativeErrno);
						}
						else
						{
							synchronized(lock)
							{
								sessionAudio.incDecoderSentFrames();
								// Each non-pass-through encoder gets its own frame record for the
								// same slot, and the number of users is recorded against the
								// frame; e.g. three encoders with one pass-through give 2. With
								// none, no counter is added.
								int decoderUsage = 0;
								TranscoderDecodedFrame encoderFrame = null;
								for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
								{
									if (!audioEncoder.isPassThrough())
									{
										decoderUsage++;
										encoderFrame = new TranscoderDecodedFrame();
										encoderFrame.decoderNextFrame = frame;
										audioEncoder.addEncoderFrame(encoderFrame);
									}
								}
								if (decoderUsage > 0)
									sessionAudio.addEncoderFrameCounter(frame, decoderUsage);
							}
						}
					}
				}
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(830 / 129, "") + e.toString());
			e.printStackTrace();
		}
	}

}
