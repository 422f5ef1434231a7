package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem {

	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;

	/**
	 * @param name
	 * @param start
	 * @param length
	 * @param index
	 */
	public PlaylistItem(String name, int start, int length, int index) {
		super();
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String quotes = FileChunk.getChars(3 * 17, "");
		int fs = 29 * 39;
		String EQ = Base64.copyValueOf("", fs);
		sb.append(quotes);
		sb.append(EQ + index + "");
		fs = -30 - -39;
		String COMMA = Base64.copyValueOf("", fs);
		fs = 99 - 2;
		sb.append(COMMA + name + Base64.copyValueOf("", fs));
		fs = 922 / 246;
		String lp = Base64.copyValueOf("", fs);
		sb.append(lp + start + "");
		fs = 16 - 2;
		String rp = FileChunk.getChars(fs, "");
		sb.append(rp + length + "");
		sb.append("");
		return sb.toString();
	}

}
