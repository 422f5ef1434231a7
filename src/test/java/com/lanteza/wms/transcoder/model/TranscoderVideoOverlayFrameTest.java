/*
 * Checks what a module queues on a transcoder source video and how it is taken back: overlays and
 * frame grabs are added, collected and cleared in one call, then loaded or answered directly. A
 * temp folder set as the instance's storage dir holds the PNG that the overlay path names.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * What a module hands the transcoder's source video, taken back as the video scaler takes it: an overlay, loaded
 * into a BGRA frame with its opacity (a relative image path is under the instance's content folder), and a frame
 * grab, answered through TranscoderFrameGrabRunner.
 */
public class TranscoderVideoOverlayFrameTest
{
	@Test(timeout = 5000)
	public void overlaysAndFrameGrabsReachTheScaler() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("transcoder-overlay");
		File content = Files.createTempDirectory("overlay").toFile();
		appInstance.setStreamStorageDir(content.getPath());
		// Two pixels are set, opaque (0,0) and half-transparent (3,1); the rest stay fully
		// transparent.
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xff102030);
		image.setRGB(3, 1, 0x80405060);
		ImageIO.write(image, "png", new File(content, "logo.png"));

		TranscoderStreamSourceVideo sourceVideo = new TranscoderStream().getSource().getVideo();
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath("logo.png");
		// Opacity 50 halves each pixel's alpha: 255 becomes 127 and 0x80 (128) becomes 64.
		overlay.setOpacity(50);
		sourceVideo.addOverlay(2, overlay);
		TranscoderVideoOverlayFrame missing = new TranscoderVideoOverlayFrame();
		missing.setImagePath(new File(content, "none.png").getPath());
		sourceVideo.addOverlay(3, missing);

		assertTrue(sourceVideo.isOverlayAvailable());
		// Taking the pending overlays clears them, so isOverlayAvailable turns false.
		Map<Integer, TranscoderVideoOverlayFrame> pending = sourceVideo.getAndClearPendingOverlays();
		assertFalse(sourceVideo.isOverlayAvailable());
		pending.get(2).loadImage(appInstance);
		TranscoderNativeVideoFrame frame = pending.get(2).getVideoFrame();
		assertEquals(4, frame.width);
		assertEquals(2, frame.height);
		byte[] p = frame.bytes;
		// Each pixel is four bytes in B, G, R, A order, so 0xff102030 gives 0x30, 0x20, 0x10 and
		// alpha 127.
		assertArrayEquals(new byte[] {0x30, 0x20, 0x10, (byte)127}, new byte[] {p[0], p[1], p[2], p[3]});
		// Pixel (3,1) starts at byte (1 × 4 + 3) × 4 = 28 in the frame, which is 4 pixels wide.
		assertArrayEquals(new byte[] {0x60, 0x50, 0x40, 64}, new byte[] {p[28], p[29], p[30], p[31]});
		pending.get(3).loadImage(appInstance);
		assertNull("an image that can't be read gives no frame", pending.get(3).getVideoFrame().bytes);

		final TranscoderNativeVideoFrame[] grabbed = new TranscoderNativeVideoFrame[1];
		sourceVideo.grabFrame(new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(TranscoderNativeVideoFrame grab)
			{
				grabbed[0] = grab;
			}
		}, 320, 180);
		List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, grabs.size());
		assertFalse(sourceVideo.isFrameGrabAvailable());
		assertEquals(320, grabs.get(0).width);
		assertEquals(180, grabs.get(0).height);
		// Running the runner with the loaded frame hands that same frame to the grab's callback.
		new TranscoderFrameGrabRunner(grabs.get(0), frame).run();
		assertSame(frame, grabbed[0]);
	}

	@Test
	public void templateOverlayWithoutAlignmentIsKept() throws Exception
	{
		Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStream().getSource().getVideo();
		// An Overlay element with no attributes or children still queues an overlay.
		TranscoderStreamUtils.loadConfigOverlay(node, sourceVideo);
		assertTrue(sourceVideo.isOverlayAvailable());
	}
}
