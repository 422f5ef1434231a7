/*
 * Passes idle notifications on to the session's current stream by calling its idle method with
 * null arguments; the byte count is ignored.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession session = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}

	@Override
	public void onIdle(long lastBytesRead)
	{
		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}

}
