/*
 * Abstract node of an atom tree: each node holds a four-character id, an optional raw payload and
 * an ordered list of child atoms. Lookups and removals scan the children in insertion order and
 * act on the first whose id matches, and the uuid variants also require the child's payload to
 * begin with the given bytes. getChildrenAtomLength sums each child's own getAtomLength, which
 * subclasses define, so serialised sizes come out recursively.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	private byte[] data = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	public String getId()
	{
		return atomId;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		return data==null?0:data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Each child's length already includes its own descendants, so the sum is the size of the
	 * whole serialised child region.
	 */
	public int getChildrenAtomLength()
	{
		int length = 0;
		for (IAtom atom : atoms)
			length += atom.getAtomLength();
		return length;
	}
	
	public List<IAtom> getAtoms()
	{
		return atoms;
	}
	
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	public IAtom getAtom(String id)
	{
		for(IAtom atom : atoms)
		{
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * A null uuid never matches and returns null, while an empty one falls back to the id-only
	 * lookup; the length check skips payloads shorter than the prefix before startsWith compares
	 * them.
	 */
	public IAtom getAtom(String id, byte[] uuid)
	{
		if (uuid == null)
			return null;
		int uuidLen = uuid.length;
		
		if (uuidLen == 0)
			return getAtom(id);
		

		IAtom atom = null;
		for(int i=0;i<atoms.size();i++)
		{
			atom = atoms.get(i);
			if (id.equals(atom.getId()) && uuidLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), uuid))
				return atom;
		}
		return null;
	}
	
	public void removeAtom(String id)
	{
		int fndIndex = -1;
		for(int i=0;i<atoms.size();i++)
		{
			if (id.equals(atoms.get(i).getId()))
			{
				fndIndex = i;
				break;
			}
		}

		if (fndIndex != -1)
			atoms.remove(fndIndex);
	}
	
	/**
	 * Only the first matching child is removed; later children with the same id and prefix stay in
	 * the list.
	 */
	public void removeAtom(String id, byte[] uuid)
	{
		if (uuid == null)
			return;
		int uuidLen = uuid.length;
		
		if (uuidLen == 0)
		{
			removeAtom(id);
			return;
		}
		
		IAtom atom = null;
		int fndIndex = -1;
		for(int i=0;i<atoms.size();i++)
		{
			atom = atoms.get(i);
			if (id.equals(atom.getId()) && uuidLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), uuid))
			{
				fndIndex = i;
				break;
			}
		}
		
		if (fndIndex != -1)
			atoms.remove(fndIndex);
	}
	
    public String toString()
    {
        return String.format(Base64.copyValueOf("", 6), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		// Shows at most the first 16 payload bytes, with line breaks stripped so toString stays on
		// one line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
}
