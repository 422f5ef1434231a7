/*
 * Base of the AMF value tree. The static dispatcher reads a marker and builds the matching
 * subclass, reading it as AMF0 or AMF3 according to the context's current encoding; marker 17
 * switches one value into AMF3. Subclass constructors that read from a buffer register themselves
 * in the context's object table, so references by index resolve to earlier values. The convenience
 * overloads create a fresh context on every call, with target encoding 0 unless one is given, so
 * reference tables never carry over from one call to the next.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;

	/**
	 * The default 6 is the code that the AMF0 reader maps to undefined; the subclasses shown set
	 * their own type in their constructors.
	 */
	protected int type = 6;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext);

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext);

	public void serialize(DataOutputStream stream)
	{
		serialize(stream, createContextSerialize(0));
	}

	public void serialize(DataOutputStream stream, int targetEncoding)
	{
		serialize(stream, createContextSerialize(targetEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int targetEncoding)
	{
		return serialize(createContextSerialize(targetEncoding));
	}

	/**
	 * The bytes come from a temporary in-memory stream; the subclasses shown log write errors
	 * instead of throwing, so a failure gives back whatever bytes were written.
	 */
	public byte[] serialize(AMFDataContextSerialize encodeContext)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteStream), encodeContext);
		return byteStream.toByteArray();
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public static AMFDataContextSerialize createContextSerialize(int targetEncoding)
	{
		return new AMFDataContextSerialize(targetEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// true for the values that go out in AMF3 once the target encoding allows it: objects, arrays and byte arrays
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		int dataType = data.getType();
		// 10 and 12 are the type codes set by AMFDataArray and AMFDataByteArray.
		return dataType == DATA_TYPE_OBJECT || dataType == DATA_TYPE_MIXED_ARRAY || dataType == 10 || dataType == 12;
	}

	// after an empty AMF0 key: consumes the object-end marker if it is next
	public static boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		// Peeks with an absolute get, so the position moves only when the next byte is 9.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == 9)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	// reads one value: its marker, then its body (AMF0, or AMF3 after the 0x11 switch)
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		// The marker byte is read the same way in both encodings; only its meaning depends on the
		// current encoding.
		int marker = buffer.get() & 0xFF;
		if (decodeContext.isAMF0())
		{
			switch (marker)
			{
			case 0:
				return new AMFDataItem(buffer.getDouble());
			case 1:
				return new AMFDataItem(buffer.get() != 0);
			case 2:
				// The 16-bit length is masked so that lengths above 32767 do not turn negative.
				return new AMFDataItem(readUTF8(buffer, buffer.getShort() & 0xFFFF));
			case 3:
				return new AMFDataObj(buffer, decodeContext);
			case 5:
				return new AMFDataItem();
			case 6:
			case 13:
				return AMFDataItem.createUndefined();
			case 7:
				// Looks up an earlier object in the AMF0 table by an unsigned 16-bit index; an
				// index past the end of the table gives null.
				return decodeContext.getObject(buffer.getShort() & 0xFFFF);
			case 8:
				return new AMFDataMixedArray(buffer, decodeContext);
			case 10:
				return new AMFDataArray(buffer, decodeContext);
			case 11:
			{
				AMFDataItem item = new AMFDataItem(new Date((long)buffer.getDouble()));
				buffer.getShort(); // time zone, always 0
				return item;
			}
			case 12:
				// A long string, with a 32-bit length in place of the 16-bit one.
				return new AMFDataItem(readUTF8(buffer, buffer.getInt()));
			case 15:
				return AMFDataItem.createXML(readUTF8(buffer, buffer.getInt()));
			case 16:
				readUTF8(buffer, buffer.getShort() & 0xFFFF); // class name
				return new AMFDataObj(buffer, decodeContext);
			case 17:
			{
				// Switching clears the AMF3 tables, and the encoding goes back to AMF0 after one
				// value, so each switched value has its own reference scope.
				decodeContext.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(buffer, decodeContext);
				decodeContext.setObjectEncoding(0);
				return data;
			}
			}
		}
		else
		{
			switch (marker)
			{
			case 0:
				return AMFDataItem.createUndefined();
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int value = AMF3Utils.deserializeInt(buffer);
				// Sign-extends the 29-bit value: when bit 28 is set, the top three bits are
				// filled, so 0x1FFFFFFF becomes -1.
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000;
				return new AMFDataItem(value);
			}
			case 5:
				return new AMFDataItem(buffer.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, decodeContext));
			case 7:
			case 11:
			{
				// A low bit of 0 is a reference into the AMF3 object table; otherwise the rest of
				// the header is the length of inline UTF-8 text.
				int idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					return decodeContext.getObject(idata >> 1);
				AMFDataItem item = AMFDataItem.createXML(readUTF8(buffer, idata >> 1));
				decodeContext.addObject(item);
				return item;
			}
			case 8:
			{
				int idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					return decodeContext.getObject(idata >> 1);
				// Only the low bit of the date header is used; the date follows as milliseconds in
				// a double.
				AMFDataItem item = new AMFDataItem(new Date((long)buffer.getDouble()));
				decodeContext.addObject(item);
				return item;
			}
			case 9:
			{
				int idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					return decodeContext.getObject(idata >> 1);
				// Hands the header that was already read to the constructor, which takes it
				// through clearIntData instead of reading it again.
				decodeContext.setIntData(idata);
				// no associative part (an empty first key): a strict array
				if (buffer.get(buffer.position()) == 1)
					return new AMFDataArray(buffer, decodeContext);
				return new AMFDataMixedArray(buffer, decodeContext);
			}
			case 10:
			{
				int idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					return decodeContext.getObject(idata >> 1);
				decodeContext.setIntData(idata);
				return new AMFDataObj(buffer, decodeContext);
			}
			case 12:
			{
				int idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					return decodeContext.getObject(idata >> 1);
				decodeContext.setIntData(idata);
				return new AMFDataByteArray(buffer, decodeContext);
			}
			}
		}
		// An unknown marker, or one the current encoding lacks, is logged. The buffer is moved to
		// its limit, so that callers checking hasRemaining stop, and the result is null.
		WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown marker " + marker + " (AMF" + decodeContext.getObjectEncoding() + ")");
		buffer.position(buffer.limit());
		return null;
	}

	static String readUTF8(ByteBuffer buffer, int len)
	{
		// Throws when fewer than len bytes remain, and also when a 32-bit length is negative.
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeUTF8(DataOutputStream stream, String value) throws java.io.IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// writeShort keeps only the low 16 bits of the length, so the value must encode to at most
		// 65535 bytes.
		stream.writeShort(bytes.length);
		stream.write(bytes);
	}
}
