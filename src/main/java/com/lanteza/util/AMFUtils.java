/*
 * Turns Java values into AMF values one for one, keeping their order.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;

import java.util.Date;

public class AMFUtils
{
	// wraps call arguments as AMF values: AMF values stay, Java values become items
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array gives null, while a null element becomes an empty AMFDataItem.
		if (params == null)
			return null;
		AMFData[] amfParams = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			if (param == null)
				amfParams[i] = new AMFDataItem();
			else if (param instanceof AMFData)
				amfParams[i] = (AMFData)param;
			else if (param instanceof Number)
				amfParams[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof Boolean)
				amfParams[i] = new AMFDataItem(((Boolean)param).booleanValue());
			else if (param instanceof Date)
				amfParams[i] = new AMFDataItem((Date)param);
			else if (param instanceof byte[])
				amfParams[i] = new AMFDataByteArray((byte[])param);
			else
				amfParams[i] = new AMFDataItem(param.toString());
		}
		return amfParams;
	}
}
