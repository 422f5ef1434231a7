/*
 * Plain holder for the callback to notify and the requested width and height; the one-argument
 * constructor leaves both at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the frame and the size asked for (0 for the frame's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
