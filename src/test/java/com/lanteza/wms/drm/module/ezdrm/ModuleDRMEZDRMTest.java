/*
 * Checks that the key module cannot be built without a licence, and that a key request returns an
 * empty response without opening a connection.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The PlayReady key module stops at its licence check (the constructor); behind it the key request stops at
 * EZDRMUtils.httpRequest, whose HTTP method is hidden.
 */
public class ModuleDRMEZDRMTest
{
	@Test(timeout = 5000)
	public void licenceCheckRefusesTheModule()
	{
		try
		{
			new ModuleDRMEZDRM();
			fail("the module was built without a licence");
		}
		catch (Exception e)
		{
		}
	}

	@Test(timeout = 5000)
	public void keyRequestStopsBeforeTheNetwork() throws Exception
	{
		// A listener on a free loopback port with a backlog of 1; if the key request had
		// connected, accept would return at once instead of timing out.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			EZDRMKeyResponse response = EZDRMUtils.keyRequest("http://127.0.0.1:" + probe.getLocalPort() + "/", "account", "asset", 1000);
			// Code 0 with no content key or licence address is the response of a request that got
			// no answer.
			assertEquals(0, response.code);
			assertNull(response.contentKey);
			assertNull(response.licenseURL);
			probe.setSoTimeout(300);
			try
			{
				probe.accept().close();
				fail("the key request reached the network");
			}
			catch (SocketTimeoutException e)
			{
			}
		}
	}
}
