/*
 * The request is never read. The response only gets HTTP headers and its status code set, and no
 * body is written here.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// the RTMPT identification request: the server has no identity to give, so it answers not found
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.initHeadersHTTP();
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
