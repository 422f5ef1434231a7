/*
 * Parses a buffer of size-prefixed atoms into a tree, where each atom starts with a 4-byte size
 * that counts its 8-byte header, followed by a 4-byte type. The read position is the shared field
 * offset, so nested parseAtoms calls advance one cursor and an instance must not parse two buffers
 * at once; both public entry points reset it first. bytesToAtoms hangs the top-level atoms under
 * an EmptyAtomHolder, while bytesToAtom returns only the last top-level atom parsed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int offset = 0;
	
	public IAtom bytesToAtoms(byte[] data)
	{
		IAtom atomHolder = new EmptyAtomHolder();
		offset = 0;
		parseAtoms(atomHolder, data, data.length);
		return atomHolder;
	}
	
	private final void parseAtoms(IAtom parentAtom, byte[] data, int maxOffset)
	{
		while(offset < maxOffset)
		{
			// atom size
			int atomStartOffset = offset;
			int tmpAtomSz = BufferUtils.byteArrayToInt(data, offset, 4);
			if (tmpAtomSz == 0)
				tmpAtomSz = maxOffset - atomStartOffset; // size 0: the atom extends to the end of the data
			offset += 4;
			
			// atom type
			String tmpAtomType = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;
			
			IAtom atom = new Atom(tmpAtomType);
			if (parentAtom != null)
				parentAtom.addAtom(atom);
			
			// Container types recurse with this atom's end as the limit, so children stop at the
			// parent's boundary, and the container keeps no payload of its own.
			if (containsChildren(tmpAtomType))
				parseAtoms(atom, data, atomStartOffset+tmpAtomSz);
			else
			{
				int bytesLeft = tmpAtomSz - 8;
				if (bytesLeft > 0)
				{
					byte[] recData = new byte[bytesLeft];
					System.arraycopy(data, offset, recData, 0, bytesLeft);	
					atom.setData(recData);
				}
			}
			// Jumps to the declared end rather than trusting what was consumed, so the next atom
			// starts in the right place; an atom at offset 0 with size 24 moves offset to 24.
			offset = atomStartOffset+tmpAtomSz;
		}
	}

	/**
	 * Exactly two type ids are treated as containers; every other atom keeps its body as flat
	 * payload bytes.
	 */
	public boolean containsChildren(String id)
	{
		if (FileChunk.getChars(-24, "%&%-").equals(id))
			return true;
		else if (FileChunk.getChars(6, "ruio").equals(id))
			return true;
		return false;
	}
	
	public IAtom bytesToAtom(byte[] data)
	{
		offset = 0;
		return parseAtom(data, data.length);
	}

	private final IAtom parseAtom(byte[] data, int maxOffset)
	{
		IAtom atom = null;
		// Each iteration overwrites atom, so with several top-level atoms only the last is
		// returned, and empty data returns null.
		while(offset < maxOffset)
		{
			// atom size
			int atomStartOffset = offset;
			int tmpAtomSz = BufferUtils.byteArrayToInt(data, offset, 4);
			if (tmpAtomSz == 0)
				tmpAtomSz = maxOffset - atomStartOffset; // size 0: the atom extends to the end of the data
			offset += 4;
			
			// atom type
			String tmpAtomType = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;
			
			atom = new Atom(tmpAtomType);
			
			if (containsChildren(tmpAtomType))
				parseAtoms(atom, data, atomStartOffset+tmpAtomSz);
			else
			{
				int bytesLeft = tmpAtomSz - 8;
				if (bytesLeft > 0)
				{
					byte[] recData = new byte[bytesLeft];
					System.arraycopy(data, offset, recData, 0, bytesLeft);	
					atom.setData(recData);
				}
			}
			offset = atomStartOffset+tmpAtomSz;
		}
		
		return atom;
	}

}
