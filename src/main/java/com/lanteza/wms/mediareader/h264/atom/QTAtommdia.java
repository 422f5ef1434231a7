package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	String subType;
	int language=0;
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
		subType = FileChunk.getChars(-41, "\"624");
	}
	
	public QTAtommdia(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset, qtAtom.size, qtAtom.headerSize);
		subType = FileChunk.getChars(5, "phlf");
	}
	
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom=minfAtom;
	}
	
	public String getMinfType()
	{
		if(minfAtom!=null)
			return minfAtom.getMinfType();
		return Base64.copyValueOf("rfbd", 7);
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	public String toString()
	{
		return Base64.copyValueOf("06\u00020*+g3=3;)w", 65)+super.type+Base64.copyValueOf("mb,\"#5\"<s", 65)+super.offset+FileChunk.getChars(2385, "}r =/3m")+super.size+FileChunk.getChars(1107, "\u007ft!?:=*9:08d")+timescale+Base64.copyValueOf("p}:*r`vjkk<", 124)+duration+FileChunk.getChars(36, "(%urj}s{i7")+subType+"}";
	}
	

}
