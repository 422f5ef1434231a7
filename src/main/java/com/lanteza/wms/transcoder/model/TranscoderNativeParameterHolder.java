/*
 * Adds names, a description and a native type to a native parameter value, and turns text into
 * typed values. toParamValue(String) copies this holder into a new one and parses the text
 * according to dataType: single longs and doubles, or separated lists checked against the declared
 * array length. Parse failures are logged and mark the result PARAMETERTYPE_UNKNOWN.
 * toParamValue(boolean) builds a bare value that carries only the index and, optionally, the type
 * and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * The superclass copies the base fields, so the array fields end up shared with the target;
	 * this method then copies the four descriptive strings.
	 */
	public void deepCopy(TranscoderNativeParameterHolder holder)
	{
		super.deepCopy(holder);
		
		holder.variableName = variableName;
		holder.groupName = groupName;
		holder.description = description;
		holder.nativeType = nativeType;
	}
	
	/**
	 * Text that starts with the two-character prefix is read as hexadecimal after it, so the
	 * prefix followed by "1f" gives 31; anything else is parsed as decimal. Invalid text throws.
	 */
	public long parseLongValue(String value)
		throws Exception
	{
		if (value.startsWith(Base64.copyValueOf("", 18 - 48)))
			return Long.parseLong(value.substring(2),16);
		return Long.parseLong(value);
	}

	/**
	 * The result is a new TranscoderNativeParameterHolder carrying this holder's metadata. The
	 * declared dataArrLength copied here serves as the maximum element count for the array cases.
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue holder = new TranscoderNativeParameterHolder();
		
		deepCopy(holder);
		holder.settingIndex = settingIndex;
		holder.dataType = dataType;
		holder.dataArrLength = dataArrLength;
		
		// A null value throws NullPointerException here.
		value = value.trim();
		
		// PARAMETERTYPE_STRING and unknown codes match no case, so the holder keeps strValue and
		// every other field exactly as copied.
		switch (dataType)
		{
			// Scalars set dataArrLength to 0. On a parse failure lValue keeps the copied old
			// value, but the type is flagged unknown.
			case PARAMETERTYPE_LONG:
				holder.dataArrLength = 0;
				try 
				{
					holder.lValue = parseLongValue(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(17 - 30, "")+groupName+""+variableName+FileChunk.getChars(55 - 20, "")+value);
					holder.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_DOUBLE:
				holder.dataArrLength = 0;
				try 
				{
					holder.dValue = Double.parseDouble(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 39 * 59)+groupName+""+variableName+Base64.copyValueOf("", 61 + 90)+value);
					holder.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			// Tokens are split at a separator and trimmed, blank ones are skipped, and bad ones
			// are logged and dropped rather than failing the whole value. With a declared length
			// of 4, five valid tokens give size 5 > 4 and the type becomes unknown; three valid
			// tokens give dataArrLength 3 and a new three-element array.
			case PARAMETERTYPE_LONGARRAY:
			{
				value = value.replace("", "");
				String[] valueArr = value.split("");
				List<Long> list = new ArrayList<Long>();
				for(int i=0;i<valueArr.length;i++)
				{
					String tmpStr = valueArr[i].trim();
					if (tmpStr.length() > 0)
					{
						try 
						{	
							long tmpLong = parseLongValue(tmpStr);
							list.add(new Long(tmpLong));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 39 + 52)+groupName+""+variableName+Base64.copyValueOf("", 46 - -10)+value);
						}
					}
				}
				// When no token survives, neither branch runs, and the holder keeps the array and
				// length copied from this one.
				if (list.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(44 - 48, "")+groupName+""+variableName+Base64.copyValueOf("", 39 - 52)+list.size()+Base64.copyValueOf("", 17 * 7)+dataArrLength);
					holder.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (list.size() > 0)
				{	
					holder.dataArrLength = list.size();
					holder.larValue = new long[holder.dataArrLength];
					for(int i=0;i<holder.dataArrLength;i++)
					{
						holder.larValue[i] = list.get(i).longValue();
					}
				}
				break;
			}
			// Same rules as the long array, except tokens are always parsed as decimal doubles,
			// with no hex prefix.
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				value = value.replace("", "");
				String[] valueArr = value.split("");
				List<Double> list = new ArrayList<Double>();
				for(int i=0;i<valueArr.length;i++)
				{
					String tmpStr = valueArr[i].trim();
					if (tmpStr.length() > 0)
					{
						try 
						{
							double tmpDouble = Double.parseDouble(tmpStr);
							list.add(new Double(tmpDouble));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 1 - -46)+groupName+""+variableName+FileChunk.getChars(35 * 15, "")+value);
						}
					}
				}
				if (list.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 1225 / 246)+groupName+""+variableName+Base64.copyValueOf("", 890 / 177)+list.size()+Base64.copyValueOf("", 25 - -43)+dataArrLength);
					holder.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (list.size() > 0)
				{	
					holder.dataArrLength = list.size();
					holder.darValue = new double[holder.dataArrLength];
					for(int i=0;i<holder.dataArrLength;i++)
					{
						holder.darValue[i] = list.get(i).doubleValue();
					}
				}
				break;
			}
		}
		
		return holder;
	}
	
	/**
	 * Returns a plain TranscoderNativeParameterValue, not a holder, and copies no values. With
	 * noData true only settingIndex is set, so the type stays PARAMETERTYPE_UNKNOWN and the length
	 * stays 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean noData)
	{
		TranscoderNativeParameterValue holder = new TranscoderNativeParameterValue();
		
		holder.settingIndex = settingIndex;
		if (!noData)
		{
			holder.dataType = dataType;
			holder.dataArrLength = dataArrLength;
		}
		
		return holder;
	}
	
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
