/*
 * Differs from ConnectionCounter in three ways: it keeps only the current count, a reject changes
 * no count, and with no validator set it refuses rather than allows. Each event still masks the
 * check bytes and then notifies a copy of the listener list. disconnect reads the valid flag that
 * acceptConnection or rejectConnection left on the holder.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Counts the licensed uses of one type (transcodes, packetizers, recorders) of a server, vhost, application or instance,
 * in the way ConnectionCounter counts connections.
 */
public class LicenseCounter
{
	private int licenseType = 0;
	private long current = 0;
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	private List<ILicenseNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<ILicenseNotify>(listeners);
		}
	}

	public boolean validateNewConnection(LicenseHolder li, byte[] data)
	{
		// With no validator there is no licence, which is the opposite of ConnectionCounter's
		// default.
		if (licenseValidator == null)
			return false;
		return licenseValidator.validateLicense(this, li, data);
	}

	public void acceptConnection(LicenseHolder li, byte[] data)
	{
		li.setValid(true);
		incrementAccept(li, new Date(), li.getElapsedTime(), data);
	}

	public void rejectConnection(LicenseHolder li, int rejectedReason, byte[] data)
	{
		li.setValid(false);
		incrementReject(li, rejectedReason, new Date(), li.getElapsedTime(), data);
	}

	public void disconnect(LicenseHolder li, byte[] data)
	{
		decrement(li, !li.isValid(), new Date(), li.getElapsedTime(), data);
	}

	public void incrementAccept(LicenseHolder li, Date serverDate, long elapsedTime, byte[] data)
	{
		synchronized(this)
		{
			current++;
		}
		// Uses ConnectionCounter's mask, so both counters mask check bytes with the same key.
		ConnectionCounter.mask(data);
		for (ILicenseNotify listener : getListeners())
			listener.onAcceptLicense(this, li, serverDate, elapsedTime);
	}

	public void incrementReject(LicenseHolder li, int rejectedReason, Date serverDate, long elapsedTime, byte[] data)
	{
		ConnectionCounter.mask(data);
		for (ILicenseNotify listener : getListeners())
			listener.onRejectLicense(this, li, rejectedReason, serverDate, elapsedTime);
	}

	public void decrement(LicenseHolder li, boolean rejected, Date serverDate, long elapsedTime, byte[] data)
	{
		synchronized(this)
		{
			// Only a use that was made valid raised current, so only that one lowers it; a
			// disconnect after a reject leaves current unchanged.
			if (!rejected)
				current--;
		}
		ConnectionCounter.mask(data);
		for (ILicenseNotify listener : getListeners())
			listener.onDisconnect(this, li, rejected, serverDate, elapsedTime);
	}

	public synchronized long getCurrent()
	{
		return current;
	}
}
