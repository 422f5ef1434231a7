/*
 * Holds one RTP packet fragment as this header's data; it stays null until setHeaderData is
 * called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class DvrChunkHeader
{
	private RTPPacketFragment headerData = null;

	public DvrChunkHeader()
	{
	}

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}

}
