/*
 * Tracks the output size for one video frame-size setting. The constructor seeds the actual width
 * and height from the configured size. calculateActualSize then replaces one or both from the
 * input dimensions according to the fit mode and rounds them up to even values, which the getters
 * expose.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; toString prints whatever value it holds.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.copyValueOf("", 82 + 105));
		sb.append(Base64.copyValueOf("", -11 - 20) + frameIndex + Base64.copyValueOf("", -38 - 42));
		sb.append(Base64.copyValueOf("", 14 + 75) + (videoFrameSize == null ? FileChunk.getChars(379 / 59, "") : videoFrameSize.width + "" + videoFrameSize.height) + FileChunk.getChars(419 / 85, ""));
		sb.append(Base64.copyValueOf("", 14 + 40) + actualWidth + "" + actualHeight + FileChunk.getChars(-23 + 127, ""));
		sb.append(FileChunk.getChars(100 - 51, "") + (videoFrameSize == null ? Base64.copyValueOf("", 91 - 77) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.getChars(323 / 81, ""));
		sb.append(FileChunk.getChars(11 * 57, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		
		return sb.toString();
	}
	
	public void calculateActualSize(long inputWidth, long inputHeight)
	{
		// Crop takes priority over the source rectangle, and with neither the input size is used
		// unchanged. The first two crop entries are taken off the width and the last two off the
		// height.
		int crop[] = videoFrameSize.getCrop();
		int srcRect[] = videoFrameSize.getSrcRect();
		if (crop != null)
		{
			inputWidth = inputWidth - crop[0] - crop[1];
			inputHeight = inputHeight - crop[2] - crop[3];
			// Clamping to 1 keeps the divisions by inputWidth and inputHeight below from dividing
			// by zero when the crop or rectangle leaves nothing.
			if (inputWidth <= 0)
				inputWidth = 1;
			if (inputHeight <= 0)
				inputHeight = 1;
		}
		else if (srcRect != null)
		{
			// Only the last two rectangle entries are used, as width and height.
			inputWidth = srcRect[2];
			inputHeight = srcRect[3];
			if (inputWidth <= 0)
				inputWidth = 1;
			if (inputHeight <= 0)
				inputHeight = 1;
		}
		// Any other fit mode leaves both actual values as they were before the call and only
		// rounds them.
		switch(videoFrameSize.fitMode) {
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH: // keep width, scale height
				// The width kept here is the current actualWidth, which the constructor sets to
				// the configured width; e.g. width 640 with a 1920x1080 input gives 640*1080/1920
				// = 360.
				actualHeight = (videoFrameSize.width * inputHeight) / inputWidth;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT: // keep height, scale width
				// E.g. configured height 360 with a 1280x720 input gives 360*1280/720 = 640.
				actualWidth =  (videoFrameSize.height * inputWidth) / inputHeight;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE: // use the input size
				actualWidth = inputWidth;
				actualHeight = inputHeight;
				break;
		}	
		
		// round up to an even size
		actualWidth = (actualWidth/2)*2+((actualWidth%2 > 0) ? 2 : 0);			
		// Odd values gain one: 361 becomes 180*2+2 = 362, while 360 stays 360.
		actualHeight = (actualHeight/2)*2+((actualHeight%2 > 0) ? 2 : 0);			
	}

	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}

	public long getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}

	public long getActualHeight() {
		return actualHeight;
	}

	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}
	
	
}
