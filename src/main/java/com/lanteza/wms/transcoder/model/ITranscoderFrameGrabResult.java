/*
 * Receives the video frame that a requested grab produced.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
