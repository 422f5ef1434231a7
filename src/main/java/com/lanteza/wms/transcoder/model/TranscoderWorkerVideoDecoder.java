/*
 * Decodes one live stream's video for the transcoder. Packets arrive through handlePacket, which
 * queues them on the shared video session under the session lock and wakes the worker. run pops
 * and filters packets under that lock, then decodes them outside it. The first codec config packet
 * creates the native decoder, sizes the encoder buffers and sets up every encoder worker. Later
 * media packets go to the native decoder with a queued timing record, and each decoded frame takes
 * the oldest record before it is handed to the scaler worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	public void init(LiveStreamTranscoder streamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		// Runs first because the next lines read transcodingSession, which this class never
		// assigns itself.
		super.init(streamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		// The session's lock guards the packet queue, frame counters and filter flags that the
		// producers and run share.
		lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/*
	 * On the fly initialization
	 */
	private boolean needDecoderInit = true;
	/**
	 * Cleared after any codec config packet that is not rejected by the native decoder. Encoder
	 * workers are then set up once, with the size and frame rate of that packet.
	 */
	private boolean needEncoderSetup = true;

	/*
	 * Allocate total object buffers
	 */
	public void allocateEncoderBuffers(long frameWidth, long frameHeight)
	{
		// Creates a native set of getEncoderTotalFrames encoder buffers, then adds one buffer for
		// each frame-size holder, scaled from the decoded size. If the set cannot be created it
		// returns with nothing added. If one add fails, that holder is skipped and keeps no frame
		// index.
		long result = 0;

		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			this.doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 7 * 19) + e.toString());
		}
		if (result != 0)
		{

			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(988 / 153, "") + sessionVideo.getEncoderTotalFrames());
			return;
		}
		try
		{
			for (TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				// Computes the holder's actual width and height from the source size first,
				// because the native add takes those values.
				frameSizeHolder.calculateActualSize(frameWidth, frameHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// The -1 sentinel means a call that leaves the index unfilled fails the check
				// below, even when the result is 0.
				frameIndex.value = -1;
				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					this.doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(223 / 46, "") + frameSizeHolder.toString() + FileChunk.getChars(-60 - -61, "") + e.toString());
				}
				if (result != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -32 - 53) + frameSizeHolder.toString() + FileChunk.getChars(56 - -27, ""));
					// Skipping leaves this holder without a frame index, but the other sizes still
					// get their buffers.
					continue;
				}
				frameSizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1410 / 219, "") + e.toString());
		}

	}

	/*
	 * Frames handed to the decoder, waiting for decoded output
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();

	/*
	 * Init decoder
	 */
	private final void initDecoder(int videoCodec)
	{
		// The order is create, set GPU, apply parameters, optionally read them back, initialize,
		// then create buffers. Parameters are applied before videoDecoderInitialize. A nonzero
		// native result only logs a warning, so later steps still run. An exception skips the
		// rest.
		try
		{
			long result = 0;
			result = nativeSession.videoDecoderCreate(nativeObj, videoCodec, liveStreamTranscoder.getDecoderVideoImplementation(videoCodec), streamSourceVideo.getFourcc());
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 5 * 33) + result);
			}
			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 67 + 64) + result);
			}

			// Only stream parameters that resolve to video-decode values are sent to the native
			// decoder. An empty map sends nothing.
			Map paramMap = streamSourceVideo.getEncodingParameters();
			if (paramMap != null && paramMap.size() > 0)
			{
				List<TranscoderNativeParameterValue> values = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(paramMap, 0);
				if (values != null && values.size() > 0)
				{
					TranscoderNativeParameterValue[] paramValues = values.toArray(new TranscoderNativeParameterValue[values.size()]);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, paramValues);
					this.doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(24 + 119, "") + result);
					}
				}
			}

			// Reads the current parameter values back from the decoder and logs each one's type,
			// description, name and value. The array elements come from the holder list, so the
			// cast in the loop holds.
			if(streamSourceVideo.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> values = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (values != null && values.size() > 0)
				{
					TranscoderNativeParameterValue[] paramValues = values.toArray(new TranscoderNativeParameterValue[values.size()]);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, paramValues);
					this.doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(86 - 27, "") + result);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.getChars(36 + 5, "")); 
						for(int i=0;i<paramValues.length;i++)
						{
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)paramValues[i];
							logger.info(FileChunk.getChars(-53 - -61, "")+p.dataTypeToString()+FileChunk.getChars(98 + 18, "")+p.getDescription()); 
							logger.info(p.getGroupName()+""+p.getVariableName()+Base64.copyValueOf("", 7 * 9)+p.valueToString());
						}
					}
				}
			}
			
			
			result = nativeSession.videoDecoderInitialize(nativeObj);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(60 + 121, "") + result);
			}

			// The decoder buffer count is the modulus that decodePacket uses to pick a buffer
			// slot.
			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(5 + 109, "") + result);
			}

			// decodePacket stores the parsed codec info before calling this method. If that info
			// is null, an empty summary is logged.
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer infoBuff = new StringBuffer();

			if (codecInfo != null)
			{
				infoBuff.append(Base64.copyValueOf("", 31 + 75) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.getChars(-23 - -7, ""));
				infoBuff.append(FileChunk.getChars(17 - 14, "") + codecInfo.getVideoProfile() + Base64.copyValueOf("", 13 - 4));
				infoBuff.append(Base64.copyValueOf("", -1 - 45) + codecInfo.getVideoLevel() + FileChunk.getChars(41 * 51, ""));
				infoBuff.append(FileChunk.getChars(80 + 83, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + FileChunk.getChars(91 - 29, ""));
				infoBuff.append(Base64.copyValueOf("", 31 * 15) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.copyValueOf("", 17 * 17));
				infoBuff.append(Base64.copyValueOf("", 27 * 61) + codecInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + infoBuff.toString() + "", null, FileChunk.getChars(34 - 63, ""), "", 200, liveStreamTranscoder.getStreamName());

			streamSourceVideo.setLogStop(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 835 / 159) + e.toString());
		}
	}

	/*
	 * Worker loop
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		// Checked under the lock, so an inactive worker reports no work whatever is queued.
		synchronized (lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			// Queues the packet and wakes the worker under the same lock that run uses to pop.
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			// Advances the session's decoder frame counter, then wakes the worker in case an
			// output slot is now free.
			sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}

	public void run()
	{
		// Only iterations that decode count here. With maxCycleCount 3, the counts 0 to 3 pass the
		// check, so four decodes run before the loop breaks at 4.
		int cycleCount = 0;

		do
		{
			try
			{
				boolean breakLoop = false;
				boolean reEncode = true;
				AMFPacket packet = null;
				long nextFrameIndex = -1L;
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						breakLoop = true;
					}
					else
					{

						// A negative index means no encoder buffer is waiting for a frame, so
						// there is nothing to decode into.
						nextFrameIndex = sessionVideo.getDecoderNextFrame();

						/*
						 * if not waiting for encoder frame
						 */
						if (nextFrameIndex < 0)
							breakLoop = true;
						else
						{
							/*
							 * if no offline processing
							 */
							if (!sessionVideo.isPacketInProcess())
							{
								/*
								 * Check if anything else to do
								 */
								TranscoderAMFPacketHolder tag = sessionVideo.popPacket();
								// When the queue is empty, the worker clears isRunning and calls
								// runIfNeeded under the lock, as the producers do, before it
								// returns.
								if (tag == null)
								{
									isRunning = false;
									this.runIfNeeded();
									return;
								}
								// When a packet is still in process, no packet is popped. packet
								// stays null and reEncode stays true, so decodePacket(null, ...)
								// only runs the native decode loop to take more output from the
								// earlier packet.
								packet = tag.packet;
								boolean isH264Keyframe = false;
								// Codec config packets skip all filtering and always reach
								// decodePacket.
								if (packet != null)
								{
									/*
									 * Ignore codec config
									 */
									if (!FLVUtils.isVideoCodecConfig(packet))
									{
										/*
										 * Check if keyframe
										 */
										isH264Keyframe = FLVUtils.isVideoKeyFrame(packet);
										// This flag is set by decodePacket only for frames it
										// actually handles.
										boolean lastframe = sessionVideo.isLastDecodeKeyFrame();

										/*
										 * Check stream parameters
										 */
										int videoFilter = sessionVideo.getDecoderFilter();

										/*
										 * Calculate re-encode flag based on type of frame
										 */
										if (videoFilter == 0xff || (videoFilter == 1 && !isH264Keyframe && !lastframe))
										{
											// Filter 0xff drops every media frame. Filter 1 keeps
											// keyframes plus the one frame after a decoded
											// keyframe. For K P P, the K and the first P are
											// decoded, then that P clears the flag, so the second
											// P and the later ones are dropped.
											reEncode = false;
										}
										else if (sessionVideo.isWaitForKeyFrame())
										{

											/*
											 * Wait keyframe filter
											 */
											if (isH264Keyframe)
											{
												/*
												 * Clear flag, re-encode
												 */
												sessionVideo.setWaitForKeyFrame(false);
											}
											else
												reEncode = false; // filter out
										}
										else
										{
											/*
											 * No filtering
											 */
											reEncode = true;
										}
									}
								}
							}

							// Only packets that will be decoded count toward the cycle cap.
							if (reEncode)
								cycleCount++;
						}
					}

					if (breakLoop)
					{
						// Clears isRunning and calls runIfNeeded under the lock before leaving the
						// loop.
						isRunning = false;
						this.runIfNeeded();
						break;
					}
				}

				// Decoding runs outside the lock so that producers can keep queuing packets during
				// the native call.
				if (reEncode)
					decodePacket(packet, nextFrameIndex);
			}
			catch (Exception e)
			{
				// An exception ends only this iteration. The loop continues, and stops only when a
				// break condition is met.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(23 * 35, "") + e.toString());
			}

		}
		while (true);
	}

	/**
	 * A null packet skips submission and only runs the decode loop into slot nextFrameIndex modulo
	 * the decoder buffer count.
	 */
	private final void decodePacket(AMFPacket packet, long nextFrameIndex)
	{
		try
		{
			long result = 0;
			long totalFrames = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// In FLV, tag type 9 is video, so any other type is ignored.
				if (packet.getType() != 9)
					return;

				boolean reencodeFrame = true;

				// Pass-through encoders get the raw packet. If no encoder needs decoded frames,
				// the frame is counted as sent and all encoder frames are marked done. Codec
				// config handling still runs, but media is not decoded.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int encodeCount = 0;
					for (TranscoderWorkerVideoEncoder videoEncoderWorker : transcodingSession.getVideoEncoderWorkers())
					{
						if (videoEncoderWorker.isPassThrough())
							videoEncoderWorker.addPassThroughPacket(packet);
						else
							encodeCount++;
					}

					if (encodeCount == 0)
					{
						/*
						 * Notify all video encoders
						 */
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						reencodeFrame = false;
					}
				}

				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isH264Keyframe = FLVUtils.isVideoKeyFrame(packet);

				/*
				 * Update last frame info
				 */
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isH264Keyframe);

				byte[] data = packet.getData();
				/*
				 * Check packet size
				 */
				int size = packet.getSize();
				// Everything below reads the payload at offset 5. A packet of 5 bytes or fewer has
				// no payload to decode.
				if (size <= 5)
				{
					return;
				}
				long timecode = packet.getAbsTimecode();
				long timecodeOffset;
				long frameType;
				int videoCodecId;
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);

				/*
				 * Frame type
				 */
				frameType = FLVUtils.getFrameType(data[0]);
				// In FLV, the first byte holds the frame type in its upper four bits and the codec
				// id in its lower four.
				videoCodecId = FLVUtils.getVideoCodec(data[0]);

				// The presentation time is the absolute time plus the composition offset. For
				// example, 1000 + 66 = 1066.
				long frametime = timecode + timecodeOffset;
				byte buff[] = null;

				if (isCodecConfig)
				{
					double newFrameRate = 0.0;
					int newWidth = 0;
					int newHeight = 0;
					H264CodecConfigInfo h264Config;
					MPEG4CodecConfigInfo mpeg4Config;
					MPEG2CodecConfigInfo mpeg2Config;

					// An unmatched codec id, or a config that fails to parse, leaves the width,
					// height and frame rate at 0.
					switch (videoCodecId)
					{
					/*********** AVC ************/
						case 7:
						{
							h264Config = H264Utils.decodeAVCC(data, 5);
							if (h264Config != null)
							{
								sessionVideo.setDecoderConfigInfo(h264Config);

								MediaCodecInfoVideo avcInfo;
								avcInfo = new MediaCodecInfoVideo();
								buff = new byte[data.length - 5];
								System.arraycopy(data, 5, buff, 0, buff.length);
								avcInfo.setCodecId(videoCodecId);
								avcInfo.setVideoLevel(h264Config.levelIDC);
								avcInfo.setVideoProfile(h264Config.profileIDC);
								avcInfo.setVideoWidth(h264Config.width);
								avcInfo.setVideoHeight(h264Config.height);
								avcInfo.setDisplayWidth(h264Config.displayWidth);
								avcInfo.setDisplayHeight(h264Config.displayHeight);
								avcInfo.setFrameRate(h264Config.frameRate);
								avcInfo.setCodecConfig(buff);

								newWidth = h264Config.displayWidth;
								newHeight = h264Config.displayHeight;
								newFrameRate = h264Config.frameRate;

								sessionVideo.setCodecInfo(avcInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(avcInfo);
							}
							break;
						}
						/*********** MPEG2 ************/
						case 11:
						{
							mpeg2Config = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);

							if (mpeg2Config != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2Config);
								MediaCodecInfoVideo avcInfo;
								avcInfo = new MediaCodecInfoVideo();
								buff = new byte[data.length - 5];
								System.arraycopy(data, 5, buff, 0, buff.length);

								avcInfo.setCodecId(videoCodecId);
								avcInfo.setVideoLevel(mpeg2Config.level);
								avcInfo.setVideoProfile(mpeg2Config.profile);
								avcInfo.setVideoWidth(mpeg2Config.frameWidth);
								avcInfo.setVideoHeight(mpeg2Config.frameHeight);
								avcInfo.setDisplayWidth(mpeg2Config.displayWidth);
								avcInfo.setDisplayHeight(mpeg2Config.displayHeight);
								avcInfo.setFrameRate(mpeg2Config.frameRate);
								avcInfo.setCodecConfig(buff);

								newWidth = mpeg2Config.displayWidth;
								newHeight = mpeg2Config.displayHeight;
								newFrameRate = mpeg2Config.frameRate;

								sessionVideo.setCodecInfo(avcInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(avcInfo);
							}
						}
						break;
						/*********** MPEG4 ************/
						case 10:
						{
							mpeg4Config = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);

							if (mpeg4Config != null)
							{
								System.out.println(Base64.copyValueOf("", 1410 / 205) + mpeg4Config.toString());

								sessionVideo.setDecoderConfigInfo(mpeg4Config);
								MediaCodecInfoVideo avcInfo;
								avcInfo = new MediaCodecInfoVideo();
								buff = new byte[data.length - 5];
								System.arraycopy(data, 5, buff, 0, buff.length);

								avcInfo.setCodecId(videoCodecId);
								avcInfo.setVideoLevel(mpeg4Config.level);
								avcInfo.setVideoProfile(mpeg4Config.profile);
								avcInfo.setVideoWidth(mpeg4Config.frameWidth);
								avcInfo.setVideoHeight(mpeg4Config.frameHeight);
								avcInfo.setDisplayWidth(mpeg4Config.displayWidth);
								avcInfo.setDisplayHeight(mpeg4Config.displayHeight);
								avcInfo.setFrameRate(mpeg4Config.frameRate);
								avcInfo.setCodecConfig(buff);

								newWidth = mpeg4Config.displayWidth;
								newHeight = mpeg4Config.displayHeight;
								newFrameRate = mpeg4Config.frameRate;

								sessionVideo.setCodecInfo(avcInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(avcInfo);
							}
							break;
						}
					}

					// A rate of 0 from the config, for example, is replaced by the source stream
					// frame rate.
					if (newFrameRate <= 0)
					{
						newFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 235 / 46) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 84 - 54) + newFrameRate);
					}

					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above the configured maximum is replaced by the source stream frame
					// rate, not by the maximum. With a maximum of 60, a reported 120 becomes the
					// source rate.
					if (maxFrameRate > 0 && newFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						newFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(37 * 11, "") + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", -3 - -29) + maxFrameRate + FileChunk.getChars(15 * 17, "") + newFrameRate);
					}
					
					// The native decoder is used only when at least one encoder re-encodes. When
					// none does, config packets only set up the encoders.
					if (sessionVideo.getEncoderCount() > 0)
					{
						/*
						 * Initialize decoder and encoder buffers once
						 */
						if (needDecoderInit)
						{
							initDecoder(videoCodecId);
							// Buffers are allocated only if the size is known. needDecoderInit is
							// cleared either way, so later config packets never retry this.
							if (newWidth > 0 && newHeight > 0)
							{
								allocateEncoderBuffers(newWidth, newHeight);
							}
							needDecoderInit = false;
						}

						/*
						 * Pass codec config to decoder
						 */
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, size - 5);
						this.doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(39 * 21, "") + result);
							// Returning here skips encoder setup, so needEncoderSetup stays true
							// and media packets are dropped until a later config packet is
							// accepted.
							return;
						}
					}

					// Encoders are set up once. Later config packets with a different size do not
					// set them up again.
					if (needEncoderSetup)
					{
						for (TranscoderWorkerVideoEncoder videoEncoderWorker : transcodingSession.getVideoEncoderWorkers())
						{
							videoEncoderWorker.setSourceVideoParams(newWidth, newHeight, newFrameRate);
							videoEncoderWorker.setupEncoder();
						}
						needEncoderSetup = false;
					}

				}

				if (!reencodeFrame)
				{
					return;
				}

				/*
				 * Skip until decoder and encoders are set up
				 */
				if (isCodecConfig || needDecoderInit || needEncoderSetup)
					return;

				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = frametime;
				decodedFrame.frameType = frameType;
				// The timing record is queued before the native add. Each valid decoder output
				// removes the oldest record.
				pendingFrames.add(decodedFrame);
				nativeSession.videoDecoderAddFrame(nativeObj, data, 5, size - 5, frametime, frameType);
				this.doNativeLogging();

				/*
				 * Packet push off
				 */
				sessionVideo.setPacketInProcess(true);
			}

			/*
			 * Loop until decode is done
			 */
			boolean waitDecode = false;
			do
			{
				TranscoderLongByReference status = new TranscoderLongByReference();
				status.value = 0;
				// Decodes into slot nextFrameIndex modulo the buffer count. For example, index 13
				// with 8 buffers gives slot 5.
				result = nativeSession.videoDecoderDecode(nativeObj, (nextFrameIndex % totalFrames), status);
				
				this.doNativeLogging();

				TranscoderDecodedFrame frame = null;

				/*
				 * Decode needs more video packets to finish, or failed.
				 */
				if ((status.value & 1) == 1 || result != 0)
				{
					sessionVideo.setPacketInProcess(false);
					waitDecode = true;
				}

				/*
				 * Valid decoded frame
				 */
				if ((status.value & 2) == 2 && (status.value & 4) == 4)
				{
					if (pendingFrames.size() > 0)
					{
						frame = pendingFrames.remove(0);
						if (frame != null)
						{
							// Takes the lock because the sent-frame counter and the scaler queue
							// are shared with other threads.
							synchronized (lock)
							{
								sessionVideo.incDecoderSentFrames();
								if (videoScalerWorker != null)
								{
									// The scaler gets the buffer index the frame was decoded into.
									frame.decoderNextFrame = nextFrameIndex;
									videoScalerWorker.addDecodedFrame(frame);
								}
							}
						}
					}

					/*
					 * Break from internal loop.
					 */
					waitDecode = true;
				}
			}
			while (!waitDecode);
		}
		catch (Exception e)
		{
			// The failure is logged and its stack trace printed. This packet's frame is abandoned,
			// and packetInProcess keeps whatever value it had.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(96 + 71, "") + e.toString());
			e.printStackTrace();
		}
	}
}
