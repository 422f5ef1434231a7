/*
 * Base for manifest entries: it stores the type, index and start and stop timecodes, and declares
 * the binary and text forms each subclass must supply. serialize() runs the subclass's stream
 * serialize into an in-memory buffer and returns the bytes. getCommonInitialTextRepString builds
 * the index, type and start prefix that the shown subclasses put at the front of their text lines.
 * encodeBytes is the shared Base64 helper for binary fields in text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_PACKETTIME90 = "packetTime90";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * These defaults of -1 are overwritten by the constructor, which sets all four fields from its
	 * arguments.
	 */
	protected long start = -1;
	protected long stop = -1;
	protected int index = -1;
	protected int type = -1;

	public DvrManifestEntry(int type, int index, long startTimecode, long stopTimecode)
	{
		this.type = type;
		this.index = index;
		this.start = startTimecode;
		this.stop = stopTimecode;
	}

	public long getStartTimecode()
	{
		return start;
	}

	public long getStopTimecode()
	{
		return stop;
	}

	/**
	 * For example, a start of 10000 and a stop of 12000 give 2000; codec entries have start equal
	 * to stop, so theirs is 0.
	 */
	public long getDuration()
	{
		return stop - start;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * The shown subclasses begin with a version byte and the type, which the factory reads before
	 * it picks a branch.
	 */
	abstract public void serialize(DataOutputStream dos);

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	abstract public String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		String fmtString = FileChunk.getChars(-51 - -63, "");
		fmtString = String.format(fmtString, Base64.copyValueOf("", 555 / 149), index, Base64.copyValueOf("1?7-", 23 * 3), type, FileChunk.getChars(313 / 89, ""), start);
		return fmtString;
	}
	
	/**
	 * Null or zero-length input gives an empty string rather than Base64 text, so missing codecs
	 * appear as empty values.
	 */
	protected String encodeBytes(byte[] array)
	{
		String encoded = "";
		if (array != null && array.length != 0)
			encoded = Base64.encodeBytes(array);
		return encoded;
	}

}
