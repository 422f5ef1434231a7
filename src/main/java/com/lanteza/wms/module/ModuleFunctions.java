/*
 * Keeps a registry of module handlers keyed by function name and dispatches calls and server
 * events to them. Ordinary handlers go into functions, where each name holds a list in
 * registration order. get and invoke use the newest entry, and invokePrevious steps one back so a
 * later handler can pass a call on to the one registered before it. Event handlers go into
 * specialFunctions, whose keys are fixed at construction from SPECIALFUNCTIONS, and each on*
 * method runs every handler stored under its key through a matching callSpecial overload. A third
 * registry, components, maps a component name to a class name, its functions and lazily built
 * named instances used by invokeComponent.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{

	/**
	 * Fixed set of event names; the constructor gives each one an empty handler list, and only
	 * these names are accepted by addSpecial and reported true by isSpecial.
	 */
	public static final String SPECIALFUNCTIONS[] = { Base64.copyValueOf("", 206 / 47), FileChunk.getChars(42 - -20, ""), FileChunk.getChars(-57 - -45, ""), FileChunk.getChars(23 - 17, ""),
			Base64.copyValueOf("", 631 / 154), FileChunk.getChars(1199 / 177, ""), FileChunk.getChars(23 + 73, ""), FileChunk.getChars(23 * 45, ""), Base64.copyValueOf("", 109 + 11),
			FileChunk.getChars(12 + 6, ""), Base64.copyValueOf("", 1488 / 253), Base64.copyValueOf("", 34 - -26), Base64.copyValueOf("", 56 - 58), FileChunk.getChars(24 - -31, ""),
			Base64.copyValueOf("", 1 + 59), FileChunk.getChars(77 - 1, ""), FileChunk.getChars(41 - -32, ""), FileChunk.getChars(689 / 169, ""), Base64.copyValueOf("", -43 - 5),
			Base64.copyValueOf("", 21 * 37), FileChunk.getChars(27 * 59, ""), Base64.copyValueOf("", 39 * 45), Base64.copyValueOf("", 41 * 17), Base64.copyValueOf("", -25 - -12),
			Base64.copyValueOf("", 1361 / 239), FileChunk.getChars(7 * 29, ""), FileChunk.getChars(40 + 76, ""), Base64.copyValueOf("", 1072 / 160), FileChunk.getChars(43 * 21, ""),
			FileChunk.getChars(88 + 23, "") };

	/**
	 * Handler lists per function name, oldest first; a list is created only on the first add for
	 * its name, so no stored list is ever empty.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Event handler lists keyed only by SPECIALFUNCTIONS entries; no code here adds or removes
	 * keys after construction.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	public ModuleFunctions()
	{
		// Preloading every key lets addSpecial drop unknown names and gives callSpecial a list to
		// iterate for each known name even before any handler registers.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	public void add(String functionName, ModuleFunction function)
	{
		// Appends rather than replaces: after add("f", A) and add("f", B), get("f") returns B and
		// getIndex finds A at 0 and B at 1.
		List<ModuleFunction> module = functions.get(functionName);
		if (module == null)
		{
			module = new ArrayList<ModuleFunction>();
			functions.put(functionName, module);
		}

		// The same ModuleFunction added twice is stored twice; nothing here checks for duplicates.
		module.add(function);
	}

	public void addSpecial(String functionName, ModuleFunction function)
	{
		// A name outside SPECIALFUNCTIONS yields null here, so the handler is discarded without
		// error.
		List<ModuleFunction> modules = specialFunctions.get(functionName);
		if (modules != null)
			modules.add(function);
	}

	public int size()
	{
		// Counts distinct function names, not handlers: three adds under one name give 1.
		return functions.size();
	}

	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> modules = functions.get(functionName);
		// Returns the most recently added handler; the list is never empty because add creates it
		// together with its first element.
		if (modules != null)
			return modules.get(modules.size() - 1);

		return null;
	}

	public ModuleFunction get(String functionName, int index)
	{
		List<ModuleFunction> modules = functions.get(functionName);
		// The index goes straight to ArrayList.get, so a value outside 0 to size minus one throws
		// IndexOutOfBoundsException rather than returning null.
		if (modules != null)
			return modules.get(index);

		return null;
	}

	public int getIndex(String functionName, Object instance)
	{
		List<ModuleFunction> modules = functions.get(functionName);
		if (modules != null)
		{
			int index = 0;
			for (ModuleFunction f : modules)
			{
				// Compares targets by reference, not equals, and returns the first match, so the
				// position reflects the first registration made for that object.
				if (f.target == instance)
					return index;
				index++;
			}
		}
		// Returned both for an unknown name and for an instance with no handler under that name.
		return -1;
	}

	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}

	public boolean invokePrevious(String functionName, Object instance, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		// Example: with handlers [A, B, C] and instance being C's target, index is 2, so B runs
		// and true is returned; if instance matches A (index 0) or nothing (-1), there is no
		// earlier handler and false is returned without calling anything.
		int index = getIndex(functionName, instance);

		if (index > 0)
		{
			ModuleFunction function = get(functionName, index - 1);
			if (function != null)
			{
				function.invoke(client, requestFunction, params);
				return true;
			}
		}

		return false;
	}


	public boolean invoke(String functionName, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		// Only the newest handler for the name runs here; in this class, earlier ones are reached
		// only through invokePrevious or the indexed get.
		ModuleFunction function = get(functionName);
		if (function != null)
		{
			function.invoke(client, requestFunction, params);
			return true;
		}

		return false;
	}
	
	public boolean invokeComponent(String functionName, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		// String.split treats its argument as a regular expression; the name must split into
		// exactly three parts, component, instance and function, otherwise nothing runs and false
		// is returned.
		String functionParts[] = functionName.split(FileChunk.getChars(7 + 106, ""));
		if (functionParts.length == 3)
		{
			String componentNameStr = functionParts[0];
			String instanceNameStr = functionParts[1];
			String functionNameStr = functionParts[2];

			// The component must already be registered through addComponentClass; an unknown
			// component name returns false.
			ComponentItem component = (ComponentItem) components.get(componentNameStr);
			if (component != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) component.instances.get(instanceNameStr);
				// Instances are created on first use under their instance name and cached, so
				// later calls with the same instance name reuse one object.
				if (componentInstance == null)
				{
					try
					{
						Class<?> componentClass = Class.forName(component.classStr);
						if (componentClass != null)
						{
							// Class.newInstance needs an accessible no-argument constructor;
							// exceptions from loading or constructing the class land in the catch
							// below.
							Object instance = componentClass.newInstance();
							componentInstance = new ComponentInstance(instanceNameStr, instance);
							component.instances.put(instanceNameStr, componentInstance);
						}
					}
					catch (Exception e)
					{
						// The failure is logged with the class name and exception text rather than
						// rethrown, and nothing is cached, so the next call tries to create the
						// instance again.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("", 1125 / 186) + component.classStr + Base64.copyValueOf("", -50 - 44) + e.toString());
					}
				}

				// Function names are looked up per component, so the same name can map to
				// different handlers in different components.
				ModuleFunction function = (ModuleFunction) component.functions.get(functionNameStr);
				if (function != null)
				{
					// The cached object is passed as the target, so every call with the same
					// instance name runs against the same object.
					function.invoke(client, requestFunction, params, componentInstance.instance);
					// When the function name matches this fixed name, the instance is dropped from
					// the cache after the call, and the next call with that instance name builds a
					// new object.
					if (functionNameStr.equals(FileChunk.getChars(57 - 2, "")))
						component.instances.remove(instanceNameStr);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Every callSpecial overload follows the same pattern: run each non-null handler under the
	 * event name in registration order with the given arguments, and return true if at least one
	 * ran, or false when the list is empty.
	 */
	private boolean callSpecial(String functionName, String args, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				// The args string is handed to each handler ahead of the client, request and
				// parameter arguments.
				function.invoke(args, client, requestFunction, params);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(client, requestFunction, params);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, req, resp);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] keydata)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, req, resp, keydata);
				result = true;
			}

		return result;
	}
	
	private boolean callSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, req, resp);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] base64key)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, base64key);
				result = true;
			}

		return result;
	}

	/**
	 * Forwards the index, encryption info, starting key number and key count unchanged; this class
	 * neither reads nor checks them.
	 */
	private boolean callSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex package1V6KeyMap, CupertinoEncInfo cencinfo, long m_cencStartNumber, int m_cencNumKeys)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, package1V6KeyMap, cencinfo, m_cencStartNumber, m_cencNumKeys);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] base64key)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, base64key);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, IApplicationInstance appInstance, String streamName, byte[] base64key)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(appInstance, streamName, base64key);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, ILiveStreamPacketizer pktizer, String streamName, CupertinoEncInfo cencInfo, long keyNumber, int keyDur)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(pktizer, streamName, cencInfo, keyNumber, keyDur);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(httpSession, keyInfo);
				result = true;
			}

		return result;
	}

	private boolean callSpecial(String functionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(appInstance, streamName, keyInfo);
				result = true;
			}

		return result;
	}

	/**
	 * Single-object overload used by the lifecycle hooks that pass one application, client, stream
	 * or session, which each handler receives as a plain Object.
	 */
	private boolean callSpecial(String functionName, Object obj)
	{
		boolean result = false;

		List<ModuleFunction> specialFunction = specialFunctions.get(functionName);
		for (ModuleFunction function : specialFunction)
			if (function != null)
			{
				function.invoke(obj);
				result = true;
			}

		return result;
	}

	/**
	 * The hooks below each pick one event name and discard the boolean from callSpecial, so an
	 * event with no handlers does nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		callSpecial(Base64.copyValueOf("", 546 / 105), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		callSpecial(Base64.copyValueOf("", 62 - -23), appInstance);
	}

	public void onConnect(IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		callSpecial(Base64.copyValueOf("", 33 * 11), client, requestFunction, params);
	}

	public void onDisconnect(IClient client)
	{
		callSpecial(FileChunk.getChars(11 * 41, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		callSpecial(FileChunk.getChars(35 + 83, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		callSpecial(FileChunk.getChars(48 + 90, ""), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		callSpecial(Base64.copyValueOf("", 497 / 85), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		callSpecial(Base64.copyValueOf("", 185 / 32), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		callSpecial(Base64.copyValueOf("", 41 * 9), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		callSpecial(FileChunk.getChars(505 / 94, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		callSpecial(FileChunk.getChars(55 - -41, ""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		callSpecial(Base64.copyValueOf("", 1310 / 188), httpSession);
	}
		
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		callSpecial(FileChunk.getChars(63 * 35, ""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		callSpecial(FileChunk.getChars(742 / 117, ""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		callSpecial(Base64.copyValueOf("", -56 - 12), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		callSpecial(Base64.copyValueOf("", 37 * 61), httpSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		callSpecial(FileChunk.getChars(115 - 70, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		callSpecial(FileChunk.getChars(54 - -7, ""), rtpSession);
	}

	/**
	 * Passes the session, request and response objects to each handler; this method itself writes
	 * nothing to the response.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		callSpecial(FileChunk.getChars(11 * 41, ""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] keydata)
	{
		callSpecial(FileChunk.getChars(35 * 11, ""), httpSession, req, resp, keydata);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		callSpecial(Base64.copyValueOf("", 23 - 9), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] base64key)
	{
		callSpecial(FileChunk.getChars(25 * 7, ""), httpSession, base64key);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex package1V6KeyMap, CupertinoEncInfo cencinfo, long m_cencStartNumber, int m_cencNumKeys)
	{
		callSpecial(Base64.copyValueOf("", 25 * 43), httpSession, package1V6KeyMap, cencinfo, m_cencStartNumber, m_cencNumKeys);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] base64key)
	{
		callSpecial(FileChunk.getChars(34 - 45, ""), httpSession, base64key);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] base64key)
	{
		callSpecial(FileChunk.getChars(100 + 24, ""), appInstance, streamName, base64key);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer pktizer, String streamName, CupertinoEncInfo cencInfo, long keyNumber, int keyDur)
	{
		callSpecial(FileChunk.getChars(37 - -19, ""), pktizer, streamName, cencInfo, keyNumber, keyDur);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] base64key)
	{
		callSpecial(Base64.copyValueOf("", -38 - 5), appInstance, streamName, base64key);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		callSpecial(Base64.copyValueOf("", 3-47), httpSession, keyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		callSpecial(FileChunk.getChars(82 - 45, ""), appInstance, streamName, keyInfo);
	}
	
	/**
	 * The called method's name travels as the args string, so one set of handlers receives calls
	 * for every method name.
	 */
	public void onCall(String methodName, IClient client, RequestFunction requestFunction, AMFDataList params)
	{
		callSpecial(Base64.copyValueOf("", 763 / 232), methodName, client, requestFunction, params);
	}

	public boolean isOnCall()
	{
		// Reports whether at least one handler is stored under this key; handlers are never
		// removed from these lists, so once true it stays true.
		return specialFunctions.get(Base64.copyValueOf("", 60 - 42)).size() > 0;
	}

	public boolean isSpecial(String functionName)
	{
		// Depends only on the fixed key set, so it is true for a known event name even when no
		// handler is registered.
		return specialFunctions.containsKey(functionName);
	}

	// for non-static components
	private Map components = new HashMap();

	/**
	 * Registration record for one component: the class name to instantiate, its functions by name
	 * and its live instances by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		/**
		 * Function name to ModuleFunction; a second addComponentFunction with the same name
		 * replaces the first.
		 */
		public Map functions = new HashMap();
		/**
		 * Instance name to ComponentInstance, filled lazily by invokeComponent and pruned by its
		 * removal step.
		 */
		public Map instances = new HashMap();

		ComponentItem(String inName, String inClassStr)
		{
			name = inName;
			classStr = inClassStr;
		}

	}

	/**
	 * Pairs an instance name with the object built from the component's class.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String inName, Object inInstance)
		{
			name = inName;
			instance = inInstance;
		}

	}

	public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
	{
		// Functions can only be attached after addComponentClass has created the component;
		// otherwise the call is ignored.
		ComponentItem component = (ComponentItem) components.get(componentName);
		if (component != null)
			component.functions.put(functionName, function);
	}

	public void addComponentClass(String className, String classStr)
	{
		// Registration keeps the first class string: a later call with the same component name and
		// a different class leaves the existing entry untouched.
		ComponentItem component = (ComponentItem) components.get(className);
		if (component == null)
		{
			component = new ComponentItem(className, classStr);
			components.put(className, component);
		}
	}

}
