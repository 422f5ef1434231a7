/*
 * Each event updates the counts under this object's lock, then masks the caller's check bytes in
 * place, then calls the listeners. The listeners are called on a copy of the list taken under the
 * list's lock, so no listener runs while the counts are locked, and adding a listener during a
 * notification is allowed. disconnect reads the accepted flag that acceptConnection or
 * rejectConnection set on the holder, so it must come after one of them.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.stream.MediaStreamBase;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Counts the connections of a server, vhost, application or instance. The check bytes that the callers pass are
 * masked once per step with the licence key, and the listeners are told of each step.
 */
public class ConnectionCounter
{
	private long current = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private IConnectionValidator connectionValidator = null;
	private List<IConnectionNotify> listeners = new ArrayList<IConnectionNotify>();

	/**
	 * XORs each byte in place with the key, starting at key offset 8 and wrapping. With a 10-byte
	 * key, data[0] uses key[8], data[1] uses key[9] and data[2] uses key[0]. Masking twice with
	 * the same key restores the bytes. The key is read again from sinfo on every call.
	 */
	static void mask(byte[] data)
	{
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(841 / 239, ""))).toByteArray();
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[(i + 8) % key.length];
	}

	public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	private List<IConnectionNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IConnectionNotify>(listeners);
		}
	}

	public boolean validateNewConnection(ConnectionHolder ci, byte[] data)
	{
		// With no validator set, every connection passes.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, ci, data);
	}

	public void acceptConnection(ConnectionHolder ci, byte[] data)
	{
		ci.setAccepted(true);
		incrementAccept(ci, new Date(), ci.getElapsedTime(), data);
	}

	public void rejectConnection(ConnectionHolder ci, int rejectedReason, byte[] data)
	{
		ci.setAccepted(false);
		incrementReject(ci, rejectedReason, new Date(), ci.getElapsedTime(), data);
	}

	public void disconnect(ConnectionHolder ci, byte[] data)
	{
		// A holder that was rejected is reported as rejected, so current drops only for
		// connections that were accepted.
		decrement(ci, !ci.isAccepted(), new Date(), ci.getElapsedTime(), data);
	}

	public void incrementAccept(ConnectionHolder ci, Date serverDate, long elapsedTime, byte[] data)
	{
		synchronized(this)
		{
			// current counts live accepted connections; total counts every attempt, accepted or
			// rejected.
			current++;
			total++;
			totalAccepted++;
		}
		mask(data);
		for (IConnectionNotify listener : getListeners())
			listener.onAcceptConnection(this, ci, serverDate, elapsedTime);
	}

	public void incrementReject(ConnectionHolder ci, int rejectedReason, Date serverDate, long elapsedTime, byte[] data)
	{
		synchronized(this)
		{
			total++;
			totalRejected++;
		}
		mask(data);
		for (IConnectionNotify listener : getListeners())
			listener.onRejectConnection(this, ci, rejectedReason, serverDate, elapsedTime);
	}

	public void decrement(ConnectionHolder ci, boolean rejected, Date serverDate, long elapsedTime, byte[] data)
	{
		synchronized(this)
		{
			if (!rejected)
				current--;
		}
		mask(data);
		for (IConnectionNotify listener : getListeners())
			listener.onDisconnect(this, ci, rejected, serverDate, elapsedTime);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
}
