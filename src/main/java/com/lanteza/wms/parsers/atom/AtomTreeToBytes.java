/*
 * Serialises an atom tree back into the layout AtomBytesToTree reads. toBytes sizes the buffer
 * from the root's getAtomLength but writes only the root's children, so the root contributes no
 * header, as with EmptyAtomHolder.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		int rlen = atom.getAtomLength();
		byte[] bytes = new byte[rlen];

		int offset = 0;
		for (IAtom childAtom : atom.getAtoms())
			offset = writeAtom(childAtom, bytes, offset);

		return bytes;
	}

	private final int writeAtom(IAtom atom, byte[] bytes, int offset)
	{
		// atom size
		int atomOffset = offset;
		offset += 4;

		// atom type
		System.arraycopy(atom.getId().getBytes(), 0, bytes, offset, 4);
		offset += 4;
		
		int bytesLeft = atom.getDataLen();
		if (bytesLeft > 0)
		{
			System.arraycopy(atom.getData(), 0, bytes, offset, bytesLeft);
			offset += bytesLeft;
		}

		// atom children
		for (IAtom childAtom : atom.getAtoms())
			offset = writeAtom(childAtom, bytes, offset);

		// The size is filled in after the payload and all children are written; an atom with 10
		// payload bytes and no children gets 18.
		BufferUtils.intToByteArray(offset - atomOffset, bytes, atomOffset, 4);
		return offset;
	}

}
