/*
 * Holds the state of one AMF write: the encoding that object-like values switch to, the current
 * encoding, and AMF3 tables that give each written object and string the next index. Objects are
 * matched by identity and strings by equality. Both tables are cleared whenever the encoding
 * leaves AMF0.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int targetEncoding = 0;
	private int objectEncoding = 0;
	/**
	 * Matching is by identity, so two equal but separate values are each written out in full
	 * instead of as a reference.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	// each switch from AMF0 to AMF3 starts new AMF3 reference tables
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// index of an object already written, else -1 and the object is remembered
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// The first call records the object, so a caller that gets -1 must write the object inline
		// next for the indexes to stay in step with the reader.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	// AMF3 string: a reference if it was written before, else its length and UTF-8 bytes
	public void writeString(DataOutputStream stream, String value) throws IOException
	{
		// An empty string is always written inline and takes no table index.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(stream);
			return;
		}
		Integer index = strings.get(value);
		if (index != null)
		{
			AMF3Utils.serializeInt(stream, index.intValue() << 1);
			return;
		}
		// For example, the first two distinct strings get indexes 0 and 1, and writing the first
		// one again emits header 0.
		strings.put(value, Integer.valueOf(strings.size()));
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(stream, (bytes.length << 1) | 1);
		stream.write(bytes);
	}
}
