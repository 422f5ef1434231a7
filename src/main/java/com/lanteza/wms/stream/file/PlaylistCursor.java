/*
 * Holds mutable play state in package-visible fields with plain getters and setters. Only
 * readerCount and interruptPlay are guarded, by interruptLock; every other field is
 * unsynchronized. A reader brackets its work with enterReader and leaveReader. setInterruptPlay
 * takes effect only while a reader is inside, and the flag clears when the last reader leaves. The
 * audio, video and broadcast timecode setters also update lastTC and its fast-play-adjusted copy.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state shared by a file player and its readers: timecodes sent, seek requests and
 * results, the codec configs and sample descriptions last sent, buffer fill state, the write
 * control and results of a write, and the interrupt flag that breaks a reader out of its loop.
 */
public class PlaylistCursor
{
	PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * One object reused for every write; each getWriteResults call empties it before handing it
	 * out.
	 */
	PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Appended to by addSeekType and emptied only by clearSeekTypes; getSeekTypes returns this
	 * live list.
	 */
	List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * Guards readerCount and interruptPlay only.
	 */
	Object interruptLock = new Object();
	/**
	 * The number of readers between enterReader and leaveReader; leaveReader never leaves it below
	 * 0.
	 */
	int readerCount = 0;
	boolean interruptPlay = false;
	/**
	 * The last value passed to setLastTC directly or through the audio, video or broadcast
	 * setters.
	 */
	long lastTC = 0;
	/**
	 * lastTC passed through calcTCAdj at the time it was set; it is not recomputed when the fast
	 * play settings change.
	 */
	long lastTCAdj = 0;
	long lastAudioTC = 0;
	long lastVideoTC = 0;
	long lastBroadcastTC = 0;
	long lastVideoFastTC = 0;
	/**
	 * -1 means nothing is recorded; reset and resetSampleDesc set both back to -1.
	 */
	long audioSampleDesc = -1;
	long videoSampleDesc = -1;
	/**
	 * Null until a config is stored; the compareAndSet methods compare by content but store the
	 * caller's array reference.
	 */
	byte[] lastAudioCodecConfig = null;
	byte[] lastVideoCodecConfig = null;
	long audioPacketCount = 0;
	long videoPacketCount = 0;
	long dataPacketCount = 0;
	long endTC = -1;
	/**
	 * -1 until it is set; reset puts it back to -1.
	 */
	long forceVideoTC = -1;
	long startTC = 0;
	long startTCOffset = 0;
	long realStartTC = 0;
	long realStartTime = 0;
	long seekReqLocation = 0;
	long seekResLocation = 0;
	int seekTarget = 1;
	int seekVideoTarget = 1;
	int seekType = 0;
	int lastSendBufferTime = 0;
	int sendSeqCount = 0;
	PlaylistNode node = null;
	IMediaReaderStreamPosition seekStartStreamPos = null;
	IMediaReaderStreamPosition seekVideoStreamPos = null;
	boolean delayedFillBuffer = false;
	boolean fillBuffer = false;
	boolean firstStream = false;
	boolean playlistReset = false;
	boolean sendAbsAudioTC = true;
	boolean sendAbsVideoTC = true;
	boolean sendAbsBroadcastTC = true;
	boolean startPlaying = false;
	boolean waitForKeyFrame = false;
	boolean lastAudioWasZero = false;
	boolean seeking = false;
	boolean videoCanDFrame = true;
	boolean videoCanPFrame = true;
	/**
	 * Null means normal play, and calcTCAdj then returns timecodes unchanged.
	 */
	FastPlaySettings fastPlaySettings = null;

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * The results object, emptied for the write that asks for it.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The caller always starts from zero counts and -1 timecodes, but anyone still holding the
		// same object sees its values cleared too.
		writeResults.reset();
		return writeResults;
	}

	public void reset()
	{
		// Once the configs are null, the next compareAndSet with any non-null config returns
		// false. Timecodes, seek locations, flags, sendSeqCount, seek types and the interrupt
		// state are kept.
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		resetPacketCounts();
	}

	public void enterReader()
	{
		synchronized(interruptLock)
		{
			// Each enterReader needs a matching leaveReader; until the count falls back to 0,
			// interrupts keep being accepted and the flag is not cleared.
			readerCount++;
		}
	}

	public void leaveReader()
	{
		synchronized(interruptLock)
		{
			readerCount--;
			// With two readers inside when an interrupt is set, the first to leave brings the
			// count to 1 and the flag stays set; the second brings it to 0 and the flag clears.
			// The clamp keeps an unmatched leave from driving the count negative.
			if (readerCount <= 0)
			{
				readerCount = 0;
				interruptPlay = false;
			}
		}
	}

	/**
	 * Breaks the loop of a reader that is inside a write; with none inside there is nothing to break.
	 */
	public void setInterruptPlay()
	{
		synchronized(interruptLock)
		{
			// With no reader inside, the request is dropped, so a reader that enters later does
			// not see an old interrupt.
			if (readerCount > 0)
				interruptPlay = true;
		}
	}

	public boolean isBreakLoop()
	{
		// Read under the lock so that a reader thread sees a flag set by another thread.
		synchronized(interruptLock)
		{
			return interruptPlay;
		}
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are kept, in call order.
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	/**
	 * The play timecode of a media timecode: in fast play the distance from the fast play start
	 * is divided by the multiplier.
	 */
	public long calcTCAdj(long tc)
	{
		// Without fast play settings the media timecode is the play timecode.
		if (fastPlaySettings == null)
			return tc;
		long startTC = fastPlaySettings.getStartTC();
		// With a fast play start of 4000 and a multiplier of 2, a tc of 10000 gives 4000 +
		// round(6000 / 2) = 7000.
		return startTC + Math.round(Math.abs(tc - startTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
		// Both values are set together, so the adjusted copy follows each new lastTC.
		this.lastTCAdj = calcTCAdj(lastTC);
	}

	public long getLastTCAdj()
	{
		return lastTCAdj;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// setLastAudioTC(1000) followed by setLastVideoTC(980) leaves lastTC at 980, because the
		// most recent setter wins, not the larger value.
		setLastTC(lastAudioTC);
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		setLastTC(lastVideoTC);
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		setLastTC(lastBroadcastTC);
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		// Unlike the other timecode setters, this one does not update lastTC.
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long diff)
	{
		// Adds diff to the running value; a negative diff moves it back.
		this.lastVideoFastTC += diff;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * True when the config equals the one last sent; otherwise it is kept as the last sent one.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Arrays.equals treats two nulls as equal and null against a non-null array as different.
		// A first call with config A returns false and stores A; a later call with an array
		// holding the same bytes returns true and keeps A.
		if (Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		// The caller's array itself is stored, so changing it afterwards changes what later calls
		// compare against.
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio version, applied to its own stored config.
		if (Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incSendSeqCount()
	{
		// An int, so past Integer.MAX_VALUE it wraps to a negative value.
		sendSeqCount++;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
}
