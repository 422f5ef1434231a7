/*
 * Builds the server side of the RTMP handshake from 1536-byte parts. In each server part, bytes
 * 0-3 are zero, bytes 4-7 hold the version, and a 32-byte HMAC-SHA256 digest sits at a place
 * computed from four bytes of the part. getClientHandshakeLocation finds which scheme a client
 * part uses. The plain generateServerHandshake then signs random bytes with a key derived from the
 * client digest. The Client overload builds a server part signed with the server key, letting the
 * secure provider write into it first when encryption is wanted.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// the server side of the RTMP handshake: the digest answers to C1 and, for RTMPE, the Diffie-Hellman values
public class RequestConnectHandshake
{
	// the Diffie-Hellman group of the encrypted handshake: the 1024-bit MODP group of RFC 2409, generator 2
	public static final BigInteger pHandshake = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
			"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	// the digest keys of the RTMP handshake: the client digest takes the first 30 bytes of CLIENTKEY, the server digest the first 36 of SERVERKEY
	private static final byte[] KEYTAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D
	};
	private static final byte[] CLIENTKEYHEAD = {
		(byte)0x47, (byte)0x65, (byte)0x6E, (byte)0x75, (byte)0x69, (byte)0x6E, (byte)0x65, (byte)0x20,
		(byte)0x41, (byte)0x64, (byte)0x6F, (byte)0x62, (byte)0x65, (byte)0x20, (byte)0x46, (byte)0x6C,
		(byte)0x61, (byte)0x73, (byte)0x68, (byte)0x20, (byte)0x50, (byte)0x6C, (byte)0x61, (byte)0x79,
		(byte)0x65, (byte)0x72, (byte)0x20, (byte)0x30, (byte)0x30, (byte)0x31
	};
	private static final byte[] SERVERKEYHEAD = {
		(byte)0x47, (byte)0x65, (byte)0x6E, (byte)0x75, (byte)0x69, (byte)0x6E, (byte)0x65, (byte)0x20,
		(byte)0x41, (byte)0x64, (byte)0x6F, (byte)0x62, (byte)0x65, (byte)0x20, (byte)0x46, (byte)0x6C,
		(byte)0x61, (byte)0x73, (byte)0x68, (byte)0x20, (byte)0x4D, (byte)0x65, (byte)0x64, (byte)0x69,
		(byte)0x61, (byte)0x20, (byte)0x53, (byte)0x65, (byte)0x72, (byte)0x76, (byte)0x65, (byte)0x72,
		(byte)0x20, (byte)0x30, (byte)0x30, (byte)0x31
	};
	/**
	 * Each key is its head followed by the shared tail. Part digests use only the first
	 * CLIENTKEYLEN or SERVERKEYLEN bytes, while the key derivation for the reply signature uses
	 * all of SERVERKEY.
	 */
	private static final byte[] CLIENTKEY = concat(CLIENTKEYHEAD, KEYTAIL);
	private static final byte[] SERVERKEY = concat(SERVERKEYHEAD, KEYTAIL);
	private static final int CLIENTKEYLEN = 30;
	private static final int SERVERKEYLEN = 36;

	/**
	 * Written at bytes 4-7 of every server part built here.
	 */
	private static final byte[] SERVERVERSION = {3, 0, 1, 1};
	private static final SecureRandom random = new SecureRandom();
	private static final IRTMPTransportSecureHandshakeProvider secureHandshakeProvider = new RTMPTransportSecureHandshakeProvider();

	// the server part 1 (S1) of the unencrypted handshake: version, random bytes and the server digest
	public static final byte[] clientHandshakeRTMPFMS3 = createServerPart1();

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * On any failure the error is logged and 32 zero bytes are returned, so callers always get a
	 * 32-byte array.
	 */
	private static byte[] hmac(byte[] data, int offset, int len, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
			return new byte[32];
		}
	}

	// the digest of a 1536-byte handshake part: HMAC-SHA256 of all its bytes but the 32 at digestPos
	private static byte[] calcDigest(byte[] part, int offset, int digestPos, byte[] key, int keyLen)
	{
		// The message is the part with its 32 digest bytes cut out. For example, digestPos 500
		// copies bytes 0-499 and 532-1535, 1504 bytes in all.
		byte[] message = new byte[1536 - 32];
		System.arraycopy(part, offset, message, 0, digestPos);
		System.arraycopy(part, offset + digestPos + 32, message, digestPos, 1536 - 32 - digestPos);
		return hmac(message, 0, message.length, key, keyLen);
	}

	// scheme 1 keeps the digest in bytes 12-771 (offset from bytes 8-11), scheme 0 in bytes 776-1535 (offset from bytes 772-775)
	private static int getDigestPos(byte[] part, int offset, int scheme)
	{
		// The four offset bytes are summed, not read as an int. With scheme 1 and bytes 8-11 equal
		// to 1, 2, 3, 4, the sum 10 gives 10 % 728 + 12 = 22. The largest sum, 1020, gives 292 +
		// 12 = 304.
		int base = scheme > 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += part[offset + base + i] & 0xFF;
		return sum % 728 + base + 4;
	}

	private static byte[] createServerPart1()
	{
		byte[] part = new byte[1536];
		random.nextBytes(part);
		// Bytes 0-3 are zeroed before the digest is computed, so the digest covers them. Server
		// parts always place their digest with scheme 1.
		Arrays.fill(part, 0, 4, (byte)0);
		System.arraycopy(SERVERVERSION, 0, part, 4, 4);
		int digestPos = getDigestPos(part, 0, 1);
		System.arraycopy(calcDigest(part, 0, digestPos, SERVERKEY, SERVERKEYLEN), 0, part, digestPos, 32);
		return part;
	}

	// 1 if C1 carries a valid client digest at the scheme 1 place, 0 if at the scheme 0 place, -1 if it carries none
	public static int getClientHandshakeLocation(byte[] clientHandshake, int offset)
	{
		// Scheme 1 is tried first. Each attempt recomputes the client digest with the first
		// CLIENTKEYLEN bytes of CLIENTKEY and compares it with the 32 bytes stored at that place.
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			int digestPos = getDigestPos(clientHandshake, offset, scheme);
			byte[] digest = calcDigest(clientHandshake, offset, digestPos, CLIENTKEY, CLIENTKEYLEN);
			if (Arrays.equals(digest, Arrays.copyOfRange(clientHandshake, offset + digestPos, offset + digestPos + 32)))
				return scheme;
		}
		return -1;
	}

	// S2: random bytes signed with a key made from the client digest; without a client digest, C1 echoed
	public static byte[] generateServerHandshake(byte[] clientHandshake, int offset, int clientHandshakeLocation, boolean doEncryption)
	{
		byte[] part = new byte[1536];
		// Echoing copies 1536 bytes from offset, so clientHandshake must hold that many, or
		// arraycopy throws.
		if (clientHandshakeLocation < 0)
		{
			System.arraycopy(clientHandshake, offset, part, 0, 1536);
			return part;
		}
		random.nextBytes(part);
		int clientDigestPos = getDigestPos(clientHandshake, offset, clientHandshakeLocation);
		// The key is the HMAC of the client's 32 digest bytes under all of SERVERKEY. The
		// signature over the first 1504 bytes then fills the last 32.
		byte[] key = hmac(clientHandshake, offset + clientDigestPos, 32, SERVERKEY, SERVERKEY.length);
		System.arraycopy(hmac(part, 0, 1536 - 32, key, key.length), 0, part, 1536 - 32, 32);
		return part;
	}

	// S1 of the encrypted handshake: the server's Diffie-Hellman public key (the provider also gives the client its RC4 ciphers) and the server digest
	public static byte[] generateServerHandshake(Client client, byte[] clientHandshake, int offset, int clientHandshakeLocation, boolean doEncryption)
	{
		byte[] part = new byte[1536];
		random.nextBytes(part);
		Arrays.fill(part, 0, 4, (byte)0);
		System.arraycopy(SERVERVERSION, 0, part, 4, 4);
		// The provider writes into part before the digest is computed, so the digest covers its
		// bytes. Without encryption, the part is random apart from its zeroed start, version and
		// digest.
		if (doEncryption)
			secureHandshakeProvider.generateServerHandshake(part, client, clientHandshake, offset, clientHandshakeLocation);
		int digestPos = getDigestPos(part, 0, 1);
		System.arraycopy(calcDigest(part, 0, digestPos, SERVERKEY, SERVERKEYLEN), 0, part, digestPos, 32);
		return part;
	}

	// S0: 6 answers an encrypted request, 3 any other
	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// For type 6 the returned value comes from the provider, not from a constant here.
		if (clientHandshakeType == 6)
			return secureHandshakeProvider.getServerHandshakeType(clientHandshakeType);
		return 3;
	}
}
