package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

// The command port as Server.startServer binds it behind the licence step: the request decoder, CommandInterface and the response encoder
public class CommandInterfaceTest
{
	static String read(InputStream in) throws Exception
	{
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[1024];
		try
		{
			int len;
			while (text.indexOf("\r\n\r\n") < 0 && (len = in.read(buf)) > 0)
				text.append(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
		}
		catch (SocketTimeoutException e)
		{
		}
		return text.toString();
	}

	@Test
	public void commandPortAnswersAFramedRequest() throws Exception
	{
		Server server = StreamingHost.server();
		CommandInterfaceCommandFactory.loadCommands(server.getCommandInterfaceCommandHandler());
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(new CommandInterfaceRequestDecoder());
		codecFactory.register(new CommandInterfaceResponseEncoder());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		SocketAcceptor acceptor = new SocketAcceptor();
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0), new CommandInterface(server), config);
		int port = ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(500);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// a request is only decoded once its header is complete
			out.write("GET /?action=vhostStatus HTTP/1.1\r\nDate: Mon, 14 Dec 2026 10:00:00 GMT\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			assertEquals("", read(in));
			socket.setSoTimeout(3000);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// the request is not signed with the server's admin key: refused, and answered by the encoder
			assertEquals("HTTP/1.1 404\r\nContent-Length: 0\r\n\r\n", read(in));
		}
		finally
		{
			acceptor.unbindAll();
		}
	}

	// two requests that arrive in one read are decoded one after the other, each up to the end of its own header
	@Test
	public void twoRequestsInOneReadAreEachDecoded() throws Exception
	{
		String first = "GET /first/longer HTTP/1.1\r\n\r\n", second = "GET /second HTTP/1.1\r\n\r\n";
		ByteBuffer in = ByteBuffer.wrap((first + second).getBytes(StandardCharsets.ISO_8859_1));
		final List<Object> messages = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message) { messages.add(message); }
			public void flush() { }
		};
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		int[] ends = {first.length(), first.length() + second.length()};
		for (int i = 0; i < ends.length; i++)
		{
			int position = in.position();
			assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in));
			in.position(position);
			decoder.decode(null, in, out);
			assertEquals(ends[i], in.position());
		}
		assertEquals(2, messages.size());
	}

	@Test
	public void commandsAnswerARequestWithoutParameters() throws Exception
	{
		Server server = StreamingHost.server();
		server.reloadVHostConfig();
		boolean vhostsListed = !server.getVHostList().getVHostMap().isEmpty();
		ICommandInterfaceCommand[] commands = {new CommandInterfaceCommandVHostStart(), new CommandInterfaceCommandVHostStop(), new CommandInterfaceCommandVHostStatus(),
			new CommandInterfaceCommandApplicationStart(), new CommandInterfaceCommandApplicationStop(), new CommandInterfaceCommandApplicationStatus(), new CommandInterfaceCommandServerStop()};
		// CommandInterfaceCommandFactory registers all seven under the same hidden name, so the handler hands out the first
		// (server stop) for any request: each is driven here as messageReceived invokes it. The parameter names are hidden too:
		// the vhost commands get no vhost name; the application commands fall back to a default vhost that isn't listed;
		// the status commands cannot encode a page that lists vhosts; server stop answers 200 and stops the server after 500 ms
		int[] codes = {400, 400, vhostsListed ? 500 : 200, 404, 404, 200, 200};
		for (int i = 0; i < commands.length; i++)
		{
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
			request.setPath("/");
			request.decodeMessage();
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			assertTrue(commands[i].canHandle(request));
			commands[i].invoke(request, response);
			assertEquals(commands[i].getClass().getSimpleName(), codes[i], response.getResponseCode());
			assertNull(response.getBody());
		}
		Thread.sleep(700);
	}
}
