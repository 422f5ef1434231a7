/*
 * Holds one RTPPacketFragment with a fragment's written moof box and mdat header; it is null until
 * setHeaderData is called.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The written moof box and mdat header of a fragment.
 */
public class SmoothStreamingFragmentHeader
{
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
