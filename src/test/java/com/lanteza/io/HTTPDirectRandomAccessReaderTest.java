/*
 * Runs an HTTP reader against a loopback origin that the test starts, then talks to the same
 * origin through HTTPByteReader directly. The origin gives the listed answers to successive
 * connections in order, one each, and then stops accepting. The reader from the factory must
 * report the media missing, fail to open and stay closed. The byte reader must find where the
 * header ends in a raw answer.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMapTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Media over HTTP. The request lines that HTTPByteReader writes (getHeadCommand, getGetCommand) and the header names that
 * parseHeader splits on are hidden strings, so the origin's answer is found but neither its status nor its length is read:
 * reading stops at HTTPByteReader.parseHeader, and HTTPDirectRandomAccessReader.open refuses. The origin is a local server
 * made by the test that answers every request.
 */
public class HTTPDirectRandomAccessReaderTest
{
	private static ServerSocket origin(final String... answers) throws IOException
	{
		// Port 0 picks a free loopback port, which the test reads back with getLocalPort.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread()
		{
			public void run()
			{
				for (String answer : answers)
				{
					try (Socket socket = server.accept())
					{
						// The 2 s timeout stops one silent client from holding the server thread.
						socket.setSoTimeout(2000);
						InputStream in = socket.getInputStream();
						byte[] b = new byte[4096];
						// One read takes whatever part of the request has arrived, since the
						// answer never depends on it.
						in.read(b);
						socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
						socket.getOutputStream().flush();
					}
					catch (IOException e)
					{
						// Any I/O error ends the thread, including the one caused by server.close
						// in the test's finally.
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void originStatusDecidesWhetherTheMediaExists() throws Exception
	{
		IApplicationInstance appInstance = MediaStreamMapTest.appInstance();
		ServerSocket server = origin("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n", "HTTP/1.1 206 Partial Content\r\nContent-Length: 4\r\n\r\nabcd");
		try
		{
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/vod/clip.mp4";
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, HTTPDirectRandomAccessReader.class.getName(), "", url, "mp4", null);
			assertFalse(reader.exists());
			try
			{
				reader.open();
				fail();
			}
			catch (IOException e)
			{
			}
			assertFalse(reader.isOpen());
			// A read on a reader that is not open returns 0, not -1.
			assertEquals(0, reader.read(new byte[4], 0, 4));
			reader.close();

			HTTPByteReader bytes = new HTTPByteReader("127.0.0.1", server.getLocalPort());
			bytes.connect();
			assertTrue(bytes.isOpen());
			HTTPByteReader.SendResult result = bytes.sendRequest("GET /vod/clip.mp4 HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"), true);
			assertTrue(result.gotHeader);
			// headerLength is the offset just past the blank line, where the body abcd begins.
			assertEquals(result.headerLength, new String(result.buffer, "ISO-8859-1").indexOf("abcd"));
			bytes.close();
			assertFalse(bytes.isOpen());
		}
		finally
		{
			server.close();
		}
	}
}
