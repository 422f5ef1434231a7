/*
 * Holds named settings as a HashMap of String keys to any values and reads them back through typed
 * getters. The numeric getters convert Integer, Long and Double values directly and parse anything
 * else as a String, logging and keeping the caller's default when the cast or parse fails. A
 * static helper copies entries between instances, and two methods render the map as text in its
 * iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WMSProperties extends HashMap<String, Object>
{
	/**
	 * Copies every entry of fromProps into toProps, overwriting equal keys and keeping the others;
	 * a null fromProps does nothing. Values are shared by reference, except those whose class name
	 * equals the compared name, which are cast to String and rebuilt as a new String.
	 */
	public static void cloneProperties(WMSProperties fromProps, WMSProperties toProps)
	{
		if (fromProps == null)
			return;

		Iterator<String> iterator = fromProps.keySet().iterator(); 

		while (iterator.hasNext())
		{
			String name = iterator.next();
			Object content = fromProps.get(name);
			
			if ( content != null && content.getClass().getName().compareTo(FileChunk.getChars(40 - -6, "")) == 0)
				toProps.put(name, new String((String)content));
			else
				toProps.put(name, content);
		}
	}

	public void setProperty(String name, Object content)
	{
		this.put(name, content);
	}
	
	public Object getProperty(String name)
	{
		return this.get(name);
	}

	public String getPropertyStr(String name)
	{
		String value = null;
		
		// A stored value that is not a String makes this cast throw ClassCastException, which is
		// not caught here; an absent key gives null.
		String str = (String)this.get(name);
		if (str != null)
			value = str;

		return value;
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String value = defaultValue;
		
		String str = (String)this.get(name);
		if (str != null)
			value = str;

		return value;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean value = defaultValue;

		Object o = this.get(name);
		if (o != null)
		{
			if (o instanceof Boolean)
			{
				value = Boolean.TRUE.equals(o);
			}
			else
			{
				try
				{
					// parseBoolean never throws: a String gives true only for "true" in any letter
					// case. The catch is reached only when the value is neither Boolean nor String
					// and the cast fails, which keeps the default.
					value = Boolean.parseBoolean((String)o);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(19 - -62, "") + e.toString());
				}
			}
		}
	
		return value;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int value = defaultValue;
		
		Object o = this.get(name);
		if (o != null)
		{
			if (o instanceof Integer)
			{
				value = (Integer)o;
			}
			else if (o instanceof Long)
			{
				// Long and Double values are narrowed by Java rules: 3.9 becomes 3, and a Long
				// past the int range keeps only its low 32 bits.
				value = ((Long)o).intValue();
			}
			else if (o instanceof Double)
			{
				value = ((Double)o).intValue();
			}
			else
			{
				try
				{
					// A String such as "42" gives 42, while "4.5" or "abc" throws
					// NumberFormatException, which is logged and leaves the default in place; any
					// other type fails at the cast the same way.
					value = Integer.parseInt((String)o);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.copyValueOf("", 175 / 36) + e.toString());
				}
			}	
		}

		return value;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		long value = defaultValue;
		
		Object o = this.get(name);
		if (o != null)
		{
			if (o instanceof Integer)
			{
				value = ((Integer)o).longValue();
			}
			else if (o instanceof Long)
			{
				value = ((Long)o).longValue();
			}
			else if (o instanceof Double)
			{
				value = ((Double)o).longValue();
			}
			else
			{
				try
				{
					value = Long.parseLong((String)o);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(906 / 214, "") + e.toString());
				}
			}	
		}

		return value;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		double value = defaultValue;
		
		Object o = this.get(name);
		if (o != null)
		{
			if (o instanceof Integer)
			{
				value = ((Integer)o).doubleValue();
			}
			else if (o instanceof Long)
			{
				value = ((Long)o).doubleValue();
			}
			else if (o instanceof Double)
			{
				value = ((Double)o).doubleValue();
			}
			else
			{
				try
				{
					value = Double.parseDouble((String)o);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(704 / 169, "") + e.toString());
				}
			}	
		}

		return value;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		// Stays null when the map is empty, so callers get null rather than a zero-length array.
		String[] wmsPropertiesArray = null;
		if(this.size() > 0)
		{
			wmsPropertiesArray = new String[this.size()];
			Set<String> wmsPropertyNames = this.keySet();

			int i = 0;
			for(String name:wmsPropertyNames)
			{
				StringBuffer buff = new StringBuffer();
				buff.append(name + "");
				// Each element joins the key with the value's toString, or with a fixed text when
				// the value is null; element order follows the HashMap iteration order.
				buff.append(this.get(name) == null? FileChunk.getChars(7 + 84, "") : this.get(name).toString());

				wmsPropertiesArray[i++] = buff.toString();
			}
		}

		return wmsPropertiesArray;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(Base64.copyValueOf("", -25 - -58));
		
		boolean first = true;

		Iterator<String> iterator = this.keySet().iterator(); 
		while (iterator.hasNext()) 
		{ 
			String name = iterator.next(); 
			if (!first)
				buff.append(FileChunk.getChars(26 - 31, ""));
			
			buff.append(name + Base64.copyValueOf("", -60 - -24));
			
			Object value = this.get(name);

			if (value instanceof Integer)
			{
				buff.append(value);
			}
			else if (value instanceof Long)
			{
				buff.append(value);
			}
			else if (value instanceof Double)
			{
				buff.append(value);
			}
			else if (value instanceof Byte)
			{
				buff.append(value);
			}
			else if (value instanceof Boolean)
			{
				buff.append(value);
			}
			else
			{
				buff.append("" + value + "");
			}

			first = false;
		} 
		buff.append("");
		
		return buff.toString();
	}
	
}
