/*
 * Variable-length integer and string codecs for AMF3, used by the value classes. Strings read here
 * are added to the string table of the read context, so that later references can find them.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	// U29: 7 bits in each of the first three bytes while the high bit is set, 8 bits in a fourth
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		// The fourth byte carries all 8 bits, for 29 in total; for example, 0x81 0x00 decodes to
		// (1<<7)|0 = 128.
		return (value << 8) | (buffer.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream stream, int value) throws IOException
	{
		// Only 29 bits fit, so higher bits, including the sign of a negative int, are dropped.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			stream.write(value);
		else if (value < 0x4000)
		{
			stream.write(((value >> 7) & 0x7F) | 0x80);
			stream.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			stream.write(((value >> 14) & 0x7F) | 0x80);
			stream.write(((value >> 7) & 0x7F) | 0x80);
			stream.write(value & 0x7F);
		}
		else
		{
			// The shifts are 22, 15 and 8 because the last byte holds 8 bits instead of 7.
			stream.write(((value >> 22) & 0x7F) | 0x80);
			stream.write(((value >> 15) & 0x7F) | 0x80);
			stream.write(((value >> 8) & 0x7F) | 0x80);
			stream.write(value & 0xFF);
		}
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		int idata = deserializeInt(buffer);
		// A low bit of 0 means a reference, and the rest of the header indexes a string read
		// earlier.
		if ((idata & 1) == 0)
			return decodeContext.getString(idata >> 1);
		int len = idata >> 1;
		// The empty string is returned without being added to the table, so it takes no index.
		if (len == 0)
			return "";
		String value = AMFData.readUTF8(buffer, len);
		decodeContext.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream stream) throws IOException
	{
		// 1 is the U29 header of an inline string of length 0.
		stream.write(1);
	}
}
