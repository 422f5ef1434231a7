/*
 * Plain holder of one request's sequence number, request type and bytes.
 */
package com.lanteza.wms.request;

// an RTMPT request that came before the one expected in sequence
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
