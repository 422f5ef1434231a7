/*
 * A strict list of AMF values, type 10, that reads and writes itself in AMF0 or AMF3 according to
 * the context. On reading, the array registers itself in the object table before its items, so
 * items that refer back to it resolve. On writing in AMF0, object-like items are wrapped in a
 * switch to the target encoding. In AMF3, an instance that was already written goes out as a back
 * reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = 10;
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		type = 10;
		deserialize(buffer, decodeContext);
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public AMFData get(int index)
	{
		// An index out of range returns null instead of throwing, and remove does the same.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index >= 0 && index < items.size() ? items.remove(index) : null;
	}

	public int size()
	{
		return items.size();
	}

	@Override
	public Object getValue()
	{
		// Returns the live list, so changes made through it change this array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		try
		{
			int count = 0;
			if (decodeContext.isAMF0())
			{
				// Registered before its items are read, so an item that refers back to this array
				// finds it.
				decodeContext.addObject(this);
				count = buffer.getInt();
			}
			else
			{
				// Uses the header the dispatcher left in the context when there is one; otherwise
				// reads it, as when the constructor is given a raw buffer.
				int idata = decodeContext.isIntData() ? decodeContext.clearIntData() : AMF3Utils.deserializeInt(buffer);
				// For example, header 7 gives a count of 3; the low bit marks an inline array.
				count = idata >> 1;
				decodeContext.addObject(this);
				// associative part, empty for a strict array
				while (AMF3Utils.deserializeString(buffer, decodeContext).length() > 0)
					deserializeInnerObject(buffer, decodeContext);
			}
			for (int i = 0; i < count; i++)
				items.add(deserializeInnerObject(buffer, decodeContext));
		}
		catch (Exception e)
		{
			// A parse error is logged, and the items read up to that point are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext)
	{
		try
		{
			if (encodeContext.isAMF0())
			{
				stream.write(10);
				stream.writeInt(items.size());
				for (int i = 0; i < items.size(); i++)
				{
					AMFData value = items.get(i);
					// With target 0, everything is written in AMF0; otherwise each object-like
					// item goes behind marker 17 in the target encoding, and the context then
					// returns to AMF0.
					if (encodeContext.getTargetEncoding() > 0 && triggerAMF3Switch(value))
					{
						stream.write(17);
						encodeContext.setObjectEncoding(encodeContext.getTargetEncoding());
						value.serialize(stream, encodeContext);
						encodeContext.setObjectEncoding(0);
					}
					else
						value.serialize(stream, encodeContext);
				}
			}
			else
			{
				stream.write(9);
				// Also records the array the first time it is seen, so a second write of the same
				// instance becomes a reference.
				int idx = encodeContext.getObjectReference(this);
				if (idx >= 0)
				{
					// Reference header: the index shifted left, with a low bit of 0.
					AMF3Utils.serializeInt(stream, idx << 1);
					return;
				}
				AMF3Utils.serializeInt(stream, (items.size() << 1) | 1);
				// An empty associative part ends the named entries, so a reader takes this as a
				// strict array.
				AMF3Utils.serializeZeroLengthString(stream);
				for (int i = 0; i < items.size(); i++)
					items.get(i).serialize(stream, encodeContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
