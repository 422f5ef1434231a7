/*
 * Created with the timecode being searched for. A reader fills the main position, the result
 * timecode and two int results in one setResults call, and sets the video position and video
 * timecode separately. Callers then read the results through the getters.
 */
package com.lanteza.wms.stream;

/**
 * The result of a reader's seek: the position to read from (and the video key frame position), with their timecodes.
 */
public class PlaylistSeekResult
{
	protected long searchTimecode = 0;
	protected long resultTimecode = 0;
	/**
	 * Kept apart from resultTimecode and not touched by setResults, so it stays 0 unless
	 * setResultVideoTimecode is called.
	 */
	protected long resultVideoTimecode = 0;
	protected IMediaReaderStreamPosition streamPos = null;
	/**
	 * Null unless setVideoStreamPos is called; setResults leaves it alone.
	 */
	protected IMediaReaderStreamPosition videoStreamPos = null;
	protected int resultFlags = 0;
	protected int resultVideo = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultFlags, int resultVideo)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultFlags = resultFlags;
		this.resultVideo = resultVideo;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
