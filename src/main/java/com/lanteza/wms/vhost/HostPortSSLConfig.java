/*
 * Carries one host port's TLS settings: the key store's path, password and type, the SSL protocol,
 * an algorithm name, and the cipher suites and protocols to enable. Every field starts null, and
 * the arrays are kept as passed, so changing them later changes this configuration.
 */
package com.lanteza.wms.vhost;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = null;
	private String sslProtocol = null;
	private String algorithm = null;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
