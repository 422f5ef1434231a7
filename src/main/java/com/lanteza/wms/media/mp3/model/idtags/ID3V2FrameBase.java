/*
 * Reads and writes ID3v2 frames: a fixed 10-byte header (4-byte id, 4-byte size through
 * ID3V2Utils' safe-sync helpers, 2-byte flags) followed by a body that each subclass handles
 * through deserializeBody, getBodySize and serializeBody. deserializeFrame is the reading entry
 * point: it parses the header, checks that the body fits before endPos, picks a subclass by
 * comparing the id, and hands it the body range. serialize writes the size field from getBodySize
 * and then the bytes from serializeBody, so every subclass must keep those two in agreement. The
 * static string helpers handle the zero-terminated strings the subclasses share. Exceptions are
 * logged and swallowed, so callers see a null frame or a short byte count instead.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Subclasses own the body layout; this class only handles the header and dispatch by id.
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Codes for the one-byte text encoding field; ID3v2 uses 0 to 3 for these four encodings.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	/**
	 * 4 id bytes + 4 size bytes + 2 flag bytes; deserializeFrame needs at least this many bytes
	 * before it reads anything, and getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;

	public static final String TAG_UNKN = "UNKN";

	public static final String TAG_APIC = "APIC";

	public static final String TAG_COMM = "COMM";

	public static final String TAG_LINK = "LINK";

	public static final String TAG_PRIV = "PRIV";

	public static final String TAG_RBUF = "RBUF";

	public static final String TAG_SYLT = "SYLT";

	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	public static final String[] TAGS_TEXTINFORMATION = { Base64.copyValueOf("", 1334 / 219),
			FileChunk.getChars(15 * 11, ""), FileChunk.getChars(47 * 37, ""),
			Base64.copyValueOf("", 5 * 35), FileChunk.getChars(19 * 43, ""),
			FileChunk.getChars(-32 - 32, ""),
			FileChunk.getChars(51 * 19, ""), FileChunk.getChars(11 + 48, ""),
			Base64.copyValueOf("", 19 * 41), FileChunk.getChars(475 / 157, ""),
			FileChunk.getChars(581 / 87, ""), Base64.copyValueOf("", -3 - -42),
			Base64.copyValueOf("", 117 + 119), Base64.copyValueOf("", 16 - -21),
			Base64.copyValueOf("", 49 * 13), FileChunk.getChars(65 - 57, ""),
			Base64.copyValueOf("", -19 - 10), FileChunk.getChars(1112 / 233, ""),
			FileChunk.getChars(86 + 100, ""), Base64.copyValueOf("", 3 * 39),
			Base64.copyValueOf("PICI", 69 - 33), FileChunk.getChars(27 + 18, ""),
			FileChunk.getChars(1056 / 231, ""), Base64.copyValueOf("", 29 - -51),
			Base64.copyValueOf("", -58 - -31), Base64.copyValueOf("", -11 - -4),
			Base64.copyValueOf("", 63 - -34), FileChunk.getChars(5 - -54, ""),
			FileChunk.getChars(989 / 191, ""), Base64.copyValueOf("", 29 - -44),
			Base64.copyValueOf("", 19 * 3), FileChunk.getChars(23 * 45, ""),
			FileChunk.getChars(900 / 200, ""), FileChunk.getChars(904 / 221, "PUIT"),
			Base64.copyValueOf("PUTH", 735 / 183), Base64.copyValueOf("", 88 + 85),
			FileChunk.getChars(55 * 23, ""),
			FileChunk.getChars(-45 - 12, ""), Base64.copyValueOf("", 39 - 14),
			Base64.copyValueOf("", 718 / 118), FileChunk.getChars(219 / 41, ""),
			Base64.copyValueOf("", 23 + 42),
			FileChunk.getChars(-35 - -16, ""), FileChunk.getChars(21 * 39, ""),
			Base64.copyValueOf("", 25 * 49) };

	public static final String TAG_TXXX = "";

	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_WXXX = "";

	public static final int FLAGS_DEFAULT = 0x0000;

	/**
	 * The constructor always replaces this initial value.
	 */
	private String idStr = FileChunk.getChars(21 * 15, "");
	private int flags = 0x0000;

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Byte length of s in the named charset, without a terminator; 0 for null or when getBytes
	 * throws. ID3V2FrameComment uses it for its unterminated value, so it has to count the same
	 * bytes that are later written.
	 */
	public static int byteStringLen(String s)
	{
		int contentSize = 0;
		if (s == null)
			return contentSize;
		try
		{
			byte[] b = s.getBytes(FileChunk.getChars(765 / 112, ""));
			contentSize = b.length;
		}
		catch (Exception e)
		{
		}

		return contentSize;
	}

	/**
	 * Counts the bytes serializeString writes: the encoded length plus 1 for the zero terminator,
	 * e.g. "abc" in a one-byte charset gives 4. Null gives 1, the lone terminator. If getBytes
	 * throws, the count falls back to s.length() + 1.
	 */
	public static int serializeStringLen(String s)
	{
		int contentSize = 0;
		if (s == null)
			return 1;
		contentSize = s.length();

		try
		{
			byte[] b = s.getBytes(FileChunk.getChars(-54 - -62, ""));
			contentSize = b.length;
		}
		catch (Exception e)
		{
		}
		return contentSize + 1;
	}

	/**
	 * Drops at most one trailing NUL, so "a\0\0" becomes "a\0"; s must not be null.
	 */
	public static String trimTrailingZero(String s)
	{
		byte[] zeroByte = new byte[1];
		if (s.endsWith(new String(zeroByte)))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Writes s's bytes at pos and then one zero byte; null and empty strings both produce only the
	 * terminator. b needs room for serializeStringLen(s) bytes from pos. After an exception the
	 * returned count covers only the bytes counted before it.
	 */
	public static int serializeString(String s, byte[] b, int pos)
	{
		int posStart = pos;
		try
		{
			if (s == null)
			{
				b[pos++] = 0;
			}
			else
			{
				if (s.length() > 0)
				{
					byte[] stringBytes = s.getBytes(Base64.copyValueOf("", 448 / 99));
					System.arraycopy(stringBytes, 0, b, pos, stringBytes.length);

					pos += stringBytes.length;
				}
				b[pos++] = 0;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(53 * 61, "") + e.toString());
		}

		return pos - posStart;
	}

	/**
	 * Scans [pos, endPos) for the first zero byte and converts the bytes before it, so a zero at
	 * pos gives an empty string and 'h','i',0 gives "hi". Returns null if no terminator lies in
	 * range. The terminator is not consumed, so callers skip it by adding the string length plus
	 * one.
	 */
	public static String deserializeString(byte[] b, int pos, int endPos)
	{
		boolean found = false;

		String result = null;

		int len = 0;
		for (; pos + len < endPos; len++)
		{
			if (b[pos + len] == 0)
			{
				found = true;
				break;
			}
		}

		if (found)
		{
			result = BufferUtils.byteArrayToString(b, pos, len);
		}

		return result;
	}

	/**
	 * Returns null when fewer than HEADERSIZE bytes remain, when the declared size overruns
	 * endPos, or on an exception. Example: pos 0, endPos 30, size 15 gives a header at 0..9 and a
	 * body at [10, 25). getSize on the result is recomputed from the parsed fields and may differ
	 * from the size read here.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] b, int pos, int endPos)
	{
		ID3V2FrameBase frame = null;

		try
		{
			if (endPos - pos >= HEADERSIZE)
			{
				// ID
				String tag = BufferUtils.byteArrayToString(b, pos, 4);
				pos += 4;
	
				// size
				int size = ID3V2Utils.byteArrayToIntSafeSync(b, pos, 4);
				pos += 4;
	
				// flags
				int flags = BufferUtils.byteArrayToInt(b, pos, 2);
				pos += 2;
	
				// A body larger than the remaining bytes yields no frame, and the range is not
				// read.
				if (endPos - pos >= size)
				{
					// Each branch builds its subclass and passes exactly [pos, pos + size) as the
					// body, so a subclass never reads past the declared frame size.
					if (tag.equals(Base64.copyValueOf("", 816 / 186)))
					{
						frame = new ID3V2FramePrivate(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.equals(Base64.copyValueOf("", 19 + 84)))
					{
						frame = new ID3V2FrameAttachedPicture(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.equals(FileChunk.getChars(1265 / 203, "")))
					{
						frame = new ID3V2FrameLinkedInformation(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.equals(FileChunk.getChars(37 * 31, "")))
					{
						frame = new ID3V2FrameSynchronizedText(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.equals(FileChunk.getChars(995 / 247, "")))
					{
						frame = new ID3V2FrameRecommendedBufferSize(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.equals(FileChunk.getChars(54 - -55, "")) || tag.equals(Base64.copyValueOf("", 30 - 60)) || tag.equals(FileChunk.getChars(33 - 12, "")))
					{
						frame = new ID3V2FrameComment(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else if (tag.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
					else
					{
						frame = new ID3V2FrameRawBytes(tag, flags);
						frame.deserializeBody(b, pos, pos + size);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 194 / 54) + e.toString());
		}
		return frame;
	}

	/**
	 * The id goes through a zero-filled 4-byte buffer, so shorter ids are padded with zero bytes
	 * and longer ones are cut to 4. The size field comes from getBodySize, while the body bytes
	 * come from serializeBody. Returns the header plus body bytes written, i.e. getSize() on
	 * success.
	 */
	public int serialize(byte[] b, int offset)
	{
		int pos = offset;
		try
		{
			byte[] bb = new byte[4];

			// getBytes() without a charset uses the platform default.
			byte[] idBytes = idStr.getBytes();
			System.arraycopy(idBytes, 0, bb, 0, Math.min(idBytes.length, bb.length));
			System.arraycopy(bb, 0, b, pos, bb.length);
			pos += bb.length;

			ID3V2Utils.intToByteArraySafeSync(getBodySize(), b, pos, 4);
			pos += 4;

			BufferUtils.intToByteArray(flags, b, pos, 2);
			pos += 2;

			pos += serializeBody(b, pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(53 * 63, "") + e.toString());
		}
		return pos - offset;
	}

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Header plus the body size implied by the current field values.
	 */
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}

	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * Parses the body in [pos, endPos); implementations keep their defaults for fields they cannot
	 * read.
	 */
	public abstract void deserializeBody(byte[] b, int pos, int endPos);

	public abstract int getBodySize();

	/**
	 * Must return the number of bytes written, which must equal getBodySize for the header's size
	 * field to be correct.
	 */
	public abstract int serializeBody(byte[] b, int pos);

}
