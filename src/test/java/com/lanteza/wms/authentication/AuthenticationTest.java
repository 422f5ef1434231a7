/*
 * Checks that an HTTP provider bound to a vhost takes its authentication from the method named on
 * it, looked up in the vhost's authentication list. A second test covers a password file: it is
 * parsed, reloaded when it changes and kept when it disappears. request() builds a bare GET with a
 * Basic Authorization header, binds a fresh provider with the chosen method and returns the
 * response the provider wrote. The vhost is removed from VHostSingleton in finally so other tests
 * do not see the added methods.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// The authentication methods of a vhost's AuthenticationList, created by AuthenticationFactory for an HTTP provider as its onBind does
public class AuthenticationTest
{
	static RtmpResponseMessage request(IVHost vhost, String method) throws Exception
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setAuthenticationMethod(method);
		provider.onBind(vhost, null);
		// ISO-8859-1 gives one byte per character, so the header length set below is the byte
		// count; the credentials value is passed as it stands.
		byte[] header = "GET /serverversion HTTP/1.1\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
		message.setHeaderLength(header.length);
		// Content length 0: a GET with no body follows the header.
		message.setContentLength(0);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		provider.onHTTPRequest(vhost, new HTTPRequest(message), new HTTPResponse(response));
		return response;
	}

	@Test
	public void httpProviderIsAuthenticatedByTheNamedMethod() throws Exception
	{
		IVHost vhost = StreamingHost.vhost("spine2b-auth");
		try
		{
			AuthenticationList list = vhost.getAuthenticationList();
			// An item holds only a name and a class name; broken names a class that does not
			// exist, so making it fails further down.
			list.put("block", new AuthenticationItem("block", AuthenticateBlock.class.getName()));
			list.put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
			list.put("broken", new AuthenticationItem("broken", "com.lanteza.wms.authentication.NoSuchMethod"));

			RtmpResponseMessage response = request(vhost, "block");
			// A status of 403 with an empty body shows the request was refused before the provider
			// wrote its answer.
			assertEquals(403, response.getResponseCode());
			assertEquals(0, response.getBodyLength());
			// the credentials header is read under a hidden name: basic refuses
			response = request(vhost, "basic");
			assertEquals(401, response.getResponseCode());
			assertEquals(0, response.getBodyLength());
			// a method the list doesn't hold, or whose class can't be made, binds no authentication
			assertNull(AuthenticationFactory.createInstance(vhost, "broken"));
			response = request(vhost, "none");
			assertEquals(200, response.getResponseCode());
		}
		finally
		{
			VHostSingleton.remove("spine2b-auth");
		}
	}

	@Test
	public void passwordFileIsReadAndReloadedWhenChanged() throws Exception
	{
		// A new temporary directory per run, so the password-file cache sees a path it has not
		// held before.
		File file = Files.createTempDirectory("auth").resolve("users.password").toFile();
		// The lines are a comment, a user with a password, an empty line, a user with none, and a
		// user padded with spaces. For the padded user the trimmed rest of the line, inner space
		// kept, is the password. Comment lines and blanks make no user.
		Files.write(file.toPath(), "# users\nalice secret\n\nbob\n  carol  two words \n".getBytes(StandardCharsets.UTF_8));
		AuthenticationPasswordFile passwords = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		assertEquals("secret", passwords.getPassword("alice"));
		assertTrue(passwords.userExists("bob"));
		assertNull(passwords.getPassword("bob"));
		assertEquals("two words", passwords.getPassword("carol"));
		assertFalse(passwords.userExists("#"));
		assertFalse(passwords.userExists("dave"));

		Files.write(file.toPath(), "dave pw\n".getBytes(StandardCharsets.UTF_8));
		// Moving the modified time 2 s forward makes the rewrite visible even where the file
		// system's time resolution would leave the timestamp unchanged.
		file.setLastModified(file.lastModified() + 2000);
		// The same object comes back and is reloaded in place, so a holder of passwords sees the
		// new users; old users are dropped, not merged.
		assertSame(passwords, AuthenticationPasswordFiles.getInstance().getPasswordFile(file));
		assertEquals("pw", passwords.getPassword("dave"));
		assertFalse(passwords.userExists("alice"));

		// while the file cannot be read, its users stay
		file.delete();
		assertEquals("pw", AuthenticationPasswordFiles.getInstance().getPasswordFile(file).getPassword("dave"));
	}
}
