/*
 * Registers HTTP providers with request filters on a HostPort and sends one plain GET through
 * HTTPRequestAdapter.service. It checks that the first provider whose filter admits the path
 * writes the response. serve() fills an RtmpRequestMessage with what a decoder would have parsed
 * from the request line. It then joins the response body from the response's buffer list.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	// as VHostUtils.loadHTTPProvider registers a provider of a HostPort
	static void addProvider(HostPort hostPort, IHTTPProvider2 provider, String filters)
	{
		provider.setProperties(new WMSProperties());
		provider.setRequestFilters(filters);
		hostPort.addHttpProvider(provider);
		// init is called last, once properties, filters and the HostPort are in place.
		provider.init();
	}

	// as RtmpRequestDecoder hands a plain HTTP request on (RtmpRequestMessage.decodeHeader, which would sort it
	// to RTSP on its hidden protocol prefix, left out)
	static String serve(IVHost vhost, HostPort hostPort, String path) throws Exception
	{
		byte[] data = ("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage request = new RtmpRequestMessage(null, vhost.getName(), 32, false);
		request.setHostPort(hostPort);
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(data.length);
		request.setContentLength(0);
		// Method, path and protocol are set directly beside the raw bytes, as no header parsing
		// happens here.
		request.setVHost(vhost);
		request.setMethod("GET");
		request.setPath(path);
		request.setProtocolStr("HTTP/1.1");
		// a response of the vhost's name gets its body stream from VHost.getOutputStream, whose class name is a
		// hidden string (VHost's constructor), so no body; a response outside any vhost gets the plain stream
		RtmpResponseMessage response = new RtmpResponseMessage(null);
		HTTPRequestAdapter.service(request, response);
		StringBuilder body = new StringBuilder();
		for (ByteBuffer buffer : response.getBodyList())
		{
			byte[] bytes = new byte[buffer.remaining()];
			// duplicate() reads the bytes without moving the original buffer's position, so the
			// response is left as written.
			buffer.duplicate().get(bytes);
			body.append(new String(bytes, StandardCharsets.ISO_8859_1));
		}
		return body.toString();
	}

	@Test
	public void firstProviderThatCanHandleThePathAnswers() throws Exception
	{
		IVHost vhost = StreamingHost.appInstance("http2").getVHost();
		HostPort hostPort = new HostPort();
		// a provider with no request filter handles nothing; the next one that can handle the path answers
		addProvider(hostPort, new HTTPConnectionCountsXML(), "");
		addProvider(hostPort, new HTTPServerVersion(), "*");
		addProvider(hostPort, new HTTPRequestDebugger(), "*");
		String body = serve(vhost, hostPort, "/");
		// The body starts with the product name, a space and the release version, and contains the
		// build number.
		assertTrue(body, body.startsWith(MediaStreamBase.productName + " " + ReleaseInfo.getVersion()) && body.contains(ReleaseInfo.getBuildNumber() + ""));
	}
}
