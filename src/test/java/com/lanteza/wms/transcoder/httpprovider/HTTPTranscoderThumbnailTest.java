/*
 * Tests the transcoder thumbnail HTTP provider. It is loaded by class name and bound to a host
 * port the way the vhost loader binds providers. A raw GET head is then passed through
 * HTTPRequestAdapter, and a request for a stream the instance lacks gets a 404. A second test
 * converts a grabbed native frame, stored as four bytes per pixel, into a BufferedImage.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The thumbnail provider, bound to a host port as VHostUtils.loadHTTPProvider binds it and asked through
 * HTTPRequestAdapter: its query keys are hidden, so onHTTPRequest finds no stream and answers 404. Behind that,
 * the BGRA frame that a grab hands it becomes the image it writes.
 */
public class HTTPTranscoderThumbnailTest
{
	@Test(timeout = 5000)
	public void thumbnailOfAnUnknownStreamIsNotFound() throws Exception
	{
		IVHost vhost = StreamingHost.vhost("transcoder-thumbnail");
		// The provider is made by reflection, then given properties and a catch-all "*" filter. It
		// is added to the host port before init, in the order the loader uses.
		IHTTPProvider2 provider = (IHTTPProvider2)Class.forName(HTTPTranscoderThumbnail.class.getName()).newInstance();
		provider.setProperties(new WMSProperties());
		provider.setRequestFilters("*");
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);
		provider.init();

		// The whole request head is the body: header length covers all of it and content length is
		// 0, so no body follows.
		byte[] head = "GET /transcoderthumbnail?application=live&streamname=cam HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(head));
		request.setHeaderLength(head.length);
		request.setContentLength(0);
		request.setPath("/transcoderthumbnail");
		request.setHostPort(hostPort);
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request, response);
		assertEquals(404, response.getResponseCode());
	}

	@Test
	public void grabbedFrameBecomesAnImage()
	{
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.width = 2;
		frame.height = 1;
		frame.bytes = new byte[] {0x30, 0x20, 0x10, 0, (byte)0xf0, (byte)0xe0, (byte)0xd0, 0};
		BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
		// Each pixel's bytes run blue, green, red, then a fourth byte. So 0x30, 0x20, 0x10 read
		// back as RGB 0x102030, and the mask drops the alpha bits.
		assertEquals(0x102030, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0xd0e0f0, image.getRGB(1, 0) & 0xffffff);

		// A width of 3 needs 12 bytes but only 8 are there, so the conversion returns null instead
		// of an image.
		frame.width = 3;
		assertNull("a frame short of bytes gives no image", TranscoderStreamUtils.nativeImageToBufferedImage(frame));
	}
}
