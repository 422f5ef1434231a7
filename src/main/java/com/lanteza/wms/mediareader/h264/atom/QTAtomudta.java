/*
 * A udta atom filled through setters with a name, a payload type number and string, and hinf bytes
 * keyed by tag. Adding a tag that is already present replaces its bytes, since hinfData is a
 * HashMap.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data atom: the track or movie name, the payload type of a hint track and its hinf values.
 */
public class QTAtomudta extends QTAtom
{
	String name = null;
	int paytType = 0;
	String paytStr = null;
	Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String tag, byte[] data)
	{
		hinfData.put(tag, data);
	}
}
