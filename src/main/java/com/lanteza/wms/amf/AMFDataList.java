/*
 * Holds an ordered sequence of AMF values with no keys, encoded back to back with no count or end
 * marker. Constructors that take bytes or a buffer decode values until the buffer is exhausted.
 * The add, set and typed get methods edit and read the list, and serialize writes each element in
 * turn, optionally after caller-supplied header bytes. Decoding and encoding both reset the
 * context's object encoding to 0 after every element. As a result each value starts in AMF0 unless
 * the encoder emits the 17 marker to switch that single element to the target encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData 
{
	public AMFDataList()
	{
		super();
		// Every constructor sets type code 10 before any decoding, so getType reports it even when
		// decoding fails partway.
		type = 10;
	}

	/**
	 * Decodes the whole array: wrap leaves position 0 and limit at the array length, so every byte
	 * is consumed as list elements.
	 */
	public AMFDataList(byte[] encodedBytes) 
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(encodedBytes));
	}

	/**
	 * Only length bytes starting at offset are decoded; a range past the array end makes wrap
	 * throw IndexOutOfBoundsException before any decoding.
	 */
	public AMFDataList(byte[] encodedBytes, int offset, int length) 
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(encodedBytes, offset, length));
	}

	public AMFDataList(ByteBuffer encodedBuffer) 
	{
		super();
		type = 10;
		deserialize(encodedBuffer);
	}

	/**
	 * Shares the caller's decode context, so its object encoding and the objects registered in it
	 * carry over between this list and the surrounding data.
	 */
	public AMFDataList(ByteBuffer encodedBuffer, AMFDataContextDeserialize decodeContext) 
	{
		super();
		type = 10;
		deserialize(encodedBuffer,decodeContext);
	}
	
	/**
	 * Raw list holding the elements in insertion order; every cast on read assumes only AMFData
	 * was stored here.
	 */
	private List items = new ArrayList(); 
	
	/**
	 * A high out-of-range index returns null instead of throwing, but a negative index still
	 * reaches List.remove and throws IndexOutOfBoundsException.
	 */
	public AMFData remove(int index) 
	{
		if (index >= items.size())
			return null;
		return (AMFData)items.remove(index);
	}

	public int size() 
	{
		return items.size();
	}
	
	public void add(AMFData data) 
	{
		items.add(data);
	}
		
	/**
	 * The String, primitive and Date overloads wrap the value in a new AMFDataItem, so the typed
	 * getters can read it back.
	 */
	public void add(String strValue) 
	{
		items.add(new AMFDataItem(strValue));
	}
	
	public void add(double dblValue) 
	{
		items.add(new AMFDataItem(dblValue));
	}
	
	public void add(int intValue) 
	{
		items.add(new AMFDataItem(intValue));
	}
	
	public void add(long longValue) 
	{
		items.add(new AMFDataItem(longValue));
	}
	
	public void add(Date dateValue) 
	{
		items.add(new AMFDataItem(dateValue));
	}
	
	public void add(boolean boolValue) 
	{
		items.add(new AMFDataItem(boolValue));
	}
	
	/**
	 * Indexed add shifts later elements right; the index may equal size to append, and anything
	 * larger or negative throws from ArrayList.
	 */
	public void add(int index, AMFData data) 
	{
		items.add(index, data);
	}

	public void add(int index, String strValue) 
	{
		items.add(index, new AMFDataItem(strValue));
	}
	
	public void add(int index, double dblValue) 
	{
		items.add(index, new AMFDataItem(dblValue));
	}
	
	public void add(int index, int intValue) 
	{
		items.add(index, new AMFDataItem(intValue));
	}

	public void add(int index, long longValue) 
	{
		items.add(index, new AMFDataItem(longValue));
	}

	public void add(int index, Date dateValue) 
	{
		items.add(index, new AMFDataItem(dateValue));
	}

	public void add(int index, boolean boolValue) 
	{
		items.add(index, new AMFDataItem(boolValue));
	}

	/**
	 * set replaces an element in place and, unlike get, has no range guard, so an out-of-range
	 * index throws.
	 */
	public void set(int index, AMFData data) 
	{
		items.set(index, data);
	}

	public void set(int index, String strValue) 
	{
		items.set(index, new AMFDataItem(strValue));
	}
	
	public void set(int index, double dblValue) 
	{
		items.set(index, new AMFDataItem(dblValue));
	}
	
	public void set(int index, int intValue) 
	{
		items.set(index, new AMFDataItem(intValue));
	}

	public void set(int index, long longValue) 
	{
		items.set(index, new AMFDataItem(longValue));
	}

	public void set(int index, Date dateValue) 
	{
		items.set(index, new AMFDataItem(dateValue));
	}

	public void set(int index, boolean boolValue) 
	{
		items.set(index, new AMFDataItem(boolValue));
	}

	/**
	 * Returns -1 for an index at or past the end and for a null element. It also returns -1 for
	 * any exception, such as a negative index, which is logged rather than rethrown.
	 */
	public int getType(int index) 
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData data = (AMFData)items.get(index);
			return data == null ? -1 : data.getType();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.copyValueOf("", -48 - 11)+e.toString());
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * A negative index passes the size check and makes ArrayList throw; the catch turns that into
	 * a logged error and a null result.
	 */
	public AMFData get(int index) 
	{
		try
		{			
			if (index >= items.size())
				return null;
		
			return (AMFData)items.get(index);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.copyValueOf("", 761 / 120)+e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each typed getter casts the element to AMFDataItem, so a list or object element throws
	 * ClassCastException. A missing element gives null, 0 or false instead.
	 */
	public String getString(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.toString();	
		return null;
	}
		
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.intValue();
		return 0;
	}
	
	public long getLong(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();
		return 0;
	}
	
	public double getDouble(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.doubleValue();
		return 0;
	}

	public float getFloat(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.floatValue();
		return 0;
	}

	public short getShort(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Only an item with type code 11 is read, and its value is cast to Date; any other type
	 * returns null rather than a converted value.
	 */
	public Date getDate(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null || item.getType() != 11)
			return null;
		return (Date)item.getValue();
	}
	
	public AMFDataObj getObject(int index) 
	{
		// Cast without a type check: a plain item or list at this index throws ClassCastException,
		// while a missing one returns null.
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize(ByteBuffer buffer) 
	{
		// A fresh context means no object references are shared with any other decode.
		deserialize(buffer,AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize decodeContext) 
	{
		try
		{
			// Elements have no count or terminator, so decoding runs until the buffer limit. An
			// element that decodes to null is logged and left out rather than added.
			while (buffer.hasRemaining())
			{
				AMFData data = deserializeInnerObject(buffer, decodeContext);						
				if (data != null)
					items.add(data);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.copyValueOf("", 19 * 57));
				
				// Resetting to 0 after every element matches serialize, which also returns to AMF0
				// after each inner object.
				decodeContext.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Any exception stops the loop, and the elements decoded so far stay in the list. The
			// log records buffer position and limit, and the raw backing array is dumped only when
			// debug logging is on.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.copyValueOf("", 31 - 42)+buffer.position()+""+buffer.limit()+FileChunk.getChars(68 + 3, "")+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.copyValueOf("", 2 + 23)+DebugUtils.formatBytes(buffer.array())+Base64.copyValueOf("", 997 / 178));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream stream) 
	{
		// Defaults are target encoding 0 and no header bytes.
		serialize(stream,AMFData.createContextSerialize(0),null);
	}
	
	@Override
	public void serialize(DataOutputStream stream, int targetEncoding) 
	{
		serialize(stream,AMFData.createContextSerialize(targetEncoding),null);
	}
	
	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext) 
	{
		serialize(stream,encodeContext,null);
	}
	
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext,byte[] headerData) 
	{
		try
		{
            // Header bytes, if given, are written verbatim ahead of the first element.
            if(headerData != null)
                stream.write(headerData);
            
			int targetEncoding = encodeContext.getTargetEncoding();
            
        	Iterator itr = items.iterator();
        	while(itr.hasNext())
        	{
        		AMFData data = (AMFData)itr.next();
        		
            	// switch to AMF3 encoding for this item if required
            	if (encodeContext.getObjectEncoding() < targetEncoding && triggerAMF3Switch(data))
        		{
            		// Marker 17 is written only while the context is below the target encoding and
            		// triggerAMF3Switch accepts this element. The context is then raised so this
            		// one element is encoded at the target encoding.
            		stream.write(17);
            		encodeContext.setObjectEncoding(targetEncoding);
        		}
        	    
            	// write inner object
            	data.serialize(stream, encodeContext);

        	    // after an inner object, object encoding is always AMF0
            	encodeContext.setObjectEncoding(0);
        	}
		}
		catch(Exception e)
		{
			// A write failure stops the loop; bytes already written stay in the stream and the
			// method returns normally.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.copyValueOf("", 211 / 70)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize() 
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int targetEncoding) 
	{
		return serialize(AMFData.createContextSerialize(targetEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize encodeContext) 
	{
		return serialize(encodeContext,null);
	}
	
	public byte[] serialize(AMFDataContextSerialize encodeContext,byte[] headerData) 
	{
		// Encodes into memory; because the stream overload swallows exceptions, a failure yields
		// whatever bytes were written before it.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		serialize(stream,encodeContext,headerData);
		return byteStream.toByteArray();
	}

	@Override
	public Object getValue() 
	{
		// Returns the backing list itself, so changes made through it alter this object.
		return items;
	}

	@Override
	public String toString()
	{
		// Each line holds the element index, a separator that differs for object-typed elements,
		// and the element's own text.
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.getChars(33 * 51, ""));
		int i = 0;
    	Iterator itr = items.iterator();
    	while(itr.hasNext())
    	{
    		AMFData data = (AMFData)itr.next();
    		
    		if(data.getType() == DATA_TYPE_OBJECT)
    			out.append(""+i+FileChunk.getChars(44 + 125, "")+data.toString()+"\n");
    		else
    			out.append(""+i+Base64.copyValueOf("", 935 / 138)+data.toString()+"\n");
    		
    		i++;
    	}
		return out.toString();
	}
}
