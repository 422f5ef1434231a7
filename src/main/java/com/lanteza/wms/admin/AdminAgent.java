/*
 * Registers a server's I/O performance counters, connection counters, thread pools and a notifier
 * as MBeans in the commons-modeler Registry's MBean server while the agent is being constructed,
 * and attaches virtual host listeners. Static helpers read one attribute from any MBean by
 * ObjectName string, and turn every failure into null or a default that the caller supplies. start
 * can optionally expose that same MBean server through a JMX RMI connector, creating an RMI
 * registry and adding SSL socket factories and password or access files as JMXRemoteConfig
 * directs. shutdown unregisters the components by names built the same way, then stops the
 * connector and unexports the registry.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.modeler.Registry;

//--------------------------------------------------------------------------------
//--------------------------------------------------------------------------------
// CLASS: AdminAgent
//--------------------------------------------------------------------------------
//
/**
 * 
 * Entry point for MBean administration in a server instance
 * 
 */
public class AdminAgent
{

	/**
	 * Argument to the Base64.copyValueOf call in getDomainPrefix; every MBean name this class
	 * registers or unregisters starts with that call's result.
	 */
	public static final String AGENT_DOMAINNAME = "";

	//--------------------------------------------------------------------------------
	// PRIVATE FIELDS
	//--------------------------------------------------------------------------------

	private JMXRemoteConfig jmxConfig = null;
	/**
	 * Null when the no-argument constructor is used; registerMBeans and shutdown then skip all
	 * per-server registration work.
	 */
	private IServer server = null;

	/**
	 * Only when this is non-null does registerMBeans attach an AdminVHostItemListener to it.
	 */
	private VHostList vHostList = null;

	/**
	 * Set by startJmxServer and cleared by stopJmxServer; stays null when JMX is disabled or setup
	 * returns before the connector is built.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Stays null if createRegistry throws, because that failure is only logged and connector setup
	 * carries on.
	 */
	private java.rmi.registry.Registry registry = null;

	/**
	 * Recomputed on every call; registerMBeans and shutdown use it as the leading part of each
	 * ObjectName.
	 */
	private final String getDomainPrefix()
	{
		return Base64.copyValueOf(AGENT_DOMAINNAME, 86 - 2);
	}

	//--------------------------------------------------------------------------------
	// CONSTRUCTORS
	//--------------------------------------------------------------------------------

	/**
	 * @hide
	 */
	public AdminAgent()
	{
		// Registration runs from every constructor, so creating an AdminAgent changes the global
		// Registry and adds a VHostSingleton listener.
		registerMBeans();
	}

	/**
	 * @hide
	 * 
	 * @param server
	 */
	public AdminAgent(IServer server)
	{
		// The field must be assigned before registerMBeans runs, because that method reads it.
		this.server = server;
		this.registerMBeans();
	}

	/**
	 * @hide
	 * 
	 * @param server
	 * @param vHostList
	 */
	public AdminAgent(IServer server, VHostList vHostList)
	{
		this.server = server;
		// vHostList must also be set before registerMBeans, or the item listener is not attached.
		this.vHostList = vHostList;
		this.registerMBeans();
	}

	// --------------------------------------------------------------------------------
	// PUBLIC STATIC METHODS
	// --------------------------------------------------------------------------------

	/**
	 * Returns the global mbean server used by the server
	 * 
	 * @hide
	 */
	public static MBeanServer getMBeanServer()
	{
		// All helpers in this class go through the default Registry from getRegistry(null, null),
		// so they share one MBean server.
		return Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Returns the values for a MBeans Attribute
	 * 
	 * @hide
	 * 
	 * @param objectNameString An ObjectName String which includes the ObjectName NameSpacing information used for the Required Attribute
	 * @param attributeName The Attribute to query on the above MBean
	 */
	public static Object getMBeanValue(String objectNameString, String attributeName)
	{
		Object retValue = null;
		try
		{
			// A malformed name, a missing MBean or a missing attribute all end in the catch and
			// give null, so a null result cannot be told apart from an attribute whose value is
			// null.
			ObjectName on = new ObjectName(objectNameString);
			retValue = Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Returns the values for a MBeans attribute as Type String
	 * 
	 * @hide
	 * 
	 * @param objectNameString
	 * @param attributeName
	 * @param defaultValue
	 */
	public static String getMBeanValueStr(String objectNameString, String attributeName, String defaultValue)
	{
		String retValue = defaultValue;
		try
		{
			ObjectName on = new ObjectName(objectNameString);
			// A non-String attribute throws ClassCastException, which is caught, so defaultValue
			// is returned instead.
			retValue = (String) Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
			retValue = defaultValue;
		}
		return retValue;
	}

	/**
	 * Simple Return if the MBeanServer in the JVM is running or not
	 * 
	 * @hide
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			// Returns false both when the server is null and when the lookup throws.
			return Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the values for a MBeans Attribute
	 * 
	 * @hide
	 * 
	 * @param objectNameString
	 * @param attributeName
	 * @param defaultValue
	 */
	public static long getMBeanValueLong(String objectNameString, String attributeName, long defaultValue)
	{
		long retValue = defaultValue;
		try
		{
			ObjectName on = new ObjectName(objectNameString);
			// The cast needs an exact Long: an attribute boxed as Integer 5 fails the cast and
			// yields defaultValue, not 5; a null attribute fails on unboxing and also yields
			// defaultValue.
			retValue = ((Long) Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName)).longValue();
		}
		catch (Exception e)
		{
			retValue = defaultValue;
		}
		return retValue;
	}

	/**
	 * Returns the values for a MBeans Attribute
	 * 
	 * @hide
	 * 
	 * @param objectNameString
	 * @param attributeName
	 * @param defaultValue
	 */
	public static int getMBeanValueInteger(String objectNameString, String attributeName, int defaultValue)
	{
		int retValue = defaultValue;
		try
		{
			ObjectName on = new ObjectName(objectNameString);
			// Same rule as the Long helper: only a boxed Integer converts, and any other type or
			// null yields defaultValue.
			retValue = ((Integer) Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName)).intValue();
		}
		catch (Exception e)
		{
			retValue = defaultValue;
		}
		return retValue;
	}

	/**
	 * Returns the values for a MBeans Attribute
	 * 
	 * @hide
	 * 
	 * @param objectNameString
	 * @param attributeName
	 * @param defaultValue
	 */
	public static double getMBeanValueDouble(String objectNameString, String attributeName, double defaultValue)
	{
		double retValue = defaultValue;
		try
		{
			ObjectName on = new ObjectName(objectNameString);
			// A Float or Long attribute fails this Double cast, so defaultValue is returned.
			retValue = ((Double) Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName)).doubleValue();
		}
		catch (Exception e)
		{
			retValue = defaultValue;
		}
		return retValue;
	}

	/**
	 * Returns the values for a MBeans Attribute
	 * 
	 * @hide
	 * 
	 * @param objectNameString
	 * @param attributeName
	 * @param defaultValue
	 */
	public static float getMBeanValueFloat(String objectNameString, String attributeName, float defaultValue)
	{
		float retValue = defaultValue;
		try
		{
			ObjectName on = new ObjectName(objectNameString);
			// Only a boxed Float converts; a Double attribute falls back to defaultValue.
			retValue = ((Float) Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName)).floatValue();
		}
		catch (Exception e)
		{
			retValue = defaultValue;
		}
		return retValue;
	}

	//--------------------------------------------------------------------------------
	// PRIVATE METHODS
	//--------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private final void registerMBeans()
	{
		// The try covers only the server block, so a failure partway through leaves the earlier
		// registrations in place, logs the error, and still adds the listeners below.
		try
		{

			if (server != null)
			{
				// The prefix is computed once here and reused for every component name in this
				// block.
				String sDomainPrefix = this.getDomainPrefix();
				Registry.getRegistry(null, null).registerComponent(server, sDomainPrefix + Base64.copyValueOf("", 41 * 19), server.getClass().getName());
				// The unindexed counter and the counters at indexes 0 to 4 each get their own
				// name; the type passed to registerComponent is the runtime class of each object.
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), sDomainPrefix + FileChunk.getChars(7 + 80, ""),
						server.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), sDomainPrefix + Base64.copyValueOf("", 246 / 45),
						server.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), sDomainPrefix + Base64.copyValueOf("", 872 / 126),
						server.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), sDomainPrefix + FileChunk.getChars(1189 / 254, ""),
						server.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), sDomainPrefix + Base64.copyValueOf("", -21 - 51),
						server.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), sDomainPrefix + FileChunk.getChars(56 + 94, ""),
						server.getIoPerformanceCounter(3).getClass().getName());
				// Connection counters follow the same pattern as the I/O counters: the unindexed
				// one plus indexes 0 to 4.
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), sDomainPrefix + FileChunk.getChars(17 - 56, ""),
						server.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), sDomainPrefix + FileChunk.getChars(105 - 70, ""),
						server.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), sDomainPrefix + FileChunk.getChars(927 / 228, ""),
						server.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), sDomainPrefix + FileChunk.getChars(43 * 27, ""),
						server.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), sDomainPrefix + Base64.copyValueOf("", 5 * 37),
						server.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), sDomainPrefix + FileChunk.getChars(61 - -9, ""),
						server.getConnectionCounter(3).getClass().getName());
				// The handler and transport thread pools are registered as MBeans alongside the
				// counters.
				Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), sDomainPrefix + Base64.copyValueOf("", 77 + 119),
						server.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), sDomainPrefix + Base64.copyValueOf("", 3 * 17),
						server.getTransportThreadPool().getClass().getName());
				// The notifier goes straight to MBeanServer.registerMBean, not
				// Registry.registerComponent, so it needs an ObjectName built here from the prefix
				// and a suffix.
				Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),
						new ObjectName(this.getDomainPrefix() + FileChunk.getChars(845 / 148, "")));
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown, so construction always completes even when
			// registration fails.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(51 * 59, "") + e.toString());
		}

		// Runs outside the try and even when server is null, so each new AdminAgent adds another
		// listener to VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vHostList != null)
		{
			// The listener keeps a reference to this agent, so it can call back into it when
			// virtual host items change.
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vHostList.addVHostItemListener(vhostItemListener);
		}
	}

	//--------------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------------

	public void start(JMXRemoteConfig jmxConfig)
	{
		// The config is stored even when null; startJmxServer is simply skipped in that case.
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
			startJmxServer(jmxConfig);
	}

	private final void startJmxServer(JMXRemoteConfig remoteConfig)
	{
		// All settings are read before the enable flag is checked, so a disabled config still has
		// its getters called.
		boolean enable = remoteConfig.isEnabled();
		int rmiConnectPort = remoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = remoteConfig.getRmiRegistryPort();
		String ipAddress = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFilePath = remoteConfig.getPasswordFile();
		String accessFilePath = remoteConfig.getAccessFile();
		boolean enableSSL = remoteConfig.isSSL();
		boolean enableAuth = remoteConfig.isAuthenticate();

		if (!enable)
			return;

		// Environment handed to JMXConnectorServerFactory; which entries it holds depends on the
		// hostname, SSL and authentication settings.
		HashMap<String, Object> jmxEnvMap = new HashMap<String, Object>();
		String rmiIpAddress = ipAddress;

		String property = FileChunk.getChars(61 + 96, "");

		// System.setProperty changes JVM-wide state, so this affects the whole process, not only
		// this connector.
		System.setProperty(property, "");
		jmxEnvMap.put(Base64.copyValueOf("", 26 + 114), "");

		property = Base64.copyValueOf("", -5 - -25);
		System.setProperty(property, "");
		jmxEnvMap.put(Base64.copyValueOf("", 11 + 85), "");

		// A non-empty RMI server hostname is set as a system property and an environment entry,
		// and it replaces ipAddress in the URL that is logged.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(FileChunk.getChars(568 / 169, ""), rmiServerHostName);
			jmxEnvMap.put(Base64.copyValueOf("", 36 - 31), rmiServerHostName);
			rmiIpAddress = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", -37 - 47) + rmiServerHostName);
		}

		// Both URLs embed the connection port and the registry port; the ipAddress version is the
		// one passed to the connector factory, and the rmiIpAddress version is only logged.
		String jmxServiceUrlStrIpAddress = FileChunk.getChars(587 / 106, "") + ipAddress + "" + rmiConnectPort + Base64.copyValueOf("", 13 - 46) + ipAddress + ""
				+ rmiRegistryPort + FileChunk.getChars(63 - 3, "");
		String jmxServiceUrlStrRMIAddress = FileChunk.getChars(376 / 58, "") + rmiIpAddress + "" + rmiConnectPort + Base64.copyValueOf("", 507 / 130) + rmiIpAddress + ""
				+ rmiRegistryPort + FileChunk.getChars(656 / 152, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 73 - 25) + jmxServiceUrlStrRMIAddress);

		try
		{
			// If creation fails, for example because the port is taken, the error is logged and
			// connector setup still continues.
			this.registry = java.rmi.registry.LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 417 / 80) + e.toString());
		}

		try
		{
			// With SSL on, the client and server socket factories are added to the environment map
			// under their keys.
			if (enableSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 629 / 146));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				jmxEnvMap.put(Base64.copyValueOf("", 16 + 117), csf);
				jmxEnvMap.put(Base64.copyValueOf("", 124 + 5), ssf);
			}

			// With authentication on, a missing password file aborts startup so no connector is
			// created, while a missing access file only logs a warning.
			if (enableAuth)
			{
				try
				{
					// A null passwordFilePath makes new File throw NullPointerException, which the
					// catch below turns into an early return.
					File passwordFile = new File(passwordFilePath);
					if (!passwordFile.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.getChars(263 / 83, "") + passwordFilePath);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(92 + 108, "") + passwordFilePath.replace("", ""));
						jmxEnvMap.put(FileChunk.getChars(-19 + 21, ""), passwordFilePath);
					}

					// A null accessFilePath throws here, is caught below, and also ends startup.
					if (accessFilePath.length() > 0)
					{
						File accessFile = new File(accessFilePath);
						if (!accessFile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.copyValueOf("", 55 * 15) + accessFilePath);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(63 * 21, "") + accessFilePath.replace("", ""));
							jmxEnvMap.put(FileChunk.getChars(-7 - 15, ""), accessFilePath);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 823 / 217) + e.toString());
					return;
				}
			}

			// The connector serves the same Registry MBean server that the registrations above
			// used.
			MBeanServer mbs = Registry.getRegistry(null, null).getMBeanServer();
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrlStrIpAddress), jmxEnvMap, mbs);
			if (connectorServer != null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 15 * 5));
		}
		catch (Exception e)
		{
			// Any failure while building or starting the connector is logged; an RMI registry that
			// was already created stays exported until stopJmxServer runs.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(9 + 19, "") + e.toString());
		}

	}

	/**
	 * Each resource is stopped in its own try, so a failure stopping the connector still lets the
	 * registry be unexported; both fields are nulled afterwards, so a second call does nothing.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.copyValueOf("", 55 * 29));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(1257 / 196, "") + e.toString());
			}

			connectorServer = null;
		}

		if (registry != null)
		{
			try
			{
				// force=true unexports the registry even if remote calls are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(-61 - -49, "") + e.toString());
			}

			registry = null;
		}
	}

	/**
	 * Unregisters the server MBeans from the MBeanServer and stops the JMX connector server.
	 */
	public void shutdown()
	{
		// Unregistration errors are logged and do not stop the JMX server from being shut down
		// afterwards.
		try
		{
			if (server != null)
			{
				// Each name is the domain prefix plus a suffix, built the same way as in
				// registerMBeans; an exception from any call skips the remaining calls in this
				// block.
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 80 + 29));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(37 * 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(10 + 77, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(70 - 56, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 10 + 112));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 508 / 153));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 1264 / 230));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(919 / 186, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 59 * 51));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(21 * 57, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", -10 - 20));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(113 - 28, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + FileChunk.getChars(59 - 13, ""));

				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", 37 * 7));
				Registry.getRegistry(null, null).unregisterComponent(this.getDomainPrefix() + Base64.copyValueOf("", -38 - 12));

				// The notifier is removed through the MBeanServer directly, the same path used to
				// register it.
				Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(this.getDomainPrefix() + FileChunk.getChars(117 - 39, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 34 - 11) + e.toString());

		}

		try
		{
			this.stopJmxServer();
		}
		catch (Exception e)
		{
			// Beyond the log entry, the stack trace is also printed to standard error.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(125 + 96, "") + e.toString());
			e.printStackTrace();
		}
	}

}
