/*
 * Holds the video parameters that MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence
 * header and its extension. They are kept as public fields that the parser writes directly, and
 * the video-config getters return them unchanged. Fields the parser never reaches keep their
 * default of zero or false.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
    /**
     * Raw 4-bit aspect code from the sequence header; aspect_num and aspect_den are filled only
     * when this code has a row in the aspect table.
     */
    public int aspect_ratio_info = 0;
    public int aspect_num = 0;
    public int aspect_den = 0;
    /**
     * Bit read just before the 3-bit profile and 4-bit level, which together make up the
     * extension's 8-bit profile/level byte.
     */
    public int escx = 0;
    public int frame_rate_index = 0;
    /**
     * Numerator divided by denominator from the frame-rate table row; stays 0 when the index has
     * no row or the row's denominator is not positive.
     */
    public double frameRate = 0;

    /**
     * Coded size: 12 bits from the header, widened by 2 extension bits when a sequence extension
     * follows.
     */
    public int frameWidth = 0;
    public int frameHeight = 0;
    /**
     * Starts as the coded size; the width is recomputed from the height when an aspect pair is
     * known.
     */
    public int displayWidth = 0;
    public int displayHeight = 0;
    public int profile = 0;
    public int level = 0;
    public boolean progressive = false;

    @Override
    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 3 + 106));
		sb.append(Base64.copyValueOf("", 49 * 21) + profile + Base64.copyValueOf("", 27 + 74));
		sb.append(FileChunk.getChars(38 + 14, "") + level + FileChunk.getChars(13 * 43, ""));
		sb.append(FileChunk.getChars(87 - 45, "") + progressive + Base64.copyValueOf("", 68 - 52));
		sb.append(FileChunk.getChars(-39 - -7, "") + frameWidth + "" + frameHeight
				+ FileChunk.getChars(31 * 57, ""));
		sb.append(FileChunk.getChars(33 * 19, "") + displayWidth + "" + displayHeight
				+ FileChunk.getChars(1011 / 161, ""));
		sb.append(Base64.copyValueOf("", 43 * 29) + aspect_num + "" + aspect_den
				+ FileChunk.getChars(732 / 212, ""));
		sb.append(FileChunk.getChars(55 * 41, "") + frameRate + FileChunk.getChars(222 / 33, ""));
		
		// Drops the final two characters of the built text; with fewer than two, setLength gets a
		// negative length and throws IndexOutOfBoundsException.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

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
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public  double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		return 11;
	}		
}
