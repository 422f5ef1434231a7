/*
 * Builds small MP4 box trees in memory, writes them out with AtomTreeToBytes and reads them back
 * with AtomBytesToTree. It checks box sizes, a byte-exact round trip, child lookup by type and
 * uuid, and the tfhd, trun and uuid-duration detail parsers.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * MP4 boxes of DVR chunks and Smooth fragments. The callers find the boxes by hidden names
 * (DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk, HTTPStreamerAdapterSmoothStreamer.replaceReadAheadAtoms stop there),
 * so the tree, its uuid lookups and the detail parsers are driven here on boxes the test builds.
 */
public class AtomBytesToTreeTest
{
	/**
	 * A 16-byte id that both tags the duration uuid box and serves as the key to find and remove
	 * it.
	 */
	private static final byte[] UUID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	private static Atom atom(String id, byte[] data)
	{
		Atom atom = new Atom(id);
		atom.setData(data);
		return atom;
	}

	@Test
	public void treesRoundTripAndDetailsParse() throws Exception
	{
		ByteArrayOutputStream trun = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(trun);
		out.writeInt(0x0f01);
		out.writeInt(2);
		for (int i = 1; i <= 6; i++)
			out.writeInt(i * 100);
		ByteArrayOutputStream duration = new ByteArrayOutputStream();
		out = new DataOutputStream(duration);
		out.write(UUID);
		// A version byte of 1 and zero flags, then two 64-bit values that the test reads back as
		// startTime 90000 and duration 20000; the box data is 16 + 4 + 8 + 8 = 36 bytes.
		out.writeInt(0x01000000);
		out.writeLong(90000);
		out.writeLong(20000);

		EmptyAtomHolder top = new EmptyAtomHolder();
		Atom parent = new Atom("abcd");
		parent.addAtom(atom("trun", trun.toByteArray()));
		// This uuid's id differs from UUID only in its last byte, and one data byte follows, so
		// the data is 17 bytes and a uuid lookup must skip it.
		parent.addAtom(atom("uuid", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 9}));
		parent.addAtom(atom("uuid", duration.toByteArray()));
		top.addAtom(atom("tfhd", new byte[] {0, 0, 0, 0, 0, 0, 0, 7}));
		top.addAtom(parent);
		top.addAtom(new Atom("free"));
		byte[] bytes = new AtomTreeToBytes().toBytes(top);
		// The holder adds no header: tfhd 8+8, the parent's 8-byte header, trun's eight ints, the
		// two uuid boxes and an empty free box.
		assertEquals(16 + 8 + (8 + 32) + (8 + 17) + (8 + 36) + 8, bytes.length);
		// Bytes 16..19 are the parent's size field, 8 + 40 + 25 + 44 = 117.
		assertEquals(8 + 40 + 25 + 44, new java.math.BigInteger(1, java.util.Arrays.copyOfRange(bytes, 16, 20)).intValue());

		IAtom parsed = new AtomBytesToTree().bytesToAtoms(bytes);
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(parsed));
		assertEquals(3, parsed.getAtoms().size());
		assertEquals(7, AtomDetailParser.parseTfhdAtom(parsed.getAtom("tfhd")).trackId);
		assertEquals(0, parsed.getAtom("free").getDataLen());
		assertEquals("tfhd", new AtomBytesToTree().bytesToAtom(java.util.Arrays.copyOf(bytes, 16)).getId());

		TrunData trunData = AtomDetailParser.parseTrunAtom(parent.getAtom("trun"));
		assertEquals(2, trunData.records.size());
		assertEquals(600, trunData.records.get(1).ctts);
		IAtom durationAtom = parent.getAtom("uuid", UUID);
		assertEquals(20000, AtomDetailParser.parseUUIDDurationAtom(durationAtom).duration);
		assertEquals(90000, AtomDetailParser.parseUUIDDurationAtom(durationAtom).startTime);
		parent.removeAtom("uuid", UUID);
		assertNull(parent.getAtom("uuid", UUID));
		// The uuid box with the other id is still found by type alone.
		assertNotNull(parent.getAtom("uuid"));
		assertNull(parent.getAtom("uuid", null));
	}

	@Test(timeout = 5000)
	public void sizeZeroAtomTakesTheRestOfTheData()
	{
		// A size field of 0 makes the box run to the end of the data, leaving 3 bytes after the
		// 8-byte header; the timeout stops the test if parsing never ends.
		byte[] bytes = {0, 0, 0, 0, 'm', 'd', 'a', 't', 1, 2, 3};
		assertEquals(3, new AtomBytesToTree().bytesToAtoms(bytes).getAtom("mdat").getDataLen());
		assertEquals(3, new AtomBytesToTree().bytesToAtom(bytes).getDataLen());
	}
}
