/*
 * Both overloads build the handler through newHandler, then call the init that matches the caller,
 * an application instance or a vhost, passing the method's item. Every failure yields null: a null
 * or unknown method name, or a class that can't be loaded, made or cast.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the handler of a named authentication method from the vhost's authentication list.
 */
public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate handler = newHandler(appInstance.getVHost(), method);
		if (handler != null)
			handler.init(appInstance, appInstance.getVHost().getAuthenticationList().get(method));
		return handler;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate handler = newHandler(vhost, method);
		if (handler != null)
			handler.init(vhost, vhost.getAuthenticationList().get(method));
		return handler;
	}

	private static IAuthenticate newHandler(IVHost vhost, String method)
	{
		if (method == null)
			return null;
		AuthenticationItem item = vhost.getAuthenticationList().get(method);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory: no authentication method named " + method);
			return null;
		}
		try
		{
			// Needs a no-argument constructor that can be reached. A class that isn't an
			// IAuthenticate fails the cast, and the catch turns that into null as well.
			return (IAuthenticate)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory: cannot create " + item.getClassName() + ": " + e.toString());
			return null;
		}
	}
}
