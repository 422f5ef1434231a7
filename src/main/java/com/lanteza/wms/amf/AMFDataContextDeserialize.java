/*
 * Holds the state of one AMF read: the current encoding, a separate object table for AMF0, and
 * object, string and traits tables for AMF3. It also carries a one-shot header passed from the
 * dispatcher to the value constructor. The dispatcher and the value classes add entries in reading
 * order, so the indexes in references point at the right values.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	// the class description of an AMF3 object: sealed member names, dynamic or externalizable
	public static class Traits
	{
		public String className = "";
		public List<String> names = new ArrayList<String>();
		public boolean dynamic = false;
		public boolean externalizable = false;
	}

	private int objectEncoding = 0;
	private List<AMFData> objectsAMF0 = new ArrayList<AMFData>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intDataValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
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
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData data)
	{
		// Objects go into the table of the encoding in use when they are added.
		if (isAMF0())
			objectsAMF0.add(data);
		else
			objects.add(data);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> table = isAMF0() ? objectsAMF0 : objects;
		// An index past the end gives null; a negative index still throws.
		return index < table.size() ? table.get(index) : null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// Unlike getObject, an index out of range throws IndexOutOfBoundsException.
		return strings.get(index);
	}

	public void addTraits(Traits value)
	{
		traits.add(value);
	}

	public Traits getTraits(int index)
	{
		return traits.get(index);
	}

	// the U29 header that the dispatcher read before creating the object
	public void setIntData(int value)
	{
		intData = true;
		intDataValue = value;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		// Taking the header clears the flag, so the next value reads its own header from the
		// buffer.
		intData = false;
		return intDataValue;
	}
}
