/*
 * The length adds the 8 header bytes to the data and children. With 20 data bytes and children
 * totalling 16, it is 44.
 */
package com.lanteza.wms.parsers.atom;

/**
 * A box of an MP4 tree: an 8-byte header (size and type), its data and its child boxes.
 */
public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
