/*
 * Runnable that passes one native video frame to the grab callback held by a
 * TranscoderFrameGrabHolder, so the conversion runs on whichever thread executes it. It does
 * nothing when the frame or the callback is null, and it logs any exception from the callback
 * instead of letting it escape run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder,TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}
	
	public void run()
	{
		if (frame != null)
		{
			// The callback is read when run executes, not at construction, so whatever
			// holder.grabResult holds at that moment is what gets called.
			if (holder.grabResult != null)
			{
				try 
				{
					holder.grabResult.onGrabFrame(frame);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 91 + 79)+e.toString());
				}
			}
		}
	}
}
