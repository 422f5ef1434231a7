/*
 * Moves decoded video frames from the decoder's ring buffer into the encoder's ring buffer and
 * fans them out to the encoder workers. addDecodedFrame and markEncoderFrameDone update the shared
 * video session under its lock and call runIfNeeded. Each pass of run() claims the next encoder
 * slot and the next queued decoded frame, applies pending overlays and transfers the frame
 * natively. It then serves pending frame grabs, advances the counters and hands the frame to each
 * encoder that is not pass-through. The loop ends when the worker is inactive, past the cycle cap,
 * or out of encoder slots or decoded frames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		// The worker shares the video session's lock, so its queue checks are serialized with
		// every other user of that lock.
		lock = sessionVideo.getLock();


		this.streamSourceVideo = streamSourceVideo;

		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		TranscoderDecodedFrame frame = null;

		int cycleCount = 0;
		long encoderNextFrame = -1;

		while(true)
		{
			try
			{
				boolean exit = false;

				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						exit = true;
					}
					else
					{
						// A negative value means no encoder slot is free. The worker then exits
						// before popping, so the decoded frame stays queued until
						// markEncoderFrameDone triggers another run.
						encoderNextFrame = sessionVideo.getEncoderNextFrame();

						if (encoderNextFrame < 0)
						{
							exit = true;
						}
						else
						{
							frame = sessionVideo.popScalerDecodedFrame();
							if (frame == null)
							{
								exit = true;
							}
							else
							{
								cycleCount++;
							}
						}
					}
					if (exit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}


				if (streamSourceVideo.isOverlayAvailable())
				{
					// Pending overlays are read and cleared in one call. A null entry clears the
					// overlay at its index, and an enabled entry is set only if its loaded image
					// has bytes. Disabled entries are skipped.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = streamSourceVideo.getAndClearPendingOverlays();

					Set<Integer> overlayKeys = pendingOverlays.keySet();
					for(int index:overlayKeys)
					{
						TranscoderVideoOverlayFrame frameOverlay = pendingOverlays.get(index);
						if (frameOverlay == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index,null);
						}
						else if (frameOverlay.isEnabled())
						{
							frameOverlay.loadImage(liveStreamTranscoder.getAppInstance());

							TranscoderNativeVideoFrame overlayVideoFrame = frameOverlay.getVideoFrame();
							if (overlayVideoFrame.bytes != null)
							{
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index,overlayVideoFrame);
							}
						}
					}
				}

				// A failed transfer is only logged; the frame is still counted and passed to the
				// encoders below.
				try
				{
					// decoder and encoder frame indexes wrap around their ring buffers
					nativeSession.videoDecoderTransferFrame(nativeObj,frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(),encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(1 + 30, "")+e.toString());
				}

				// Each grab reads this frame's decoder slot at the requested width and height.
				// Frames with no bytes are dropped, and the rest are handed to the vhost handler
				// pool, so image work runs off this worker.
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder:pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame frameGrabVideoFrame = new TranscoderNativeVideoFrame();
						frameGrabVideoFrame.setWidth(frameGrabHolder.width);
						frameGrabVideoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frameGrabVideoFrame);
						if (frameGrabVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder,frameGrabVideoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();

					// Counts the encoders that receive the frame. For example, three encoders with
					// one pass-through give a count of 2. With a count of 0, no counter is
					// recorded for the slot.
					int enabledEncodersCount = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker:videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;

						enabledEncodersCount++;

						// The same frame object goes to every encoder, and each assignment writes
						// the same slot index.
						frame.encoderNextFrame = encoderNextFrame;
						videoEncoderWorker.addEncoderFrame(frame);
					}

					if (enabledEncodersCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, enabledEncodersCount);
				}
			}
			catch (Exception e)
			{
				// A failure is logged and the loop continues with the next frame.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(60 - 58, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
