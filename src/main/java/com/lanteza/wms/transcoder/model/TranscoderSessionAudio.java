/*
 * One lock guards the packet queue, the filter, the buffer ring counters, the encode map and the
 * codec info. getDecoderNextFrame offers the next buffer index while fewer than decoderTotalFrames
 * buffers are in use. addEncoderFrameCounter marks that buffer busy for some number of encoders,
 * incDecoderSentFrames counts it as handed out, and each markEncoderFrameDone releases one use.
 * Buffer indices are running counts, and a buffer frees only once it and every older buffer have
 * no users left.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The audio state shared by the decoder and the encoders of a transcoding session: the queue of source packets,
 * the decoder's ring of sample buffers (a buffer stays in use until every encoder it went to is done with it)
 * and each destination's encode state.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	/**
	 * Ring size; the default of 1 lets only one buffer be in use at a time.
	 */
	private long decoderTotalFrames = 1;
	/**
	 * Counts buffers handed out; the oldest unfreed index is decoderCurrentFrame, so the
	 * difference is the number in use.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Maps a buffer index to the number of encoders still using it; an index with no entry counts
	 * as free.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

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

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Sets the decoder filter: 0 all frames, 255 none.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	private void advanceDecoderCurrentFrame()
	{
		// Stops at the first buffer still in use, so a buffer finished early stays counted while
		// an older one is busy; callers must hold the lock.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(decoderCurrentFrame))
			decoderCurrentFrame++;
	}

	/**
	 * @return the index of the next free decoder buffer, or -1 while all are in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			advanceDecoderCurrentFrame();
			// With ring size 4, sent 10 and current 6, four buffers are in use, so the result is
			// -1. Once buffer 6 is done, current moves to 7 and 10 is returned.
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
			// Frees the oldest buffer without checking its counter, and never moves past the sent
			// count.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Needs both a queued packet and a free buffer; the nested call takes the same
			// monitor, which Java lets a thread re-enter.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * Marks a decoder buffer in use by count encoders.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			// Replaces any earlier count for this index. The counter must exist before
			// incDecoderSentFrames counts the buffer, or an advance can pass over it as free.
			encoderFrameCounters.put(frame, count);
		}
	}

	/**
	 * One encoder is done with the buffer; it is free when all are.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(frame);
			// An index with no counter is ignored, but the oldest free buffers are still released.
			if (count != null)
			{
				// A count of 1 or less removes the entry; a count of 2 needs two done calls.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(frame);
				else
					encoderFrameCounters.put(frame, count.intValue() - 1);
			}
			advanceDecoderCurrentFrame();
		}
	}

	/**
	 * All buffers handed out are done with (no encoder needs the decoded samples).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			encoderFrameCounters.clear();
			// Clears all counters and frees every handed-out buffer at once.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			// Adding a name again replaces its state but keeps its first position in insertion
			// order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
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

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}
