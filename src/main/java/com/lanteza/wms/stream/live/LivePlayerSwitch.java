/*
 * Plain state holder. The name, base URL and transition are fixed at construction, while the
 * player reads and writes the public switch fields directly as it tracks the switch.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream name, with the state the player keeps while
 * it looks for the key frame to switch at.
 */
public class LivePlayerSwitch
{
	String name = null;
	String baseURL = null;
	int playerTransition = 0;

	/**
	 * The sequence and timecode fields use -1 for not yet known, and the offset starts at 0.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String baseURL, int playerTransition)
	{
		this.name = name;
		this.baseURL = baseURL;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
