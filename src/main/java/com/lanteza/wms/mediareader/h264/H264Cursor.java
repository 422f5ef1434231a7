/*
 * Every move or position change updates sample numbers and then calls select. select makes current
 * the track whose pending sample has the earliest time in milliseconds (the latest when going
 * backwards), and no valid sample on any track means isAtEnd. Per-sample getters read only the
 * current track and give 0 or -1 at end. The conversion helpers map between milliseconds, track
 * timecodes and sample numbers, with a missing track giving 0 or -1.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of a video, an audio and a data track in time order. Each track keeps the
 * number of its next sample; the current sample is the earliest of them (the latest when moving
 * backwards). Types are those of the packets: 9 video, 8 audio, 18 data.
 */
public class H264Cursor
{
	static final int VIDEO = 0;
	static final int AUDIO = 1;
	static final int DATA = 2;
	/**
	 * Indexed by the track constants above.
	 */
	static final int[] TYPES = {9, 8, 18};

	QTMediaCursor[] tracks = new QTMediaCursor[3];
	long[] samples = new long[3];
	/**
	 * current is -1 at end. direction is 1 forward or -1 backward and decides which time select
	 * prefers.
	 */
	int current = -1;
	int direction = 1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		tracks[VIDEO] = videoTrak == null ? null : new QTMediaCursor(videoTrak);
		tracks[AUDIO] = audioTrak == null ? null : new QTMediaCursor(audioTrak);
		tracks[DATA] = dataTrak == null ? null : new QTMediaCursor(dataTrak);
		// Every sample number starts at 0, so the first current sample is the earliest first
		// sample of the tracks present.
		select();
	}

	/**
	 * The reader passes 2 for its play cursor and 1 for its debug cursor; both walk the same way.
	 */
	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cacheMode)
	{
		this(videoTrak, audioTrak, dataTrak);
	}

	private final boolean isValid(int track, long sample)
	{
		// A missing track or a sample outside 0 to count - 1 is invalid, so a track that runs past
		// either end drops out of selection.
		return tracks[track] != null && sample >= 0 && sample < tracks[track].getSampleCount();
	}

	private final long timeMillis(int track, long sample)
	{
		// Integer division truncates: timecode 45045 at timescale 90000 gives 500 ms.
		return tracks[track].getTimecode(sample) * 1000 / tracks[track].getTimescale();
	}

	private final void select()
	{
		current = -1;
		long best = 0;
		for(int i=0;i<3;i++)
		{
			if (!isValid(i, samples[i]))
				continue;
			long t = timeMillis(i, samples[i]);
			// Only a strictly earlier (or later) time replaces best, so ties go to the lower
			// index: video, then audio, then data.
			if (current < 0 || (direction > 0 ? t < best : t > best))
			{
				current = i;
				best = t;
			}
		}
	}

	public void close()
	{
		// With the track cursors gone, every sample is invalid, so later selects find nothing and
		// the cursor stays at end; the sample numbers are kept.
		tracks = new QTMediaCursor[3];
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public void moveNextSample()
	{
		// Only the track just read advances, and the others keep their pending samples. At end
		// nothing moves; only direction is set.
		if (current >= 0)
			samples[current]++;
		direction = 1;
		select();
	}

	public void movePrevSample()
	{
		// Steps back only the current track, then picks the latest pending time, so the other
		// tracks keep the numbers forward play left them.
		if (current >= 0)
			samples[current]--;
		direction = -1;
		select();
	}

	public int getCurrentType()
	{
		return current < 0 ? 0 : TYPES[current];
	}

	public long getSample()
	{
		return current < 0 ? -1 : samples[current];
	}

	public long getTimeMillis()
	{
		return current < 0 ? 0 : timeMillis(current, samples[current]);
	}

	public long getTimeScaled(long scale)
	{
		return current < 0 ? 0 : tracks[current].getTimecode(samples[current]) * scale / tracks[current].getTimescale();
	}

	public long getSize()
	{
		return current < 0 ? 0 : tracks[current].getSize(samples[current]);
	}

	public long getFileLoc()
	{
		return current < 0 ? 0 : tracks[current].getFileLoc(samples[current]);
	}

	public long getSampleDesc()
	{
		return current < 0 ? 0 : tracks[current].getSampleDesc(samples[current]);
	}

	public boolean isKeyFrame()
	{
		// Only a video sample can be a key frame; audio, data and end all give false.
		return current == VIDEO && tracks[VIDEO].isKeySample(samples[VIDEO]);
	}

	public int getCTTSMillis()
	{
		if (current != VIDEO)
			return 0;
		// Composition offset in milliseconds: ctts 3000 at timescale 90000 gives 33.
		return (int)(tracks[VIDEO].getCTTS(samples[VIDEO]) * 1000L / tracks[VIDEO].getTimescale());
	}

	public H264StreamPosition getCurrentPosition()
	{
		// Captures all three pending sample numbers, not only the current track's.
		return new H264StreamPosition(samples[AUDIO], samples[VIDEO], samples[DATA]);
	}

	public void setCurrentPosition(H264StreamPosition position)
	{
		samples[AUDIO] = position.getAudioSample();
		samples[VIDEO] = position.getVideoSample();
		samples[DATA] = position.getDataSample();
		// Restoring a position always goes back to forward order before reselecting.
		direction = 1;
		select();
	}

	public boolean containsVideo()
	{
		return tracks[VIDEO] != null && tracks[VIDEO].getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return tracks[AUDIO] != null && tracks[AUDIO].getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return tracks[DATA] != null && tracks[DATA].getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getSampleCount();
	}

	public long getDataSampleCount()
	{
		return tracks[DATA] == null ? 0 : tracks[DATA].getSampleCount();
	}

	public long getVideoSample()
	{
		return samples[VIDEO];
	}

	public long getAudioSample()
	{
		return samples[AUDIO];
	}

	public long getDataSample()
	{
		return samples[DATA];
	}

	public void setVideoSample(long sample)
	{
		// Reselects with the direction already set, unlike setCurrentPosition, which forces
		// forward.
		samples[VIDEO] = sample;
		select();
	}

	public void setAudioSample(long sample)
	{
		samples[AUDIO] = sample;
		select();
	}

	public void setDataSample(long sample)
	{
		samples[DATA] = sample;
		select();
	}

	public void resetVideoAtEnd()
	{
		// Changes no sample number; it only forces forward order and reselects, the same as the
		// audio and data versions.
		direction = 1;
		select();
	}

	public void resetAudioAtEnd()
	{
		direction = 1;
		select();
	}

	public void resetDataAtEnd()
	{
		direction = 1;
		select();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return isValid(AUDIO, sample);
	}

	public long getAudioTimescale()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTimescale();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalSize();
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		// Has no null check, so a video track must be present.
		return tracks[VIDEO].getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		// Uses the caller's direction, not the cursor's field.
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, direction);
	}

	private final long timeMillisToTimecode(int track, long timeMillis)
	{
		// For example, 1500 ms at timescale 44100 gives 66150; a missing track gives 0.
		return tracks[track] == null ? 0 : timeMillis * tracks[track].getTimescale() / 1000;
	}

	private final long timecodeToTimeMillis(int track, long timecode)
	{
		return tracks[track] == null ? 0 : timecode * 1000 / tracks[track].getTimescale();
	}

	private final long timecodeToSample(int track, long timecode)
	{
		return tracks[track] == null ? -1 : tracks[track].timecodeToSample(timecode);
	}

	private final long sampleToTimecode(int track, long sample)
	{
		if (tracks[track] == null || tracks[track].getSampleCount() <= 0)
			return 0;
		// Clamps the sample into 0 to count - 1, so -3 reads sample 0's timecode and a sample past
		// the end reads the last one; an empty or missing track gives 0.
		return tracks[track].getTimecode(Math.max(0, Math.min(sample, tracks[track].getSampleCount() - 1)));
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(VIDEO, timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(AUDIO, timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(DATA, timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(VIDEO, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(AUDIO, timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(VIDEO, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(AUDIO, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(DATA, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}
}
