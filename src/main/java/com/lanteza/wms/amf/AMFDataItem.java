/*
 * Holds one scalar AMF value as a type code plus a Java object, and writes it in AMF0 or AMF3 as
 * the encode context says. The constructors pick the code from the Java type. Every number getter
 * converts through doubleValue. deserialize copies the type and value from the item that
 * deserializeInnerObject returns.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	/**
	 * Double for type 0, Boolean for 1, String for 2 and 15, Date for 11, null otherwise;
	 * serialize casts by type, so the two must agree.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = 5;
	}

	public AMFDataItem(String value)
	{
		// A null string gives type 5 with a null value, not an empty string.
		this.type = value == null ? 5 : 2;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		// Stored as a double, so a long beyond 2^53 is rounded.
		this((double)value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? 5 : 11;
		this.value = value;
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = Boolean.valueOf(value);
	}

	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = 6;
		return item;
	}

	static AMFDataItem createXML(String xml)
	{
		AMFDataItem item = new AMFDataItem(xml);
		item.type = 15;
		return item;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Null, other types and unparsable strings give 0: " 42 " gives 42.0, while "abc" gives 0.
		return 0;
	}

	public int intValue()
	{
		// The cast truncates toward zero and saturates: 3.9 gives 3, -3.9 gives -3, and NaN gives
		// 0.
		return (int)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		// The double is narrowed to int first and then wrapped to 16 bits, so 70000.0 gives 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true", in any case, is true; "1" gives false, because strings never reach the
		// numeric test below.
		if (value instanceof String)
			return Boolean.parseBoolean((String)value);
		return doubleValue() != 0;
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext)
	{
		try
		{
			if (encodeContext.isAMF0())
			{
				switch (type)
				{
				case 0:
					stream.write(0);
					stream.writeDouble(((Double)value).doubleValue());
					break;
				case 1:
					stream.write(1);
					stream.write(((Boolean)value).booleanValue() ? 1 : 0);
					break;
				case 2:
				{
					byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
					// Past 65535 UTF-8 bytes the length no longer fits in 16 bits, so marker 12
					// with a 32-bit length is used.
					if (bytes.length > 0xFFFF)
					{
						stream.write(12);
						stream.writeInt(bytes.length);
					}
					else
					{
						stream.write(2);
						stream.writeShort(bytes.length);
					}
					stream.write(bytes);
					break;
				}
				case 11:
					stream.write(11);
					stream.writeDouble(((Date)value).getTime());
					stream.writeShort(0);
					break;
				case 15:
				{
					byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
					stream.write(15);
					stream.writeInt(bytes.length);
					stream.write(bytes);
					break;
				}
				default:
					// Any type without its own case, null included, writes 5; only undefined
					// writes 6.
					stream.write(type == 6 ? 6 : 5);
					break;
				}
			}
			else
			{
				switch (type)
				{
				case 0:
				{
					double dbl = ((Double)value).doubleValue();
					int ival = (int)dbl;
					// Whole numbers from -0x10000000 to 0x0FFFFFFF (the 29-bit signed range) go as
					// marker 4 and a variable-length int. -0.0 would lose its sign as an int, so
					// it goes as marker 5 and an 8-byte double, like 3.5 or 0x10000000.
					if (ival == dbl && ival >= -0x10000000 && ival <= 0x0FFFFFFF && !(dbl == 0 && 1 / dbl < 0))
					{
						stream.write(4);
						AMF3Utils.serializeInt(stream, ival);
					}
					else
					{
						stream.write(5);
						stream.writeDouble(dbl);
					}
					break;
				}
				case 1:
					stream.write(((Boolean)value).booleanValue() ? 3 : 2);
					break;
				case 2:
					stream.write(6);
					encodeContext.writeString(stream, (String)value);
					break;
				case 11:
				{
					stream.write(8);
					// A non-negative index from getObjectReference is written shifted left with
					// the low bit clear; an inline date writes 1 and then the milliseconds.
					int idx = encodeContext.getObjectReference(this);
					if (idx >= 0)
						AMF3Utils.serializeInt(stream, idx << 1);
					else
					{
						AMF3Utils.serializeInt(stream, 1);
						stream.writeDouble(((Date)value).getTime());
					}
					break;
				}
				case 15:
				{
					stream.write(11);
					int idx = encodeContext.getObjectReference(this);
					if (idx >= 0)
						AMF3Utils.serializeInt(stream, idx << 1);
					else
					{
						byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
						// Inline XML writes its byte length shifted left with the low bit set, so
						// 5 bytes give 11.
						AMF3Utils.serializeInt(stream, (bytes.length << 1) | 1);
						stream.write(bytes);
					}
					break;
				}
				default:
					stream.write(type == 6 ? 0 : 1);
					break;
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged, not rethrown, and bytes written before the failure stay in
			// the stream.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	// reads one whole value, marker included, into this item
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		AMFData data = deserializeInnerObject(buffer, decodeContext);
		if (data instanceof AMFDataItem)
		{
			// A decoded value that isn't an AMFDataItem, such as an object, leaves this item
			// unchanged.
			this.type = data.getType();
			this.value = data.getValue();
		}
	}

	@Override
	public String toString()
	{
		if (type == 0)
		{
			double dbl = ((Double)value).doubleValue();
			// Whole values under 1e15 in magnitude drop the fraction: 3.0 prints "3", 3.5 prints
			// "3.5" and 1e15 prints "1.0E15".
			if (dbl == Math.rint(dbl) && !Double.isInfinite(dbl) && Math.abs(dbl) < 1e15)
				return Long.toString((long)dbl);
		}
		// null and undefined read back as no string
		if (value == null)
			return null;
		return value.toString();
	}
}
