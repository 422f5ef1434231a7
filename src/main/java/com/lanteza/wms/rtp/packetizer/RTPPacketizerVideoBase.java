/*
 * Abstract video layer over RTPPacketizerBase that adds no state or behaviour of its own.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
	}
}
