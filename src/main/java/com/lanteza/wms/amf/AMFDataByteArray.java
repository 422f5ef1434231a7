/*
 * Holds raw bytes as an AMF3 byte array, type 12. Reading takes the length from the header the
 * dispatcher left in the context, or reads the header itself, then copies that many bytes. Writing
 * always uses AMF3 encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class AMFDataByteArray extends AMFData
{
	private byte[] value = new byte[0];

	public AMFDataByteArray(byte[] value)
	{
		type = 12;
		this.value = value;
	}

	public AMFDataByteArray(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		type = 12;
		deserialize(buffer, decodeContext);
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		int idata = decodeContext.isIntData() ? decodeContext.clearIntData() : AMF3Utils.deserializeInt(buffer);
		value = new byte[idata >> 1];
		buffer.get(value);
		// Added to the AMF3 object table, so that later references by index resolve to this value.
		decodeContext.addObject(this);
	}

	// AMF0 has no byte array: it always goes out as AMF3 behind the switch marker
	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext)
	{
		try
		{
			boolean switched = encodeContext.isAMF0();
			if (switched)
			{
				stream.write(17);
				// Switching clears the AMF3 reference tables, so after a switch the bytes are
				// always written inline.
				encodeContext.setObjectEncoding(3);
			}
			stream.write(12);
			int idx = encodeContext.getObjectReference(this);
			if (idx >= 0)
				AMF3Utils.serializeInt(stream, idx << 1);
			else
			{
				AMF3Utils.serializeInt(stream, (value.length << 1) | 1);
				stream.write(value);
			}
			// Returns to AMF0 only when this call made the switch itself.
			if (switched)
				encodeContext.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "byte[" + value.length + "]";
	}
}
