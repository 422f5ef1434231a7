/*
 * Holds a requested playlist start and end. An end of 0 or less means no end was given, and the
 * request is then treated as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// Negative end values also count as unspecified, so isLiveRequest returns true for them.
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 21 + 27), isLiveRequest() ? Base64.copyValueOf("", 98 - 77) : Base64.copyValueOf("", 9 - 33), playlistStart, playlistEnd);
	}

}
