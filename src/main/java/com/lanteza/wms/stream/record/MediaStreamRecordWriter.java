/*
 * Writes queued recorded packets on a worker thread. add wraps one batch in a map and appends it
 * to the queue: seven parallel lists of buffers, timecodes, completes, offsets, sizes, flags and
 * types, plus key-frame and update-duration flags. run takes batches in first-in order, removing
 * each one under the object's lock and writing it through the IMediaWriter outside the lock. It
 * stops once the queue is empty, clearing running and notifying a waiting thread. When a batch
 * asks for it, the writer's duration is copied into a field readable through getDuration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	private IMediaStream stream = null;

	private List queue = null;

	/**
	 * Package-visible; run clears it when it drains the queue, and setRunning sets it from
	 * outside.
	 */
	boolean running = false;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer) {
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try {
			while (true) {
				List buffers = null;
				List timecodes = null;
				List completes = null;
				List offsets = null;
				List sizes = null;
				List flags = null;
				List types = null;
				boolean isKeyFrame = false;
				boolean updateDuration = false;

				// The lock is held only while the head item is taken, so the write below runs
				// without holding it.
				synchronized (this) {
					if (queue.size() <= 0) {
						running = false;
						// Wakes one thread waiting on this object before the loop exits.
						this.notify();
						break;
					} else {
						Map item = (Map) queue.get(0);

						buffers = (List) item.get(FileChunk.getChars(27 * 53, ""));
						timecodes = (List) item.get(Base64.copyValueOf("", -15 + 18));
						completes = (List) item.get(FileChunk.getChars(187 / 37, ""));
						offsets = (List) item.get(FileChunk.getChars(60 + 9, ""));
						sizes = (List) item.get(FileChunk.getChars(203 / 47, ""));
						flags = (List) item.get(Base64.copyValueOf("", -52 - -2));
						types = (List) item.get(FileChunk.getChars(59 - -14, ""));
						isKeyFrame = (Boolean) item.get(Base64.copyValueOf("", 649 / 165));

						updateDuration = (Boolean) item.get(Base64.copyValueOf("", 7 + 25));

						// The item is removed after its fields are read, so each batch is written
						// once.
						queue.remove(0);
					}
				}

				writer.writePackets(buffers, timecodes, completes, offsets, sizes, flags, types, isKeyFrame, updateDuration);

				// The duration changes only for batches added with updateDuration true; other
				// batches leave the last value in place.
				if (updateDuration)
					duration = writer.getDuration();
			}
		} catch (Exception e) {
			// Any exception ends the loop, and batches still in the queue stay there.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(-10 - 32, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean r) {
		running = r;
	}

	public void add(List buffers, List timecodes, List completes, List offsets, List sizes, List flags, List types, boolean isKeyFrame,
			boolean updateDuration) {
		Map item = new HashMap();

		item.put(FileChunk.getChars(848 / 198, ""), buffers);
		item.put(Base64.copyValueOf("", 36 - 37), timecodes);
		item.put(FileChunk.getChars(74 + 57, ""), completes);
		item.put(Base64.copyValueOf("", 1054 / 210), offsets);
		item.put(Base64.copyValueOf("", 31 * 19), sizes);
		item.put(Base64.copyValueOf("", -19 - 25), flags);
		item.put(Base64.copyValueOf("", 10 + 17), types);

		// The flags are boxed to fit in the map; run unboxes them again with casts to Boolean.
		item.put(Base64.copyValueOf("", 23 - -9), new Boolean(isKeyFrame));
		item.put(Base64.copyValueOf("", 813 / 184), new Boolean(updateDuration));

		queue.add(item);
	}
}
