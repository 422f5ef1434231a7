/*
 * Reads each setting from the element with XMLUtils, using the field's initial value as the
 * default when the element lacks it. An empty element therefore gives a disabled connector on
 * localhost with ports 8084 and 8085, no authentication and no SSL. Values are fixed after
 * construction, since there are only getters.
 */
package com.lanteza.wms.server;

import com.lanteza.util.XMLUtils;
import javax.xml.xpath.XPath;
import org.w3c.dom.Element;

/**
 * The JMX remote connector settings of the server configuration (its JMXRemoteConfiguration element).
 */
public class JMXRemoteConfig
{
	private boolean enabled = false;
	private String ipAddress = "localhost";
	/**
	 * null unless configured, and because null is also passed as the default, an absent setting
	 * keeps it null.
	 */
	private String rmiServerHostName = null;
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private boolean authenticate = false;
	/**
	 * Empty unless configured, like accessFile.
	 */
	private String passwordFile = "";
	private String accessFile = "";
	private boolean ssl = false;

	public JMXRemoteConfig(XPath xpath, Element element)
	{
		enabled = XMLUtils.getXMLPropertyBool(xpath, "Enable", element, enabled);
		ipAddress = XMLUtils.getXMLPropertyStr(xpath, "IpAddress", element, ipAddress);
		rmiServerHostName = XMLUtils.getXMLPropertyStr(xpath, "RMIServerHostName", element, rmiServerHostName);
		rmiConnectionPort = XMLUtils.getXMLPropertyInt(xpath, "RMIConnectionPort", element, rmiConnectionPort);
		rmiRegistryPort = XMLUtils.getXMLPropertyInt(xpath, "RMIRegistryPort", element, rmiRegistryPort);
		authenticate = XMLUtils.getXMLPropertyBool(xpath, "Authenticate", element, authenticate);
		passwordFile = XMLUtils.getXMLPropertyStr(xpath, "PasswordFile", element, passwordFile);
		accessFile = XMLUtils.getXMLPropertyStr(xpath, "AccessFile", element, accessFile);
		ssl = XMLUtils.getXMLPropertyBool(xpath, "SSL", element, ssl);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public boolean isSSL()
	{
		return ssl;
	}
}
