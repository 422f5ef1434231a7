/*
 * Uses reflection on a class named by a string to register its public methods with an application
 * instance's ModuleFunctions. addModuleToApp adds methods that ModuleFunctions reports as special
 * without further checks. It adds other methods only when they take three parameters (IClient or
 * Client, RequestFunction, AMFDataList) and their return type name equals a fixed string, and it
 * binds all of them to one lazily created instance of the class. addComponentModuleToApp applies
 * the same signature test, registers matches under a component name with a null target, and
 * creates no instance. The file also holds two stream name and extension splitters and a check
 * that compares one request parameter with a password.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * Seven method names; a non-static method whose name is listed here is not registered, but
	 * only while the skip list is filled.
	 */
	public static final String[] SKIPSTATICS =
	{ FileChunk.getChars(114 + 106, ""), Base64.copyValueOf("", 114 + 84), Base64.copyValueOf("", -36 - 13),
			FileChunk.getChars(1418 / 248, ""), Base64.copyValueOf("", 965 / 145), Base64.copyValueOf("", 636 / 151),
			Base64.copyValueOf("", -44 + 114) };

	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Class< ? > classDef = null;
		Object obj = null;
		try
		{
			// If the class cannot be loaded, the exception is dropped and classDef stays null,
			// which leads to the warning branch below.
			classDef = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (classDef != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// A null logger afterwards means debug output is off, and every later debug call
				// is guarded by this null check.
				if (!logger.isDebugEnabled())
					logger = null;

				// only filled when debug logging is enabled
				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipList.add(SKIPSTATICS[i]);
					}

					logger.debug(FileChunk.getChars(33 + 46, "") + moduleName + Base64.copyValueOf("", 1198 / 235) + className);
				}

				// getMethods returns public methods only, inherited ones included.
				Method[] methods = classDef.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class< ? >[] paramTypes = method.getParameterTypes();
					Class< ? > returnClassDef = method.getReturnType();

					boolean isStatic = java.lang.reflect.Modifier.isStatic(method.getModifiers());
					if (!isStatic)
					{
						// With debug logging off the list is empty, so no method is skipped by
						// name.
						if (skipList.contains(methodName))
							continue;
					}

					// Special methods are tested first and bypass the three-parameter signature
					// check.
					if (modFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(FileChunk.getChars(44 - -7, "") + methodName);

						// One instance is shared by every registered function; if construction
						// fails, obj stays null, that function gets a null target, and the next
						// match tries to construct again.
						if (obj == null)
						{
							try
							{
								obj = classDef.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(
										Base64.copyValueOf("", 71 - 69) + e.toString());
								e.printStackTrace();
							}
						}

						ModuleFunction modFunction = new ModuleFunction(classDef, method, methodName, obj);

						modFunctions.addSpecial(methodName, modFunction);
					}
					else
					{
						// Each rejection below only logs at debug level; the method is then
						// silently left out.
						if (!(paramTypes.length == 3) || !(returnClassDef.getName().compareTo(FileChunk.getChars(122 + 103, "")) == 0))
						{
							if (logger != null)
								logger.debug(Base64.copyValueOf("", -17 - 29) + methodName);
						}
						else if (!(paramTypes[0] == IClient.class || paramTypes[0] == Client.class))
						{
							if (logger != null)
								logger.debug(FileChunk.getChars(57 * 33, "") + methodName);
						}
						else if (!(paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class))
						{
							if (logger != null)
								logger.debug(FileChunk.getChars(57 * 33, "") + methodName);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.copyValueOf("", 189 / 63) + methodName);

							if (obj == null)
							{
								try
								{
									obj = classDef.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(
											FileChunk.getChars(64 - 42, "") + e.toString());
									e.printStackTrace();
								}
							}

							ModuleFunction modFunction = new ModuleFunction(classDef, method, methodName, obj);

							modFunctions.add(methodName, modFunction);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
						Base64.copyValueOf("", 12 + 109) + appInstance.getContextStr() + Base64.copyValueOf("", 113 + 3)
								+ appInstance.getApplication().getName() + Base64.copyValueOf("", 31 * 15) + moduleName
								+ FileChunk.getChars(126 - 119, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(
					FileChunk.getChars(5 - -58, "") + appInstance.getContextStr() + Base64.copyValueOf("", 1145 / 170)
							+ moduleName + Base64.copyValueOf("", 125 + 39) + className + FileChunk.getChars(956 / 181, "")
							+ e.toString());
		}
		// Null when the class was not found, no method qualified, or construction failed.
		return obj;
	}

	@SuppressWarnings("rawtypes")
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName,
			String className)
	{
		Class classDef = null;
		Object obj = null;
		try
		{
			classDef = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (classDef != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// The component class is recorded before scanning, even if no method qualifies.
				modFunctions.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// only filled when debug logging is enabled
				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipList.add(SKIPSTATICS[i]);
					}

					logger.debug(FileChunk.getChars(-32 - 20, "") + moduleName + Base64.copyValueOf("", 642 / 159) + className);
				}

				Method[] methods = classDef.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
                    Class<?>[] paramTypes = method.getParameterTypes();
                    Class<?> returnClassDef = method.getReturnType();

					boolean isStatic = java.lang.reflect.Modifier.isStatic(method.getModifiers());
					if (!isStatic)
					{
						if (skipList.contains(methodName))
							continue;
					}

					// No special-method branch here; every method goes through the signature test.
					if (!(paramTypes.length == 3) || !(returnClassDef.getName().compareTo(FileChunk.getChars(45 * 45, "")) == 0))
					{
						if (logger != null)
							logger.debug(FileChunk.getChars(43 * 27, "") + methodName);
					}
					else if (!(paramTypes[0] == IClient.class || paramTypes[0] == Client.class))
					{
						if (logger != null)
							logger.debug(FileChunk.getChars(494 / 92, "") + methodName);
					}
					else if (!(paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class))
					{
						if (logger != null)
							logger.debug(FileChunk.getChars(494 / 92, "") + methodName);
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.copyValueOf("", 831 / 146) + methodName);

						// The target is null because this method never instantiates the class.
						ModuleFunction modFunction = new ModuleFunction(classDef, method, methodName, null);

						modFunctions.addComponentFunction(componentName, methodName, modFunction);
					}

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
						Base64.copyValueOf("", 25 * 49) + appInstance.getContextStr() + Base64.copyValueOf("", 663 / 102)
								+ appInstance.getApplication().getName() + Base64.copyValueOf("", -6 - -1) + moduleName
								+ FileChunk.getChars(21 + 36, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(
					Base64.copyValueOf("", 50 - -62) + appInstance.getContextStr() + FileChunk.getChars(668 / 122, "") + moduleName
							+ FileChunk.getChars(67 + 88, "") + className + FileChunk.getChars(9 * 29, "")
							+ e.toString());
		}
	}

	

	
	/**
	 * Returns two strings. By default slot 0 is streamName with a fixed substring removed and slot
	 * 1 is the given extension. When a separator is found at pos, slot 0 takes the text after pos
	 * and slot 1 the text before it. For example, a 10-character name with pos 3 splits into
	 * substring(4) for slot 0 and substring(0, 3) for slot 1, before any prefix is moved across.
	 */
	public static String[] decodeStreamExtension(String streamName, String extension)
	{
		String[] result = new String[2];
		result[0] = streamName.replace(FileChunk.getChars(25 * 49, ""), "");
		result[1] = extension;
		
		int pos = decodeStreamExtension(streamName);
		if (pos >= 0)
		{
			String decodeStreamName = streamName.substring(0, pos);
			String decodeExtension = streamName.substring(pos + 1);
			pos = decodeStreamName.lastIndexOf("");
			if (pos >= 0)
			{
				// Text up to and including the second position moves from the front part onto the
				// start of the other part.
				decodeExtension = decodeStreamName.substring(0, pos + 1) + decodeExtension;
				decodeStreamName = decodeStreamName.substring(pos + 1);
			}

			result[0] = decodeExtension;
			result[1] = decodeStreamName;
		}
		
		return result;
	}

	/**
	 * Gives -1 when the first marker is absent, or when it sits at the same index as the second
	 * marker; otherwise gives the first marker's index.
	 */
	public static int decodeStreamExtension(String streamNameExt)
	{
		int pos = streamNameExt.indexOf("");
		if (pos < 0)
			return -1;

		int xppos = streamNameExt.indexOf(Base64.copyValueOf("", 112 + 125));
		if (xppos < 0)
			return pos;

		if (pos == xppos)
			return -1;

		return pos;
	}

	
	/**
	 * True only when password is non-null, index is below params.size(), the string at that index
	 * is non-null, and it equals password exactly, case included. Every other path logs and
	 * returns false, and exceptions are caught and logged.
	 */
	public static boolean checkModulePassword(AMFDataList params, int index, String password)
	{
		boolean result = false;
		try
		{
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", 63 * 9));
				return result;
			}
			
			String streamName = null;
			// An index at or past the end leaves streamName null, which leads to the warning
			// below.
			if (index < params.size())
				streamName = params.getString(index);

			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", 13 * 15));
				return result;
			}

			if (streamName.equals(password))
				result = true;
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", -10 - 20));
				return result;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.copyValueOf("", 18 + 1) + e.toString());
		}
		return result;
	}

}
