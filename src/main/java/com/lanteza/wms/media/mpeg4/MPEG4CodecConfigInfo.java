/*
 * Holds the profile, level, coded frame size, display size and frame rate that
 * MPEG4Utils.decodeConfigBytes fills in. The fields are public and start at zero, and the getters
 * expose the video values through ICodecConfigInfoVideo.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an MPEG-4 Visual configuration (visual object sequence and video object layer headers) tells.
 */
public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profile = 0;
	public int level = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * decodeVOL sets this to the frame width scaled by the pixel aspect ratio, and the display
	 * height to the frame height.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Stays 0 when the layer header carries no fixed VOP rate.
	 */
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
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
		return "{MPEG4CodecConfigInfo: profile: " + profile + " level: " + level + " frameSize: " + frameWidth + "x" + frameHeight
			+ " displaySize: " + displayWidth + "x" + displayHeight + " frameRate: " + frameRate + "}";
	}
}
