/*
 * Routes the parsed messages of one client by message type. Types 20 and 17 go to processCommand,
 * which hands them to connect, to the pending call results or to the application's module
 * functions. Types 18 and 15 go to the stream whose id is the message's source. Types 19 and 16
 * are parsed here into shared-object events and applied to the shared objects. Module commands and
 * shared-object events need a connected client with an application instance; connect and call
 * results are taken in any state.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

// hands the messages read by RequestProcessData on: commands to connect and the modules, data to the streams, shared-object events to the shared objects
public class RequestProcessFunctions
{
	/**
	 * functions holds RequestFunction objects, and partial ones are skipped. A data message is
	 * dropped without a log when there is no application instance, when its source is 0 or when no
	 * stream has that id.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator it = functions.iterator();
		while (it.hasNext())
		{
			RequestFunction function = (RequestFunction)it.next();
			if (function.isPartial())
				continue;
			// A failure in one message, such as shared-object lengths that overrun its bytes, is
			// only logged, and the loop goes on with the next message.
			try
			{
				int type = function.getType();
				if (type == 20 || type == 17)
					processCommand(vhost, client, function);
				else if (type == 18 || type == 15)
				{
					IApplicationInstance appInstance = client.getAppInstance();
					if (appInstance != null && function.getSrc() > 0)
					{
						IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
						if (stream != null)
							stream.handleCallback(function);
					}
				}
				else if (type == 19 || type == 16)
					processSharedObject(client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + e.toString());
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A message with fewer than two items, or whose first item's type is not 2, is dropped
		// before the name is read.
		if (params == null || params.size() < 2 || params.getType(0) != 2)
			return;
		String functionName = params.getString(0);
		if (functionName.equals("connect"))
			ModuleConnect.connect(vhost, client, function, params);
		else if (functionName.equals("_result") || functionName.equals("_error"))
			client.getCallResults().handleResult(client, function, params);
		else if (client.isConnected() && client.getAppInstance() != null)
		{
			ModuleFunctions moduleFunctions = client.getAppInstance().getModFunctions();
			// A module function is tried before a component function of the same name; when
			// neither takes the call, it is only logged at debug level.
			if (!moduleFunctions.invoke(functionName, client, function, params) && !moduleFunctions.invokeComponent(functionName, client, function, params))
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler for " + functionName);
		}
	}

	private static String readUTF(ByteBuffer buffer)
	{
		// Reads a big-endian 16-bit length, masked to 0 to 65535, then decodes that many bytes as
		// UTF-8; too few bytes throw, and processFunctions logs the failure.
		byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// a shared-object message: name, version, flags, reserved, then events of type, length and data
	private static void processSharedObject(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null || !client.isConnected())
			return;
		byte[] data = function.getData();
		// A type-16 message may start with a zero byte, which is skipped. The buffer then runs
		// from that offset up to the message's size.
		int offset = function.getType() == 16 && data.length > 0 && data[0] == 0 ? 1 : 0;
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, function.getSize() - offset);
		String name = readUTF(buffer);
		// The version and the reserved field are read only to move past them; the flag value 2
		// picks the persistent or the temporary shared objects.
		buffer.getInt();
		boolean persistent = (buffer.getInt() & 2) != 0;
		buffer.getInt();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
		boolean[] access = SharedObject.getAccess(client, name);
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		// Each event needs a type byte and a 4-byte length, so fewer than 5 bytes left end the
		// loop. The body is a slice of len bytes and the buffer jumps past it, so an unlisted
		// event type is passed over; a length past the end throws.
		while (buffer.remaining() >= 5)
		{
			int eventType = buffer.get() & 0xFF;
			int len = buffer.getInt();
			ByteBuffer event = buffer.slice();
			event.limit(len);
			buffer.position(buffer.position() + len);
			// Looked up again for each event, so a use event earlier in the same message makes the
			// object visible to the events after it.
			ISharedObject sharedObject = sharedObjects.get(name);
			switch (eventType)
			{
			case 1: // use
				if (!access[SharedObject.READACCESS])
					SharedObject.writeError(client, name, persistent, "SharedObject.NoReadAccess", true);
				else
					sharedObjects.getOrCreate(name).addClient(client);
				break;
			case 2: // release
				if (sharedObject != null)
					sharedObject.removeClient(client);
				break;
			case 3: // request change
			{
				String slotName = readUTF(event);
				if (sharedObject == null)
					break;
				if (!access[SharedObject.WRITEACCESS])
					sharedObject.writeSetValueError(client, name, persistent, "SharedObject.NoWriteAccess", slotName);
				else
				{
					byte[] value = new byte[event.remaining()];
					event.get(value);
					sharedObject.setSlotValue(client, slotName, value, context);
				}
				break;
			}
			case 6: // send message: the handler name as an AMF0 string, then the arguments
			{
				AMFData handlerName = AMFData.deserializeInnerObject(event, context);
				if (sharedObject == null || handlerName == null || !access[SharedObject.WRITEACCESS])
					break;
				byte[] args = new byte[event.remaining()];
				event.get(args);
				sharedObject.sendInternal(client, handlerName.toString(), args, context);
				break;
			}
			case 10: // request remove
			{
				String slotName = readUTF(event);
				if (sharedObject == null)
					break;
				if (!access[SharedObject.WRITEACCESS])
					sharedObject.writeDeleteError(client, name, persistent, slotName, "SharedObject.NoWriteAccess");
				else
					sharedObject.deleteSlot(client, slotName);
				break;
			}
			}
		}
	}
}
