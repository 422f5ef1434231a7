/*
 * Walks the video state a transcoding session shares between its decoder, scaler and encoders. A
 * decoder ring and an encoder ring of fixed size each hand out the next free frame, or -1 when
 * every slot is in flight. An encoder frame is freed only when all encoders counted on it are
 * done, and frames are freed in order. Encoder frame sizes with equal settings collapse into one
 * holder, which computes the scaled size for a given source.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The video state that TranscoderSession hands its decoder, scaler and encoders, driven in the order the workers
 * drive it: the frame buffer rings and the frame sizes the encoders share.
 */
public class TranscoderSessionVideoTest
{
	@Test
	public void frameBuffersFreeWhenEveryEncoderIsDone()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setDecoderTotalFrames(1);
		// One decoder slot and two encoder slots, so the rings fill after one and two frames.
		sessionVideo.setEncoderTotalFrames(2);

		sessionVideo.addPacket(new TranscoderAMFPacketHolder(null));
		assertTrue(sessionVideo.isDecoderWorkWaiting());
		assertEquals(0, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderSentFrames();
		// The only decoder slot is sent but not yet done, so no frame is free and no decoder work
		// counts as waiting.
		assertEquals(-1, sessionVideo.getDecoderNextFrame());
		assertFalse("no decoder buffer is free", sessionVideo.isDecoderWorkWaiting());
		sessionVideo.incDecoderCurrentFrame();
		assertEquals(1, sessionVideo.getDecoderNextFrame());

		scale(sessionVideo, 0, 2);
		scale(sessionVideo, 1, 1);
		// Frame 0 is taken by two encoders and frame 1 by one, so both encoder slots are in use.
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		sessionVideo.markEncoderFrameDone(1);
		sessionVideo.markEncoderFrameDone(0);
		// Frame 1 is done, but frame 0 still owes one of its two encoders, and slots free in
		// order, so nothing is free. The second done on frame 0 frees both, and the next frame is
		// 2.
		assertEquals("the ring frees its buffers in order, when all their encoders are done", -1, sessionVideo.getEncoderNextFrame());
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(2, sessionVideo.getEncoderNextFrame());
		scale(sessionVideo, 2, 0);
		assertEquals("a frame that only pass-through renditions took is free at once", 3, sessionVideo.getEncoderNextFrame());
		scale(sessionVideo, 3, 1);
		scale(sessionVideo, 4, 1);
		// Frames 3 and 4 fill the ring again, and markEncoderAllFramesDone frees them together.
		sessionVideo.markEncoderAllFramesDone();
		assertEquals(5, sessionVideo.getEncoderNextFrame());
	}

	@Test
	public void encodersOfOneSizeShareAFrame()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 2, null, null, TranscoderStream.FOURCC_I420));
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 2, null, null, TranscoderStream.FOURCC_I420));
		TranscoderVideoFrameSize cropped = new TranscoderVideoFrameSize(640, 360, 3, new int[] {10, 10, 0, 1}, null, TranscoderStream.FOURCC_I420);
		sessionVideo.addEncoderFrameSize(cropped);
		// The two identical 640x360 sizes share one holder, and the cropped size with different
		// settings gets its own, giving 2.
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());

		TranscoderVideoFrameSizeHolder fitWidth = sessionVideo.getEncoderFrameSizes().get(0);
		// Fitting 1280 wide into 640 halves the source, so 722 becomes 361, which is rounded up to
		// an even 362.
		fitWidth.calculateActualSize(1280, 722);
		assertEquals(640, fitWidth.getActualWidth());
		assertEquals("361 rounds up to even", 362, fitWidth.getActualHeight());
		TranscoderVideoFrameSizeHolder fitHeight = sessionVideo.getEncoderFrameSize(cropped);
		// With the crop taken off, 1300x721 becomes 1280x720, which halves exactly to 640x360.
		fitHeight.calculateActualSize(1300, 721);
		assertEquals("the crop comes off first", 640, fitHeight.getActualWidth());
		assertEquals(360, fitHeight.getActualHeight());
	}

	// what the video scaler does with a decoded frame: takes the next encoder buffer and hands it to its encoders
	private static void scale(TranscoderSessionVideo sessionVideo, long expectedFrame, int encoders)
	{
		long frame = sessionVideo.getEncoderNextFrame();
		assertEquals(expectedFrame, frame);
		// The frame is counted as sent first. When no encoder takes it, no counter is added, which
		// is what makes it free at once.
		sessionVideo.incEncoderSentFrames();
		if (encoders > 0)
			sessionVideo.addEncoderFrameCounter(frame, encoders);
	}
}
