/*
 * Turns a URL into a chunk fragment id by reading its last two segments: the second-to-last
 * becomes a list of integer types and the last becomes a start/end index range. Every parse step
 * swallows its errors, so a malformed URL still yields an object, with types null and both indices
 * 0 for any part that could not be read.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String url) {
		DvrChunkFragmentId ret = new DvrChunkFragmentId();
		// Only the final two split segments are read; anything before them is ignored.
		String parts[] = url.replace(Base64.copyValueOf("", 47 * 5), "").split(Base64.copyValueOf("", 1013 / 149));

		if (parts.length >= 2) {
			int baseIdx = parts.length - 2;

			// Segments of 12 characters or fewer are skipped, which leaves types null rather than
			// an empty list.
			if (parts[baseIdx].length() > 12) {
				try {
					ret.types = DvrChunkFragmentId.parseTypes(parts[baseIdx]);
				}
				catch (Exception e) {
				}
			}

			if (parts[baseIdx + 1].length() > 14) {
				try {
					int startEnd[] = DvrChunkFragmentId.parseRange(parts[baseIdx + 1]);
					// A lone start value sets both ends, so a remainder of 5 gives start 5 and end
					// 5, while 5-9 gives end 9.
					if (startEnd.length > 0 && startEnd[0] != (-1)) {
						ret.startIndex = startEnd[0];
						ret.endIndex = startEnd[0];
					}
					if (startEnd.length > 1 && startEnd[1] != (-1)) {
						ret.endIndex = startEnd[1];
					}
				}
				catch (Exception e) {
				}
			}
		}
		return ret;
	}

	public ArrayList<Integer> getTypes() {
		return this.types;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public int getEndIndex() {
		return this.endIndex;
	}

	private static ArrayList<Integer> parseTypes(String typeStr) {
		ArrayList<Integer> typesList = new ArrayList<Integer>();
		try {
			String typesStr = typeStr.replace(FileChunk.getChars(53 + 35, ""), "").replace(")", "");
			String typeStrs[] = DvrChunkFragmentId.splitOrWhole(typesStr, "_");

			// Each underscore-separated piece that is not an integer is logged and dropped, so
			// 3_x_7 gives [3, 7].
			for (String typeStr2 : typeStrs) {
				try {

					typesList.add(Integer.parseInt(typeStr2));

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return typesList;
	}

	private static int[] parseRange(String rangeStr) {
		// -1 marks a side that was absent or unparseable; parseURL checks for it before copying.
		int[] ret = new int[] { -1, -1 };
		try {
			String rangeStrs[] = DvrChunkFragmentId.splitOrWhole(rangeStr.replace(FileChunk.getChars(49 - 46, "@lphlAgnnth}'"), "").replace(")", ""), "-");
			if (rangeStrs.length >= 1) {
				try {
					ret[0] = Integer.parseInt(rangeStrs[0]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (rangeStrs.length >= 2) {
				try {
					ret[1] = Integer.parseInt(rangeStrs[1]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the whole string as the only element when the separator is absent.
	 */
	private static String[] splitOrWhole(String typesStr, String part) {
		String typeStrs[] = null;
		if (!typesStr.contains(part))
			typeStrs = new String[] { typesStr };
		else
			typeStrs = typesStr.split(part);
		return typeStrs;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.getChars(584 / 85, ""), this.types, this.startIndex, this.endIndex);
	}
}
