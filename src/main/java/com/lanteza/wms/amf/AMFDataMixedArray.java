/*
 * Represents an AMF array that mixes numbered and named entries, stored in the members map and
 * order key list inherited from AMFDataObj. In AMF0 it is written as a length, then key/value
 * pairs in order, then an empty key and end marker. In AMF3 the run of keys "0","1",... forms a
 * dense part written after the named pairs and an empty-string terminator. Decoding reverses each
 * layout, keying dense values by their index as a string and placing them first in order. Each
 * constructor sets type code 8 before decoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj 
{
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte[] bytes) 
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(bytes));
	}

	public AMFDataMixedArray(byte[] bytes, int offset, int size) 
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(bytes, offset, size));
	}

	public AMFDataMixedArray(ByteBuffer buffer) 
	{
		super();
		type = 8;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize decodeContext) 
	{
		super();
		type = 8;
		deserialize(buffer,decodeContext);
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
			if (decodeContext.isAMF0())
			{
				// AMF0
				decodeContext.addObject(this);
				int size = buffer.getInt();
				// A key needs at least a 2-byte length plus a 1-byte value marker, so fewer than 3
				// remaining bytes ends the loop even without an end marker.
				while (buffer.remaining() >= 3)			
				{
					int mklen = BufferUtils.getUnsignedShort(buffer);
					// A zero-length key ends the array only when isObjEnd confirms the end;
					// otherwise the empty string becomes an ordinary key.
					if (mklen == 0 && isObjEnd(buffer,decodeContext))
						break;
		
					String key = null;
					if (mklen > 0)
					{
						byte[] mkdata = new byte[mklen];
						buffer.get(mkdata);
						key = new String(mkdata,Base64.copyValueOf("", 57 * 57));
					}
					else
						key = new String();
		
					AMFData member = deserializeInnerObject(buffer,decodeContext);
					
					if (member != null)
					{
						members.put(key,member);
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", 24 + 44));
				}
			}
			else
			{
				// AMF3
				boolean idataf = decodeContext.isIntData();
				// The header integer may already have been read by the caller and parked in the
				// context; otherwise it is read from the buffer here.
				int idata = 0;
				if (idataf )
					idata = decodeContext.clearIntData();
				else	
					idata = AMF3Utils.deserializeInt(buffer);
				if ((idata & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.getChars(5 * 9, ""));
				// The upper bits give the dense count, e.g. a header of 7 yields count 3.
				int count = idata>>1;
				
				decodeContext.addObject(this);

				while (true)			
				{				
		
					// deserialize key
					String key = AMF3Utils.deserializeString(buffer,decodeContext);
		
					// An empty key ends the named part.
					if (key.length() == 0)
						break;
					
					AMFData member = AMFData.deserializeInnerObject(buffer,decodeContext);
					
					if (member != null)
					{
						members.put(key,member);
						// Removing before adding moves a repeated key to the end instead of
						// listing it twice.
						order.remove(key);
						order.add(key);
					}
				}
				

				// dense part: values for the numbered keys 0..count-1
				for (int c = 0; c < count; c++)
				{
					AMFData member = AMFData.deserializeInnerObject(buffer,decodeContext);
					
					if (member != null)
					{
						String key = new String(c+"");
						members.put(key,member);
						order.remove(key);
						// Dense keys are inserted at position c, so after decoding the numbered
						// keys lead order as 0, 1, 2, ... followed by the named keys.
						order.add(c,key);
					}
				}

			}
		}
		catch(Exception e)
		{
			// On failure the entries read so far remain; the log includes buffer capacity and
			// position.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", 25 * 39)+buffer.capacity()+""+buffer.position()+Base64.copyValueOf("", 72 + 7)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream stream) 
	{
		serialize(stream,AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream stream, int targetEncoding) 
	{
		serialize(stream,AMFData.createContextSerialize(targetEncoding));
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize encodeContext) 
	{
		try
		{
			if (encodeContext.isAMF0())
			{
				// AMF0 Encoding
				stream.write(8);
				int len = 0;
				boolean hasIndex = false;
				
				// array length is the highest numeric key plus one
				Iterator itr = order.iterator();
				while(itr.hasNext())			
				{
					String key = (String)itr.next();
					// Keys that parse as integers count as indexes and the others are skipped. For
					// example, "0", "2", "name" give len 2, then 3 after the increment; with no
					// numeric key len stays 0.
					try { int i = Integer.parseInt(key); if (i > len) len = i; hasIndex = true; }catch(Exception e){}
				}
				if (hasIndex)
					len++;
				stream.writeInt(len);
	
				itr = order.iterator();
				while(itr.hasNext())			
				{
					String key = (String)itr.next();
					AMFData value = members.get(key);
					
					// writeUTF emits a 2-byte length then modified UTF-8, in insertion order, each
					// key followed by its value.
					stream.writeUTF(key);
					value.serialize(stream,encodeContext);
				}
	
				stream.writeShort(0); // empty string
				stream.write(9); // end object marker
			}
			else
			{
				// AMF3 Encoding
				stream.write(9);
				
				int count=0;
				// A non-negative result means this array was already written in this context, so
				// only a reference is emitted.
				int idata = encodeContext.getObjectReference(this);
				if (idata < 0)
				{
					boolean exit = false;
					
					List order2 = new ArrayList(this.order);
					int size = order2.size();
					int numberedCount = 0;
					// Counts the run of keys "0", "1", ... present in order, stopping at the first
					// gap. For example, "0", "1", "3", "name" give count 2, while "3" and "name"
					// stay in the named part.
					for(int c = 0; c < size && !exit;c++)
					{
						String key = ""+(c);
						
						if (order2.contains(key))
						{
							order2.remove(key);
							numberedCount++;
						}
						else
							exit = true;
					}
					count = numberedCount;
					
					idata = count << 1;
					// Low bit 1 marks an inline array, so a count of 2 becomes 5.
					idata = idata | 1;
					
					AMF3Utils.serializeInt(stream, idata);
					
					Iterator itr = order2.iterator();
					while(itr.hasNext())			
					{
						String key = (String)itr.next();
						AMFData value = members.get(key);
						
						encodeContext.writeString(stream, key);
						value.serialize(stream,encodeContext);
					}
		
					// The empty string ends the named part; the dense values follow in index
					// order.
					AMF3Utils.serializeZeroLengthString(stream);
					
					for(int c = 0; c < count;c++)
					{
						String key = ""+(c);
						AMFData value = members.get(key);
						
						value.serialize(stream,encodeContext);
					}
				}
				else
				{
					// Reference form is the index shifted left with low bit 0, e.g. reference 3 is
					// written as 6.
					idata = idata << 1;
					AMF3Utils.serializeInt(stream, idata);
				}
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", 21 * 51)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.copyValueOf("", 585 / 177));
        int count = 0;
		Iterator itr = order.iterator();
		while(itr.hasNext())			
		{
			String key = (String)itr.next();
			AMFData value = members.get(key);
			
            if (count > 0)
                out.append(Base64.copyValueOf("", 61 * 49));

            // Values with type codes 2, 11, 15 and 34 use a different separator between key and
            // value than other types.
            switch(value.getType())
            {
                case 2:
                case 11:
                case 15:
                case 34:
                    out.append(key+Base64.copyValueOf("", -35 - 19)+value.toString()+"");
                    break;
                    
                default:                
                    out.append(key+FileChunk.getChars(202 / 54, "")+value.toString());
                    break;
            }
			
            count++;
		}		
		
		
		out.append("");
		return out.toString();
	}

}
