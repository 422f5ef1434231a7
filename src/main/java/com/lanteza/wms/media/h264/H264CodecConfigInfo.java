/*
 * Holds what was decoded from an H.264 SPS and exposes the frame size, display size and frame rate
 * through ICodecConfigInfoVideo.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an H.264 sequence parameter set tells: profile, level, coded and display size, frame rate.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * Equals the frame size unless the SPS gives a sample aspect ratio, which changes only the
	 * width.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		// For example, profile 100 and level 40 are shown as "High" and "4.0".
		return "{H264CodecConfigInfo: profile: " + H264Utils.profileIDCToString(profileIDC) + " level: " + H264Utils.levelIDCToString(levelIDC)
			+ " frameSize: " + width + "x" + height + " displaySize: " + displayWidth + "x" + displayHeight + " frameRate: " + frameRate + "}";
	}
}
