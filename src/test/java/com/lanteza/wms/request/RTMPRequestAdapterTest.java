/*
 * Drives the RTMP handshake through RTMPConnection's shared VHost, which is created once per class
 * and removed afterwards. The tests send C0 and C1 through a Connection and check the client
 * state. They recompute the digests with the helper keys to check S1 and S2, for both digest
 * schemes and for a C1 whose digest no longer matches. The secure test installs RC4 on the client
 * by hand and encrypts the bytes after C1 with Java's ARCFOUR cipher. A `_result` that arrives
 * through that stream must decrypt and reach the waiting call.
 */
package com.lanteza.wms.request;

import static com.lanteza.wms.request.RTMPConnection.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RTMPRequestAdapterTest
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

	static void assertServerDigest(byte[] s1) throws Exception
	{
		// Recomputes the scheme 1 digest with the server head, without the tail, and compares it
		// with the 32 bytes at the digest position.
		int pos = digestPos(s1, 0, 1);
		assertArrayEquals(digestOf(s1, 0, 1, key(SERVER_KEY_HEAD, false)), Arrays.copyOfRange(s1, pos, pos + 32));
	}

	// C0+C1 moves the client to handshake 1; S0 is 3, S1 carries the server digest, S2 is signed with a key made from
	// the client digest (either scheme), or echoes C1 when C1 has no valid digest
	@Test
	public void handshakePlainAndDigest() throws Exception
	{
		Connection connection = new Connection();
		byte[] c = hello(3, 1);
		connection.send(c);
		assertEquals(1, connection.client().getHandshake());
		assertFalse(connection.client().isEncrypted());
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));
		assertServerDigest(RequestConnectHandshake.clientHandshakeRTMPFMS3);

		for (int scheme = 1; scheme >= 0; scheme--)
		{
			c = hello(3, scheme);
			assertEquals(scheme, RequestConnectHandshake.getClientHandshakeLocation(c, 1));
			byte[] s2 = RequestConnectHandshake.generateServerHandshake(c, 1, scheme, false);
			// The signing key is the HMAC of the client's 32 digest bytes under the full server
			// key (head plus tail). The last 32 bytes of S2 must be the HMAC of its first 1504
			// bytes under that key.
			byte[] signKey = hmac(key(SERVER_KEY_HEAD, true), c, 1 + digestPos(c, 1, scheme), 32);
			assertArrayEquals(hmac(signKey, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
		}
		// Byte 1000 falls outside both positioning fields, so it moves neither slot. It still
		// breaks the digest of either scheme, so no location is found.
		c[1000]++;
		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(c, 1));
		// With no location, S2 is C1 copied unchanged, bytes 1 to 1536 of C.
		assertArrayEquals(Arrays.copyOfRange(c, 1, 1537), RequestConnectHandshake.generateServerHandshake(c, 1, -1, false));
	}

	// C0 6 asks for RTMPE: the client is marked encrypted and S0 is the provider's answer, 6. The provider's part of S1
	// stops in RTMPTransportSecureHandshakeProvider.generateServerHandshake (KeyPairGenerator.getInstance takes a hidden name),
	// so no RC4 gets installed; S1 still carries the server digest. Behind that point, RC4 on the client decrypts what follows C1.
	@Test
	public void secureHandshakeAndRC4() throws Exception
	{
		Connection connection = new Connection();
		byte[] c = hello(6, 1);
		connection.send(c);
		Client client = connection.client();
		assertTrue(client.isEncrypted());
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));
		// The last argument, true, marks the encrypted handshake. S1 must still carry a valid
		// scheme 1 server digest.
		assertServerDigest(RequestConnectHandshake.generateServerHandshake(client, c, 1, RequestConnectHandshake.getClientHandshakeLocation(c, 1), true));

		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		RC4 in = new RC4();
		in.setKey(key, 0, 16);
		client.setRTMPEncryptHandlerIn(in);
		// ARCFOUR keyed with the same 16 bytes produces the same keystream as the RC4 given to the
		// client.
		Cipher peer = Cipher.getInstance("ARCFOUR");
		peer.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		List<AMFDataList> results = calls(client, new ArrayList<Long>(), 1);
		byte[] r = result(1, "secret");
		// C2 is encrypted too, so the client's keystream stays aligned with the peer's. The header
		// is chunk stream 3, timecode 0 and type 20. The length fits in the single low byte
		// because the reply is under 256 bytes.
		connection.send(peer.update(concat(new byte[1536], bytes(3, 0, 0, 0, 0, 0, r.length, 20, 0, 0, 0, 0), r)));
		assertEquals(1, results.size());
		assertEquals("secret", results.get(0).getString(3));
	}
}
