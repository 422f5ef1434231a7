/*
 * Builds AMF values and command lists, serializes them in AMF0 and with AMF3 object encoding, and
 * reads the bytes back. It checks both the decoded values and selected bytes of the wire form.
 * command() and check() are a pair: each value command() adds at an index is the one check()
 * expects there, so the same round trip runs for both encodings. indexOf is a plain sub-array
 * search used to find AMF3 markers in the output.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	/**
	 * Eight values of different kinds; inner is put twice so the AMF3 encoding has to write a
	 * reference for its second use.
	 */
	private static AMFDataList command()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("code", "ok");
		AMFDataObj obj = new AMFDataObj();
		obj.put("n", 2.5);
		obj.put("x", inner);
		obj.put("y", inner);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(7));
		array.add(new AMFDataItem("s"));
		AMFDataList list = new AMFDataList();
		list.add("call");
		list.add(3.0);
		list.add(true);
		// An item built with no value, which check reads back as type 5, the AMF0 null marker.
		list.add(new AMFDataItem());
		list.add(obj);
		list.add(array);
		list.add(new Date(1234567890123L));
		list.add(new AMFDataByteArray(new byte[]{1, 2, 3}));
		return list;
	}

	/**
	 * Both x and y must read back with the code, so the reference written for y has to resolve to
	 * the same content as x.
	 */
	private static void check(AMFDataList list)
	{
		assertEquals(8, list.size());
		assertEquals("call", list.getString(0));
		assertEquals(3.0, list.getDouble(1), 0);
		assertTrue(list.getBoolean(2));
		assertEquals(5, list.getType(3));
		AMFDataObj obj = list.getObject(4);
		assertEquals(2.5, obj.getDouble("n"), 0);
		assertEquals("ok", obj.getObject("x").getString("code"));
		assertEquals("ok", obj.getObject("y").getString("code"));
		AMFDataArray array = (AMFDataArray)list.get(5);
		assertEquals(7, ((AMFDataItem)array.get(0)).intValue());
		assertEquals("s", array.get(1).toString());
		assertEquals(1234567890123L, list.getDate(6).getTime());
		// The byte array value comes back as a raw byte[] through getValue.
		assertArrayEquals(new byte[]{1, 2, 3}, (byte[])list.get(7).getValue());
	}

	// a command list in AMF0, and with objects sent as AMF3 behind the switch marker; both read back
	@Test
	public void commandListRoundTripsInAMF0AndAMF3()
	{
		byte[] amf0 = command().serialize();
		// AMF0 string marker 2, a two-byte big-endian length of 4, the four characters, then
		// marker 0 opening the number 3.0.
		assertArrayEquals(new byte[]{2, 0, 4, 'c', 'a', 'l', 'l', 0}, Arrays.copyOf(amf0, 8));
		check(new AMFDataList(amf0));

		byte[] amf3 = command().serialize(3);
		check(new AMFDataList(amf3));
		// the object goes out behind 0x11 as an anonymous dynamic AMF3 object; its second use of inner is a reference
		int at = indexOf(amf3, new byte[]{0x11, 0x0A, 0x0B, 0x01});
		assertTrue(at > 0);
		// 0x0A 0x02 is an object marker followed by U29 value 2, whose low bit 0 makes it a
		// reference to object index 1 (2 >> 1), the first use of inner; it has to come after the
		// object start.
		assertTrue(indexOf(amf3, new byte[]{0x0A, 0x02}) > at);
		// numbers and strings stay AMF0 in the list itself
		assertEquals(0, amf3[11]);

		// in an AMF0 object, the members after one sent behind 0x11 read as AMF0 again
		AMFDataObj inner = new AMFDataObj();
		inner.put("code", "ok");
		AMFDataObj obj = new AMFDataObj();
		obj.put("x", inner);
		obj.put("n", 2.5);
		// Written with an AMF3 context but read with a fresh deserialize context, so only the 0x11
		// switch in the bytes decides which members are AMF3.
		AMFDataObj back = (AMFDataObj)AMFData.deserializeInnerObject(ByteBuffer.wrap(obj.serialize(AMFData.createContextSerialize(3))), AMFData.createContextDeserialize());
		assertEquals("ok", back.getObject("x").getString("code"));
		assertEquals(2.5, back.getDouble("n"), 0);
	}

	// ECMA arrays: AMF0 writes a count and keys; AMF3 splits dense and associative parts; AMF0 keys stop at the hidden charset
	@Test
	public void mixedArrays()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "a");
		mixed.put("1", "b");
		mixed.put("name", 4.0);
		byte[] amf0 = mixed.serialize();
		// Marker 8, a four-byte count field holding 2, then key 0 as a length-prefixed string and
		// its value as AMF0 string a.
		assertArrayEquals(new byte[]{8, 0, 0, 0, 2, 0, 1, '0', 2, 0, 1, 'a'}, Arrays.copyOf(amf0, 12));
		// Every ECMA array ends with an empty key (two zero bytes) and the object-end marker 9.
		assertArrayEquals(new byte[]{0, 0, 9}, Arrays.copyOfRange(amf0, amf0.length - 3, amf0.length));

		AMFDataList list = new AMFDataList();
		list.add(mixed);
		AMFDataMixedArray back = (AMFDataMixedArray)new AMFDataList(list.serialize(3)).get(0);
		// getKeys lists 0, 1 then name, so the dense entries come back before the associative one
		// and keep their order.
		assertEquals(Arrays.asList("0", "1", "name"), back.getKeys());
		assertEquals("b", back.getString("1"));
		// 4.0 went out as a number and reads back through getInt as 4.
		assertEquals(4, back.getInt("name"));

		// an empty ECMA array reads back in AMF0
		assertEquals(0, new AMFDataMixedArray(new AMFDataMixedArray().serialize(), 1, 7).size());
	}

	// AMF3 integers take U29 up to 29 bits, signed; beyond that a double; AMF0 references, typed objects and AMF3 trait
	// references read back
	@Test
	public void numberRangesReferencesAndUnknownMarkers()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(3);
		context.setObjectEncoding(3);
		// Marker 4 is an AMF3 integer; in U29 the first three bytes carry 7 bits each behind a
		// continuation bit and a fourth carries 8, so 0x0FFFFFFF, the largest positive 29-bit
		// value, fills all four as BF FF FF FF.
		assertArrayEquals(new byte[]{4, (byte)0xBF, (byte)0xFF, (byte)0xFF, (byte)0xFF}, new AMFDataItem(0x0FFFFFFF).serialize(context));
		// -1 is kept as 29-bit two's complement, all ones, so it also takes four bytes.
		assertArrayEquals(new byte[]{4, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF}, new AMFDataItem(-1).serialize(context));
		// 128 needs two bytes: 0x81 carries 1 << 7 with the continuation bit, and 0x00 carries the
		// low 7 bits.
		assertArrayEquals(new byte[]{4, (byte)0x81, 0}, new AMFDataItem(128).serialize(context));
		// 0x10000000 is past the signed 29-bit range, so it goes out as marker 5, an AMF3 double.
		assertEquals(5, new AMFDataItem(0x10000000).serialize(context)[0]);
		AMFDataContextDeserialize decode = AMFData.createContextDeserialize();
		decode.setObjectEncoding(3);
		// Decoding sign-extends from bit 28, so the all-ones form reads back as -1.
		assertEquals(-1, ((AMFDataItem)AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[]{4, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF}), decode)).intValue());
		assertEquals(0x0FFFFFFF, ((AMFDataItem)AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[]{4, (byte)0xBF, (byte)0xFF, (byte)0xFF, (byte)0xFF}), decode)).intValue());

		// a typed object, then a reference to it; a long string; an unknown marker ends the list
		byte[] amf0 = {0x10, 0, 1, 'T', 0, 1, 'k', 2, 0, 1, 'v', 0, 0, 9, 7, 0, 0, 0x0C, 0, 0, 0, 1, 'L', 0x7F, 0, 0};
		// 0x10 is a typed object of class T with k = v, closed by 0 0 9; 7 0 0 refers back to
		// object 0; 0x0C is a long string with a four-byte length of 1; 0x7F is no marker, so
		// reading stops and three values remain.
		AMFDataList list = new AMFDataList(amf0);
		assertEquals(3, list.size());
		assertSame(list.get(0), list.get(1));
		assertEquals("v", list.getObject(0).getString("k"));
		assertEquals("L", list.getString(2));

		// AMF3 objects of one sealed class: the second refers to the traits of the first
		byte[] sealed = {0x11, 9, 5, 1, 0x0A, 0x13, 3, 'C', 3, 'k', 4, 5, 0x0A, 1, 4, 6};
		// Array marker 9 with U29 5 gives two dense entries (5 >> 1) and an empty associative part
		// (1). 0x13 declares a sealed class with one member (0x13 >> 4), named C with member k,
		// then integer 5. The second object's 0x01 is trait reference 0 (1 >> 2), then integer 6.
		AMFDataArray array = (AMFDataArray)new AMFDataList(sealed).get(0);
		assertEquals(5, ((AMFDataObj)array.get(0)).getInt("k"));
		assertEquals(6, ((AMFDataObj)array.get(1)).getInt("k"));
	}

	/**
	 * Returns the first index where part starts in data, or -1; when part is longer than data the
	 * loop never runs and -1 comes back.
	 */
	private static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		return -1;
	}
}
