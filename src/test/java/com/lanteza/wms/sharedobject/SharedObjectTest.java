/*
 * Sends shared-object messages (RTMP type 19) for connected clients through
 * RequestProcessFunctions and checks both the shared object's state and the bytes each client
 * would receive. One vhost with a "live" instance is made for the whole class and shut down after
 * it; each test makes its own clients with connect. send encodes the message body from event
 * pairs, and output flushes a client's pending updates and reads its response bytes as ISO-8859-1,
 * so each byte becomes one char and byte patterns such as those from event can be found with
 * contains.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Shared-object messages of connected clients, handed by RequestProcessFunctions to the application instance's SharedObjects
public class SharedObjectTest
{
	static final String VHOST = "spine2b-so";
	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void start() throws Exception
	{
		// One vhost with a "live" application is built for the whole class; VHOST is its name, and
		// stop shuts it down by that name after the last test.
		vhost = StreamingHost.initializedVHost(VHOST, "live");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// Application.getAppInstance stops at the licence step (its ConnectionNotifier) before it initializes the instance
		((ApplicationInstance)appInstance).init();
	}

	@AfterClass
	public static void stop()
	{
		VHostSingleton.shutdown(VHOST);
	}

	// a client as ModuleConnect leaves it once the connection is accepted
	static Client connect()
	{
		// A new client made on the vhost; init attaches it to the shared instance, which holds the
		// shared objects.
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setIsConnected(true);
		return client;
	}

	// a type 19 message: name, version, flags (2: persistent), reserved, then events of type, length and data
	static void send(Client client, String name, boolean persistent, Object... events) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF writes a 2-byte big-endian length and then the bytes, which for ASCII names is
		// the plain text.
		out.writeUTF(name);
		// Version 0, then flags (2 when persistent, else 0), then a reserved 0.
		out.writeInt(0);
		out.writeInt(persistent ? 2 : 0);
		out.writeInt(0);
		// events come in pairs of an Integer type and byte[] data; an odd count throws
		// ArrayIndexOutOfBoundsException and wrong element types throw ClassCastException.
		for (int i = 0; i < events.length; i += 2)
		{
			byte[] data = (byte[])events[i + 1];
			// writeByte keeps only the low 8 bits of the type.
			out.writeByte((Integer)events[i]);
			out.writeInt(data.length);
			out.write(data);
		}
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(bytes.size());
		function.addData(bytes.toByteArray(), 0, bytes.size());
		RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(function));
	}

	static byte[] utf(String... values) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String value : values)
			out.writeUTF(value);
		return bytes.toByteArray();
	}

	// a slot name followed by an AMF0 string value
	static byte[] slot(String name, String value) throws Exception
	{
		byte[] head = utf(name);
		byte[] data = new byte[head.length + 1];
		System.arraycopy(head, 0, data, 0, head.length);
		// Marker 2 starts an AMF0 string, whose 2-byte length and bytes are what writeUTF produces
		// for ASCII values.
		data[head.length] = 2;
		return concat(data, utf(value));
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String output(Client client)
	{
		// Runs before the response functions are written; its return value is not used.
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	static String event(int type, byte[] data)
	{
		// Expected event bytes: the type, then a 4-byte length with only its low byte set (so data
		// must be under 256 bytes), then the data. For example, event(5, utf("color")) is 05 00 00
		// 00 07 followed by 00 05 and "color".
		return new String(concat(new byte[] {(byte)type, 0, 0, 0, (byte)data.length}, data), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void clientsShareSlotsAndMessages() throws Exception
	{
		Client a = connect();
		Client b = connect();
		// Type 1 with empty data joins the client to "chat", which the two-client count below
		// shows; a also sets "color" with type 3.
		send(a, "chat", false, 1, new byte[0], 3, slot("color", "red"));
		send(b, "chat", false, 1, new byte[0]);
		ISharedObject so = appInstance.getSharedObjects(false).get("chat");
		assertEquals(2, so.getClients().size());
		assertEquals("red", ((SharedObject)so).getProperty("color").toString());
		// b gets the value, a only the confirmation of its own change
		assertTrue(output(b).contains(event(4, slot("color", "red"))));
		assertTrue(output(a).contains(event(5, utf("color"))));
		// a message goes to every client of the shared object
		byte[] message = concat(new byte[] {2}, concat(utf("onMsg"), concat(new byte[] {2}, utf("hi"))));
		send(a, "chat", false, 6, message);
		assertTrue(output(b).contains(event(6, message)));
		assertTrue(output(a).contains(event(6, message)));
		// without write access a change is refused with an error message
		b.setSharedObjectWriteAccess("x");
		send(b, "chat", false, 3, slot("color", "blue"));
		assertEquals("red", ((SharedObject)so).getProperty("color").toString());
		// The refusal sent to b carries the slot name.
		assertTrue(output(b).contains(new String(utf("color"), StandardCharsets.ISO_8859_1)));
		// released by its last client, the shared object is gone
		send(a, "chat", false, 2, new byte[0]);
		send(b, "chat", false, 2, new byte[0]);
		assertNull(appInstance.getSharedObjects(false).get("chat"));
	}

	@Test
	public void persistentSharedObjectIsWrittenWhenItsLastClientLeaves() throws Exception
	{
		Client a = connect();
		// Every message for "room" carries flag 2, so it is kept with the persistent shared
		// objects, which getSharedObjects(true) returns.
		send(a, "room", true, 1, new byte[0], 3, slot("topic", "news"));
		send(a, "room", true, 2, new byte[0]);
		assertNull(appInstance.getSharedObjects(true).get("room"));
		// The stored file is named after the shared object and sits in the instance's rso storage
		// folder.
		File file = new File(((ApplicationInstance)appInstance).getRsoStoragePath(), "room");
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(content.contains("<Name>topic</Name>"));
		assertTrue(content.contains("room"));
		// the storage folder is read again as ApplicationInstance.init reads it
		SharedObjects stored = new SharedObjects(true);
		stored.setStorageDir(((ApplicationInstance)appInstance).getRsoStoragePath());
		stored.load();
		assertNotNull(stored.get("room"));
	}
}
