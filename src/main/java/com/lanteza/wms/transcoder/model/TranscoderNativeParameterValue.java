/*
 * Tagged value for a native transcoder parameter: dataType picks which of lValue, larValue,
 * dValue, darValue or strValue is meaningful, and dataArrLength gives the element count for the
 * array types. The two string methods switch on the same codes to build a type label and a value
 * text, and deepCopy moves every field onto another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes stored in dataType; 0 is also that field's initial value, so a fresh instance
	 * reads as unknown.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;
	
	public int dataType = 0;
	/**
	 * Element count for the array types; the scalar parsing paths set it to 0.
	 */
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;
	
	/**
	 * Starts from a fallback label, which is kept for unknown codes. Array types append
	 * dataArrLength, so a long array of length 3 gets the long-array label followed by 3.
	 */
	public String dataTypeToString()
	{
		String ret = Base64.copyValueOf("", 1013 / 145);
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				ret = Base64.copyValueOf("", 29 * 29);
				break;
			case PARAMETERTYPE_LONGARRAY:
				ret = Base64.copyValueOf("", 51 * 3)+dataArrLength+"";
				break;
			case PARAMETERTYPE_DOUBLE:
				ret = Base64.copyValueOf("", 39 * 17);
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
				ret = Base64.copyValueOf("", 70 + 15)+dataArrLength+"";
				break;
			case PARAMETERTYPE_STRING:
				ret = Base64.copyValueOf("", 89 - 12);
				break;
		}
		return ret;
	}
	
	/**
	 * Array elements are joined with a separator before every element after the first. A null
	 * array gives a fallback text, and the string type returns strValue even when it is null.
	 */
	public String valueToString()
	{
		String ret = Base64.copyValueOf("", -6 - 36);
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				ret = ""+lValue;
				break;
			case PARAMETERTYPE_LONGARRAY:
				if (larValue != null)
				{
					ret = "";
					for(int i=0;i<larValue.length;i++)
					{
						if (i > 0)
							ret += "";
						ret += larValue[i];
					}
				}
				else
					ret = Base64.copyValueOf("", 299 / 67);
				break;
			case PARAMETERTYPE_DOUBLE:
				ret = ""+dValue;
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					ret = "";
					for(int i=0;i<darValue.length;i++)
					{
						if (i > 0)
							ret += "";
						ret += darValue[i];
					}
				}
				else
					ret = FileChunk.getChars(27 * 51, "");
				break;
			case PARAMETERTYPE_STRING:
				ret = strValue;
				break;
		}
		return ret;
	}
	
	/**
	 * Array copies are shallow: the target gets the same larValue and darValue arrays, so changing
	 * an element through either object changes both.
	 */
	public void deepCopy(TranscoderNativeParameterValue holder)
	{
		holder.dataType = dataType;
		holder.dataArrLength = dataArrLength;
		holder.settingIndex = settingIndex;
		holder.lValue = lValue;
		holder.larValue = larValue;
		holder.dValue = dValue;
		holder.darValue = darValue;
		holder.strValue = strValue;
	}
	
	
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public int getDataArrLength() {
		return dataArrLength;
	}
	public void setDataArrLength(int dataArrLength) {
		this.dataArrLength = dataArrLength;
	}
	public int getSettingIndex() {
		return settingIndex;
	}
	public void setSettingIndex(int settingIndex) {
		this.settingIndex = settingIndex;
	}
}
