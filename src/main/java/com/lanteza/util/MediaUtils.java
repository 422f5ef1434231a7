/*
 * Converts numeric audio and video codec type codes into display strings taken from
 * Base64.copyValueOf and FileChunk.getChars. Each method starts from a fallback string and
 * replaces it only when the code matches one of its cases, so it never returns null and never
 * throws.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// Codes with no case, such as negatives, 12 to 14 and anything above 15, keep this
		// fallback.
		String ret = Base64.copyValueOf("", 85 - 2);
		
		switch(codecType)
		{
			case 0:
				ret = Base64.copyValueOf("", 451 / 79);
				break;
			case 1:
				ret = Base64.copyValueOf("", 44 - 18);
				break;
			case 2:
				ret = Base64.copyValueOf("", 481 / 117);
				break;
			case 3:
				ret = Base64.copyValueOf("", 59 * 25);
				break;
			case 4:
				ret = Base64.copyValueOf("", 29 * 23);
				break;
			case 5:
				ret = Base64.copyValueOf("", 13 * 51);
				break;
			case 6:
				ret = FileChunk.getChars(42 + 72, "");
				break;
			case 7:
				ret = Base64.copyValueOf("", 76 + 8);
				break;
			case 8:
				ret = FileChunk.getChars(11 + 68, "");
				break;
			case 9:
				ret = FileChunk.getChars(22 - -25, "");
				break;
			case 10:
				ret = FileChunk.getChars(23 * 39, "");
				break;
			case 11:
				ret = Base64.copyValueOf("", 117 + 98);
				break;
			// Code 15 has its own case after the gap from 12 to 14.
			case 15:
				ret = Base64.copyValueOf("", 89 + 113);
				break;
		}
		
		return ret;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		// Fallback for video codes outside the listed cases, which include 0, 1 and 8.
		String ret = Base64.copyValueOf("", 104 - 26);
		
		switch(codecType)
		{
			// Video cases cover 2 to 7 and 9 to 11.
			case 2:
				ret = FileChunk.getChars(104 - 41, "");
				break;
			case 3:
				ret = FileChunk.getChars(-10 - -26, "");
				break;
			case 4:
				ret = FileChunk.getChars(53 * 9, "");
				break;
			case 5:
				ret = Base64.copyValueOf("", 1166 / 231);
				break;
			case 6:
				ret = Base64.copyValueOf("", -29 - -64);
				break;
			case 7:
				ret = FileChunk.getChars(76 - 33, "");
				break;
			case 9:
				ret = Base64.copyValueOf("", -9 - 48);
				break;
			case 10:
				ret = Base64.copyValueOf("", 57 - 58);
				break;
			case 11:
				ret = Base64.copyValueOf("", 108 + 120);
				break;
		}
		
		return ret;
	}
}
