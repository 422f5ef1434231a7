/*
 * Holds an AMF object as a map of members plus a list of keys in insertion order. Every read and
 * write walks that list, so members keep their order on the wire and in toString. Reading fills
 * the object from AMF0 key/value pairs or from AMF3 traits, and adds the object to the decode
 * context before its members. Writing emits AMF0 pairs closed by an empty key, or an AMF3
 * anonymous dynamic object.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Holds each key of members once; put and remove keep it in step with the map.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = 3;
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		type = 3;
		deserialize(buffer);
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		type = 3;
		deserialize(buffer, decodeContext);
	}

	public void put(String key, AMFData value)
	{
		// Replacing an existing key keeps the key in its first position.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public String getKey(int index)
	{
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public List<String> getKeys()
	{
		// Returns a copy, so the caller can change it without touching the order.
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public int size()
	{
		return order.size();
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		// Gives null for a missing key, a nested object, or an item whose value is null.
		return data instanceof AMFDataItem ? data.toString() : null;
	}

	public int getInt(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public AMFDataObj getObject(String key)
	{
		// The member must be an AMFDataObj or missing; an item here throws ClassCastException.
		return (AMFDataObj)get(key);
	}

	@Override
	public Object getValue()
	{
		// Returns the live map; entries added through it bypass order, so they are neither written
		// nor printed.
		return members;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext)
	{
		try
		{
			if (decodeContext.isAMF0())
			{
				// Added to the context before any member is read, so it comes ahead of its members
				// there.
				decodeContext.addObject(this);
				while (buffer.remaining() >= 3)
				{
					int keyLen = buffer.getShort() & 0xFFFF;
					// A zero-length key followed by what isObjEnd accepts ends the object; fewer
					// than 3 remaining bytes also stop the loop.
					if (keyLen == 0 && isObjEnd(buffer, decodeContext))
						break;
					String key = readUTF8(buffer, keyLen);
					AMFData member = deserializeInnerObject(buffer, decodeContext);
					if (member != null)
						put(key, member);
				}
			}
			else
			{
				// The header int may already be held by the decode context; otherwise it is read
				// from the buffer here.
				int idata = decodeContext.isIntData() ? decodeContext.clearIntData() : AMF3Utils.deserializeInt(buffer);
				AMFDataContextDeserialize.Traits traits = null;
				// Bit 1 clear means a traits reference with index idata >> 2. Bit 1 set means
				// inline traits: bit 2 externalizable, bit 3 dynamic, and the sealed-name count
				// from bit 4 up. For example, 0x0B is inline, dynamic, with 0 names.
				if ((idata & 2) == 0)
					traits = decodeContext.getTraits(idata >> 2);
				else
				{
					traits = new AMFDataContextDeserialize.Traits();
					traits.externalizable = (idata & 4) != 0;
					traits.dynamic = (idata & 8) != 0;
					int count = idata >> 4;
					traits.className = AMF3Utils.deserializeString(buffer, decodeContext);
					for (int i = 0; i < count; i++)
						traits.names.add(AMF3Utils.deserializeString(buffer, decodeContext));
					decodeContext.addTraits(traits);
				}
				decodeContext.addObject(this);
				if (traits.externalizable)
				{
					// the body of an externalizable class is known only to that class
					WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable class not supported: " + traits.className);
					// Moving to the limit drops every byte left in the buffer, so nothing after
					// this object is read from it.
					buffer.position(buffer.limit());
					return;
				}
				for (int i = 0; i < traits.names.size(); i++)
					put(traits.names.get(i), deserializeInnerObject(buffer, decodeContext));
				if (traits.dynamic)
				{
					while (true)
					{
						String key = AMF3Utils.deserializeString(buffer, decodeContext);
						// An empty key ends the dynamic members, so a member whose key is empty
						// cannot be written and read back.
						if (key.length() == 0)
							break;
						put(key, deserializeInnerObject(buffer, decodeContext));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext)
	{
		try
		{
			if (encodeContext.isAMF0())
			{
				stream.write(3);
				for (int i = 0; i < order.size(); i++)
				{
					String key = order.get(i);
					AMFData value = members.get(key);
					writeUTF8(stream, key);
					// With a target encoding set and triggerAMF3Switch true, the value is written
					// behind marker 17 in that encoding. The context then returns to encoding 0
					// for the next member.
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
				// An empty key and then marker 9 close the object.
				stream.writeShort(0);
				stream.write(9);
			}
			else
			{
				stream.write(10);
				int idx = encodeContext.getObjectReference(this);
				if (idx >= 0)
				{
					// A non-negative index from getObjectReference is written shifted left with
					// the low bit clear, and no members follow.
					AMF3Utils.serializeInt(stream, idx << 1);
					return;
				}
				// inline object, inline traits, dynamic, no sealed members, anonymous class
				AMF3Utils.serializeInt(stream, 0x0B);
				AMF3Utils.serializeZeroLengthString(stream);
				for (int i = 0; i < order.size(); i++)
				{
					String key = order.get(i);
					encodeContext.writeString(stream, key);
					members.get(key).serialize(stream, encodeContext);
				}
				// The empty string ends the dynamic members.
				AMF3Utils.serializeZeroLengthString(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{");
		for (int i = 0; i < order.size(); i++)
		{
			String key = order.get(i);
			if (i > 0)
				out.append(", ");
			out.append(key + ": " + members.get(key));
		}
		out.append("}");
		return out.toString();
	}
}
