/*
 * Application context for this streamer that adds one boolean option for debugging fragment
 * request errors. init runs the base setup first, then reads the option from the context
 * properties, passing the current value (false) as the default. The getter and setter expose the
 * option after that.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		
        // The field's current value is passed as the default.
        debugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.getChars(33 * 21, ""), debugFragmentRequestErrors);
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}
}
