/*
 * Carries the session description text a provider returns, plus port flags. It counts as valid
 * only when the text is non-null, and openRTPSession skips its own port checks and acquisition
 * when portsNegotiated is true.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	
	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sdp)
	{
		this.sessionDescriptionData = sdp;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	/**
	 * The Reconnector opens a session only when this returns true.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
