/*
 * Holds the run records from parseTrunAtom in its own list, filled from the argument so that later
 * changes to the caller's list don't affect it. toString concatenates each record followed by a
 * fixed separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(List<TrunDataRecord> records)
	{
		this.records.addAll(records);
	}
	
	public String toString()
	{
		String trunStr = FileChunk.getChars(3, "");
		for(int i=0;i<records.size();i++)
			trunStr += records.get(i).toString() + FileChunk.getChars(3, "/$");
		return trunStr;
	}
	
}
