/*
 * Extends the atom record with a minf type string and a link to a child QTAtomstbl, both assigned
 * after construction; QTAtommdia.getMinfType delegates to this type string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
		// Both constructors start minfType from a fixed string until setMinfType replaces it.
		minfType = FileChunk.getChars(1155, "vjnh");
	}
	
	public QTAtomminf(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset, qtAtom.size, qtAtom.headerSize);
		minfType = Base64.copyValueOf("qkmi", 4);
	}
	
	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType=minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom=stblAtom;
	}
}
