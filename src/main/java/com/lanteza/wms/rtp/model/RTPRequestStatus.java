/*
 * Result of handling an RTP request, starting as 200 OK; isGood is true only while the code is
 * exactly 200, so any other code, other 2xx codes included, counts as failure.
 */
package com.lanteza.wms.rtp.model;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = "OK";

	public boolean isGood()
	{
		return responseCode == 200;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
}
