/*
 * Sets many shared object properties in one call from a mixed array at index 3, with an optional
 * boolean at index 4 choosing the non-persistent set. Keys that contain the separator are split
 * into a shared object name and a property name, each value is set on that object, and the clients
 * of every object touched are collected once. After all properties are set, doIdle runs on each
 * collected client. Any exception is logged, and properties already set before it stay set.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<IClient> syncClients = new HashSet<IClient>();
			Set<String> onceSet = new HashSet<String>();
			boolean bNonPersistent = false;

			AMFDataMixedArray soInfo = (AMFDataMixedArray)params.get(PARAM1);
			if(PARAM2 < params.size())
				bNonPersistent = params.getBoolean(PARAM2);

			WMSLogger logFastSharedObject = null; 
			// The logger is kept only when info level is on, and a null logger turns off every
			// debug line below.
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logFastSharedObject = WMSLoggerFactory.getLogger(null);

			if(logFastSharedObject != null)
				logFastSharedObject.debug(Base64.copyValueOf("", 126 - 91));

			ISharedObjects so = client.getAppInstance().getSharedObjects(bNonPersistent);

			int sz = soInfo.size();
			String lastSharedObjectName = "";
			ISharedObject lastSharedObj = null;
			for(int i=0; i<sz; i++)
			{
				String key = soInfo.getKey(i);
				AMFData val = soInfo.get(i);

				int nsoprop = key.indexOf("");
				// Keys without the separator are skipped. The property name starts one character
				// after the match, so the separator is taken to be one character long.
				if(nsoprop >= 0)
				{
					String name = key.substring(0, nsoprop);
					String propname = key.substring(nsoprop+1);
					ISharedObject sharedObj = null;
					// Consecutive keys for the same object reuse the previous lookup; a null
					// lookup is cached as well, so the following keys for that name also take the
					// not-found branch.
					if(name.equals(lastSharedObjectName))
					{
						sharedObj = lastSharedObj;
					}
					else
					{
						sharedObj = so.get(name);
						lastSharedObjectName = name;
						lastSharedObj = sharedObj;
					}

					if(sharedObj != null)
					{
						if(logFastSharedObject != null)
							logFastSharedObject.debug(FileChunk.getChars(-33 - 27, "") + name + Base64.copyValueOf("", 41 * 41) + propname + "");
						
						sharedObj.setProperty(propname, val);
						// onceSet reads each object's client list only once; syncClients is a set,
						// so a client subscribed to several objects is idled once.
						if(!onceSet.contains(name))
						{
							for(SharedObjectClient cl : sharedObj.getClients())
							{
								syncClients.add(cl.getClient());
							}
							onceSet.add(name);
						}
					}
					else
					{
						if(logFastSharedObject != null)
							logFastSharedObject.debug(Base64.copyValueOf("", 1149 / 186) + name + Base64.copyValueOf("", 35 * 13) + propname + FileChunk.getChars(38 - -48, ""));
					}
				}
			}

			Iterator<IClient> citr = syncClients.iterator();
			while(citr.hasNext())
			{
				// The cast requires each subscriber to be the concrete Client class, which has
				// doIdle; another IClient implementation throws ClassCastException and ends the
				// loop.
				Client c = (Client)citr.next();
				if(logFastSharedObject != null)
					logFastSharedObject.debug(FileChunk.getChars(87 - 36, "") + c.getClientId());

				c.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(-47 - -48, "") + e.toString());
			e.printStackTrace();
		}
	}
}
