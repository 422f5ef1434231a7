/*
 * Refuses every RTSP and HTTP request with a 403 status, whatever the request holds, and always
 * reports failure; both init methods only store the item.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	AuthenticationItem item = null;
	
	public AuthenticateBlock()
	{
	}
	
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;
	}

	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages respMessages)
	{
		// The 403 code and message come from RTSPStatics and are added to respMessages together
		// with the request's CSeq and the session id.
		RTPRequestStatus reqStatus = new RTPRequestStatus();
		RTSPStatics.setStatus(reqStatus, 403);
	
		RTSPResponseMessage resp = new RTSPResponseMessage();
		resp.setResponseCode(reqStatus.getResponseCode());
		resp.setResponseMessage(reqStatus.getResponseMessage());
		resp.setCSeq(req.getCSeq());
		resp.setSession(rtpSession.getSessionId());
		respMessages.addMessage(resp);
		
		return false;
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// The HTTP form sets only the response code and adds no other header.
		resp.setResponseCode(403);
		return false;
	}
	
}
