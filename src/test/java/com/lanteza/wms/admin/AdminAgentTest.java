/*
 * Starts the JMX admin agent over a streaming host's server and listens on the admin notifier. It
 * then checks that a connection-limit notice sent for a client of an initialized vhost reaches the
 * listener, carrying the vhost, application and instance names. Server.logNotifier and the
 * notifier's listeners are reached through static state shared with other tests. For that reason
 * the finally block clears the log hook, removes the listener and shuts the vhost down whatever
 * fails.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Test;

// The JMX agent as Server.startServer creates it behind the licence step, and the vhost, application and instance it follows
public class AdminAgentTest
{
	static final String VHOST = "spine2b-admin";

	@Test
	public void agentFollowsTheVHostsAndSendsLimitNotifications() throws Exception
	{
		Server server = StreamingHost.server();
		// Each entry is the level, a space and the message, the form the ERROR check below looks
		// for.
		List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		List<Notification> notifications = new ArrayList<Notification>();
		NotificationListener listener = (notification, handback) -> notifications.add(notification);
		Server.logNotifier = (level, message, stream, category, event, statusCode, detail) -> logged.add(level + " " + message);
		// Registered before the agent is built so the notice sent later is caught; the null filter
		// and handback let every notification through.
		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		try
		{
			AdminAgent agent = new AdminAgent(server, server.getVHostList());
			// the server's object names are hidden: the MBean server refuses the first of them and the registration stops
			assertTrue(logged.toString(), logged.contains("ERROR javax.management.RuntimeOperationsException"));
			// start is still called after registration stopped, so the rest of the test runs on
			// that partly registered agent.
			agent.start(null);

			IVHost vhost = StreamingHost.initializedVHost(VHOST, "live");
			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			// The id -1 and true are passed as they stand; init binds the client to the _definst_
			// instance of live, which is where the names asserted below come from.
			Client client = (Client)vhost.getClient(-1, true);
			client.init(appInstance);

			// what the vhost's connection validator sends when a connection is over the vhost's limit
			AdminServerNotifier.sendConnectionLicenseLimit(client, "connectionLimit");
			assertEquals(1, notifications.size());
			Notification notification = notifications.get(0);
			assertEquals("connectionLimit", notification.getType());
			assertSame(AdminServerNotifier.getInstance(), notification.getSource());
			// The notification carries the notifier's current sequence number, so no other notice
			// may be sent between the send and this check.
			assertEquals(AdminServerNotifier.getInstance().getSequenceNumber(), notification.getSequenceNumber());
			ConnectionLicenseLimit limit = (ConnectionLicenseLimit)notification.getUserData();
			assertEquals(VHOST, limit.getVhostName());
			assertEquals("live", limit.getApplicationName());
			assertEquals("_definst_", limit.getApplicationInstanceName());
			agent.shutdown();
		}
		finally
		{
			Server.logNotifier = null;
			AdminServerNotifier.getInstance().removeNotificationListener(listener);
			VHostSingleton.shutdown(VHOST);
		}
	}
}
