/*
 * Callbacks around writing an RtmpResponseMessage, one when writing starts and one when it stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);
	public void onResponseWriteStop(RtmpResponseMessage response);
}
