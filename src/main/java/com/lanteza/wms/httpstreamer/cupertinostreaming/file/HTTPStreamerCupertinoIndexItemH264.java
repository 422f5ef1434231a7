/*
 * Adds per-chunk encryption info to the H264 index item so that it meets the Cupertino item
 * interface; the start and stop timecodes that interface needs come from the superclass.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItemH264;

/**
 * One chunk of a file's HLS index: the HDS index item's number, time range (ms) and video samples, plus its encryption.
 */
public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Null until setEncInfo is called.
	 */
	private CupertinoEncInfo encInfo = null;

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
