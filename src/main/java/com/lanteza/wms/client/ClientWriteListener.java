/*
 * Links MINA write events back to the RTMP response they belong to. Between onResponseWriteStart
 * and onResponseWriteStop, every queued ByteBuffer is counted into the pending tracker and mapped
 * to it. Each write adds its bytes to that tracker and marks it as the last one written, and
 * completion drops the mapping. All methods share this object's monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;
import java.util.IdentityHashMap;
import java.util.Map;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

/**
 * Tracks how much of each response of a client the session has written: the players read it back to pace their output.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Keyed by identity, so buffers with equal contents still map to their own tracker.
	 */
	private Map<Object, ClientResponseTracker> trackersByMessage = new IdentityHashMap<Object, ClientResponseTracker>();

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Only ByteBuffer messages queued while a response is open are counted; anything else is
		// left untracked.
		if (pendingTracker != null && writeRequest.getMessage() instanceof ByteBuffer)
		{
			pendingTracker.incTotalSize(((ByteBuffer)writeRequest.getMessage()).limit());
			pendingTracker.incPacketCount();
			trackersByMessage.put(writeRequest.getMessage(), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		ClientResponseTracker tracker = trackersByMessage.get(writeRequest.getMessage());
		if (tracker != null)
		{
			tracker.incSent(bytesWritten);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker tracker = trackersByMessage.remove(writeRequest.getMessage());
		// When the last packet of a response completes, sent is topped up to size. For example,
		// with size 1000 and sent 900 when the count reaches 0, it adds 100.
		if (tracker != null && tracker.decPacketCount() == 0)
			tracker.incSent(tracker.getSize() - tracker.getSent());
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		pendingTracker = new ClientResponseTracker();
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates a tracker if none is pending, so callers always get one, even outside a response;
	 * onResponseWriteStart still replaces it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
