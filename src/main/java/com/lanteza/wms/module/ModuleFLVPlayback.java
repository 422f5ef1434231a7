/*
 * Connection handlers that decide whether a client gets a bandwidth check call. onConnect records
 * a flag in the client's properties when index 3 holds an AMF boolean, and onConnectAccept later
 * reads that flag and, if it is true, calls a method on the client. The flag only exists if
 * onConnect ran first, and when it is absent onConnectAccept treats it as false. checkBandwidth
 * calls a method on the client with no conditions.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean bDoBWCheck = false;
		try
		{
			// 1 is the AMF boolean type
			if(params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
				bDoBWCheck = true;
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(56 + 19, "") + e.toString());
		}
		// The flag is stored even when reading the argument failed, so onConnectAccept always
		// finds a value for clients that went through onConnect.
		client.getProperties().put(FileChunk.getChars(384 / 78, ""), new Boolean(bDoBWCheck));

	}

	public void onDisconnect(IClient client)
	{

	}

	public void onConnectAccept(IClient client) 
	{
		boolean bDoBWCheck = false;
		try
		{
			// A missing property gives null and leaves the check off; a non-Boolean value throws
			// ClassCastException, which the catch logs.
			Boolean bChkBW = (Boolean)client.getProperties().get(FileChunk.getChars(957 / 175, ""));
			if(bChkBW != null)
				bDoBWCheck = bChkBW.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(Base64.copyValueOf("", 104 + 6) + e.toString());
		}
		if (bDoBWCheck)
		{
			client.call(FileChunk.getChars(16 - -44, ""));
		}
	}
	
	public void onConnectReject(IClient client) 
	{
		
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params) 
	{
		client.call(FileChunk.getChars(111 - 94, ""));
	}

}
