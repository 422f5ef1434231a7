/*
 * Builds the server side of an encrypted handshake: it writes a fresh Diffie-Hellman public value
 * into the server buffer, reads the client's 128-byte public value, derives a shared secret and
 * keys two RC4 handlers on the client from it. Each buffer holds its value at an offset computed
 * from four bytes of that same buffer, using one of two schemes. generateServerHandshake drives
 * the work, the private helpers compute offsets, MACs and handler keys, and errors are logged
 * rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements
		IRTMPTransportSecureHandshakeProvider {

	/**
	 * Sums the four unsigned bytes at 1532..1535 past inOffset, takes the sum mod 632 and adds
	 * 772, giving 772..1403, so a 128-byte value placed there ends by 1531, before the bytes that
	 * chose it. Example: bytes 1,2,3,4 sum to 10, giving 782.
	 */
	private static int getFirstDigestOffset(byte[] inArray, int inOffset) {
		int offset = 0;
		int offsetStart = 1532;

		for (int i = offsetStart; i < offsetStart + 4; i++) {
			offset += inArray[inOffset + i] & 0xff;
		}

		offset = offset % 632;
		offset += 772;

		return offset;
	}

	/**
	 * Same scheme over bytes 768..771 with a base of 8, giving 8..639, so a 128-byte value ends by
	 * 767. Example: four 255 bytes sum to 1020, 1020 % 632 = 388, giving 396.
	 */
	private static int getSecondDigestOffset(byte[] inArray, int inOffset) {
		int offset = 0;
		int offsetStart = 768;

		for (int i = offsetStart; i < offsetStart + 4; i++) {
			offset += inArray[inOffset + i] & 0xff;
		}

		offset = offset % 632;
		offset += 8;

		return offset;
	}

	/**
	 * Returns the MAC of all of inBuffer keyed by m2key, or null if the MAC cannot be created or
	 * run; the failure is only logged.
	 */
	private static byte[] computeHmac(byte[] inBuffer, byte[] m2key) {
		byte[] sig = null;

		try {
			Mac mac = Mac.getInstance(FileChunk.getChars(-35 - -3, ""));
			SecretKeySpec sks = new SecretKeySpec(m2key, Base64.copyValueOf("", 37+64));
			mac.init(sks);
			mac.update(inBuffer);
			sig = mac.doFinal();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(705, "") + e.toString());
		}

		return sig;

	}

	/**
	 * Keys the incoming handler from a MAC of the server's own public value and the outgoing
	 * handler from a MAC of the client's value, both keyed by the shared secret; each handler
	 * takes only the first 16 MAC bytes. A failure is logged and can leave just the incoming
	 * handler set.
	 */
	private static void initRtmpEncryption(Client client, byte[] incomingDigest, byte[] generatedDigest, byte[] key) {
		try {
			byte[] user_key_clientsign = computeHmac(generatedDigest, key);
			IRTMPEncrypt clientSignHandler = new RC4();
			clientSignHandler.setKey(user_key_clientsign, 0, 16);
			client.setRTMPEncryptHandlerIn(clientSignHandler);

			byte[] user_key_serverpub = computeHmac(incomingDigest, key);
			IRTMPEncrypt serverPubHandler = new RC4();
			serverPubHandler.setKey(user_key_serverpub, 0, 16);

			// The scratch output is discarded; only this call's effect on the outgoing handler's
			// state is kept before it is installed.
			byte[] recv_buffer = new byte[1536];
			serverPubHandler.encrypt(recv_buffer, 0, recv_buffer.length);

			client.setRTMPEncryptHandlerOut(serverPubHandler);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.copyValueOf("", 33 - 61) + e.toString());
		}

	}

	/**
	 * Answers with the same handshake type the client sent.
	 */
	public byte getServerHandshakeType(byte clientHandshakeType) {
		return clientHandshakeType;
	}

	/**
	 * serverHandshake must already hold bytes 1532..1535, since they pick where the server value
	 * goes. An exception is logged and ends the method, possibly after the server value is written
	 * but before handlers are set.
	 */
	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientHandshakeOffset,
			int clientHandshakeType) {
		try {

			int digestOffset = getFirstDigestOffset(serverHandshake, 0);

			int clientDigestOffset = 0;
			// A positive client type uses the first offset scheme; zero or negative uses the
			// second.
			if (clientHandshakeType > 0) {
				clientDigestOffset = getFirstDigestOffset(clientHandshake, clientHandshakeOffset);
			}
			else {
				clientDigestOffset = getSecondDigestOffset(clientHandshake, clientHandshakeOffset);
			}

			PublicKey publicKey = null;
			PrivateKey privateKey = null;
			Key key = null;

			// Initialize the Diffie-Hellman parameter spec & the key-pair generator
			DHParameterSpec dhSpec = new DHParameterSpec(com.lanteza.wms.request.RequestConnectHandshake.pHandshake, com.lanteza.wms.request.RequestConnectHandshake.gHandshake, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.getChars(966/200, ""));
			// Initialize the generator to generate DH keys
			keyGen.initialize(dhSpec);
			// Have the generator generate the server keys
			KeyPair keyPair = keyGen.genKeyPair();

			// Get the public & private numbers from the keys
			privateKey = keyPair.getPrivate();
			publicKey = keyPair.getPublic();
			// Retrieve the public 'y' that the server generated with its
			// public Diffie-Hellman key and use it to get the bytes for the
			// response
			BigInteger y = ((DHPublicKey) publicKey).getY();
			byte[] yBytes = BufferUtils.decodeHexString(y.toString(16));

			// A null decode ends the method with no value written and no handlers set.
			if (yBytes == null)
				return;

			byte[] sharedY = yBytes;
			if (sharedY.length < 128) {
				sharedY = new byte[128];
				// Left-pad the public value with zeros to 128 bytes
				System.arraycopy(yBytes, 0, sharedY, 128 - yBytes.length, yBytes.length);
			}

			System.arraycopy(sharedY, 0, serverHandshake, digestOffset, sharedY.length);

			int clientPublicKeyOffset = clientDigestOffset;
			int leadingZeros = 0;
			// Leading zero bytes are skipped so the hex parsed into BigInteger starts at the first
			// non-zero byte; two zeros leave a 126-byte array.
			while (clientHandshake[clientHandshakeOffset + clientPublicKeyOffset + leadingZeros] == (byte) 0) {
				leadingZeros++;
			}
			byte[] clientYBytes = new byte[128 - leadingZeros];
			System.arraycopy(clientHandshake, clientHandshakeOffset + clientPublicKeyOffset + leadingZeros, clientYBytes, 0, clientYBytes.length);

			// Create the client's Diffie-Hellman public key
			DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientYBytes), 16),
					com.lanteza.wms.request.RequestConnectHandshake.pHandshake, com.lanteza.wms.request.RequestConnectHandshake.gHandshake);
			KeyFactory keyFactory = KeyFactory.getInstance(Base64.copyValueOf("", 19*33));
			key = keyFactory.generatePublic(dhPublicKeySpec);
			DHPublicKey clientPublicKey = (DHPublicKey) key;

			// Prepare to generate the shared secret
			KeyAgreement ka = KeyAgreement.getInstance(Base64.copyValueOf("", 716/207));
			ka.init(privateKey);
			ka.doPhase(clientPublicKey, true);
			// Generate the shared secret
			byte[] sharedSecret = ka.generateSecret();

			// Agreement used the trimmed bytes, but the MAC input is the full 128-byte field as
			// sent, zeros included.
			if (clientYBytes.length != 128) {
				clientYBytes = new byte[128];
				System.arraycopy(clientHandshake, clientHandshakeOffset + clientPublicKeyOffset, clientYBytes, 0, clientYBytes.length);
			}

			// The client's value becomes the incoming digest and the server's padded value the
			// generated one.
			initRtmpEncryption(client, clientYBytes, sharedY, sharedSecret);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(1370/204,"") + e.toString());
		}
	}

}
