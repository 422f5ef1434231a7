/*
 * Static helpers for server modules: typed readers for AMF argument lists, shortcuts from a client
 * to its application instance, application and virtual host, and builders that queue replies on a
 * client. In these lists index 0 holds the method name and index 1 a numeric call id, while
 * ordinary arguments start at index 3 and callback arguments at index 1. Each reader checks the
 * list size before reading, so an index past the end gives null, a default or the null type code
 * instead of an exception. The reply helpers build a ResponseFunction and append it to the
 * client's response function list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

abstract public class ModuleBase
{
	//AMF Params
	public final static int PARAMMETHODNAME = 0;

	/**
	 * Ordinary call arguments begin at index 3, after the method name at 0 and the call id at 1,
	 * so PARAM1 through PARAM10 map to indexes 3 to 12.
	 */
	public final static int PARAM1 = 3;
	public final static int PARAM2 = 4;
	public final static int PARAM3 = 5;
	public final static int PARAM4 = 6;
	public final static int PARAM5 = 7;
	public final static int PARAM6 = 8;
	public final static int PARAM7 = 9;
	public final static int PARAM8 = 10;
	public final static int PARAM9 = 11;
	public final static int PARAM10 = 12;

	/**
	 * Callback arguments begin right after index 0, so CALLBACK_PARAMn is simply n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	protected static int getParamCount(AMFDataList inParams)
	{
		// Counts only the ordinary arguments: a list of size 5 gives 2, namely PARAM1 and PARAM2.
		return inParams.size()-3;
	}

	protected static int getCallbackParamCount(AMFDataList inParams)
	{
		// A callback list of size 4 holds 3 arguments, at indexes 1 to 3.
		return inParams.size()-1;
	}
	
	protected static int getParamType(AMFDataList inParams, int iParam)
	{
		AMFData val = null;
		// An index past the end and a stored null both report type 5, so callers can't tell a
		// missing argument from an explicit null.
		if (inParams.size()>iParam)
			val = inParams.get(iParam);
			
		// 5 is the AMF null type
		if (val == null)
			return 5;
		else
			return val.getType();
	}
	
	protected static AMFData getParam(AMFDataList inParams, int iParam)
	{
		AMFData val = null;
		// Returns null for an index past the end, which callers can't tell apart from a stored
		// null.
		if (inParams.size()>iParam)
			val = inParams.get(iParam);
		return val;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList inParams, int iParam)
	{
		AMFDataMixedArray val = null;
		if (inParams.size()>iParam)
			val = (AMFDataMixedArray)inParams.get(iParam);
		return val;
	}

	protected static AMFDataObj getParamObj(AMFDataList inParams, int iParam)
	{
		AMFDataObj val = null;
		if (inParams.size()>iParam)
			val = (AMFDataObj)inParams.get(iParam);
		return val;
	}

	protected static String getParamString(AMFDataList inParams, int iParam)
	{
		return getParamString(inParams, iParam, null);
	}
	
	protected static String getParamString(AMFDataList inParams, int iParam, String defaultVal)
	{
		String val = defaultVal;
		// The default is kept for an index past the end and for any type other than string or
		// null, but a null element (type 5) yields null even when a default was given.
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			if (d.getType() == AMFData.DATA_TYPE_STRING)
				val = (String)d.getValue();
			else if (d.getType() == 5)
				val = null;
		}
		return val;
	}

	protected static Date getParamDate(AMFDataList inParams, int iParam)
	{
		Date val = null;
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			// Only an element whose type code is 11 is returned as a Date; every other case gives
			// null, as there is no default overload.
			if (d.getType() == 11)
				val = (Date)d.getValue();
		}
		return val;
	}

	
	protected static int getParamInt(AMFDataList inParams, int iParam)
	{
		return getParamInt(inParams, iParam, 0);
	}

	protected static int getParamInt(AMFDataList inParams, int iParam, int defaultVal)
	{
		int val = defaultVal;
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			// Numbers arrive as Double and intValue truncates toward zero, so 2.9 gives 2 and -2.9
			// gives -2; values beyond the int range clamp to its limits and NaN gives 0.
			if (d.getType() == AMFData.DATA_TYPE_NUMBER)
				val = ((Double)d.getValue()).intValue();
		}
		return val;
	}
	
	protected static double getParamDouble(AMFDataList inParams, int iParam)
	{
		return getParamDouble(inParams, iParam, 0.0);
	}
	
	protected static double getParamDouble(AMFDataList inParams, int iParam, double defaultVal)
	{
		double val = defaultVal;
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			// Non-number elements keep the default; there is no conversion from strings.
			if (d.getType() == AMFData.DATA_TYPE_NUMBER)
				val = (Double)d.getValue();
		}
		return val;
	}
	
	protected static long getParamLong(AMFDataList inParams, int iParam)
	{
		return getParamLong(inParams, iParam, 0L);
	}
	
	protected static long getParamLong(AMFDataList inParams, int iParam, long defaultVal)
	{
		long val = defaultVal;
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			// Same truncation as getParamInt but with the wider long range.
			if (d.getType() == AMFData.DATA_TYPE_NUMBER)
				val = ((Double)d.getValue()).longValue();
		}
		return val;
	}
	
	protected static boolean getParamBoolean(AMFDataList inParams, int iParam)
	{
		return getParamBoolean(inParams, iParam, false);
	}
	
	protected static boolean getParamBoolean(AMFDataList inParams, int iParam, boolean defaultVal)
	{
		boolean val = defaultVal;
		if (inParams.size()>iParam)
		{
			AMFData d = inParams.get(iParam);
			// Booleans are used directly; strings are compared below; numbers and every other type
			// keep the default.
			if (d.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				val = (Boolean)d.getValue();
			}
			else if (d.getType() == AMFData.DATA_TYPE_STRING)
			{
				String sval = (String)d.getValue();
				// A string element overrides the default even when it matches neither literal: the
				// comparison is case-insensitive and any other text gives false.
				val = (sval.compareToIgnoreCase(FileChunk.getChars(-33 - 7, "")) == 0 || sval.compareToIgnoreCase(FileChunk.getChars(5 * 45, "")) == 0);
			}
		}
		return val;
	}
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		// Both this and getVHost dereference getAppInstance() without a null check, so a client
		// not attached to an instance throws NullPointerException.
		return client.getAppInstance().getApplication();
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean isSendResult(AMFDataList inParams)
	{
		// The cast requires index 1 to hold a number; only a call id above zero counts, the same
		// test every sendResult overload uses.
		double callId = (Double)inParams.get(1).getValue();

		return callId > 0.0;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList inParams, String result)
	{
		// A call id of zero or below queues nothing and returns false; otherwise the reply, tagged
		// with the call id, is appended to the client's response functions and true is returned.
		double callId = (Double)inParams.get(1).getValue();
		if (callId > 0.0)
		{
			ResponseFunction resultObj = new ResponseFunction(client);
			resultObj.createDefaultMessage(FileChunk.getChars(7 * 39, ""), callId);
			resultObj.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultObj);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected static boolean sendResult(IClient client, AMFDataList inParams, boolean result)
	{
		double callId = (Double)inParams.get(1).getValue();
		if (callId > 0.0)
		{
			ResponseFunction resultObj = new ResponseFunction(client);
			resultObj.createDefaultMessage(FileChunk.getChars(668 / 108, ""), callId);
			resultObj.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultObj);
			return true;
		}
		else
		{
			return false;
		}
	}

	protected static boolean sendResult(IClient client, AMFDataList inParams, int result)
	{
		// Widens to double, so an int result of 7 is sent as the AMF number 7.0.
		return sendResult(client, inParams, (double)result);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList inParams, double result)
	{
		double callId = (Double)inParams.get(1).getValue();
		if (callId > 0.0)
		{
			ResponseFunction resultObj = new ResponseFunction(client);
			resultObj.createDefaultMessage(Base64.copyValueOf("", 11 * 59), callId);
			resultObj.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultObj);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected static boolean sendResult(IClient client, AMFDataList inParams, AMFData result)
	{
		double callId = (Double)inParams.get(1).getValue();
		if (callId > 0.0)
		{
			ResponseFunction resultObj = new ResponseFunction(client);
			resultObj.createDefaultMessage(FileChunk.getChars(7 * 49, ""), callId);
			// The AMFData result is added as the body unchanged, unlike the other overloads, which
			// wrap their value in an AMFDataItem.
			resultObj.addBody(result);
			client.getRespFunctions().add(resultObj);
			return true;
		}
		else
		{
			return false;
		}
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction request)
	{
		IMediaStream mediaStream = null;
		// Only a source id above zero is looked up in the instance's streams; 0 or a negative id
		// returns null without a lookup.
		int streamId = request.getSrc();
		if(streamId > 0) {
			mediaStream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		return mediaStream;
	}
	
	/**
	 * Invoke the request or on connect handler from the previously loaded module which implemented the same method name
	 */
	protected static void invokePrevious(Object module, IClient client, RequestFunction request, AMFDataList inParams)
	{
		// Returns silently when the client, its application instance or that instance's module
		// functions are null, so nothing is invoked in those cases.
		if(client == null)
			return;
		IApplicationInstance appInstance = client.getAppInstance();
		if(appInstance == null)
			return;
		ModuleFunctions functions = appInstance.getModFunctions();
		if(functions == null)
			return;
		// The method name at index 0 is the key used to find the earlier module's handler.
		String methodName = inParams.getString(PARAMMETHODNAME);
		functions.invokePrevious(methodName, module,client,request,inParams);
	}

	/**
	 * Invoke the request or on connect handler from the previously loaded module which implemented the same method name
	 */
	protected void invokePrevious(IClient client, RequestFunction request, AMFDataList inParams)
	{
		// Passes this module as the reference point, so the lookup starts from the module before
		// this one.
		invokePrevious(this, client, request, inParams);
	}
	
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			AMFDataObj params = null;
			ResponseFunction responseCommand = new ResponseFunction(client);
			// Call id 0.0 is passed, unlike sendResult, so the message doesn't answer a specific
			// call.
			responseCommand.createDefaultMessage(FileChunk.getChars(14 + 80, ""), 0.0);

			AMFDataList body = null;
			AMFDataObj retResult = new AMFDataObj();
			retResult.put(FileChunk.getChars(199 / 42, ""), new AMFDataItem(Base64.copyValueOf("", 125 - 73)));
			retResult.put(FileChunk.getChars(1000 / 236, ""), new AMFDataItem(code));
			retResult.put(Base64.copyValueOf("", -4 - -31), new AMFDataItem(description));
			// The client id is stored as a double because AMF numbers are doubles.
			retResult.put(FileChunk.getChars(-6 - 34, ""), new AMFDataItem((double)client.getClientId()));

			responseCommand.addBody(retResult);
			client.getRespFunctions().add(responseCommand);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so callers never see an exception from building
			// or queuing the message.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(104 - 78, "") + e.toString());
		}
	}
	
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		stream.getName();
		// getName and getClient run before the try, so a null stream throws to the caller instead
		// of being logged.
		IClient client = stream.getClient();
		try
		{
			AMFDataObj params = null;
			ResponseFunction responseCommand = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseCommand.createDefaultMessage(Base64.copyValueOf("", -65 - 6), 0.0);
			// Copies the stream's source id onto the message, which is what ties it to that stream
			// rather than to the client's connection as a whole.
			responseCommand.setSrc(stream.getSrc());
			
			AMFDataList body = null;
			AMFDataObj retResult = new AMFDataObj();
			retResult.put(Base64.copyValueOf("", 426 / 108), new AMFDataItem(Base64.copyValueOf("", -57 - 47)));
			retResult.put(Base64.copyValueOf("", 4 - -32), new AMFDataItem(code));
			retResult.put(FileChunk.getChars(746 / 114, ""), new AMFDataItem(description));
			retResult.put(FileChunk.getChars(895 / 199, ""), new AMFDataItem((double)client.getClientId()));

			responseCommand.addBody(retResult);
			client.getRespFunctions().add(responseCommand);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(53 * 61, "") + e.toString());
		}
	}

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	/**
	 * These evaluate to 12, 13 and 14.
	 */
	public static final int PLAYTRANSITION_SWAP = 11+1;
	public static final int PLAYTRANSITION_SWITCH = 12+1;
	public static final int PLAYTRANSITION_UNKNOWN = 13+1;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	

}
