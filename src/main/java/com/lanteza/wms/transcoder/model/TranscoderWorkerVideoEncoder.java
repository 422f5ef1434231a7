/*
 * Runs one video output of a live transcoding session. It sets up a native encoder for the
 * destination, encodes queued decoded frames, and publishes the results. Producers call
 * addEncoderFrame, addPassThroughPacket or addSorterPacket, which append to one queue under the
 * session-video lock and call runIfNeeded. run drains that queue in bounded batches. Each encoded
 * packet gets an FLV-style video header and goes either to the session's packet sorter or straight
 * to the destination publisher. Call order is init, then setSourceVideoParams, then setupEncoder,
 * because setupEncoder reads the decoder frame rate stored by setSourceVideoParams.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Key for the session destination, the encode stats and the packet sorter, and the name shown
	 * in every log line.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private TranscoderVideoFrameSize frameSize = null;
	
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Slot of this destination's frame size among the session's encoder buffers; stays -1 until
	 * setupEncoder finds a frame size holder, and overlays and frame grabs address the buffer by
	 * it.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Handle the native session returns from videoEncoderAdd; stays -1 if setup stops before that
	 * call succeeds.
	 */
	private long encoderId = -1;
	/**
	 * Passed unchanged as the last argument of videoEncoderSetDefaults together with the numeric
	 * profile id.
	 */
	private long encoderDefaultsValue = 0;
	private long profileId = 0;
	
	/**
	 * FIFO of pending work guarded by this.lock; each holder carries a decoded frame, a
	 * pass-through packet or a sorter holder, and run removes from the head.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private int codec = -1;
	
	/**
	 * Stays true until a codec config has been sent successfully; while true, run sends no encoded
	 * frames.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Skip count from the destination config; run adds the session's own skip count to it.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	/**
	 * Timecode of the last H.264 frame sent, -1 before the first one.
	 */
	private long lastTimecode = -1;
	
	/**
	 * When false, run marks every keyFrameInterval-th frame itself through the encode flags,
	 * counting with frameCounter.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private long frameCounter = 0;

	/**
	 * Reads destination, session and encode objects by destination name and copies the destination
	 * settings. This must run before any other method, since every other method uses these fields.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination) 
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = videoDestination.getDestination().getName();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);

		// The lock comes from the session video, so this worker's queue and the session-video
		// state are guarded by the same monitor.
		this.lock = this.sessionVideo.getLock();
		
		// Pass-through outputs register no frame size. setupEncoder then skips native setup, and
		// sendVP8CodecConfig would find no frame size to read.
		this.passThrough = videoDestination.isPassTrough();
		if (this.passThrough == false)
		{
			this.frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc());
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}
		
		this.videoDestination = videoDestination;
		
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		
		this.profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		this.codec = videoDestination.getCodec();

		this.skipFrameCount = videoDestination.getSkipFrameCount();
		
		this.sessionVideoEncode = this.sessionVideo.getEncode(this.destinationName);
		
		this.keyFrameIntervalFollowSource = videoDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}	

	/**
	 * Stores the source dimensions and frame rate on the shared session video. setupEncoder later
	 * passes that frame rate to videoEncoderSetFrameRate and to the encode stats.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder in a fixed order: buffer crop or source rectangle, add encoder,
	 * defaults, frame rate, bitrate, frame size, key frame follow, GPU id, optional parameters,
	 * then initialize. A nonzero result from any required step logs the destination and codec and
	 * returns, which leaves the encoder uninitialized. Failures while applying or reading optional
	 * parameters are only logged. Any exception is caught and logged with the last result code.
	 */
	public void setupEncoder()
	{
		long res = 0;

		try
		{
			if (this.videoDestination.isPassTrough() == false)
			{				
				// Looks up the frame size registered in init. Without a holder there is no buffer
				// slot, so setup stops before any native call.
				TranscoderVideoFrameSizeHolder videoFrameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
				if (videoFrameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 23 * 29)+this.destinationName+FileChunk.getChars(41 * 21, "")+this.frameSize.toString());
					return;
				}
				this.encoderFrameIndex = videoFrameSizeHolder.getFrameIndex();

				int crop[] = this.videoDestination.getCrop();
				int srcRect[] = this.videoDestination.getSrcRect();
				// Crop wins when both crop and source rect are set. The first four ints are
				// widened to longs for the native call.
				if (crop != null)
				{
					long cropParams[] = new long[4];
					for(int i=0; i < 4; i++)
						cropParams[i] = crop[i];
					this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.encoderFrameIndex, cropParams);
				}
				else if (srcRect != null)
				{
					long srcRectParams[] = new long[4];
					for(int i=0; i < 4; i++)
						srcRectParams[i] = srcRect[i];
					this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.encoderFrameIndex, srcRectParams);
				}
	
				// videoEncoderAdd returns only a status code; the new encoder id comes back
				// through this by-reference holder.
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				res = this.nativeSession.videoEncoderAdd(this.nativeObj, this.videoDestination.getCodec(), this.videoDestination.getImplementation(), encoderIdRef);
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 58 - -45) + this.destinationName + Base64.copyValueOf("", 441 / 116) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()));
					return;
				}
	
				this.encoderId = encoderIdRef.value;
				
				this.transcodingSession.addLogContextMap(Base64.copyValueOf("", 696 / 155)+this.encoderId, this.destinationName);
				
				this.doNativeLogging();
	
				// Defaults are applied before the explicit frame rate, bitrate and size calls, so
				// those later calls set their values on top of the defaults.
				res = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderId, this.profileId, this.encoderDefaultsValue);
				
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 932 / 196)+this.destinationName+Base64.copyValueOf("", 15 * 41) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.getChars(-41 - 60, "") + res);
					return;
				}
	
				res = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderId, this.sessionVideo.getDecoderFrameRate());
				
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(19 + 32, "")+this.destinationName+FileChunk.getChars(63 - 59, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.copyValueOf("", 31 * 7) + res);
					return;
				}
				
				res = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderId, this.videoDestination.getBitrate());
	
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 57 * 51)+this.destinationName+FileChunk.getChars(27 * 63, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.copyValueOf("", 363 / 107) + res);
					return;
				}
	
				res = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderId, videoFrameSizeHolder.getActualWidth(), videoFrameSizeHolder.getActualHeight());
				
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -71 + 80)+this.destinationName+Base64.copyValueOf("", 21 * 39) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.getChars(13 * 31, "") + res);
					return;
				}
	
				// Passes 1 when key frames should follow the source, 0 otherwise.
				res = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderId, this.videoDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
	
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 108 - 67)+this.destinationName+Base64.copyValueOf("", 17 * 9) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.copyValueOf("", 815 / 227) + res);
					return;
				}
	
				res = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderId, this.videoDestination.getGPUID());
				
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(21 * 9, "")+this.destinationName+Base64.copyValueOf("", 63 * 7)+ FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.copyValueOf("", 23 * 41) + res);
					return;
				}
	
				// apply encoding parameters array if set
				Map<String, String> encodingParameters = this.videoDestination.getEncodingParameters();
				// Configured name/value pairs are resolved against the encoder implementation. A
				// failure here is logged but does not abort setup.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, this.videoDestination.getImplementation());
					if (paramList != null && paramList.size() > 0)
					{
						TranscoderNativeParameterValue transcoderNativeParameters[] = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
						res = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderId, transcoderNativeParameters);
						
						this.doNativeLogging();
	
						if (res != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 101 - 40)+this.destinationName+FileChunk.getChars(23 * 13, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.getChars(3 * 19, "") + res);
						}
					}
				}
	
				// if requested log parameters
				if (this.videoDestination.isLogEncodingParameters())
				{
					// Fetches the parameter descriptions for this implementation and asks the
					// native encoder to fill in their current values.
					List<TranscoderNativeParameterHolder> paramList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.videoDestination.getImplementation(), true);
					if (paramList != null && paramList.size() > 0)
					{
						// Each element is a TranscoderNativeParameterHolder stored in a
						// value-typed array, which is why the loop below casts each element back
						// to read its description and name.
						TranscoderNativeParameterValue transcoderNativeParameters[] = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
						res = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderId, transcoderNativeParameters);
						
						this.doNativeLogging();
	
						if (res != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 53 - 51)+this.destinationName+Base64.copyValueOf("", 46 - 45) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.getChars(33 * 29, "") + res);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(FileChunk.getChars(61 * 57, "")+this.destinationName+FileChunk.getChars(459 / 77, ""));
							for(int i=0;i < transcoderNativeParameters.length;i++)
							{
								TranscoderNativeParameterHolder transcoderParam = (TranscoderNativeParameterHolder)transcoderNativeParameters[i];
								logger.info(FileChunk.getChars(127 / 32, "")+transcoderParam.dataTypeToString()+FileChunk.getChars(59 * 55, "")+transcoderParam.getDescription());
								logger.info(transcoderParam.getGroupName()+""+transcoderParam.getVariableName()+FileChunk.getChars(456 / 80, "")+transcoderParam.valueToString());
							}
						}
					}
				}
	
				// Initialization is the last native step, so every setting above is in place
				// before the encoder starts.
				res = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderId);
				
				this.doNativeLogging();
	
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1231 / 182, "")+this.destinationName+FileChunk.getChars(42 - 13, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.copyValueOf("", 25 * 27) + res);
					return;
				}
			
				// Takes the session-video lock before the encode object's own lock, then records
				// the actual output size and the decoder frame rate as the encoder's stats.
				synchronized (this.lock) 
				{
					TranscoderSessionVideoEncode videoEncode = this.sessionVideo.getEncode(this.destinationName);
					if (videoEncode != null)
					{
						synchronized (videoEncode.getLock())
						{
							videoEncode.setEncoderWidth((int)videoFrameSizeHolder.getActualWidth());
							videoEncode.setEncoderHeight((int)videoFrameSizeHolder.getActualHeight());
							videoEncode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(81 - 80, "")+this.destinationName+Base64.copyValueOf("", -11 - -7) + res);
		}
		finally
		{
			// setup is reported as done even when the encoder could not be created
			this.sessionVideoEncode.setSetup(true);
			this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
		}
	}
	
	/**
	 * Builds a single log line with destination, bitrate and, when codec info is set, the codec,
	 * profile, level, coded and display sizes and frame rate.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = this.sessionVideoEncode.getCodecInfo();
		
		StringBuffer logstr = new StringBuffer();
		logstr.append(FileChunk.getChars(407 / 117, "")+this.destinationName+FileChunk.getChars(18 + 15, ""));
		logstr.append(FileChunk.getChars(1406 / 250, "")+this.videoDestination.getBitrate()+Base64.copyValueOf("", -38 - 25));
		if (videoCodecInfo != null)
		{
			logstr.append(FileChunk.getChars(112 + 109, "")+FLVUtils.videoCodecToString(videoCodecInfo.getCodecId())+FileChunk.getChars(230 / 58, ""));
			logstr.append(Base64.copyValueOf("", 23 + 35)+videoCodecInfo.getVideoProfile()+FileChunk.getChars(915 / 137, ""));
			logstr.append(Base64.copyValueOf("", 1277 / 235)+videoCodecInfo.getVideoLevel()+Base64.copyValueOf("", -19 - 61));
			logstr.append(Base64.copyValueOf("", 84 - 32)+videoCodecInfo.getVideoWidth()+""+videoCodecInfo.getVideoHeight()+Base64.copyValueOf("", -2 - -49));
			logstr.append(FileChunk.getChars(-17 - 58, "")+videoCodecInfo.getDisplayWidth()+""+videoCodecInfo.getDisplayHeight()+Base64.copyValueOf("", 13 * 35));
			logstr.append(Base64.copyValueOf("", 45 * 61)+videoCodecInfo.getFrameRate());
		}
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+logstr+"", null, FileChunk.getChars(112 + 104, ""), "", 200, this.liveStreamTranscoder.getStreamName());
		
		// Sets the destination's log-stop flag after the codec info line has been logged.
		this.videoDestination.setLogStop(true);
	}

	/**
	 * Queues a holder for run to publish through sendSorterHolder. It is appended under the lock
	 * so it keeps its order with frames and packets from the other add methods.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder) 
	{
		synchronized (this.lock)
		{
			this.encodeFrames.add(new TranscoderEncodeFrameHolder(packetSorterHolder));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Queues an unmodified source packet; run forwards it with sendPassThroughPacket in queue
	 * order.
	 */
	public void addPassThroughPacket(AMFPacket streamPacket)
	{
		synchronized (this.lock)
		{
			this.encodeFrames.add(new TranscoderEncodeFrameHolder(streamPacket));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding. run always reports its buffer slot back to the scaler,
	 * whether the frame was encoded or skipped.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame) 
	{
		synchronized (this.lock)
		{
			this.encodeFrames.add(new TranscoderEncodeFrameHolder(encoderFrame));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Reports no work while inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting() 
	{
		synchronized (this.lock) 
		{
			if (this.active == false)
				return false;
			
			return this.encodeFrames.size() > 0;
		}
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	/**
	 * Changes only the stored name. The session destination and encode objects found by name in
	 * init stay the same.
	 */
	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Wraps an encoded H.264 frame in a 5-byte header and sends it. Returns true once a nonempty
	 * buffer has gone through the send step, even if that step threw and was logged. Returns false
	 * for an empty buffer or an outer exception.
	 */
	@SuppressWarnings("unused")
	public boolean sendH264Frame(TranscoderPacket encodedFrame)
	{
		boolean result = false;
		
		try 
		{
			if (encodedFrame.buffer != null && encodedFrame.len > 0)
			{
				int compositionTime = 0;
				if (this.lastTimecode >= 0)
				{
					long delta = encodedFrame.timecode - this.lastTimecode;
				}
				// Composition time stays 0, so bytes 2 to 4 of the header are always zero.
				this.lastTimecode = encodedFrame.timecode;
				
				byte videoPacketHeader[] = new byte[5];
				// Addition binds tighter than the mask, so byte 0 is (codec + frameType*16) &
				// 0xFF. For codec 7 and frame type 1 this gives 7 + 16 = 23 (0x17).
				videoPacketHeader[0] = (byte)(this.codec + (encodedFrame.frameType << 4) & 0xFF);
				videoPacketHeader[1] = 1; // PACKET TYPE
				// The 24-bit composition time is written big-endian, high byte first.
				videoPacketHeader[2] = (byte)((compositionTime >> 16) & 0xFF);
				videoPacketHeader[3] = (byte)((compositionTime >> 8) & 0xFF);
				videoPacketHeader[4] = (byte)((compositionTime) & 0xFF);
				
				try
				{
					// send to video packet sorter if one is available
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					// If the session has a packet sorter, the header and payload go in as two
					// fragments under this destination's name with the frame timecode, and nothing
					// is published here.
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, encodedFrame.timecode);
						packetSorterHolder.addFragment(videoPacketHeader, 0, videoPacketHeader.length);
						packetSorterHolder.addFragment(encodedFrame.buffer, 0, (int)encodedFrame.len);
						packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						
						// Holding the destination lock keeps the startVideoData call and the
						// incremental appends for one packet together against other writers that
						// take this lock.
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// Declared length is header plus payload; a 1000-byte frame
								// becomes 5 + 1000 = 1005.
								long packetLen = videoPacketHeader.length+encodedFrame.len;
								publisher.startVideoData((int)packetLen, encodedFrame.timecode);
								publisher.addVideoDataInc(videoPacketHeader, 0, videoPacketHeader.length);
								publisher.addVideoDataInc(encodedFrame.buffer, 0, (int)encodedFrame.len);
							}
						}
					}
				}
				catch(Exception e) 
				{
					// A send failure is only logged; result is still set to true below.
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(204 / 57, "")+this.destinationName+FileChunk.getChars(21 * 51, "")+e.toString());
				}
				
				result = true;
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(7 * 11, "")+this.destinationName+FileChunk.getChars(856 / 129, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Same sending path as sendH264Frame, but VP8 frames carry a one-byte header and no
	 * composition time.
	 */
	public boolean sendVP8Frame(TranscoderPacket encodedFrame)
	{
		boolean result = false;
		
		try 
		{
			if (encodedFrame.buffer != null && encodedFrame.len > 0)
			{
				byte videoPacketHeader[] = new byte[1];
				// The high nibble is the frame type and the low nibble is fixed at 8. Frame type 1
				// gives 16 | 8 = 24 (0x18).
				videoPacketHeader[0] = (byte)((encodedFrame.frameType << 4) | 8);
	
				try
				{
					// send to video packet sorter if one is available
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, encodedFrame.timecode);
						packetSorterHolder.addFragment(videoPacketHeader, 0, videoPacketHeader.length);
						packetSorterHolder.addFragment(encodedFrame.buffer, 0, (int)encodedFrame.len);
						packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								long packetLen = videoPacketHeader.length + encodedFrame.len;
								publisher.startVideoData((int)packetLen, encodedFrame.timecode);
								publisher.addVideoDataInc(videoPacketHeader, 0, videoPacketHeader.length);
								publisher.addVideoDataInc(encodedFrame.buffer, 0, (int)encodedFrame.len);
							}
						}
					}
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-53 - 50, "")+this.destinationName+Base64.copyValueOf("", 774 / 144)+e.toString());
				}				
				
				result = true;
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(80 - 45, "")+this.destinationName+FileChunk.getChars(15 - -20, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Forwards a source packet's bytes unchanged, with its absolute timecode. The result is false
	 * only if an exception escapes.
	 */
	public boolean sendPassThroughPacket(AMFPacket streamPacket)
	{
		boolean result = false;
		
		try 
		{
			// send to video packet sorter if one is available
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// The whole packet is a single fragment because it already carries its own video
				// header.
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, streamPacket.getAbsTimecode());
				packetSorterHolder.addFragment(streamPacket.getData(), 0, streamPacket.getSize());
				packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						// One addVideoData call sends the whole packet, unlike the
						// start-and-append sequence used for encoded frames.
						publisher.addVideoData(streamPacket.getData(), 0, streamPacket.getSize(), streamPacket.getAbsTimecode());
					}
				}
			}
			result = true;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 7 + 2)+this.destinationName+Base64.copyValueOf("", 61 * 57)+e.toString());
		}
		return result;
	}
	
	/**
	 * Sends no bytes. It builds codec info from the registered frame size, with display size equal
	 * to coded size, stores and announces it, and logs it. The caller treats a true result as the
	 * codec config being sent.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket encodedFrame)
	{
		boolean result = false;
		
		try 
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			
			// Reads the holder again instead of caching it from setup; a null holder throws, which
			// is caught and gives false.
			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
			
			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int)videoFrameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int)videoFrameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int)videoFrameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int)videoFrameSizeHolder.getActualHeight());
			
			this.sessionVideoEncode.setCodecInfo(videoCodecInfo);
			this.sessionDestination.updateEncodeCodecInfoVideo(encodedFrame.timecode, videoCodecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, videoCodecInfo);
			
			logCodecInfo();
			
			result = true;
		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(31 * 9, "")+this.destinationName+FileChunk.getChars(15 * 63, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Pulls the codec config out of the first encoded frame, converts it to an AVCC record, and
	 * decodes that record for profile, level, sizes and frame rate. It then stores, announces and
	 * logs the codec info and sends the AVCC record as a packet. The result is true only when
	 * extraction, conversion and decoding all return non-null.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket encodedFrame)
	{
		boolean result = false;
		
		try 
		{
			if (encodedFrame.buffer != null && encodedFrame.len > 0)
			{
			    // Returns null when the frame holds no codec config. The result then stays false,
			    // and run tries again with the next encoded frame.
			    RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(encodedFrame.buffer, 0, (int)encodedFrame.len);
			    if (codecConfigInfo != null)
			    {
			    	byte avccBuffer[] = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
			    	if (avccBuffer != null)
			    	{
				    	// Decoding the AVCC record just built yields the profile, level and
				    	// dimensions that the stats and log show.
				    	H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(avccBuffer, 0);
				    	if (h264CodecConfig != null)
				    	{
			    			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			    			
			    			videoCodecInfo.setCodecId(7);
			    			videoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
			    			videoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
			    			videoCodecInfo.setVideoWidth(h264CodecConfig.width);
			    			videoCodecInfo.setVideoHeight(h264CodecConfig.height);
			    			videoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
			    			videoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
			    			videoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
			    			videoCodecInfo.setCodecConfig(avccBuffer);
			    			
			    			this.sessionVideoEncode.setCodecInfo(videoCodecInfo);
			    			this.sessionDestination.updateEncodeCodecInfoVideo(encodedFrame.timecode, videoCodecInfo);
			    			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, videoCodecInfo);
			    			
			    			logCodecInfo();
			    			
			    			int compositionTime = 0;
			    			byte videoPacketHeader[] = new byte[5];
			    			// Frame type is fixed at 1, so for codec 7 the first byte is 7 + 16 =
			    			// 23 (0x17).
			    			videoPacketHeader[0] = (byte)((codec + (1 << 4)) & 0xFF);
			    			// Packet type 0 marks this as the codec configuration record; encoded
			    			// frames use 1.
			    			videoPacketHeader[1] = 0; // PACKET TYPE
			    			videoPacketHeader[2] = (byte)((compositionTime >> 16) & 0xFF);
			    			videoPacketHeader[3] = (byte)((compositionTime >> 8) & 0xFF);
			    			videoPacketHeader[4] = (byte)((compositionTime) & 0xFF);
			    			
			    			try
			    			{
			    				// send to video packet sorter if one is available
			    				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			    				if (packetSorter != null)
			    				{
			    					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, encodedFrame.timecode);
			    					packetSorterHolder.addFragment(videoPacketHeader, 0, videoPacketHeader.length);
			    					packetSorterHolder.addFragment(avccBuffer, 0, avccBuffer.length);
			    					packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
			    				}
			    				else
			    				{
			    					synchronized(this.sessionDestination.getLock())
			    					{ 
			    						Publisher publisher = this.sessionDestination.getPublisher();
			    						if (publisher != null)
			    						{
			    							// For example, a 40-byte AVCC record gives a declared
			    							// packet length of 5 + 40 = 45.
			    							long packetLen = videoPacketHeader.length + avccBuffer.length;
			    							publisher.startVideoData((int)packetLen, encodedFrame.timecode);
			    							publisher.addVideoDataInc(videoPacketHeader, 0, videoPacketHeader.length);
			    							publisher.addVideoDataInc(avccBuffer, 0, avccBuffer.length);
			    						}
			    					}
			    				}
			    			}
			    			catch(Exception e) 
			    			{
			    				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 61 * 55)+this.destinationName+Base64.copyValueOf("", 284 / 56)+e.toString());
			    			}
			    			
			    			// Returns true even if sending the config packet threw, because that
			    			// inner failure is only logged.
			    			result = true;
				    	}
			    	}
			    }
			}
		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(17 + 116, "")+this.destinationName+FileChunk.getChars(-11 - -33, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Sets the publish codec id on the publisher's stream. run calls it before every codec config
	 * attempt, so it repeats until a config send succeeds.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}
	
	/**
	 * Publishes each fragment of a sorter holder in list order as one video packet with the
	 * holder's timecode. It runs under the destination lock so the fragments go out as one packet.
	 * If there is no publisher, nothing is sent and the result is still true.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean result = false;
		
		try
		{
			synchronized(this.sessionDestination.getLock())
			{ 
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The declared length is whatever fragmentList.size() reports, and it is
					// passed unchanged.
					publisher.startVideoData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					for(RTPPacketFragment fragment : packetSorterHolder.fragmentList.getFragments())
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(306 / 96, "")+this.destinationName+FileChunk.getChars(44 - 26, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Drains the queue one holder per loop pass. Each holder's frame is encoded and published, and
	 * its pass-through packet or sorter holder is sent. An exception in one pass is logged and
	 * printed, and the loop goes on with the next holder.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public void run() 
	{
    	int runCnt = 0;
		
    	while (true)
    	{
    		try			
    		{
    			boolean abortRun = false;
	    		TranscoderEncodeFrameHolder nextDecodedFrame = null;
	    		synchronized (this.lock) 
	    		{
	    			// runCnt is checked before it is incremented, so one run takes up to
	    			// maxCycleCount + 1 holders. With maxCycleCount 3, holders are taken at runCnt
	    			// 0, 1, 2 and 3.
	    			if (this.active == false || runCnt > this.maxCycleCount || this.encodeFrames.size() <= 0)
	    				abortRun = true;
	    			else
	    			{
	    				nextDecodedFrame = this.encodeFrames.remove(0);
	        			runCnt ++;
	    			}
	    		
	    			if (abortRun)
	    			{
	        			// isRunning is cleared and runIfNeeded is called inside the same lock that
	        			// guards the queue, before the loop exits.
	        			this.isRunning = false;
	        			this.runIfNeeded();
	        			break;
	    			}
	    		}
	    		
	    		
	    		// The frame part and the packet parts are checked separately, so one holder can
	    		// carry any mix of them.
	    		if (nextDecodedFrame.encoderNextFrame != null)
    			{
	        		boolean processFrame = true;
	        		
	    			int videoSkipCount = 0;
	    			int framesSkipped = 0;
	    			boolean dropAllButKeyFrames = false;
	    			synchronized(this.lock)
	    			{
	        			// Skip settings are read fresh for every frame, so changes to the session
	        			// encode settings take effect on the next frame.
	        			videoSkipCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
	        			dropAllButKeyFrames = this.sessionVideoEncode.isKeyFramesOnly();
	        			framesSkipped = this.sessionVideoEncode.getFramesSkipped();
	        			
		    			// In key-frames-only mode every non-key frame is dropped and the skip
		    			// counter stays at zero.
		    			if (dropAllButKeyFrames)
		    			{
			    			if (nextDecodedFrame.encoderNextFrame.frameType != FLVUtils.FLV_KFRAME)
		    				{
		    					processFrame = false;
			    			}
		    				framesSkipped = 0;
		    			}
		    			else if (videoSkipCount > 0)
		    			{
		    				// Key frames are never skipped. With a skip count of 2, non-key frames
		    				// go skip, skip, encode, and then the pattern repeats; a key frame
		    				// resets the counter to 0 at any point.
		    				if (nextDecodedFrame.encoderNextFrame.frameType != FLVUtils.FLV_KFRAME && framesSkipped < videoSkipCount)
		    				{
		    					processFrame = false;
		    					framesSkipped++;
		    				}
		    				else
		    				{
		    					framesSkipped = 0;
		    				}
		    			}
		    			else
		    			{
		    				framesSkipped = 0;
		    			}
	        			
		    			// The counter lives on the session encode object, so the skip pattern
		    			// carries over from one run to the next.
		    			this.sessionVideoEncode.setFramesSkipped(framesSkipped);
	    			}
		    		if (processFrame)
				    {
			    		// encode
			    		try
			    		{
			    			List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
			    			long flags = 0;
			    			// Frames at counter 0, 60, 120 and so on (with interval 60) get flag 1
			    			// and all others flag 2. When following the source, flags stay 0.
			    			if (this.keyFrameIntervalFollowSource == false)
			    			{
			    				if ((this.frameCounter % this.keyFrameInterval) == 0)
			    					flags = 1L;
			    				else
			    					flags = 2L;
			    			}	
			    			
			    			this.frameCounter++;
			    			
			    			// Overlays are consumed: a null entry clears that overlay slot.
			    			// Disabled overlays and overlays without image bytes are skipped, and
			    			// since the map was already cleared they are not queued again here.
			    			if (this.videoDestination.isOverlayAvailable())
			    			{
			    				Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = this.videoDestination.getAndClearPendingOverlays();
			    				Set<Integer> keys = pendingOverlays.keySet();
			    				for(int key : keys)
			    				{
			    					TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(key);
			    					if (overlayFrame == null)
			    					{
			    		        		this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, key, null);
			    					}
			    					else
			    					{
				    					if (overlayFrame.isEnabled() == false)
				    						continue;
				    					
				    					overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
				    					
				    					TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
				    					if (videoFrame.bytes == null)
				    						continue;
				    					
				    					this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, key, videoFrame);
			    					}
			    				}
			    			}
			    			
			    			// The frame number is reduced modulo the total encoder frames to pick
			    			// a buffer slot; frame 10 with 4 slots uses slot 2. A nonzero result
			    			// is logged, and encoded frames are still collected below.
			    			long res = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderId, nextDecodedFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, flags);
			    			
			    			this.doNativeLogging();
			    			
			    			if (res != 0)
			    			{
			    				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.copyValueOf("", 12 + 12)+this.destinationName+Base64.copyValueOf("", 98 + 121)+res);
			    			}
			    			
			    			// Collects whatever packets the encoder has ready. This can be none or
			    			// several per input frame, so output is not paired one-to-one with
			    			// input.
			    			res = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderId, encodedFrames);
			    			
			    			this.doNativeLogging();
			    			
			    			if (res != 0)
			    			{
			    				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.copyValueOf("", -32 - -38)+this.destinationName+Base64.copyValueOf("", 93 - 7)+res);
			    			}
			    			
			    			// Each pending grab copies the same buffer slot at the requested size
			    			// into a new frame. Only grabs that got bytes are handed to the
			    			// virtual host's handler thread pool.
			    			if (this.videoDestination.isFrameGrabAvailable())
			    			{
			    				List<TranscoderFrameGrabHolder> frameGrabHolders = this.videoDestination.getAndClearPendingFrameGrabs();
			    				for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabHolders)
			    				{
			    					TranscoderNativeVideoFrame frameGrabVideoFrame = new TranscoderNativeVideoFrame();
			    					frameGrabVideoFrame.setWidth(frameGrabHolder.width);
			    					frameGrabVideoFrame.setHeight(frameGrabHolder.height);
			    	        		this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, nextDecodedFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, frameGrabVideoFrame);

			    	        		if (frameGrabVideoFrame.bytes != null)
			    	        		{
					    	        	// prepare frame grab runner
				    					TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, frameGrabVideoFrame);
						    	        // put in queue
				    					this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
			    	        		}				    					
			    				}
			    			}
			    			
			    			// The first packet that sends a codec config is also sent as a frame.
			    			// If the config fails, that packet is dropped and the next one tries
			    			// again.
			    			for(TranscoderPacket encodedFrame : encodedFrames)
			    			{
		    					// For codecs other than 7 and 8 the flag is cleared without
		    					// sending a config.
		    					if (this.needCodecConfig)		    					
		    					{
			    					this.setPublishCodec(this.codec); 
			    					
			    					switch (this.codec)
			    					{
				    					case 7: 
				    					{
				    						if (sendH264CodecConfig(encodedFrame))
				    							this.needCodecConfig = false;
				    						break;
				    					}
				    					case 8: 
				    					{
				    						if (sendVP8CodecConfig(encodedFrame))
				    							this.needCodecConfig = false;
				    						break;
				    					}
				    					default:
				    					{
				    						this.needCodecConfig = false;
				    						break;
				    					}
			    					}
		    					} 
			    				
		    					// The switch has no default, so encoded packets for codecs other
		    					// than 7 and 8 are never sent.
		    					if (this.needCodecConfig == false)
		    					{
			    					switch (this.codec)
			    					{
				    					case 7: 
				    					{
				    						sendH264Frame(encodedFrame);
				    						break;
				    					}
				    					case 8: 
				    					{
				    						sendVP8Frame(encodedFrame);
				    						break;
				    					}
			    					}
			    				}
			    			}
			    		}
			    		catch (Exception e1)
			    		{
			    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 106 + 120)+this.destinationName+Base64.copyValueOf("", 23 * 19)+e1.toString());
			    		}
	    			}
					// Runs after the encode attempt whether the frame was encoded, skipped or
					// failed with a caught exception, so the scaler always gets the slot back.
					this.videoScaler.markEncoderFrameDone(nextDecodedFrame.encoderNextFrame.encoderNextFrame);
    			}
	    		
	    		// Pass-through packets and sorter holders go out in the same queue order as
	    		// encoded frames.
	    		if (nextDecodedFrame.packet != null)
	    		{
	    			this.sendPassThroughPacket(nextDecodedFrame.packet);
	    		}
	    		if (nextDecodedFrame.sorterHolder != null)
	    		{
	    			this.sendSorterHolder(nextDecodedFrame.sorterHolder);
	    		}
	    		
	    		// Called after every holder, including those that sent nothing.
	    		this.sessionDestination.sendOnMetadataUpdate();
    		}
    		catch (Exception e) 
    		{
    			// The loop does not exit on an exception; it continues with the next queued
    			// holder.
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(16 - -31, "")+e.toString());
    			e.printStackTrace();
    		}
    	}
	}
}
