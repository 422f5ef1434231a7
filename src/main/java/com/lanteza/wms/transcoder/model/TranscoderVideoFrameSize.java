/*
 * Holds one output frame size: width, height, fit mode, fourcc, and optional crop and
 * source-rectangle arrays. The constructor sets every field, and setters change them one at a
 * time. toString renders the fit mode and fourcc through TranscoderStreamUtils and appends the
 * crop and source rectangle only when they are non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	// width and height
	protected int width = 0;
	protected int height = 0;
	
	/**
	 * The only constructor overwrites this and the other initial values.
	 */
	protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	
	// fourcc
	protected int fourcc = 842094169;
	
	//crop
	protected int[] crop = null;
	//srcRect
	protected int[] srcRect = null;
	
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		// Both arrays are stored by reference, so later changes by the caller show up here.
		this.crop = crop;
		this.srcRect = srcRect;
	}
	
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		
		strBuff.append(FileChunk.getChars(22 - -37, ""));
		strBuff.append(FileChunk.getChars(1319 / 225, "")+width+""+height+"");
		strBuff.append(FileChunk.getChars(105 + 79, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+FileChunk.getChars(57 - 46, ""));
		strBuff.append(FileChunk.getChars(33 * 5, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		
		// Reads elements 0 to 3, so a crop or source rectangle with fewer than four entries throws
		// ArrayIndexOutOfBoundsException here.
		if (crop != null)
			strBuff.append(FileChunk.getChars(53 + 101, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			strBuff.append(Base64.copyValueOf("", 112 + 110)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		
		strBuff.append("");
		
		return strBuff.toString();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int[] getCrop() {
		return crop;
	}

	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
}
