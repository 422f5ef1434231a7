/*
 * Measures each outgoing response's bytes, packet count and send and completion times by hooking
 * the network layer's write-request events for one RTP session. Callers obtain the current
 * response's tracker through getPendingTracker. Each write request queued while that tracker
 * exists is tagged with it under the request's identity hash. Later write and completion events
 * look the tracker up by that key, and onResponseWriteStop clears the pending tracker so the next
 * response gets a fresh one. All methods are synchronized on the listener, so network callbacks
 * and callers see consistent maps and fields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener {
	private RTPSession session = null;
	/**
	 * Tracker for the response currently being written; null between responses until
	 * getPendingTracker creates one.
	 */
	private RTPResponseTracker pendingTracker = null;
	/**
	 * Tracker that most recently had bytes reported written, read back through getLastTracker.
	 */
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps a write request's identity hash to its response tracker, from queueing until
	 * completion.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session) {
		this.session = session;
	}

	/**
	 * Drops the session and every tracker, so events arriving afterwards find nothing to update.
	 */
	public synchronized void unhook() {
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		trackersByWriteId.clear();
	}

	/**
	 * Counts only while a response is pending. A message that is not a ByteBuffer is logged and
	 * counted as a packet of zero bytes.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest) {
		if (pendingTracker != null) {
			boolean valid = true;
			int bufSize = 0;

			Object obj = writeRequest.getMessage();
			if (obj instanceof ByteBuffer) {
				bufSize = ((ByteBuffer) obj).limit();
			} else {
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(34 - -22, ""));
			}

			if (valid) {
				long totalSize = pendingTracker.incTotalSize(bufSize);
				pendingTracker.incPacketCount();

				// first packet of the response marks the send time
				if (totalSize == bufSize) {
					pendingTracker.setSendTime(System.currentTimeMillis());
				}

				// The identity hash is the only key later callbacks have for the same request
				// object.
				trackersByWriteId.put(new Long(System.identityHashCode(writeRequest)), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten) {
		long writeId = System.identityHashCode(writeRequest);
		if (writeId < 0)
			return;
		// Requests queued with no pending tracker were never stored, so their events find no
		// tracker and are ignored.
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));

		if (tracker != null) {
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) {
		long writeId = System.identityHashCode(writeRequest);
		if (writeId < 0)
			return;

		// Removing the entry means a second completion event for the same request finds no
		// tracker.
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null) {
			tracker.decPacketCount();
			// When the response's last packet completes, any bytes not reported by write events
			// are subtracted before the completion time is stamped.
			if (tracker.getPacketCount() == 0) {
				long remaining = tracker.getRemaining();
				if (remaining != 0) {
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response) {
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage resp) {
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker() {
		return lastTracker;
	}
	
	/**
	 * Created lazily; the same instance is returned until onResponseWriteStop resets it.
	 */
	public synchronized RTPResponseTracker getPendingTracker() {
		if (pendingTracker == null) {
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}

}
