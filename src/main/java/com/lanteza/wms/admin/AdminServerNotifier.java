/*
 * A single instance, created eagerly, holds the notification sequence counter. The static send
 * method builds the limit record from the client's vhost, its optional application instance, its
 * IP address and its referrer, then broadcasts the record through that instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * The server's JMX notification source: a refused connection over the vhost's connection limit goes out as a notification
 * whose user data is a ConnectionLicenseLimit.
 */
public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	private static final AdminServerNotifier instance = new AdminServerNotifier();

	private long sequenceNumber = 0;

	public static AdminServerNotifier getInstance()
	{
		return instance;
	}

	public synchronized long getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Pre-increments, so the first notification gets sequence 1; it shares the instance lock with
	 * the getter.
	 */
	private synchronized long nextSequenceNumber()
	{
		return ++sequenceNumber;
	}

	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit limit = new ConnectionLicenseLimit();
		limit.setVhostName(client.getVHost().getName());
		IApplicationInstance appInstance = client.getAppInstance();
		// With no application instance, the application and instance names are left unset in the
		// record.
		if (appInstance != null)
		{
			limit.setApplicationName(appInstance.getApplication().getName());
			limit.setApplicationInstanceName(appInstance.getName());
		}
		limit.setIpAddress(client.getIp());
		limit.setReferrer(client.getReferrer());

		// The notification type is whatever the caller passes; the message is the record's string
		// form, and the record itself goes out as user data.
		Notification notification = new Notification(type, instance, instance.nextSequenceNumber(), System.currentTimeMillis(), limit.toString());
		notification.setUserData(limit);
		instance.sendNotification(notification);
	}
}
