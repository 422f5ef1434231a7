/*
 * Reads a size-prefixed atom tree, in which a 32-bit length of 1 means a 64-bit length follows,
 * from a random-access reader into QTMediaContainer and atom objects. parseQTMediaContainer walks
 * the top-level atoms and hands them to parseAtommoov or parseAtommoof. parseAtommoov descends
 * through parseAtomtrak, then parseAtomtkhd, parseAtomedts and parseAtommdia, then parseAtomminf,
 * parseAtomstbl and parseAtomsinf. Every parser reads child headers with readAtomHeader, handles
 * the types it knows, skips the rest by payload size, and keeps a running byte count against its
 * parent's payload size. Fragment parsing reads track data that parseAtommoov stored earlier, plus
 * per-track counters that grow across fragments. Large sample tables can stay on disk behind
 * buffers that read through the parse context's index reader, and each such buffer raises the
 * context's reference count.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils {
	public static final boolean debug = false;

	/**
	 * Length in bytes of the key ID read in the fragment branch of parseAtomtraf and in the scheme
	 * branch of parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Each 16-byte identifier read from a uuid-style atom is compared with one of these three
	 * arrays using Arrays.equals: the track box in parseAtomsinf, the fragment box in
	 * parseAtomtraf and the protection box in parseAtommoov.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the reader forward by len bytes from its current position; a negative len moves it
	 * back. Any exception is caught and printed to standard output rather than thrown, so the
	 * caller carries on from wherever the reader was left.
	 */
	public static void skipBytesLong(IRandomAccessReader fs, long len) {
		try {
			fs.seek(fs.getFilePointer() + len);
		} catch (Exception e) {
			System.out.println(FileChunk.getChars(19 + 48, "") + e.toString());			
		}
	}

	/**
	 * Same relative skip for a RandomAccessFile, and it also prints failures instead of throwing
	 * them.
	 */
	public static void skipBytesLong(RandomAccessFile fs, long len) {
		try {
			fs.seek(fs.getFilePointer() + len);
		} catch (Exception e) {
			System.out.println(Base64.copyValueOf("", 161 / 34) + e.toString());			
		}
	}

	/**
	 * Reads one atom header at the current position: a 4-byte length, then a 4-byte type decoded
	 * as a string. A length of 1 is followed by an 8-byte length. The returned QTAtom keeps the
	 * header's start position, the total length and the header size, so callers can skip the
	 * payload or seek past the whole atom.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fs) throws Exception {
		QTAtom atom = null;
		try
		{
			long filepos = fs.getFilePointer();
			long len = 0;
			int headerSize = 0;
			String type = null;
			
			byte buf[] = new byte[4];
			fs.read(buf, 0, 4);
			len = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;
			fs.read(buf, 0, 4);
			headerSize += 4;
			type = new String(buf, FileChunk.getChars(31 + 100, ""));
			// With the extended form the header is 16 bytes rather than 8. For example, bytes
			// giving 1 and then a 64-bit value of 5000000000 produce an atom of that length with
			// headerSize 16. A length of 0 gets no special case here; the callers' size checks
			// reject it.
			if (len == 1)
			{
				buf = new byte[8];
				fs.read(buf, 0, 8);
				len = BufferUtils.byteArrayToLong(buf, 0, 8);
				headerSize += 8;
			}
			
			// filepos points at the first header byte, not at the payload; the reader itself is
			// left at the payload start.
			atom = new QTAtom(type, filepos, len, headerSize);
		}
		catch(Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Same header layout as the IRandomAccessReader variant. readFully throws EOFException if the
	 * file ends before 4, 8 or 16 header bytes have been read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fs) throws Exception {
		QTAtom atom = null;
		try
		{
			long filepos = fs.getFilePointer();
			long len = 0;
			int headerSize = 0;
			String type = null;
			
			byte buf[] = new byte[4];
			fs.readFully(buf, 0, 4);
			len = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;
			fs.readFully(buf, 0, 4);
			headerSize += 4;
			type = new String(buf, FileChunk.getChars(18 - -28, ""));
			if (len == 1)
			{
				buf = new byte[8];
				fs.readFully(buf, 0, 8);
				len = BufferUtils.byteArrayToLong(buf, 0, 8);
				headerSize += 8;
			}
			
			atom = new QTAtom(type, filepos, len, headerSize);
		}
		catch(Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Walks the top-level atoms from the reader's current position until filesize bytes have been
	 * covered. It builds the track description through parseAtommoov and each fragment through
	 * parseAtommoof. It also links each fragment to the payload offset of the atom handled by the
	 * third branch. The method throws if no atom reached parseAtommoov, and it calls
	 * mediaFile.flush once after the walk ends.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fs, long filesize, QTParseContext parseContext) throws Exception {
		QTMediaContainer mediaFile = null;
		try
		{
			mediaFile = new QTMediaContainer(FileChunk.getChars(86 + 45, ""), fs.getFilePointer(), filesize, 0L);

			boolean hasMoov = false;
			boolean hasMoof = false;
			boolean didMdatFirst = false;
			// Payload start of the most recent atom seen by the third branch; -1 means none has
			// appeared yet.
			long seekOffset = -1;
			QTAtommoof moof = null;

			// filepos counts bytes from where this walk began, not absolute file positions, and it
			// advances by each atom's total size.
			long filepos = 0;
			while(filepos<filesize)
			{
				// Fewer than 8 remaining bytes cannot hold a header, so trailing bytes are
				// ignored.
				if (filesize-filepos < 8)
					break;
					
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
				
				if (atom.isType(FileChunk.getChars(648 / 150, "")))
				{
					mediaFile.setMoovAtom(parseAtommoov(fs, atom, parseContext));
					hasMoov = true;
				}
				else if (atom.isType(Base64.copyValueOf("", 414 / 95)))
				{
					moof = parseAtommoof(fs, atom, parseContext, mediaFile);
					// didMdatFirst is fixed at the first fragment: it is true only if a
					// third-branch atom came earlier. In the order D1 M1 D2 M2 it is true, and
					// each fragment gets the latest recorded offset (M1 gets D1, M2 gets D2). In
					// the order M1 D1 M2 D2 it is false, and each third-branch atom passes its
					// offset back to the fragment before it.
					if (!hasMoof)
						didMdatFirst = (seekOffset >= 0);
					hasMoof = true;
					if (didMdatFirst && moof != null)
						moof.setMdatFileOffset(seekOffset, mediaFile);
					mediaFile.setFragmented(true);
				}
				else if (atom.isType(Base64.copyValueOf("", 486 / 155)))
				{
					// The payload position is recorded before skipping, so it is the offset right
					// after this atom's header.
					seekOffset = fs.getFilePointer();
					if (!didMdatFirst && moof != null)
						moof.setMdatFileOffset(seekOffset, mediaFile);
					skipBytesLong(fs, atom.getDataSize());
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}

				// The size is added before the check. An atom of size 0 or less throws here, which
				// stops the loop from spinning on the same position.
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(21 + 109, "") + atom.getSize());
			}
			// The container is rejected without a parseAtommoov result, even when fragments were
			// found.
			if (!hasMoov)
				throw new Exception(FileChunk.getChars(939 / 138, ""));
			
			mediaFile.flush();
		}
		catch(Exception e) {
			throw e;
		}
		return mediaFile;
	}	

	/**
	 * Parses the user-data children with their own 4-byte length and type reads instead of
	 * readAtomHeader, so extended 64-bit lengths are not recognised here. Two child types hold
	 * lists of tags, one holds a name string, and the rest are skipped. At the end the reader is
	 * reset to the end of the udta payload, however far the inner reads went.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fs, QTAtom udta, QTParseContext parseContext) throws Exception {
		QTAtomudta udtaAtom = null;
		try
		{
			udtaAtom = new QTAtomudta(udta);

			byte[] buf = new byte[4];
			long atomStartPos = fs.getFilePointer();
			long bytesRead = 0;

			// Here filesize is the udta payload size; bytesRead counts payload bytes consumed,
			// headers included.
			long filesize = udta.getDataSize();
			while(bytesRead < filesize)
			{
				int len = 0;
				String type = null;

				fs.read(buf, 0, 4);
				bytesRead += 4;
				len = BufferUtils.byteArrayToInt(buf);
				// A length of 4 or less cannot include a type, so the scan stops and the
				// realignment below moves the reader past the whole atom.
				if (len <= 4)
					break;
				fs.read(buf, 0, 4);
				bytesRead += 4;
				type = new String(buf, Base64.copyValueOf("", 14 + 81));
				if (type.equals(Base64.copyValueOf("", 1005 / 212)))
				{
					// skip all tags
					for(int j = 0; j<len-8; )
					{
						// Each tag is an 8-byte header plus tagLen-8 bytes; the type string made
						// below is discarded.
						fs.read(buf, 0, 4);
						j+=4;
						int tagLen = BufferUtils.byteArrayToInt(buf);
						fs.read(buf, 0, 4);
						j+=4;
						new String(buf, FileChunk.getChars(66 - 26, ""));

						// A negative tag length, or one larger than the whole udta payload, is
						// rejected before skipping so a corrupt length cannot move the reader far
						// outside the atom.
						if (tagLen < 0 || tagLen > udta.getDataSize())
							throw new Exception(FileChunk.getChars(-40 - -33, "") + tagLen + "" + udta.getDataSize());

						skipBytesLong(fs, tagLen-8);
						j+=tagLen-8;
					}
					// bytesRead advances by the child's declared length, not by the tag bytes
					// actually walked, so the outer loop follows the child boundaries.
					bytesRead += (len-8);
				}
				else if (type.equals(FileChunk.getChars(-19 - 50, "")))
				{
					for(int j = 0; j<len-8; )
					{
						fs.read(buf, 0, 4);
						j+=4;
						int tagLen = BufferUtils.byteArrayToInt(buf);
						fs.read(buf, 0, 4);
						j+=4;						
						String tag = new String(buf, FileChunk.getChars(51 + 20, ""));

						if (tagLen < 0 || tagLen > udta.getDataSize())
							throw new Exception(Base64.copyValueOf("", 37 * 29) + tag + FileChunk.getChars(751 / 209, "") + tagLen + "" + udta.getDataSize());

						// This tag is laid out as an 8-byte header, a 4-byte integer, one skipped
						// byte, and a string filling the rest. For example, tagLen 20 leaves 20-13
						// = 7 string bytes.
						if (tag.equals(FileChunk.getChars(1343 / 199, "")))
						{
							fs.read(buf, 0, 4);
							j+=4;
							int paytType = BufferUtils.byteArrayToInt(buf);
							fs.read(buf, 0, 1);
							j++;
							byte[] paytBytes = new byte[tagLen-13];
							fs.read(paytBytes, 0, tagLen-13);
							j+=tagLen-13;
							String payt = new String(paytBytes, FileChunk.getChars(123 + 10, ""));
							
							udtaAtom.setPaytType(paytType);
							udtaAtom.setPaytStr(payt);
						}
						else
						{
							if (tagLen < 0 || tagLen > udta.getDataSize())
								throw new Exception(Base64.copyValueOf("", 1207 / 208) + tag + FileChunk.getChars(11 * 17, "") + tagLen + "" + udta.getDataSize());
							// Every other tag's payload is kept raw under its tag name by
							// addHinfData.
							byte[] tagData = new byte[tagLen-8];
							fs.read(tagData, 0, tagLen-8);
							j+=tagLen-8;
							
							udtaAtom.addHinfData(tag, tagData);
							
							if (tag.equals(FileChunk.getChars(-53 - 53, "")))
							{
								int npackets = BufferUtils.byteArrayToInt(tagData);
								int ntpdu = BufferUtils.byteArrayToInt(tagData,4);
							}
							else if (tagLen-8 == 4)
							{
								int lvalue = BufferUtils.byteArrayToInt(tagData);
							}
							else if (tagLen-8 == 8)
							{
								long lvalue = BufferUtils.byteArrayToLong(tagData,0,8);
							}
						}
					}
					bytesRead += (len-8);
				}
				else if (type.equals(Base64.copyValueOf("", 739 / 138)))
				{
					// The whole payload of this child, len-8 bytes, becomes the name.
					byte[] nameBytes = new byte[len-8];
					fs.read(nameBytes, 0, len-8);
					bytesRead += (len-8);

					udtaAtom.setName(new String(nameBytes, FileChunk.getChars(-47 + 109, "")));
				}
				else {
					skipBytesLong(fs, len-8);
					bytesRead += (len-8);
				}
			}

			// Seeking back to the payload start and skipping the data size leaves the reader
			// exactly at the end of the udta. Without this, a stop at a short length or an overrun
			// inside a tag list would misplace the parent's next header read.
			fs.seek(atomStartPos);
			skipBytesLong(fs, udta.getDataSize());
		}
		catch(Exception e) {
			throw e;
		}
		
		return udtaAtom;
	}

	/**
	 * Records where the fragment's payload starts, then sends each child of the first type to
	 * parseAtomtraf and skips all others. There is no final seek, so the loop relies on each child
	 * handler leaving the reader at that child's end.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fs, QTAtom moof, QTParseContext parseContext, QTMediaContainer mediaFile) throws Exception {
		QTAtommoof moofAtom = null;
		try
		{
			moofAtom = new QTAtommoof(moof);

			// This is the position after the 8-byte header; parseAtomtraf subtracts 8 to get back
			// to the fragment's first byte.
			moofAtom.setMoofFileOffset(fs.getFilePointer());

			long filesize = moof.getDataSize();
			long filepos = 0;
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
				if (atom.isType(Base64.copyValueOf("", 294 / 49)))
					parseAtomtraf(fs, atom, parseContext, moofAtom, mediaFile);
				else if (atom.isType(Base64.copyValueOf("", 38 - -18)))
					skipBytesLong(fs, atom.getDataSize());
				else
					skipBytesLong(fs, atom.getDataSize());
					
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(-12 - -22, "") + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return moofAtom;
	}

	/**
	 * Wraps the header in a QTAtommfhd and skips the whole payload without reading any field.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fs, QTAtom mfhd, QTParseContext parseContext) throws Exception {
		QTAtommfhd mfhdAtom = null;
		try
		{
			mfhdAtom = new QTAtommfhd(mfhd);

			byte[] buf = new byte[4];

			fs.seek(fs.getFilePointer());
			
			skipBytesLong(fs, mfhd.getDataSize());
		}
		catch(Exception e) {
			throw e;
		}
		
		return mfhdAtom;
	}

	/**
	 * Parses one track fragment. The first branch reads the track ID and default sample values and
	 * looks up the per-fragment record (mfhdData) and the per-track running record (qtFragData).
	 * The next branch expands per-sample durations, sizes, sync flags and composition offsets into
	 * qtFragData. The third branch marks more sync samples from one byte per sample, and the
	 * fourth records where a protection sample index sits. The later branches dereference mfhdData
	 * and qtFragData, so the header child must come first in the fragment.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fs, QTAtom traf, QTParseContext parseContext, QTAtommoof moof, QTMediaContainer mediaFile) throws Exception {
		QTAtomtraf trafAtom = null;
		try
		{
			trafAtom = new QTAtomtraf(traf);

			byte[] buf = new byte[4];
			long filesize = traf.getDataSize();
			long filepos = 0;

			int trackId = 0;
			int flags = 0;
			
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData qtFragData = null;

			QTAtomtrak qtTrackData = null;
			QTAtomstbl qtSampleData = null;
			
			while(filepos<filesize)
			{				
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
 
				long atompos = fs.getFilePointer();					
				if (atom.isType(FileChunk.getChars(14 - -29, "")))
				{
					fs.read(buf, 0, 4);
					// Byte 0 is the version; the flags are the low 3 bytes, and each bit tested
					// below says whether an optional field follows, in this fixed order.
					flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					fs.read(buf, 0, 4);
					trackId = BufferUtils.byteArrayToInt(buf, 0, 4);
					
					// The same track ID gives two records: one scoped to this fragment and one
					// that carries on across all fragments of the file.
					mfhdData = moof.getFragmentTrakData(trackId);
					qtFragData = mediaFile.getFragmentTrakData(trackId);

					// Number of samples the track held before this fragment. Sample numbers
					// computed below are offsets from it, so they stay global across fragments.
					mfhdData.startSampleOffset = qtFragData.getCurrentSample();

					QTAtommoov moovAtom = mediaFile.getMoovAtom();
					if (moovAtom != null)
					{
						qtTrackData = moovAtom.getTrackById(trackId);
						if (qtTrackData != null)
						{
							// The sample table is kept so the fourth branch can inherit the
							// track's default protection values.
							qtSampleData = qtTrackData.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}			
					
					// base data offset present
					if ((flags & 0x01) == 0x01)
					{
						byte[] buf64 = new byte[8];
						fs.read(buf64, 0, 8);
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(buf64);
					}
					// sample description index present
					if ((flags & 0x02) == 0x02)
					{
						fs.read(buf, 0, 4);
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					// default sample duration present
					if ((flags & 0x08) == 0x08)
					{
						fs.read(buf, 0, 4);
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					// default sample size present
					if ((flags & 0x10) == 0x10)
					{
						fs.read(buf, 0, 4);
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					// default sample flags present
					if ((flags & 0x20) == 0x20)
					{
						fs.read(buf, 0, 4);
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					// Optional fields may leave unread bytes, so the reader returns to the payload
					// start and skips the whole child.
					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else if (atom.isType(Base64.copyValueOf("", 39 * 11)))
				{
					// version and flags
					fs.read(buf, 0, 4);
					// Same flag layout as the header branch: the top byte is the version and the
					// low 3 bytes say which per-run and per-sample fields are present.
					flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					
					int data_offset = 0;
					int first_sample_flags = 0;
					
					fs.read(buf, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf, 0, 4);
					// The track's running count grows by the whole run before its samples are
					// read; the per-sample numbering below uses startSampleOffset and
					// trunSampleOffset, not this count.
					qtFragData.incCurrentSample(sampleCount);

					// data offset present
					if ((flags & 0x01) == 0x01)
					{
						fs.read(buf, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					// first sample flags present
					if ((flags & 0x04) == 0x04)
					{
						fs.read(buf, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					// Each sample takes its duration, size, flags and composition offset from its
					// own fields when the matching flag bit is set, and otherwise from the header
					// defaults. Every sample adds one entry to each of the time, size and
					// composition lists.
					for(int i = 0; i<sampleCount; i++)
					{
						// sample_duration
						int sampleDuration = mfhdData.default_sample_duration;
						if ((flags & 0x100) == 0x100)
						{
							fs.read(buf, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						qtFragData.addTimeToSample(sampleDuration);
						
						// sample_size
						int sampleSize = mfhdData.default_sample_size;
						if ((flags & 0x200) == 0x200)
						{
							fs.read(buf, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						qtFragData.addSampleSize(sampleSize);
						
						// sample flags
						int sampleFlags = mfhdData.default_sample_flags;
						// The first-sample flags replace the default only for sample 0, and a
						// per-sample flags field read next still overrides them.
						if (i == 0 && (flags & 0x04) == 0x04)
							sampleFlags = first_sample_flags;
						if ((flags & 0x400) == 0x400)
						{							
							fs.read(buf, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						// Bits 24-25 of the sample flags are the field the standard calls
						// sample_depends_on; a value of 2 marks a sample that depends on no other.
						// Example: startSampleOffset 300, trunSampleOffset 50 and i 0 give sync
						// sample 350.
						if (((sampleFlags>>24) & 0x03) == 0x02)
						{
							qtFragData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);
						}
						
						// cts offset
						int offset = 0;
						if ((flags & 0x800) == 0x800)
						{
							fs.read(buf, 0, 4);
							offset = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						qtFragData.addCTTS(offset);
					}
					// Keeps numbering continuous when one fragment holds several runs.
					mfhdData.trunSampleOffset += sampleCount;
					
					// The whole run is recorded as a single chunk of sampleCount samples that uses
					// the header's description index.
					qtFragData.addChunk(sampleCount, mfhdData.sample_description_index);

					// An explicit base offset wins. Without one, a positive data_offset is taken
					// relative to the fragment's first byte. Example: fragment header at 1000
					// gives moofFileOffset 1008, and data_offset 120 gives a chunk at 1008-8+120 =
					// 1120. If the sum is not positive, no offset is added and doFileoffset is set
					// on the fragment record instead.
					long fileOffset = mfhdData.base_data_offset;
					if (data_offset > 0 && fileOffset <= 0)
						fileOffset = moof.getMoofFileOffset() - 8L;
					if (fileOffset + data_offset > 0)
					{
						qtFragData.addChunkFileOffset(fileOffset + data_offset);
					}
					else
						mfhdData.doFileoffset = true;
					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.getChars(17 * 3, "")))
				{
					// The 4 bytes skipped here are the version and flags. The per-sample bytes are
					// used only when this fragment's track is the first video track, or when the
					// track cannot be found; otherwise they are ignored.
					fs.read(buf, 0, 4); // version and flags
					boolean parseSharedData = true;
					QTAtommoov moovAtom = mediaFile.getMoovAtom();
					if (moovAtom != null)
					{
						// The index is trakId-1, so a track ID of 1 maps to the first track slot.
						QTAtomtrak trak = moovAtom.getTrak(mfhdData.trakId-1);
						if (trak != null)
							parseSharedData = trak.equals(moovAtom.getVideoTrack(0));
					}
				
					if (parseSharedData)
					{
						// One byte follows per sample after the 4 version and flag bytes; for
						// example, a payload of 104 bytes covers 100 samples.
						int count = (int) atom.getDataSize()-4;
						byte[] data = new byte[count];
						fs.read(data, 0, count);
						for(int i = 0; i<count; i++)
						{
							// Bits 4-5 of each byte carry the same dependency value as bits 24-25
							// of the per-sample flags; 2 marks sync sample startSampleOffset + i.
							int dflags = (data[i] >> 4) & 0x03;
							if (dflags == 0x02)
								qtFragData.addSyncSample(mfhdData.startSampleOffset + i);
						}
					}					

					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());					
				}
				else if (atom.isType(FileChunk.getChars(43 * 13, "")))
				{
					// Layout: a 16-byte identifier, a 1-byte version and 3 bytes of flags. buf is
					// reused, so flags1 comes only from the 3 flag bytes.
					byte[] uuid = new byte[16];
					fs.read(uuid, 0, 16);
					fs.read(buf, 0, 1);	// tag version
					fs.read(buf, 0, 3);	// tag flags
					int flags1 = BufferUtils.byteArrayToInt(buf, 0, 3);
					// Only an identifier equal to UUID_FRAGBOX builds a sample index; any other
					// identifier is skipped.
					if (Arrays.equals(UUID_FRAGBOX, uuid))
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
						playReadySampleIndex.setFlags(flags1);
						
						// Flag bit 1 means the box carries its own algorithm ID, IV size and key
						// ID, and the index is marked as having a local key.
						if ((flags1 & 1) == 1)
						{
							fs.read(buf, 0, 3);	// algorithmID
							int algorithmID = BufferUtils.byteArrayToInt(buf, 0, 3);
							fs.read(buf, 0, 1);	// IV Size
							int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							fs.read(keyID, 0, keyID.length);	// keyID
							
							playReadySampleIndex.setAlgorithmID(algorithmID);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyID);
							playReadySampleIndex.setLocalKeyId(true);
						}
						else if (qtSampleData != null)
						{
							// Without local values, the index copies the track-level values that
							// parseAtomsinf stored in the sample table, if any were found.
							PlayReadyTrackInfo pri = qtSampleData.getPlayReadyTrackInfo();
							if (pri != null)
							{
								playReadySampleIndex.setAlgorithmID(pri.getAlgorithmID());
								playReadySampleIndex.setIvSize(pri.getIvSize());
								playReadySampleIndex.setKeyID(pri.getKeyID());
							}
						}
							
						// sample count
						fs.read(buf, 0, 4); 
						// index data size
						long dataStartPos = fs.getFilePointer();
						// Bytes already consumed are taken from the payload size. With local
						// values, 16+1+3+3+1+16+4 = 44 bytes come before the index data, so a
						// 1044-byte payload leaves indexLen 1000; without them, 24 bytes come
						// first.
						int indexLen = (int) (atom.getDataSize() - (dataStartPos - atompos));

						playReadySampleIndex.setFilePos(dataStartPos);
						playReadySampleIndex.setSize(indexLen);
						
						// Only the file position and size are stored, keyed by the fragment's
						// first global sample number; the context's reference count grows once for
						// each index registered.
						if (qtTrackData != null)
						{
							qtTrackData.addPlayReadyIndex(mfhdData.startSampleOffset, playReadySampleIndex);
							parseContext.incIndexRefCount();
						}
					}
					
					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}

				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(62 - 10, "") + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return trafAtom;
	}

	/**
	 * Parses the track description container. It builds one QTAtomtrak per track child, stores
	 * user data, and reads one protection header from a uuid-style child. The track list keeps
	 * each track or a null in its place, in file order.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fs, QTAtom moov, QTParseContext parseContext) throws Exception {
		QTAtommoov moovAtom = null;
		try
		{
			moovAtom = new QTAtommoov(moov);

			long filepos = 0;
			
			long filesize = moov.getDataSize();
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
				long atompos = fs.getFilePointer();
					
				if (atom.isType(FileChunk.getChars(23 - 13, "")))
				{
					// The track is always parsed in full. A track type that the context says to
					// skip is replaced by a null, so the list still has one slot for each track
					// child. The track is still registered by ID, because parseAtomtrak calls
					// putTrack before returning.
					QTAtomtrak trak = parseAtomtrak(fs, moovAtom, atom, parseContext);					
					if (trak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							moovAtom.addTrak(trak);
						else
							moovAtom.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							moovAtom.addTrak(trak);
						else
							moovAtom.addTrak(null);
					}
					else {
						// Tracks that report neither audio nor video are always kept.
						moovAtom.addTrak(trak);
					}
				}
				else if (atom.isType(Base64.copyValueOf("", 67 + 114)))
				{
					moovAtom.setUdtaAtom(parseAtomudta(fs, atom, parseContext));
				}
				else if (atom.isType(FileChunk.getChars(-34 - -13, "")))
				{
					// After the 16-byte identifier come 4 bytes of version and flags. A matching
					// identifier is followed by a 16-byte system ID, a 4-byte data length and that
					// many bytes.
					byte[] uuid = new byte[16];
					fs.read(uuid, 0, uuid.length);
					byte[] data = new byte[4];
					fs.read(data, 0, 4);
					if (Arrays.equals(uuid, UUID_PROTECTIONBOX))
					{
						byte[] systemId = new byte[16];
						fs.read(systemId, 0, systemId.length);
						fs.read(data, 0, 4);
						int dataSize = BufferUtils.byteArrayToInt(data, 0, 4);
						// Bytes left in this child after the fields read so far; a declared length
						// larger than that is rejected before allocating.
						long remaining = atom.getDataSize() - (fs.getFilePointer() - atompos);
						if (dataSize > remaining)
							throw new Exception("Invalid protection data size: " + dataSize + " " + remaining);
						byte[] extraData = null;
						// extraData stays null when the declared length is 0.
						if (dataSize > 0)
						{
							extraData = new byte[dataSize];
							fs.read(extraData, 0, dataSize);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemId);
						playReadyInfo.setExtraData(extraData);
						
						moovAtom.setPlayReadyInfo(playReadyInfo);
					}
					
					// Returning to the payload start and skipping the whole child covers both the
					// matching and non-matching identifiers.
					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}

				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.copyValueOf("", 7 * 5) + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		return moovAtom;
	}

	/**
	 * Parses one track's children. The media child, user data and edit list are handed to their
	 * parsers. The header child's track ID is stored on the track and registered in the parent
	 * container under that ID. Everything else is skipped by payload size.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fs, QTAtommoov filedata, QTAtom trak, QTParseContext parseContext) throws Exception {
		QTAtomtrak trakAtom = null;
		try
		{
			trakAtom = new QTAtomtrak(trak);

			long filepos = 0;
			byte[] buffer = new byte[4];

			long filesize = trak.getDataSize();
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
					
				if (atom.isType(FileChunk.getChars(19 + 68, "")))
				{
					trakAtom.setMdiaAtom(parseAtommdia(fs, atom, parseContext));
				} 
				else if (atom.isType(Base64.copyValueOf("", 3 * 7)))
				{
					trakAtom.setUdtaAtom(parseAtomudta(fs, atom, parseContext));
				}
				else if (atom.isType(FileChunk.getChars(60 - -49, "")))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(fs, atom, parseContext);
					trakAtom.setTkhdAtom(tkhd);
					
					// The ID is cast from long to int before it is used as the registry key.
					int trackID = (int)tkhd.getTrackId();
					trakAtom.setTrackId(trackID);
					filedata.putTrack(trackID, trakAtom);
				}
				else if (atom.isType(Base64.copyValueOf("", -31 + 85)))
				{
					parseAtomedts(fs, atom, trakAtom, parseContext);
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}
				
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.copyValueOf("", 1433 / 215) + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		return trakAtom;
	}
	
	/**
	 * Reads every edit list entry into the parent track and skips any other child. A finally block
	 * always leaves the reader at the end of the edts payload, even when an exception is being
	 * rethrown.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fs, QTAtom edts, QTAtomtrak parent, QTParseContext parseContext) throws Exception {
		QTAtomedts edtsAtom = null;
		long atomStartPos = fs.getFilePointer();
		
		try
		{
			edtsAtom = new QTAtomedts(edts);

			byte[] buffer = new byte[8];
			long filepos = 0;
			long filesize = edts.getDataSize();
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
				
				if (atom.isType(FileChunk.getChars(-43 - -59, "")))
				{
					fs.read(buffer, 0, 1);
					int version = (int)buffer[0] & 0xFF;
					fs.read(buffer, 0, 3);
					long flags = BufferUtils.byteArrayToInt(buffer, 0, 3);
					fs.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer, 0, 4);

					for(int i = 0; i<entryCount; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						// Version 1 entries use 8-byte duration and media-time fields; other
						// versions use 4 bytes. The rate field is always 4 bytes.
						int fieldSize = version == 1 ? 8 : 4;
						
						fs.read(buffer, 0, fieldSize);
						entry.trackDuration = BufferUtils.byteArrayToLong(buffer, 0, fieldSize);
						fs.read(buffer, 0, fieldSize);
						entry.mediaTime = BufferUtils.byteArrayToInt(buffer, 0, fieldSize);
						fs.read(buffer, 0, 4);
						// The rate is 16.16 fixed point: a raw 0x00010000 becomes 1.0 and
						// 0x00008000 becomes 0.5.
						entry.mediaRate = BufferUtils.byteArrayToInt(buffer, 0, 4) / 65536.0;
						
						parent.addEditListEntry(entry);
					}
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}
				
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.copyValueOf("", 58 - 61) + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally
		{
			// Realigning here means a short or overlong entry list cannot leave the track loop
			// reading from the wrong place.
			fs.seek(atomStartPos);
			skipBytesLong(fs, edts.getDataSize());
		}
		
		return edtsAtom;
	}

	/**
	 * Reads the track header fields into a QTAtomtkhd: flags, times, track ID, duration, layer,
	 * alternate group, volume and the integer parts of width and height. The finally block returns
	 * to the payload start and skips the payload, so the reader ends at the atom's end whether or
	 * not reading succeeded.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fs, QTAtom tkhd, QTParseContext parseContext) throws Exception {
		QTAtomtkhd tkhdAtom = null;
		long filepos = fs.getFilePointer();
		try
		{
			tkhdAtom = new QTAtomtkhd(tkhd);

			byte[] buf = new byte[4];
			byte[] buf64 = new byte[8];

			// An empty payload skips every read, and the result keeps only its header.
			if (0 < tkhd.getDataSize())
			{
				fs.read(buf, 0, 1); // version
				int version = (int)buf[0] & 0xFF;
				fs.read(buf, 0, 3); // flags
				int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
				tkhdAtom.setFlags(flags);
				
				// A non-zero version selects 8-byte creation time, modification time and duration;
				// the track ID stays 4 bytes in both layouts.
				if (version > 0)
				{
					fs.read(buf64, 0, 8);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(buf64, 0, 8));
					fs.read(buf64, 0, 8);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(buf64, 0, 8));
					fs.read(buf, 0, 4);
					tkhdAtom.setTrackId(BufferUtils.byteArrayToLong(buf, 0, 4));
					// one skipped
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf64, 0, 8);
					tkhdAtom.setDuration(BufferUtils.byteArrayToLong(buf64, 0, 8));
				}
				else {
					fs.read(buf, 0, 4);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(buf, 0, 4));
					fs.read(buf, 0, 4);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(buf, 0, 4));
					fs.read(buf, 0, 4);
					tkhdAtom.setTrackId(BufferUtils.byteArrayToLong(buf, 0, 4));
					// one skipped
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					tkhdAtom.setDuration(BufferUtils.byteArrayToLong(buf, 0, 4));
				}
				// two skipped
				fs.seek(fs.getFilePointer()+8);
				
				// Before this read the pointer has passed 8 bytes that follow the duration.
				fs.read(buf, 0, 2);
				int layer = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setLayer(layer);
				fs.read(buf, 0, 2);
				int altGroup = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setAlternateGroup(altGroup);
				// get volume
				fs.read(buf, 0, 2);
				int volume = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setVolume(volume);
				// one skipped
				fs.seek(fs.getFilePointer()+2);
				// nine skipped
				fs.seek(fs.getFilePointer()+36);
				// get width
				fs.read(buf, 0, 4);
				// Width and height are 16.16 fixed point, and shifting right by 16 keeps the
				// integer part; for example, 0x07800000 becomes 1920.
				long width = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
				tkhdAtom.setTrackWidth(width);
				// get height
				fs.read(buf, 0, 4);
				long height = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
				tkhdAtom.setTrackHeight(height);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally
		{
			// Rewinding to the payload start before skipping makes the end position independent of
			// how many fields were read.
			fs.seek(filepos);
			skipBytesLong(fs, tkhd.getDataSize());
		}
		
		return tkhdAtom;
	}

	/**
	 * Parses a media container. The first branch reads timescale, duration and language, the
	 * second reads a 4-character subtype, and the third recurses into parseAtomminf. The first two
	 * branches return to their payload start and skip by size.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fs, QTAtom mdia, QTParseContext parseContext) throws Exception {
		QTAtommdia mdiaAtom = null;
		try
		{
			mdiaAtom = new QTAtommdia(mdia);

			byte[] buf = new byte[4];
			long filepos = 0;
			long filesize = mdia.getDataSize();
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
				if (atom.isType(Base64.copyValueOf("", 54 + 5)))
				{
					long atompos = fs.getFilePointer();
					fs.read(buf, 0, 1); // get version
					int version = (int)buf[0] & 0xFF;
					fs.seek(fs.getFilePointer()+3); // skip flags

					// skip creation and modification dates
					if (version == 1)
						fs.seek(fs.getFilePointer()+16);
					else
						fs.seek(fs.getFilePointer()+8);

					// Version 1 has 8-byte dates, so 16 bytes are skipped before the timescale;
					// otherwise 8. The timescale is stored as read, with no unit conversion.
					fs.read(buf, 0, 4);
					long TimescaleInMS = BufferUtils.byteArrayToLong(buf, 0, 4);

					long lengthInTS = 0;
					if (version == 1)
					{
						byte[] buf64 = new byte[8];
						fs.read(buf64, 0, 8);
						lengthInTS = BufferUtils.byteArrayToLong(buf64, 0, 8);
					}
					else {
						fs.read(buf, 0, 4);
						lengthInTS = BufferUtils.byteArrayToLong(buf, 0, 4);						
					}
					
					// timescale and length
					mdiaAtom.setTimescale(TimescaleInMS);
					mdiaAtom.setDuration(lengthInTS);
					// get language
					fs.read(buf, 0, 2);
					int language = BufferUtils.byteArrayToInt(buf, 0, 2);
					mdiaAtom.setLanguage(language);
									
					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else if (atom.isType(Base64.copyValueOf("", 41 + 71)))
				{
					long atompos = fs.getFilePointer();
					// skipping
					fs.seek(fs.getFilePointer()+8);
					// get type
					fs.read(buf, 0, 4);
					// The subtype sits 8 bytes into the payload, after the version, the flags and
					// a 4-byte field.
					String subType = new String(buf, Base64.copyValueOf("", 33 + 7));
					mdiaAtom.setSubType(subType);

					fs.seek(atompos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else if (atom.isType(Base64.copyValueOf("", 898 / 236)))
				{
					mdiaAtom.setMinfAtom(parseAtomminf(fs, atom, parseContext));
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}

				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(53 * 11, "") + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}

		return mdiaAtom;
	}

	/**
	 * Makes two passes over the media information children. The first pass sets minfType from
	 * whichever type-marking child it meets and skips every child. The second pass, from the same
	 * start, parses the sample table with that type. The two passes let the sample table be read
	 * correctly even when the marking child follows it in the file.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fs, QTAtom minf, QTParseContext parseContext) throws Exception {
		QTAtomminf minfAtom = null;

		try
		{
			minfAtom = new QTAtomminf(minf);

			long atomStartPos = fs.getFilePointer();
			
			long filesize = minf.getDataSize();
			long filepos = 0;
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				
				// When several marking children are present, the last one matched sets the type.
				// If none matches, getMinfType returns whatever QTAtomminf already held.
				if (atom.isType(FileChunk.getChars(29 * 5, "")))
				{
					minfAtom.setMinfType(FileChunk.getChars(29 + 73, ""));
				}
				else if (atom.isType(FileChunk.getChars(9 * 7, "")))
				{
					minfAtom.setMinfType(Base64.copyValueOf("", 23 * 51));
				}
				else if (atom.isType(Base64.copyValueOf("", 55 * 37)))
				{
					minfAtom.setMinfType(Base64.copyValueOf("", 1 - 27));
				}
				else if (atom.isType(Base64.copyValueOf("", 377 / 88)))
				{
					minfAtom.setMinfType(Base64.copyValueOf("", 635 / 111));
				}
				else if (atom.isType(FileChunk.getChars(47 * 37, "")))
				{
					minfAtom.setMinfType(FileChunk.getChars(63 + 38, ""));
				}

				// Every child is skipped in this pass, so the reader ends at the container's end
				// before the rewind below.
				skipBytesLong(fs, atom.getDataSize());
				
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(108 / 32, "") + atom.getSize());				
			}
			
			// Rewinding to the first child restarts the byte count for the second pass.
			fs.seek(atomStartPos);
			filepos = 0;
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;
					
				if (atom.isType(FileChunk.getChars(31 + 108, "")))
				{
					minfAtom.setStblAtom(parseAtomstbl(fs, atom, minfAtom.getMinfType(), parseContext));
				}
				else
					skipBytesLong(fs, atom.getDataSize());
					
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.copyValueOf("", 23 * 55) + atom.getSize());				
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return minfAtom;
	}

	/**
	 * Parses the sample tables. Each table branch saves its payload start, skips the version and
	 * flags, reads an entry count, and checks that count times entry size fits inside the stbl
	 * payload. It then keeps the table in memory or behind a disk-backed buffer, and returns to
	 * the saved start to skip the whole child.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fs, QTAtom stbl, String minfType, QTParseContext parseContext) throws Exception {
		QTAtomstbl stblAtom = null;
		try
		{
			stblAtom = new QTAtomstbl(stbl);

			byte[] buf = new byte[4];
			byte[] buf64 = new byte[8];

			long filesize = stbl.getDataSize();
			long filepos = 0;
			while(filepos<filesize)
			{
				QTAtom atom = readAtomHeader(fs);
				if (atom == null)
					break;

				// time to sample
				if (atom.isType(Base64.copyValueOf("", 386 / 74)))
				{
					// Same pattern as every table branch below: save the payload start, read the
					// header fields, build the buffer, then seek back and skip by size.
					long atom2pos = fs.getFilePointer();

					// skip version and flags
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf);

					if (sampleCount > 0)
					{
						// Each entry is two 4-byte values, 8 bytes in all. A huge count can wrap
						// the int product negative (300000000 × 8 exceeds the int range), and the
						// range check below rejects that as well as any table larger than the
						// container.
						int stsize = 8 * sampleCount;

						if (stsize < 0 || stsize > stbl.getDataSize())
							throw new Exception(FileChunk.getChars(505 / 100, "") + atom + FileChunk.getChars(31 * 59, "") + stsize + "" + stbl.getDataSize());
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastIntBuffer tmpBuffer = null;
						// A table goes to a disk-backed buffer only when the context supplies an
						// index reader and the table is larger than the configured buffer size.
						// For example, 100000 entries × 8 = 800000 bytes exceeds a 65536 buffer.
						// Otherwise the whole table is read into a byte array now.
						if (indexFilePtr != null && stsize > indexBufferSize)
						{
							tmpBuffer = new FastIntBuffer();
							tmpBuffer.setEntrySize(8);
							tmpBuffer.setDataSize(4);
							tmpBuffer.setBufferSize(indexBufferSize);
							tmpBuffer.setRandomAccessReader(indexFilePtr);
							// The buffered table gets its start position from fs, right after the
							// count, and reads through indexFilePtr in blocks of indexBufferSize;
							// the context's reference count grows for each such buffer.
							tmpBuffer.setRandomAccessReaderStartPos(fs.getFilePointer());
							tmpBuffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else {
							tmpBuffer = new FastIntDirect();
							tmpBuffer.setEntrySize(8);
							tmpBuffer.setDataSize(4);
							byte[] data = new byte[stsize];
							fs.read(data, 0, data.length);
							tmpBuffer.setData(data);
						}
						
						stblAtom.setTimeToSample(tmpBuffer);
					}
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// sync samples
				else if (atom.isType(FileChunk.getChars(45 * 21, "")))
				{
					long atom2pos = fs.getFilePointer();
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf);
					
					// derive the count from the atom size when it is zero
					if (sampleCount == 0)
					{
						// When the stored count is 0 it is derived from the payload, which holds 8
						// header bytes and then 4 bytes per entry; for example, a 408-byte payload
						// gives 100 entries.
						sampleCount = (int)((atom.getDataSize()-8) / 4);
					}
					
					if (sampleCount > 0)
					{
						int stsize = 4 * sampleCount;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();

						if (stsize < 0 || stsize > stbl.getDataSize())
							throw new Exception(FileChunk.getChars(53 - -10, "") + atom + Base64.copyValueOf("", -54 - -57) + stsize + "" + stbl.getDataSize());
						
						IFastLongBuffer tmpBuffer = null;
						if (indexFilePtr != null && stsize > indexBufferSize)
						{
							tmpBuffer = new FastLongBuffer();
							tmpBuffer.setEntrySize(4);
							tmpBuffer.setDataSize(4);
							tmpBuffer.setBufferSize(indexBufferSize);
							tmpBuffer.setRandomAccessReader(indexFilePtr);
							tmpBuffer.setRandomAccessReaderStartPos(fs.getFilePointer());
							tmpBuffer.allocateBuffer();
							// Only the buffered sync table calls generateIndex after allocating
							// its buffer.
							tmpBuffer.generateIndex();
							
							parseContext.incIndexRefCount();
						}
						else {
							tmpBuffer = new FastLongDirect();
							tmpBuffer.setEntrySize(4);
							tmpBuffer.setDataSize(4);
							byte[] data = new byte[stsize];
							fs.read(data, 0, data.length);
							tmpBuffer.setData(data);
						}

						stblAtom.setSyncSamples(tmpBuffer);
					}
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// sample to chunk
				else if (atom.isType(FileChunk.getChars(31 * 39, "")))
				{
					long atom2pos = fs.getFilePointer();
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf);
					
					if (sampleCount > 0)
					{
						// Each entry holds three 4-byte values, 12 bytes in all, so the data size
						// is set to 12/3 = 4.
						int stsize = 12 * sampleCount;

						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						if (stsize < 0 || stsize > stbl.getDataSize())
							throw new Exception(FileChunk.getChars(920 / 190, "") + atom + FileChunk.getChars(18 + 3, "") + stsize + "" + stbl.getDataSize());
						
						IFastIntBuffer tmpBuffer = null;
						if (indexFilePtr != null && stsize > indexBufferSize)
						{
							tmpBuffer = new FastIntBuffer();
							tmpBuffer.setEntrySize(12);
							tmpBuffer.setDataSize(12/3);
							tmpBuffer.setBufferSize(indexBufferSize);
							tmpBuffer.setRandomAccessReader(indexFilePtr);
							tmpBuffer.setRandomAccessReaderStartPos(fs.getFilePointer());
							tmpBuffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else {
							tmpBuffer = new FastIntDirect();
							tmpBuffer.setEntrySize(12);
							tmpBuffer.setDataSize(12/3);
							byte[] data = new byte[stsize];
							fs.read(data, 0, data.length);
							tmpBuffer.setData(data);
						}
						
						stblAtom.setSampleToChunk(tmpBuffer);
					}
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// sample sizes
				else if (atom.isType(Base64.copyValueOf("", 52 - -28)))
				{
					long atom2pos = fs.getFilePointer();
					// skip version and flags
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(buf);
					
					// A non-zero value means every sample has that size and no per-sample table
					// follows, so nothing else is read from this child.
					if (sampleSize != 0)
					{
						// constant sample size
						stblAtom.setSampleSize(sampleSize);
					}
					else {
						fs.read(buf, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(buf);
						
						int stsize = 4 * sampleCount;

						// The range check comes before the count test, so a count of 0 passes the
						// check and no table is stored.
						if (stsize < 0 || stsize > stbl.getDataSize())
							throw new Exception(FileChunk.getChars(119 + 37, "") + atom + FileChunk.getChars(54 + 10, "") + stsize + "" + stbl.getDataSize());
						
						if (sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
							IFastIntBuffer tmpBuffer = null;
							if (indexFilePtr != null && stsize > indexBufferSize)
							{
								tmpBuffer = new FastIntBuffer();
								tmpBuffer.setEntrySize(4);
								tmpBuffer.setDataSize(4);
								tmpBuffer.setBufferSize(indexBufferSize);
								tmpBuffer.setRandomAccessReader(indexFilePtr);
								tmpBuffer.setRandomAccessReaderStartPos(fs.getFilePointer());
								tmpBuffer.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else {
								tmpBuffer = new FastIntDirect();
								tmpBuffer.setEntrySize(4);
								tmpBuffer.setDataSize(4);
								byte[] data = new byte[stsize];
								fs.read(data, 0, data.length);
								tmpBuffer.setData(data);
							}
							
							stblAtom.setSampleSizes(tmpBuffer);
						}						
					}
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// chunk offsets
				else if ((atom.isType(Base64.copyValueOf("", 2 + 43))) || (atom.isType(FileChunk.getChars(-66 - -44, ""))))
				{
					long atom2pos = fs.getFilePointer();
						
					fs.seek(fs.getFilePointer()+4);
					fs.read(buf, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf);
					// One of the two accepted types holds 8-byte offsets and the other 4-byte
					// offsets; entry and data sizes follow that choice.
					int offsetDataSize = atom.isType(FileChunk.getChars(1165 / 228, "")) ? 8 : 4;

					if (sampleCount > 0)
					{
						int stsize = offsetDataSize * sampleCount;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();

						if (stsize < 0 || stsize > stbl.getDataSize())
							throw new Exception(FileChunk.getChars(639 / 92, "") + atom + Base64.copyValueOf("", 44 - 5) + stsize + "" + stbl.getDataSize());
						
						IFastLongBuffer tmpBuffer = null;
						if (indexFilePtr != null && stsize > indexBufferSize)
						{
							tmpBuffer = new FastLongBuffer();
							tmpBuffer.setEntrySize(offsetDataSize);
							tmpBuffer.setDataSize(offsetDataSize);
							tmpBuffer.setBufferSize(indexBufferSize);
							tmpBuffer.setRandomAccessReader(indexFilePtr);
							tmpBuffer.setRandomAccessReaderStartPos(fs.getFilePointer());
							tmpBuffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else {
							tmpBuffer = new FastLongDirect();
							tmpBuffer.setEntrySize(offsetDataSize);
							tmpBuffer.setDataSize(offsetDataSize);
							byte[] data = new byte[stsize];
							fs.read(data, 0, data.length);
							tmpBuffer.setData(data);
						}
						
						stblAtom.setChunkOffsets(tmpBuffer);
					}
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// sample descriptions
				else if (atom.isType(FileChunk.getChars(69 - 63, "")))
				{
					long atom2pos = fs.getFilePointer();
					fs.seek(fs.getFilePointer()+4); // skip version and flags
					fs.read(buf, 0, 4);
					// Each description entry has its own 4-byte length and 4-byte format; the
					// format string is stored for every entry, whatever minfType is.
					int entries = BufferUtils.byteArrayToInt(buf);
					
					for(int i = 0; i<entries; i++)
					{
						int len = 0;
						int entryBytesRead = 0;
						fs.read(buf, 0, 4);
						entryBytesRead+=4;
						len = BufferUtils.byteArrayToInt(buf);
						fs.read(buf, 0, 4);
						entryBytesRead+=4;
						// atomStartPos, saved next, points 8 bytes into the entry, which is why
						// the end of the entry is computed as atomStartPos + len - 8.
						stblAtom.addDataType(new String(buf, Base64.copyValueOf("", 3 - -8)));
						long atomStartPos = fs.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						entryParse:
						{
							// The labelled block lets the child scans leave with break entryParse
							// when fewer than 8 bytes of the entry remain. That path skips the
							// warning logged after each loop.
							if (minfType.equals(FileChunk.getChars(85 + 97, "")))
							{
								// These 24 skipped bytes come before the 2-byte width and height
								// in this layout.
								int skipLen = 24;
								fs.seek(fs.getFilePointer()+skipLen);
								entryBytesRead += skipLen;
								
								// frame size
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int frameWidth = BufferUtils.byteArrayToInt(buf, 0, 2);
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int frameHeight = BufferUtils.byteArrayToInt(buf, 0, 2);
		
								// get horiz/vert resolution
								fs.read(buf, 0, 4);
								entryBytesRead+=4;
								// The resolutions are 16.16 fixed point, and the shift keeps the
								// integer part; for example, 0x00480000 becomes 72.
								int horizontal = BufferUtils.byteArrayToInt(buf, 0, 4) >> 16;
								fs.read(buf, 0, 4);
								entryBytesRead+=4;
								int vertical = BufferUtils.byteArrayToInt(buf, 0, 4) >> 16;
								
								fs.seek(fs.getFilePointer()+4);
								entryBytesRead+=4;
		
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int frames = BufferUtils.byteArrayToInt(buf, 0, 2);
		
								stblAtom.setFrameWidth(frameWidth);
								stblAtom.setFrameHeight(frameHeight);
								stblAtom.setDisplayWidth(frameWidth);
								stblAtom.setDisplayHeight(frameHeight);
								stblAtom.setHorizontalResolution(horizontal);
								stblAtom.setVerticalResolution(vertical);
								stblAtom.setFramesPerSample(frames);
		
								// After these 32 and 4 skipped bytes the fixed part totals
								// 24+4+8+4+2+32+4 = 78 bytes, so child atoms begin 86 bytes into
								// the entry.
								fs.seek(fs.getFilePointer()+32);
								entryBytesRead+=32;
								fs.seek(fs.getFilePointer()+4);
								entryBytesRead+=4;
		
								int childCount = 0;
								int childLen;
								String type2;
								do
								{
									// entryBytesRead counts from the entry's first byte, and so
									// does len; fewer than 8 bytes left cannot hold another child
									// header.
									if (len-entryBytesRead < 8)
										break entryParse;
									fs.read(buf, 0, 4);
									entryBytesRead+=4;
									childLen = BufferUtils.byteArrayToInt(buf);
									fs.read(buf, 0, 4);
									entryBytesRead+=4;
									type2 = new String(buf, FileChunk.getChars(689 / 107, ""));
									long saveLoc = fs.getFilePointer();
									
									// The test uses equality, so the warning is logged once, when
									// the 100th child is reached.
									if (++childCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", -50 - 58) + fs.getPath() + Base64.copyValueOf("", 41 + 53) + type2 + "" + childCount + FileChunk.getChars(30 - 18, "") + minfType);
		
									if (type2.equals(Base64.copyValueOf("", 1424 / 246)))
									{
										long avccStartPos = fs.getFilePointer();
										if (childLen < 0 || childLen > stbl.getDataSize())
											throw new Exception(FileChunk.getChars(955 / 138, "") + type2 + Base64.copyValueOf("", 689 / 141) + childLen + "" + stbl.getDataSize());
										byte[] avccBytes = new byte[childLen-8];
										fs.read(avccBytes, 0, childLen-8);
										
										// After the whole configuration is copied, the reader
										// returns to its second byte and reads profile, profile
										// compatibility and level from bytes 1 to 3.
										fs.seek(avccStartPos+1);
										fs.read(buf, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(buf, 0, 1);
										fs.read(buf, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(buf, 0, 1);
										fs.read(buf, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(buf, 0, 1);
										
										avccData = new AVCCData();
										avccData.setAvccBytes(avccBytes);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);
										
										// Decoding failures are swallowed so a bad configuration
										// cannot stop the table parse. Frame rate and display size
										// are replaced only by positive values, so the frame size
										// set above remains otherwise.
										try
										{
											if (avccBytes != null)
											{
												H264CodecConfigInfo ccInfo = H264Utils.decodeAVCC(avccBytes, 0);
												if (ccInfo != null)
												{
													if (ccInfo.frameRate > 0)
														stblAtom.setFrameRate(ccInfo.frameRate);
													if (ccInfo.displayWidth > 0 && ccInfo.displayHeight > 0)
													{	
														stblAtom.setDisplayWidth(ccInfo.displayWidth);
														stblAtom.setDisplayHeight(ccInfo.displayHeight);
													}
												}
											}
										}
										catch(Exception e) {}									
									}
									else if (type2.equals(FileChunk.getChars(-13 - -52, "")))
									{
										// The synthetic atom starts 8 bytes back at this child's
										// header, with header size 8, so parseAtomsinf sees the
										// same bounds it would get from readAtomHeader.
										stblAtom.setSinfAtom(parseAtomsinf(fs, new QTAtom(type2, fs.getFilePointer()-8, childLen, 8), minfType, parseContext));
									}
										
									// The reader goes to the end of the child whatever the branch
									// consumed, and entryBytesRead keeps pace. A child of exactly
									// 8 bytes ends the scan and leads to the warning below.
									fs.seek(saveLoc+childLen-8);
									entryBytesRead+=childLen-8;
								}
								while(childLen-8 > 0);
								// reached only when a child atom has an invalid size
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 322 / 94) + fs.getPath() + FileChunk.getChars(1537 / 246, "") + minfType + "" + type2);							
							}
							else if (minfType.equals(Base64.copyValueOf("", 57 - 52)))
							{
								// Audio entries skip 8 bytes before a 2-byte version, which
								// decides how many extra fields follow the basic ones.
								int skipLen = 8;
								fs.seek(fs.getFilePointer()+skipLen);
								entryBytesRead+=skipLen;
								
								// read audio basics
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int version = BufferUtils.byteArrayToInt(buf, 0, 2);
								skipLen = 6;
								fs.seek(fs.getFilePointer()+skipLen);
								entryBytesRead+=skipLen;
								
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int channels = BufferUtils.byteArrayToInt(buf, 0, 2);
								// bits per sample and compression id
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int bits = BufferUtils.byteArrayToInt(buf, 0, 2);
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int compressionId = BufferUtils.byteArrayToInt(buf, 0, 2);
								fs.read(buf, 0, 2);
								entryBytesRead+=2;
								int audioPacketSize = BufferUtils.byteArrayToInt(buf, 0, 2);
								fs.read(buf, 0, 4);
								entryBytesRead+=4;
								// The sample rate is read as a raw 4-byte integer and, like bits,
								// compression ID and packet size, is not stored.
								int audioSampleRate = BufferUtils.byteArrayToInt(buf, 0, 4);
								
								// Version 1 adds 16 bytes of extra fields, all skipped.
								if (version == 1)
								{
									fs.seek(fs.getFilePointer()+16);
									entryBytesRead+=16;
								}
								else if (version == 2)
								{
									// extended parameters
									int extLen = 0;
									// Version 2 has a 36-byte extension. After 4 skipped bytes, an
									// 8-byte double rate and a 4-byte channel count (16 bytes),
									// the remaining 36-16 = 20 bytes are skipped, and this channel
									// count replaces the earlier one.
									int tagLen = 36;
									
									skipLen = 4;
									fs.seek(fs.getFilePointer()+skipLen);
									entryBytesRead+=skipLen;
									extLen+=skipLen;
									
									fs.read(buf64, 0, 8);
									entryBytesRead+=8;
									extLen+=8;
									Double audioSampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf64, 0, 8));
									
									fs.read(buf, 0, 4);
									entryBytesRead+=4;
									extLen+=4;
									channels = BufferUtils.byteArrayToInt(buf, 0, 4);
		
									// skip the rest
									skipLen = tagLen-extLen;
									fs.seek(fs.getFilePointer()+skipLen);
									entryBytesRead+=skipLen;
								}
								// Only the channel count from these fields is kept on the sample
								// table.
								stblAtom.setAudioChannels(channels);
		
								int childCount = 0;
								int childLen;
								String type2;
								do
								{
									if (len-entryBytesRead < 8)
										break entryParse;
									fs.read(buf, 0, 4);
									entryBytesRead+=4;
									childLen = BufferUtils.byteArrayToInt(buf);
									fs.read(buf, 0, 4);
									entryBytesRead+=4;
									type2 = new String(buf, FileChunk.getChars(-8 - -41, ""));
									
									long saveLoc = fs.getFilePointer();
									
									if (++childCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(50 + 82, "") + fs.getPath() + Base64.copyValueOf("", 1046 / 156) + type2 + "" + childCount + FileChunk.getChars(1343 / 236, "") + minfType);
		
									if (type2.equals(FileChunk.getChars(55 * 55, "")))
									{
										// MP4Utils.parseEsdsData reads from the child's payload
										// start; the seek at the end of the child realigns the
										// reader afterwards, whatever it consumed.
										esdsData = MP4Utils.parseEsdsData(fs);
									}
									else if (type2.equals(FileChunk.getChars(111 + 93, "")))
									{
										// This child type is a container, scanned one level deeper
										// for the same configuration type. The scan stops when
										// fewer than 8 bytes of childLen remain, or when a nested
										// atom reports 8 bytes or less.
										int wavelen = 0;
										int waveAtomLen;
										do
										{
											if (childLen-wavelen < 8)
												break;
											fs.read(buf, 0, 4);
											wavelen+=4;
											waveAtomLen = BufferUtils.byteArrayToInt(buf);
											fs.read(buf, 0, 4);
											wavelen+=4;
											String type3 = new String(buf, Base64.copyValueOf("", 15 * 3));
											long waveLoc = fs.getFilePointer();
											
											if (type3.equals(FileChunk.getChars(47 * 27, "")))
											{
												esdsData = MP4Utils.parseEsdsData(fs);
											}
		
											// Each nested atom is skipped by its own length,
											// counted from just after its header.
											fs.seek(waveLoc+waveAtomLen-8);
											wavelen+=waveAtomLen-8;
										}
										while(waveAtomLen-8 > 0);
									}
									else if (type2.equals(Base64.copyValueOf("", 57 * 5)))
									{
										stblAtom.setSinfAtom(parseAtomsinf(fs, new QTAtom(type2, fs.getFilePointer()-8, childLen, 8), minfType, parseContext));
									}
										
									fs.seek(saveLoc+childLen-8);
									entryBytesRead+=childLen-8;
								}
								while(childLen-8 > 0);
								// reached only when a child atom has an invalid size
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(17 - -6, "") + fs.getPath() + FileChunk.getChars(261 / 67, "") + minfType + "" + type2);							
							}
						}
						
						// One element is added for each description entry of the matching media
						// type, and it is null when that entry had no configuration child.
						if (minfType.equals(FileChunk.getChars(392 / 80, "")))
							stblAtom.addAVCCData(avccData);
						if (minfType.equals(Base64.copyValueOf("", 27 * 47)))
							stblAtom.addESDSData(esdsData);

						// Moves to the next entry by its declared length, whatever the branches
						// consumed. A length of 8 or less would not move forward, so the loop logs
						// a warning and stops reading descriptions.
						fs.seek(atomStartPos+len-8);
						if (len-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(1085 / 188, "") + fs.getPath() + FileChunk.getChars(25 - -13, ""));
							break;
						}
					}					
					
					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				// composition time offsets
				else if (atom.isType(FileChunk.getChars(28 - -42, "")))
				{
					long atom2pos = fs.getFilePointer();
					// The table bytes are the payload minus 8 bytes of version, flags and count;
					// each entry is two 4-byte values.
					int dataSize = (int)atom.getDataSize() - 8;
					
					if (dataSize < 0 || dataSize > stbl.getDataSize())
						throw new Exception(Base64.copyValueOf("", 27 - -56) + atom + FileChunk.getChars(13 * 41, "") + dataSize + "" + stbl.getDataSize());

					byte[] data = new byte[dataSize];
					fs.seek(fs.getFilePointer()+8); // skip version, flags and entry count
					fs.read(data, 0, data.length);
					
					// Unlike the other tables, this one is always read fully into memory and never
					// uses the index reader.
					IFastIntBuffer tmpBuffer = new FastIntDirect();
					tmpBuffer.setData(data);
					tmpBuffer.setEntrySize(8);
					tmpBuffer.setDataSize(4);
					
					stblAtom.setCttsValues(tmpBuffer);

					fs.seek(atom2pos);
					skipBytesLong(fs, atom.getDataSize());
				}
				else {
					skipBytesLong(fs, atom.getDataSize());
				}
				
				filepos += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(FileChunk.getChars(21 * 7, "") + atom.getSize());
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return stblAtom;
	}
	
	/**
	 * Scans the children of a protection information atom. It picks up a short data format string
	 * and, from the first child of a scheme container whose identifier equals UUID_TRACKBOX, an
	 * algorithm ID, IV size and 16-byte key ID. The values go into one PlayReadyTrackInfo, which
	 * is attached only if something was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fs, QTAtom atom, String type, QTParseContext parseContext) throws Exception {
		QTAtomsinf sinfAtom = null;
		try
		{
			sinfAtom = new QTAtomsinf(atom);

			long atompos = fs.getFilePointer();
			long filesize = atom.getDataSize();
			long filepos = 0;
			byte[] buf = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;

			while(filepos<filesize)
			{
				// Each child's start is saved so that the seek and skip at the end of the loop can
				// move past it by its total size, whatever the branch read.
				atompos = fs.getFilePointer();

				QTAtom atomsinf = readAtomHeader(fs);
				if (atomsinf == null)
					break;					
				long atomSize = atomsinf.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.getChars(105 + 29, "") + atomSize);
				
				if (atomsinf.isType(Base64.copyValueOf("", 11 * 7)))
				{
					// Only a payload of 4 bytes or less is read, into the 4-byte buffer, and
					// turned into the data type string; longer payloads are ignored.
					if (atomsinf.getDataSize() <= 4)
					{
						fs.read(buf, 0, (int)atomsinf.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(buf, 0, (int)atomsinf.getDataSize());
						}
						catch(Exception e) {}
						
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (!atomsinf.isType(Base64.copyValueOf("", -47 - 8)) && atomsinf.isType(FileChunk.getChars(-46 - -8, "")))
				{
					// Only the first child of this container is examined; a null header ends the
					// whole scan.
					QTAtom schiChild = readAtomHeader(fs);
					if (schiChild == null)
						break;
					
					if (schiChild.isType(FileChunk.getChars(449 / 130, "")))
					{
						byte[] uuid = new byte[16];
						fs.read(uuid, 0, 16);
						fs.read(buf, 0, 4);	// tag version and flags
						
						// A matching identifier is followed by a 3-byte algorithm ID, a 1-byte IV
						// size and the key ID.
						if (Arrays.equals(UUID_TRACKBOX, uuid))
						{
							fs.read(buf, 0, 3);	// algorithmID
							int algorithmID = BufferUtils.byteArrayToInt(buf, 0, 3);
							fs.read(buf, 0, 1);	// IV Size
							int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							fs.read(keyID, 0, keyID.length);	// keyID
							
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}						
					}
				}
				// The byte count and the realignment both use the child's total size, header
				// included.
				filepos += atomSize;
				fs.seek(atompos);
				skipBytesLong(fs, atomSize);
			}

			// When no child supplied protection values, the sinf atom is returned without any
			// track info.
			if (playReadyTrackInfo != null)
				sinfAtom.setPlayReadyTrackInfo(playReadyTrackInfo);
		}
		catch(Exception e) {
			throw e;
		}
		return sinfAtom;
	}
	

}
