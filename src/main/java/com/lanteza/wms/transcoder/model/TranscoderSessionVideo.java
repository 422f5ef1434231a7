/*
 * Runs a decode, scale and encode pipeline under one lock. Source packets queue up for the
 * decoder, which may start a frame only while the decoder ring has a free buffer. Decoded frames
 * queue up for the scaler, which may hand a frame on only while the encoder ring has a free
 * buffer. Each ring is a pair of ever-growing counters, sent and current, and their difference is
 * the number of buffers in use, capped by the ring's total. The encoder ring also keeps a
 * per-frame count of the encoders still using it and frees buffers strictly in order.
 * isDecoderWorkWaiting and isScalerWorkWaiting combine queue and ring state to tell each worker
 * whether it has anything to do.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video state shared by the decoder, the scaler and the encoders of a transcoding session: the queue of
 * source packets, the decoder's ring of frame buffers (a frame is sent when decoded and current again when the
 * scaler has handed it on), the decoded frames waiting for the scaler, the encoders' ring of frame buffers (a
 * frame stays in use until every encoder it went to is done with it), the frame sizes the encoders share and
 * each destination's encode state.
 */
public class TranscoderSessionVideo
{
	/**
	 * Guards the queues, both rings' counters, the frame counters, the frame sizes and the encodes
	 * map. Several flags, totals and counts below are read and written without it.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderFilter = 0;

	/**
	 * Starts at 1, so until setDecoderTotalFrames is called only one decoded frame can be in
	 * flight.
	 */
	private long decoderTotalFrames = 1;
	/**
	 * decoderSentFrames minus decoderCurrentFrame is the number of decoder buffers in use. Both
	 * counters only grow, and current never passes sent.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Starts at 1, like the decoder ring's total, so only one frame is with the encoders until
	 * setEncoderTotalFrames is called.
	 */
	private long encoderTotalFrames = 1;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	/**
	 * Maps an encoder frame number to how many encoders still use it. A sent frame with no entry
	 * here counts as done.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	/**
	 * Holds one entry per distinct frame size, because addEncoderFrameSize checks for an equal
	 * entry first, so encoders with the same size share one holder.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	public Object getLock()
	{
		return lock;
	}

	// source packets

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			packets.add(packet);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			// Returns null when the queue is empty.
			return packets.poll();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.peek();
		}
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Sets the decoder filter: 0 all frames, 1 key frames only, 255 none. Once frames are left out, decoding
	 * starts again at a key frame.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
			if (decoderFilter != 0)
				waitForKeyFrame = true;
		}
	}

	// decoder ring

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	/**
	 * @return the index of the next free decoder frame buffer, or -1 while all are in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// The returned value is the sent count itself, used as the next frame's number.
			// Example: total 3, sent 5, current 2 gives 3 in use, which is not below 3, so -1;
			// once current reaches 3 it returns 5.
			return (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames) ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			// Keeps current from passing sent, so extra calls cannot free a buffer that was never
			// handed out.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// packetInProcess keeps the decoder busy while a packet is still being worked on after
			// the queue has emptied. In both cases a free ring buffer is also needed.
			return (packets.size() > 0 || packetInProcess) && getDecoderNextFrame() >= 0;
		}
	}

	// scaler queue

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			scalerFrames.add(frame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// getEncoderNextFrame also advances the encoder ring past finished frames, so this
			// check can free buffers as a side effect.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	// encoder ring

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	private void advanceEncoderCurrentFrame()
	{
		// Stops at the first sent frame still in use, so buffers free only in order. Example:
		// frames 4 and 5 are in use and 5 finishes first; current stays at 4 until 4 finishes,
		// then jumps to 6.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(encoderCurrentFrame))
			encoderCurrentFrame++;
	}

	/**
	 * @return the index of the next free encoder frame buffer, or -1 while all are in use
	 */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			advanceEncoderCurrentFrame();
			// Same rule as the decoder ring. Example: total 2, sent 7, current 5 gives -1; after
			// frame 5 is done current becomes 6 and it returns 7.
			return (encoderSentFrames - encoderCurrentFrame < encoderTotalFrames) ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderSentFrames++;
		}
	}

	/**
	 * Marks an encoder frame buffer in use by count encoders.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			// Must be set before incEncoderSentFrames counts the frame, or an advance in between
			// sees no entry and frees the buffer at once. A second put replaces the count.
			encoderFrameCounters.put(frame, count);
		}
	}

	/**
	 * One encoder is done with the frame; the buffer is free when all are.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(frame);
			// A frame that is unknown or already freed is ignored, but the ring still advances.
			if (count != null)
			{
				// Example: a frame sent to 2 encoders goes 2, then 1, and is removed on the second
				// call.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(frame);
				else
					encoderFrameCounters.put(frame, count.intValue() - 1);
			}
			advanceEncoderCurrentFrame();
		}
	}

	/**
	 * All frames handed out are done with (no encoder needs the decoded frames).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Setting current equal to sent in both rings shows every buffer as free at once.
			decoderCurrentFrame = decoderSentFrames;
			encoderFrameCounters.clear();
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	// encoder frame sizes

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	/**
	 * @return the holder shared by the encoders of the same frame size, or null
	 */
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// A holder matches on identity, or on equal width, height, fit mode, fourcc, crop
				// and source rectangle. Arrays.equals treats two null arrays as equal.
				if (size == frameSize || (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode() && size.getFourcc() == frameSize.getFourcc() && Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without the lock; the holders inside are the
			// shared ones.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	// encodes

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			// An existing encode with the same name is replaced but keeps its place in the
			// iteration order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public Collection<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			// A copy in insertion order, so callers can iterate it outside the lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	// source

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}
}
