/*
 * Queues four calls on a client: a plain call with a 600-character string, an AMF3 object call, a
 * hand-built ResponseFunction with a large timecode and doBreak set, and one more call after it.
 * It writes the queue with output, and the check is that the output stops after the break and the
 * last call stays pending. A second client reads the bytes back through
 * RequestProcessData.processNextRequest with the same chunk size. The checks cover the message
 * types, values, number and timecode that come back.
 */
package com.lanteza.wms.response;

import static com.lanteza.wms.request.RTMPConnection.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPConnection.Connection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResponseFunctionsTest
{
	@BeforeClass
	public static void create()
	{
		createVHost();
	}

	@AfterClass
	public static void remove()
	{
		removeVHost();
	}

	// calls queued on the client go out as the adapter writes them: a full header, then chunks of the send chunk size,
	// AMF3 commands as type 17, an extended timecode on every chunk, a 3-byte chunk stream id; the output stops after a
	// message that breaks it. The server's own chunk reader reads it all back.
	@Test
	public void responseFunctionsWriteChunkedMessages() throws Exception
	{
		Connection connection = new Connection();
		connection.send(hello(3, -1));
		Client client = connection.client();
		client.call("onText", null, text('t', 600), 2.0, true);
		// Object encoding 3 makes the next call go out as an AMF3 command, which reads back as
		// type 17.
		client.setObjectEncoding(3);
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", 1);
		client.call("onObj", null, obj);
		// The 320 reads back as the function's wms number.
		ResponseFunction late = new ResponseFunction(client, new AMFObj(320, 0));
		late.createDefaultMessage("onLate", 0);
		late.addBody(new AMFDataItem(text('x', 600)));
		// The timecode is above 0xFFFFFF, so its chunks need the extended field.
		late.setTimecode(0x1234567);
		late.doBreak = true;
		client.getRespFunctions().add(late);
		// This call is queued after the break, so output does not write it and the queue stays
		// pending.
		client.call("after");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = client.getRespFunctions().output(out, client.getSendChunkSize());
		byte[] data = out.toByteArray();
		assertEquals(data.length, written);
		assertTrue(client.getRespFunctions().isPending());
		assertArrayEquals(bytes(4, 0, 0, 0), Arrays.copyOf(data, 4));
		assertEquals(20, data[7]);
		// The first continuation header, 0xC4 (format 3, chunk stream 4), comes 512 bytes into the
		// body, which is the send chunk size here.
		assertEquals(0xC4, data[12 + 512] & 0xFF);

		Connection readerConnection = new Connection();
		readerConnection.send(hello(3, -1));
		Client reader = readerConnection.client();
		// The reader uses the writer's chunk size so that it splits chunks where the writer did.
		reader.setReceiveChunkSize(client.getSendChunkSize());
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, reader, ByteBuffer.wrap(data), 0, data.length, functions);
		// Only the three calls before the break are read back. The call queued after the break is
		// never written.
		assertEquals(3, functions.size());
		AMFDataList text = functions.get(0).getMessage();
		assertEquals("onText", text.getString(0));
		assertEquals(text('t', 600), text.getString(3));
		assertEquals(2.0, text.getDouble(4), 0);
		assertTrue(text.getBoolean(5));
		assertEquals(17, functions.get(1).getType());
		assertEquals(1, functions.get(1).getMessage().getObject(3).getInt("a"));
		assertEquals(320, functions.get(2).getWmsNumber());
		assertEquals(0x1234567L, functions.get(2).getTimecode());
		assertEquals(text('x', 600), functions.get(2).getMessage().getString(3));
	}
}
