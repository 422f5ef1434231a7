/*
 * add hands out ids from a counter and stores each callback under its id as a Double. handleResult
 * takes the id from params entry 1, removes the callback and runs it outside the lock, so each
 * result is delivered once and an unknown id is ignored.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;
import java.util.HashMap;
import java.util.Map;

/**
 * The calls a client made to its peer that wait for a result, by call id.
 */
public class ClientCallResults
{
	private Map<Double, IModuleCallResult> results = new HashMap<Double, IModuleCallResult>();
	private int nextId = 1;

	public synchronized void setResultIndex(int startIndex)
	{
		nextId = startIndex;
	}

	public synchronized double add(IModuleCallResult callResult)
	{
		// After setResultIndex(5), add returns 5.0 and then 6.0; an id read back as 5.0 finds its
		// entry through Double equality.
		double id = nextId++;
		results.put(new Double(id), callResult);
		return id;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult = null;
		synchronized(this)
		{
			callResult = results.remove(new Double(params.getDouble(1)));
		}
		if (callResult != null)
			callResult.onResult(client, function, params);
	}
}
