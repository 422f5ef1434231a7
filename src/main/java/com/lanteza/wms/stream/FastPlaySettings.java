/*
 * Holds fast play values; a new instance has multiplier 1.0, direction 1, fps 0 and both timecodes
 * 0.
 */
package com.lanteza.wms.stream;

/**
 * Fast play (trick play) settings of a stream: speed multiplier, direction, frame rate and start timecode.
 */
public class FastPlaySettings
{
	/**
	 * Only the start timecode and its offset have setters; the other three change only through
	 * subclasses or this package.
	 */
	protected double multiplier = 1.0;
	protected int direction = 1;
	protected double fps = 0;
	protected long startTC = 0;
	protected long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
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
}
