/*
 * Writes ISO base media (MP4/QuickTime-style) atom trees through a RandomAccessFile, and reopens
 * existing files so more media can be appended. Atoms are opened with startAtom's 8-byte
 * placeholder and closed by stopAtom, which back-patches size and type once the file pointer sits
 * at the atom's end. Container atoms that span several calls keep their start positions on a
 * last-in-first-out stack in QTWriterContext. For appends, loadForAppend copies the existing moov
 * into a temporary file and runs the PARSETEMP_OPEN pass; flushForAppend later runs the
 * PARSETEMP_CLOSE pass over the same copy. The track tables keep referring to byte ranges of that
 * temporary file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils
{
	/**
	 * These two values select the pass for the loadForAppendParse* methods. The OPEN pass (from
	 * loadForAppend) reads headers, the STTS, sample description and STSC data. The CLOSE pass
	 * (from flushForAppend) reads the STSS, STSZ, CTTS and chunk-offset data.
	 */
	public final static int PARSETEMP_OPEN = 0;
	public final static int PARSETEMP_CLOSE = 1;
	/**
	 * This is the slice length used by loadForAppend when copying the existing moov into the temp
	 * file. For example, a 100000-byte atom is copied as 49152, 49152 and 1696 bytes.
	 */
	public final static int MOOVCOPYBUFFERSIZE = (0x10000)*3/4; // 48k

	/**
	 * Back-patches the header of an atom opened by startAtom. The file pointer must be at the
	 * atom's end, and posAtomStart must be the payload start returned by startAtom. The pointer is
	 * moved back to the end afterwards, so writing continues and enclosing atoms can then be
	 * closed, innermost first.
	 */
	public static void stopAtom(RandomAccessFile raf, QTWriterContext ctx, String atomType, long posAtomStart)
	{
		try
		{
			// This is the payload length only; the 8-byte placeholder lies just before
			// posAtomStart.
			long atomSize = raf.getFilePointer() - posAtomStart;

			byte[] writeBuf = ctx.getWorkBuffer();
			// Payload plus an 8-byte header overflows the 32-bit size field, so a 16-byte header
			// is needed: size 1, type, then a 64-bit size. That header is 8 bytes longer than the
			// placeholder, so it takes over the 8-byte atom directly before it. In a file begun by
			// writeNewFileHeader, that atom is the empty one writeAtomWIDE puts ahead of the mdat
			// placeholder.
			if (atomSize + 8 > 0xFFFFFFFFL)
			{
				// Check to see if file position is wrong
				raf.seek(raf.getFilePointer() - atomSize - 16 + 4);
				// The pointer is now 12 bytes before the payload, on the type field of the
				// preceding 8-byte atom. Those four bytes are read and compared with the two
				// accepted type strings.
				byte[] checkBuf = new byte[4];
				raf.read(checkBuf, 0, 4);
				// This fallback is kept if decoding the four bytes throws, so the comparison below
				// always has a string to test.
				String checkAtomType = Base64.copyValueOf("", 101 - 5);
				try {checkAtomType = new String(checkBuf, FileChunk.getChars(67 - 61, ""));} catch (Exception e) {} ;
				// Steps back to the start of the preceding atom, 16 bytes before the payload,
				// where the large header would begin.
				raf.seek(raf.getFilePointer() - 8);
				if (!checkAtomType.equals(FileChunk.getChars(-66 - -40, "")) && !checkAtomType.equals(Base64.copyValueOf("", -8 - -58)))
				{
					// On a mismatch, the pointer returns to the atom's end and the placeholder
					// keeps its eight zero bytes; only a warning is logged.
					raf.seek(raf.getFilePointer()  + atomSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", -63 - 34)+ctx.getOutPath()+Base64.copyValueOf("", 23 * 59)+checkAtomType);
					return;
				}

				BufferUtils.intToByteArray(1, writeBuf, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, writeBuf, 4, 4);
				// The 64-bit size counts the 16-byte header plus the payload. For example, a
				// 5000000000-byte payload gets size 5000000016.
				BufferUtils.longToByteArray(atomSize+16, writeBuf, 8, 8);
				raf.write(writeBuf, 0, 16);
				raf.seek(raf.getFilePointer()  + atomSize);
			}
			else
			{
				// Compact form: step back over the payload and placeholder and write a 32-bit size
				// and the type in place. For example, a 100-byte payload is written with size 108.
				raf.seek(raf.getFilePointer() - atomSize - 8);
				BufferUtils.intToByteArray((int) (atomSize+8), writeBuf, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, writeBuf, 4, 4);
				raf.write(writeBuf, 0, 8);
				raf.seek(raf.getFilePointer()  + atomSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(18 + 95, "")+ctx.getOutPath()+FileChunk.getChars(129 / 36, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an 8-byte zero header and returns the position just past it: the payload start that
	 * stopAtom later needs. If the write throws, the error is logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext ctx)
	{
		long posAtomStart = 0;
		try
		{
			raf.writeLong(0);
			posAtomStart = raf.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -9 - -18)+ctx.getOutPath()+FileChunk.getChars(1159 / 221, "")+e.toString());
			e.printStackTrace();
		}

		return posAtomStart;
	}

	/**
	 * Writes the major brand, its version and each compatible brand from the context, then closes
	 * the atom. Brand strings are written as raw bytes with no padding, so the layout depends on
	 * each string's byte length.
	 */
	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			String majorBrand = ctx.getMajorBrand();
			int majorBrandVersion = ctx.getMajorBrandVersion();
			raf.write(majorBrand.getBytes());
			raf.write(BufferUtils.intToByteArray(majorBrandVersion));

			String[] cBrands = ctx.getCompatibleBrands();
			for(int i=0; i<cBrands.length; i++)
			{
				raf.write(cBrands[i].getBytes());
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", -59 - -8), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1326 / 198, "")+ctx.getOutPath()+FileChunk.getChars(30 - -27, "")+e.toString());
		}
	}

	/**
	 * Writes an atom with no payload, 8 bytes in all. writeNewFileHeader places it right before
	 * the mdat placeholder, where stopAtom and writeAppendMDAT can absorb it into a 16-byte
	 * large-size header.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			stopAtom(raf, ctx, FileChunk.getChars(-61 - -8, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(17 * 59, "")+ctx.getOutPath()+FileChunk.getChars(463 / 101, "")+e.toString());
		}
	}

	/**
	 * Opens mdat. Its start is pushed for writeStopMDAT to pop, and the payload start is recorded
	 * with setMdatLocation.
	 */
	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);

			ctx.setMdatLocation(raf.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 666 / 195)+ctx.getOutPath()+Base64.copyValueOf("", 59 * 51)+e.toString());
		}
	}


	/**
	 * Append mode: after new samples are written at the file end, this rewrites the size of the
	 * mdat found by loadForAppend so it reaches the current end. If no such atom was recorded, it
	 * only restores the pointer.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long posCurrEnd = raf.getFilePointer();

			QTAtom atom = ctx.getMdatAppendAtom();
			if (atom != null)
			{
				long hdrSize = atom.getHeaderSize();

				long atomStart = atom.getOffset();
				// atomStart is the header's offset, so this size includes the header. For example,
				// an mdat at offset 32 with the file end at 1032 gets size 1000.
				long atomSize = posCurrEnd - atomStart;

				// The atom already has a large-size header, so only the 64-bit size at header
				// offset 8 is rewritten.
				if (hdrSize > 8L)
				{
					raf.seek(atomStart + 8L);
					byte[] writeBuf = new byte[8];
					BufferUtils.longToByteArray(atomSize, writeBuf, 0, 8);
					raf.write(writeBuf);
				}
				else
				{
					// The compact header can no longer hold the size. As in stopAtom, the 8-byte
					// atom just before mdat is checked, and if its type matches, a 16-byte header
					// replaces both headers.
					if (atomSize > 0xFFFFFFFFL)
					{
						// Check to see if file position is wrong
						raf.seek(atomStart-4);
						byte[] checkBuf = new byte[4];
						raf.read(checkBuf, 0, 4);
						String checkAtomType = Base64.copyValueOf("", 841 / 153);
						try {checkAtomType = new String(checkBuf, Base64.copyValueOf("", -51 - -44));} catch (Exception e) {} ;
						byte[] writeBuf = new byte[16];
						// The pointer moves to atomStart-8, the start of the preceding atom. A
						// header written from here covers both old headers, hence the size
						// atomSize+8.
						raf.seek(raf.getFilePointer() - 8);

						if (!checkAtomType.equals(Base64.copyValueOf("", 38 + 57)) && !checkAtomType.equals(FileChunk.getChars(-36 - 7, "")))
						{
							// On a mismatch, the old compact size stays as it was and only a
							// warning is logged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 586 / 164)+ctx.getOutPath()+Base64.copyValueOf("", 59 * 3)+checkAtomType);
						}
						else
						{
							BufferUtils.intToByteArray(1, writeBuf, 0, 4);
							System.arraycopy(FileChunk.getChars(252 / 54, "").getBytes(), 0, writeBuf, 4, 4);
							BufferUtils.longToByteArray(atomSize + 8L, writeBuf, 8, 8);
							raf.write(writeBuf, 0, 16);
						}
					}
					else
					{
						// The size still fits, so the 4-byte size field is overwritten in place.
						raf.seek(atomStart);
						byte[] writeBuf = new byte[4];
						BufferUtils.longToByteArray(atomSize, writeBuf, 0, 4);
						raf.write(writeBuf);
					}
				}
			}
			// Every path ends back at the previous file end, so later writes append.
			raf.seek(posCurrEnd);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(54 + 62, "")+ctx.getOutPath()+Base64.copyValueOf("", 35 * 15)+e.toString());
		}
	}

	/**
	 * Closes the mdat opened by writeStartMDAT. The popped start is the right one only if every
	 * atom pushed after it has already been popped.
	 */
	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long posAtomStart = ctx.popStartLoc();
			
			stopAtom(raf, ctx, Base64.copyValueOf("", -45 - -37), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 25 - 3)+ctx.getOutPath()+Base64.copyValueOf("", 40 - 37)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens moov and pushes its start. writeStopMOOV pops it after all trak atoms are closed.
	 */
	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(120 - 7, "")+ctx.getOutPath()+Base64.copyValueOf("", -65 - -37)+e.toString());
		}
	}

	/**
	 * Pops the moov start; all nested containers must be closed by then.
	 */
	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{

			long posAtomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.getChars(-2 + 86, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(31 * 35, "")+ctx.getOutPath()+FileChunk.getChars(21 * 11, "")+e.toString());
		}
	}

	/**
	 * Writes the movie header from the context's time, timescale, duration and next track id. The
	 * version, and with it the width of the time and duration fields, depends only on the
	 * duration.
	 */
	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);
			long time = ctx.getTime();
			long duration = ctx.getDuration();

			// Durations of 2^32 or more need 64-bit fields, so version 1 is chosen: 4294967296
			// gives version 1, 4294967295 gives version 0. The highest version used is recorded so
			// writeMOOVAtom can warn.
			int version = (duration >= 0x100000000L ? 1 : 0);
			ctx.updateHighestAtomVersion(version);

			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}
			// The timescale is cast to int and written as a 4-byte value.
			raf.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));


            // Rate 1.0 in 16.16 fixed point, volume 1.0 in 8.8 fixed point, then two reserved
            // bytes.
            raf.write(BufferUtils.intToByteArray(0x00010000));
            raf.write(BufferUtils.intToByteArray(0x0100, 2));
            raf.write(BufferUtils.intToByteArray(0x0000, 2));

            // Two reserved 32-bit words come first. Then follows the identity transformation
            // matrix, whose 1.0 entries are 16.16 fixed point except the last, which is 2.30.
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00010000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00010000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x40000000));

            // Six zero pre-defined words come before the next track id.
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

			stopAtom(raf, ctx, Base64.copyValueOf("", 50 - -17), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -30 - -17)+ctx.getOutPath()+FileChunk.getChars(11 + 4, "")+e.toString());
		}
	}

	/**
	 * Opens a trak and pushes its start for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 29 + 49)+ctx.getOutPath()+FileChunk.getChars(1319 / 215, "")+e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.getChars(1155 / 219, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(4 - 54, "")+ctx.getOutPath()+Base64.copyValueOf("", 25 + 52)+e.toString());
		}
	}

	/**
	 * Writes the track header. trackId is the zero-based index of written tracks from
	 * writeMOOVAtom. The duration is requested in the movie timescale, unlike writeAtomMDHD, which
	 * uses the track's own timescale.
	 */
	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);
			long time = ctx.getTime();
			long duration = track.getDuration(ctx.getTimescale());

			int version = (duration >= 0x100000000L ? 1 : 0);
			ctx.updateHighestAtomVersion(version);

			raf.write(version);
			// Bit 1 marks the track enabled. Types 0 and 1 also get bits 2 and 4 (in movie, in
			// preview), giving 0x07; other types keep 0x01.
			int flags = 0x01;
			if(track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x06;
			raf.write(BufferUtils.intToByteArray(flags, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}

			// Track IDs are 1-based, so index 0 is written as 1.
			raf.write(BufferUtils.intToByteArray(trackId+1));
            raf.write(BufferUtils.intToByteArray(0x00000000));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

            // Eight reserved bytes, then zero layer and alternate group. Volume 1.0 in 8.8 fixed
            // point and two reserved bytes follow.
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x0100, 2));
            raf.write(BufferUtils.intToByteArray(0x0000, 2));

            // The same identity matrix encoding as in writeAtomMVHD.
            raf.write(BufferUtils.intToByteArray(0x00010000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00010000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x00000000));
            raf.write(BufferUtils.intToByteArray(0x40000000));

            // video track: width and height as 16.16 fixed point
            if (track.getTrackType() == 0)
            {
            	// Whole pixels are shifted into 16.16 fixed point; for example, 1280 becomes
            	// 0x05000000. loadForAppendParseTRAK shifts back by 16 when reading.
            	int w = track.getWidth();
            	int h = track.getHeight();
                raf.write(BufferUtils.intToByteArray(w << 16));
                raf.write(BufferUtils.intToByteArray(h << 16));
            }
            else
            {
	            raf.write(BufferUtils.intToByteArray(0x00000000));
	            raf.write(BufferUtils.intToByteArray(0x00000000));
            }

			stopAtom(raf, ctx, FileChunk.getChars(80 + 30, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 13 * 21)+ctx.getOutPath()+Base64.copyValueOf("", -54 - 26)+e.toString());
		}
	}

	/**
	 * Opens mdia and pushes its start.
	 */
	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 51 - -45)+ctx.getOutPath()+Base64.copyValueOf("", 120 + 121)+e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.getChars(59 * 27, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 432 / 108)+ctx.getOutPath()+FileChunk.getChars(53 * 63, "")+e.toString());
		}
	}

	/**
	 * Writes the media header with the track's own timescale and duration, using the same version
	 * rule as writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);
			long time = ctx.getTime();
			long duration = track.getDuration();

			int version = (duration >= 0x100000000L ? 1 : 0);
			ctx.updateHighestAtomVersion(version);

			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}
			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			// A packed language field followed by a zero pre-defined field.
			raf.write(BufferUtils.intToByteArray(0x15C7, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			stopAtom(raf, ctx, Base64.copyValueOf("", 11 - -39), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(2 + 28, "")+ctx.getOutPath()+FileChunk.getChars(-1 - 50, "")+e.toString());
		}
	}

	/**
	 * Writes the handler atom: zero version/flags, a zero pre-defined word, a handler type chosen
	 * by track type, three reserved words, then a name string ended by a zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0));

			// Types 0 and 1 each get their own handler string; every other type, including -1,
			// falls to the default.
			switch(track.getTrackType())
			{
				case 0:
					raf.write(Base64.copyValueOf("", 698 / 182).getBytes());
					break;
				case 1:
					raf.write(FileChunk.getChars(21 + 31, "").getBytes());
					break;
				default:
					raf.write(Base64.copyValueOf("", -64 - -23).getBytes());
			}

			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(FileChunk.getChars(52 - 41, "").getBytes());
			raf.write(0);

			stopAtom(raf, ctx, FileChunk.getChars(1218 / 176, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 33 * 5)+ctx.getOutPath()+FileChunk.getChars(5 + 115, "")+e.toString());
		}
	}

	/**
	 * Opens minf and pushes its start.
	 */
	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-82 + 86, "")+ctx.getOutPath()+FileChunk.getChars(1367 / 208, "")+e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.getChars(-48 - -32, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -50 - -22)+ctx.getOutPath()+FileChunk.getChars(380 / 96, "")+e.toString());
		}
	}

	/**
	 * Media header for type-1 tracks: version/flags, then a zero balance and a zero reserved
	 * field.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, ctx, Base64.copyValueOf("", 53 - -39), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 27 * 45)+ctx.getOutPath()+Base64.copyValueOf("", 113 + 105)+e.toString());
		}
	}

	/**
	 * Media header for type-0 tracks: flags 1, a zero graphics mode and three zero colour
	 * components.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(1, 3));

			raf.write(BufferUtils.intToByteArray(0, 2));

			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, ctx, Base64.copyValueOf("", 60 - 46), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(850 / 146, "")+ctx.getOutPath()+Base64.copyValueOf("", 3 - 60)+e.toString());
		}
	}

	/**
	 * Header with only zero version/flags, used for type-2 tracks.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(raf, ctx, Base64.copyValueOf("", 50 + 93), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(49 * 29, "")+ctx.getOutPath()+FileChunk.getChars(49 * 63, "")+e.toString());
		}
	}

	/**
	 * Writes a three-level nest: an outer atom, a child holding an entry count of 1, and that
	 * single entry with flags 1 and no payload. Each level is closed innermost first, since
	 * stopAtom measures size from the current pointer.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{

			long posAtomDINFStart = startAtom(raf, ctx);
			long posChildStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			raf.write(BufferUtils.intToByteArray(1));

			// single data entry
			{
				long posEntryStart = startAtom(raf, ctx);

				raf.write(0);
				raf.write(BufferUtils.intToByteArray(1, 3));

				stopAtom(raf, ctx, FileChunk.getChars(46 - -48, ""), posEntryStart);
			}

			// The child is closed after the entry so its size includes the entry; reversing the
			// two calls would give the child too small a size.
			stopAtom(raf, ctx, Base64.copyValueOf("", 13 * 53), posChildStart);
			stopAtom(raf, ctx, FileChunk.getChars(83 - 66, ""), posAtomDINFStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 36 + 32)+ctx.getOutPath()+FileChunk.getChars(968 / 225, "")+e.toString());
		}
	}

	/**
	 * Opens stbl and pushes its start; writeStopSTBL pops it once all tables are written.
	 */
	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(23 * 19, "")+ctx.getOutPath()+FileChunk.getChars(694 / 157, "")+e.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.getChars(890 / 164, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 83 + 117)+ctx.getOutPath()+Base64.copyValueOf("", 63 - 40)+e.toString());
		}
	}

	/**
	 * Writes sample descriptions: version/flags, the count from getCodecConfigCount, then entries
	 * built from each non-null codec config. Pre-formatted configs are written as their stored
	 * bytes; the others are built according to the track's sample type.
	 */
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track, int trakId)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			raf.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			int sdCnt = 0;

			Iterator<QTWriterContextTrackCodecConfig> iter = track.getCodecConfigs().iterator();
			while(iter.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = iter.next();

				if (codecConfig == null)
					continue;

				// Pre-formatted entries leave through continue, so they skip the sdCnt increment
				// and do not advance the data reference index given to built entries.
				if (codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}

				// Sample types 0, 1 and 2 build a single video, AAC or MP3 entry. Types 3 and 4
				// build one small entry per data type. Any other type writes nothing for that
				// config.
				if (track.getSampleType() != 3 && track.getSampleType() != 4)
				{
					if (track.getSampleType() == 0)
					{
						// H.264 video sample entry
						String atomType = FileChunk.getChars(37 + 4, "");

						// Entry header: six reserved bytes, then the 2-byte data reference index
						// sdCnt+1.
						long posStart = startAtom(raf, ctx);

						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(sdCnt+1, 2));

						// Pre-defined and reserved fields: two 16-bit zeros and three 32-bit
						// zeros.
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0));

						// Width and height take 16 bits each. Then come 72 dpi horizontal and
						// vertical resolution in 16.16 fixed point, a reserved word and a frame
						// count of 1.
						raf.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
						raf.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));
						raf.write(BufferUtils.intToByteArray(0x00480000));
						raf.write(BufferUtils.intToByteArray(0x00480000));
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(1, 2));

						{
							String codecName = FileChunk.getChars(27 * 63, "");
							// The compressor name is a fixed 32 bytes: a length byte, the name
							// bytes, and zeros for the rest.
							byte[] codecNameBuf = new byte[32];
							codecNameBuf[0] = (byte)(codecName.length() & 0xFF);
							System.arraycopy(codecName.getBytes(), 0, codecNameBuf, 1, codecName.length());
							raf.write(codecNameBuf);
						}

						// Depth 24, then pre-defined -1.
						raf.write(BufferUtils.intToByteArray(0x0018, 2));
						raf.write(BufferUtils.intToByteArray(0xFFFF, 2));

						// A nested atom holds the H.264 configuration bytes. It is closed before
						// the sample entry so the entry's size includes it.
						long posStartConfig = startAtom(raf, ctx);
						raf.write(codecConfig.getH264CodecConfig());
						stopAtom(raf, ctx, FileChunk.getChars(47 - 28, ""), posStartConfig);

						stopAtom(raf, ctx, atomType, posStart);
					}
					else if (track.getSampleType() == 1)
					{
						// AAC audio sample entry
						String atomType = Base64.copyValueOf("", 13 * 55);

						long posStart = startAtom(raf, ctx);

		                // Audio entry: six reserved bytes and the index, eight reserved bytes,
		                // then the channel count and a sample size of 16.
		                raf.write(BufferUtils.intToByteArray(0x0000));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(sdCnt+1, 2));

		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x00000000));

		                raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
		                raf.write(BufferUtils.intToByteArray(0x0010, 2));

		                // The next four 2-byte fields are the sample rate, zero, the track
		                // timescale and zero.
		                raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));

						// Elementary stream descriptor atom: a zero version/flags word, then
						// nested MPEG-4 descriptors. Their sizes are computed up front, because
						// each descriptor header states its payload size before the payload is
						// written.
						long posStartEsds = startAtom(raf, ctx);

						raf.write(BufferUtils.intToByteArray(0));

						byte[] aacCodecConfig = codecConfig.getAACCodecConfig();

						// aacCodecConfigSize is the full size of the decoder-specific descriptor
						// (tag, length bytes, payload). It is 0 when there is no config, and then
						// that descriptor is left out.
						int aacCodecConfigSize = 0;
						if (aacCodecConfig != null)
							aacCodecConfigSize = getDescriptorLength(aacCodecConfig.length);
						// The ES descriptor payload is a 2-byte ES id, 1 flag byte, the decoder
						// config descriptor and a 1-byte-payload SL descriptor. For example, a
						// 2-byte AAC config gives aacCodecConfigSize 4, a decoder config payload
						// of 17 (size 19) and an SL size of 3, so 19+3+3 = 25.
						int ESDescriptorSize = getDescriptorLength(13+aacCodecConfigSize)+getDescriptorLength(1)+3;
						writeDescriptorHeader(raf, 3, ESDescriptorSize);
						// The ES id is the 1-based track index, the same value writeAtomTKHD
						// writes as the track ID.
						raf.write(BufferUtils.intToByteArray(trakId+1, 2));
						raf.write(0);

						// The 13 bytes are the object type, the stream type, a 3-byte buffer size
						// and two 4-byte bit rates, as written below.
						int DecoderSpecificDescriptorSize = 13+aacCodecConfigSize;
						writeDescriptorHeader(raf, 4, DecoderSpecificDescriptorSize);
						raf.write(0x40);
						raf.write(0x15);
						int audESDSBufferSize = (int)track.getAudESDSBufferSize();
						raf.write(BufferUtils.intToByteArray(audESDSBufferSize, 3));

						int audESDSMaxRate = (int)track.getAudESDSMaxRate();
						raf.write(BufferUtils.intToByteArray(audESDSMaxRate));
						int audESDSAvgRate = (int)track.getAudESDSAvgRate();
						raf.write(BufferUtils.intToByteArray(audESDSAvgRate));

						if (aacCodecConfig != null)
						{
							// Decoder-specific descriptor carrying the raw AAC config bytes.
							writeDescriptorHeader(raf, 5, aacCodecConfig.length);
							raf.write(aacCodecConfig);
						}

						// SL config descriptor with a single payload byte of 2.
						writeDescriptorHeader(raf, 6, 1);
						raf.write(2);

						stopAtom(raf, ctx, FileChunk.getChars(39 * 25, ""), posStartEsds);

						stopAtom(raf, ctx, atomType, posStart);
					}
					else if (track.getSampleType() == 2)
					{
						// MP3 audio sample entry
						String atomType = FileChunk.getChars(49 * 39, "");

						// MP3 entry: the same leading fields as the AAC entry, then the channel
						// count, three zero 16-bit fields, the sample rate in two bytes and a
						// zero. It has no child atom.
						long posStart = startAtom(raf, ctx);

		                raf.write(BufferUtils.intToByteArray(0x0000));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(sdCnt+1, 2));

		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x00000000));

		                raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));

		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));

		                raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));

						stopAtom(raf, ctx, atomType, posStart);
					}
				}
				else
				{
					// data tracks: one sample entry per data type
					for(String atomType : codecConfig.getDataTypes())
					{
						// Each data type string becomes its own entry holding just the header and
						// the index, so one config can produce several entries.
						long posStart = startAtom(raf, ctx);

		                raf.write(BufferUtils.intToByteArray(0x0000));
		                raf.write(BufferUtils.intToByteArray(0x0000, 2));
		                raf.write(BufferUtils.intToByteArray(sdCnt+1, 2));

						stopAtom(raf, ctx, atomType, posStart);
					}
				}

				// Counts built entries only; null and pre-formatted configs never reach this line.
				sdCnt++;
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", 55 * 61), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 820 / 191)+ctx.getOutPath()+Base64.copyValueOf("", 23 + 72)+e.toString());
			e.printStackTrace();
		}
	}

	// Total size of an MPEG-4 descriptor: payload plus tag byte plus length bytes
	static int getDescriptorLength(int size)
	{
		// Finds the number n of 7-bit length bytes as the smallest n of at least 1 with size >> 7n
		// equal to 0, then adds one tag byte. For example, 20 needs one length byte (total 22),
		// 200 needs two (203), and 20000 needs three (20004).
		int lenByteCount;
		for(lenByteCount=1; (size >> 7*lenByteCount) > 0; lenByteCount++);
		return size + 1 + lenByteCount;
	}

	/**
	 * Writes a descriptor tag and its size in 7-bit groups, most significant first. Every byte
	 * except the last has its high bit set.
	 */
	static void writeDescriptorHeader(RandomAccessFile raf, int tag, int size)
	 {
		 try
		 {
			 // Subtracting size and 2 from getDescriptorLength leaves the length-byte count minus
			 // one, which is the number of continuation bytes. For size 200 that is 1.
			 int lenByteCount = getDescriptorLength(size) - size - 2;
			 raf.write(tag);
			 for(; lenByteCount>0; --lenByteCount)
			 {
				// For size 200: 200 >> 7 is 1, and setting 0x80 gives 0x81; the final byte is 200
				// & 0x7F = 0x48. Higher bits in the int are dropped because write keeps only the
				// low 8 bits, and bit 7 is forced on anyway.
				int pad = size >> 7*lenByteCount | 0x80;
				raf.write( pad );
			 }
			 raf.write( size & 0x7F);
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(31 * 29, "")+e.toString());
		 }
	 }

	/**
	 * Writes the time-to-sample table from the track's STTS blocks. When appending, the last
	 * existing entry may be lengthened so the existing samples span exactly the movie's previous
	 * duration before the new samples start.
	 */
	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS stts = track.getSTTS();
			int entryCnt = 0;

			byte[] appendBuf = null;
			// Applies only in append mode, to a track that already had samples and whose existing
			// STTS blocks were registered by the OPEN pass.
			if (ctx.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long currDuration = track.getAppendDuration();

				// Converts the previous movie duration into the track timescale, multiplying
				// before dividing to keep precision. For example, 90000 at movie timescale 1000
				// with track timescale 44100 gives 3969000; a current duration of 3968000 leaves
				// 1000 to add. A negative gap is clamped to 0.
				long expectedDuration = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();

				long addDuration = expectedDuration - currDuration;
				if (addDuration < 0)
					addDuration = 0;

				if (addDuration > 0)
				{
					// Takes the last existing block and decodes its final 8-byte entry: sample
					// count, then sample delta.
					appendBuf = stts.getBlock(stts.getAppendBlockCount()-1);
					int itemCount = appendBuf.length/8;
					long currSampleCount = BufferUtils.byteArrayToLong(appendBuf, (itemCount-1)<<3, 4);
					long currSampleDuration = BufferUtils.byteArrayToLong(appendBuf, ((itemCount-1)<<3) + 4, 4);

					// In a run of several samples only the last sample can grow. The run is
					// shortened by one and a single-sample entry with delta plus the gap is added,
					// which adds one table entry. For example, (50, 1024) plus 1000 becomes (49,
					// 1024), (1, 2024).
					if (currSampleCount > 1)
					{
						entryCnt++;
						byte[] buf = new byte[appendBuf.length + 8];
						System.arraycopy(appendBuf, 0, buf, 0, appendBuf.length);

						appendBuf = buf;

						BufferUtils.longToByteArray(currSampleCount-1, appendBuf, ((itemCount-1)<<3) + 0, 4);
						BufferUtils.longToByteArray(1, appendBuf, (itemCount<<3) + 0, 4);
						BufferUtils.longToByteArray(currSampleDuration+addDuration, appendBuf, (itemCount<<3) + 4, 4);
					}
					else
					{
						// A single-sample run just gets the extra duration: (1, 1024) becomes (1,
						// 2024).
						BufferUtils.longToByteArray(currSampleDuration+addDuration, appendBuf, ((itemCount-1)<<3) + 4, 4);
					}
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 47 * 5)+ctx.getOutPath()+Base64.copyValueOf("", -10 - -35)+currDuration+""+expectedDuration+""+addDuration+""+track.getTrackType());
			}

			// The total is the possible split entry, plus the new items, plus the existing
			// entries.
			entryCnt += stts.getItemCount() + stts.getAppendCount();

			if (entryCnt > 0)
			{
				raf.write(BufferUtils.intToByteArray(entryCnt));
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] buf = stts.getBlock(i);
					if (buf != null)
					{
						// Blocks with an index below the append block count hold the file's
						// existing entries. The adjusted copy replaces the last of them on output.
						if (appendBuf != null && i == appendBlockCount-1)
							raf.write(appendBuf);
						else
							raf.write(buf);
					}
				}
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", -41 - 48), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 583 / 101)+ctx.getOutPath()+Base64.copyValueOf("", 47 - 41)+e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk count, then every non-null block as stored; a count of 0 writes
	 * no blocks.
	 */
	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));


			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int entryCnt = stsc.getItemCount() + stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(entryCnt));
			if (entryCnt > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] buf = stsc.getBlock(i);
					if (buf != null)
						raf.write(buf);
				}
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", 623 / 145), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(10 - 59, "")+ctx.getOutPath()+Base64.copyValueOf("", -33 - 49)+e.toString());
		}
	}

	/**
	 * Writes the sample size table. In both branches the sample-size field is written as 0, so
	 * every sample's size is listed individually.
	 */
	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			// This flag is set by the CLOSE pass when the existing file stored one size for all
			// its samples. Those samples are expanded into one entry each, counted from the STTS
			// data read in the OPEN pass.
			if (stsz.isAppendNeedToExpand())
			{
				// Expand packed all same size into expanded array
				long sampleSize = 0;

				track.getSTTS();
				int entryCnt = stsz.getItemCount();
				long appendSampleCount = track.getAppendSampleCount();
				entryCnt += appendSampleCount;
				
				raf.write(BufferUtils.intToByteArray((int)sampleSize));
				raf.write(BufferUtils.intToByteArray(entryCnt));

				// A 16 KB buffer is filled with 4096 copies of the old fixed size and written in
				// slices. For example, 10000 existing samples are written as 4096, 4096 and 1808
				// entries. With 0 samples, the single pass writes nothing.
				int step = 4096;
				long appendSampleSize = stsz.getAppendSampleSize();

				byte[] buf = new byte[step * 4];
				for(int i =0; i<step; i++)
					BufferUtils.longToByteArray(appendSampleSize, buf, i<<2, 4);

				long currSamplesToWrite = appendSampleCount;
				long samplesWritten = 0;
				do
				{
					long sampleBlockSize = currSamplesToWrite;
					if (sampleBlockSize > step)
						sampleBlockSize = step;
					raf.write(buf, 0, (int)(sampleBlockSize * 4));
					samplesWritten += sampleBlockSize;
					currSamplesToWrite -= sampleBlockSize;
				} while(currSamplesToWrite > 0);

				// The track's own entries follow the expanded existing ones.
				int blockCount = stsz.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] blockBuf = stsz.getBlock(i);
					if (blockBuf != null)
						raf.write(blockBuf);
				}
			}
			else
			{
				// Usual path: the existing blocks and new entries are written as stored.
				int entryCnt = stsz.getItemCount() + stsz.getAppendCount();
				boolean isFixedSize = false;
				long sampleSize = 0;
				if (isFixedSize)
				{
					sampleSize = stsz.getFixedSize();
					entryCnt = 0;
				}
				raf.write(BufferUtils.intToByteArray((int)sampleSize));
				raf.write(BufferUtils.intToByteArray(entryCnt));

				if (entryCnt > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int i=0; i<blockCount; i++)
					{
						byte[] buf = stsz.getBlock(i);
						if (buf != null)
							raf.write(buf);
					}
				}
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", 39 * 9), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 809 / 123)+ctx.getOutPath()+FileChunk.getChars(272 / 56, "")+e.toString());
		}
	}

	/**
	 * Writes the chunk-offset atom, whose type string is chosen by is64bit. When appending to a
	 * file that stored 32-bit offsets, each existing block is widened to 8-byte entries as it is
	 * written.
	 */
	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean is64bit = true;
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stco = track.getSTCO();

			// appended 32-bit offsets get expanded to 64-bit entries
			boolean forceExpand = ctx.isAppend() && !stco.isAppend64Bit();

			int entryCnt = stco.getItemCount() + stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(entryCnt));
			if (entryCnt > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] buf = stco.getBlock(i);
					if (buf != null)
					{
						// Only existing blocks (index below the append block count) hold 4-byte
						// values. Each entry becomes 8 bytes, so a 4096-entry block of 16384 bytes
						// grows to 32768.
						if (forceExpand && i < stco.getAppendBlockCount())
						{
							int itemCount = buf.length/4;
							byte[] expandBuf = new byte[8*itemCount];

							for(int j=0; j<itemCount; j++)
								BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(buf, j<<2, 4), expandBuf, (j<<3), 8);
							raf.write(expandBuf);
						}
						else
							raf.write(buf);
					}
				}
			}

			stopAtom(raf, ctx, (is64bit ?  FileChunk.getChars(39 * 7, "") :  FileChunk.getChars(107 - 40, "")), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(336 / 51, "")+ctx.getOutPath()+Base64.copyValueOf("", 23 * 17)+e.toString());
		}
	}

	/**
	 * Writes sync sample numbers; writeMOOVAtom calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long posAtomStart = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stss = track.getSTSS();

			int entryCnt = stss.getItemCount() + stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(entryCnt));
			if (entryCnt > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] buf = stss.getBlock(i);
					if (buf != null)
						raf.write(buf);
				}
			}

			stopAtom(raf, ctx, Base64.copyValueOf("", 59 * 23), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(264 / 40, "")+ctx.getOutPath()+Base64.copyValueOf("", -26 - -13)+e.toString());
		}
	}

	/**
	 * Writes composition offsets, or nothing at all when there are no existing entries and every
	 * offset is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();

			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long posAtomStart = startAtom(raf, ctx);

			int entryCnt = ctts.getItemCount() + ctts.getAppendCount();

			track.getSTTS();

			boolean addAppendItem = false;
			// The old file had samples but no composition offsets. A leading entry covering all of
			// them with offset 0 is added so the new offsets line up with the right samples; for
			// example, 500 existing samples give a first entry (500, 0).
			if (ctx.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				addAppendItem = true;

			if (addAppendItem)
				entryCnt++;

			// 8 bytes: version/flags (zero) followed by the entry count
			raf.write(BufferUtils.longToByteArray(entryCnt));
			if (entryCnt > 0)
			{
				if (addAppendItem)
				{
					// The sample count goes in the first 4 bytes; the offset half stays zero.
					byte[] buf = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), buf, 0, 4);
					raf.write(buf);
				}

				int blockCount = ctts.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] buf = ctts.getBlock(i);
					if (buf != null)
						raf.write(buf);
				}
			}

			stopAtom(raf, ctx, FileChunk.getChars(68 + 67, ""), posAtomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -56 - 55)+ctx.getOutPath()+FileChunk.getChars(35 + 68, "")+e.toString());
		}
	}

	/**
	 * Walks the children of a sample table from the current position; stblSize is the parent's
	 * payload length. Depending on the pass, it registers each table's existing entries as blocks
	 * pointing at byte ranges of this file, and records counts the writers need. Each branch saves
	 * its payload start and seeks back, so the shared skip at the loop end lands on the next
	 * child.
	 */
	public static boolean loadForAppendParseSTBL(int parseTempType, RandomAccessFile raf, long stblSize, QTWriterContextTrack track)
	{
		try
		{
			// Running total of header and payload bytes consumed. The loop stops once it reaches
			// stblSize or no further header can be read.
			long posCurrAtom = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
				{
					return true;
				}

				long headerSize = atom.getHeaderSize();
				posCurrAtom += headerSize;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-32 - -2, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 233 / 71)+atom.toString());

				if (atom.getType().equals(FileChunk.getChars(1403 / 201, "")))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						// OPEN pass: the entry count follows the 4-byte version/flags, and each
						// entry is 8 bytes (sample count, delta).
						long posAtomSTTSDataStart = raf.getFilePointer();

						raf.seek(posAtomSTTSDataStart+4);
						byte[] buf = new byte[4];
						raf.readFully(buf);
						long currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 106 - 39)+track.getContext().getOutPath()+FileChunk.getChars(21 * 33, "")+currEntryCount);

						QTWriterContextTrackSTTS stts = track.getSTTS();

						int blockId = 0;
						long blockOffset = 0;
						long entriesLeft = currEntryCount;
						long posStts = raf.getFilePointer();
						buf = new byte[32768];
						long sampleCount = 0;

						// Registers the entries in blocks of at most 4096 and reads each block to
						// sum its sample counts. For example, 10000 entries give blocks of 32768,
						// 32768 and 15808 bytes, with blockId ending at 3. With 0 entries the
						// do-while still registers one empty block.
						do
						{
							long entriesToCopy = entriesLeft;
							int recordSize = 8;
							if (entriesToCopy > 4096)
								entriesToCopy = 4096;
							stts.insertBlock(blockId, Base64.copyValueOf("", -55 - -42), posStts+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
							raf.readFully(buf, 0, (int)(entriesToCopy * recordSize));

							// An entry's sample count is its first 4 bytes. For example, entries
							// (100, 1024) and (1, 2048) sum to 101.
							for(int i=0; i<entriesToCopy; i++)
								sampleCount += BufferUtils.byteArrayToLong(buf, i<<3, 4);

							blockOffset += entriesToCopy;
							entriesLeft -= entriesToCopy;

							blockId++;
						} while(entriesLeft > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 926 / 178)+track.getContext().getOutPath()+Base64.copyValueOf("", 21 * 63)+sampleCount);

						// This total drives writeAtomSTTS, writeAtomCTTS, writeAtomSTSZ and the
						// chunk count in loadForAppendParseMOOV.
						track.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)blockOffset);
						stts.setAppendBlockCount(blockId);
						raf.seek(posAtomSTTSDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 7 * 7)))
				{
					if (parseTempType == PARSETEMP_CLOSE)
					{
						// CLOSE pass: 4-byte sync entries, registered by file offset without being
						// read.
						long posAtomSTSSDataStart = raf.getFilePointer();

						raf.seek(posAtomSTSSDataStart+4);
						byte[] buf = new byte[4];
						raf.readFully(buf);
						long currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(886 / 130, "")+track.getContext().getOutPath()+FileChunk.getChars(40 - 39, "")+currEntryCount);

						QTWriterContextTrackSTSS stss = track.getSTSS();

						int blockId = 0;
						long blockOffset = 0;
						long entriesLeft = currEntryCount;
						long posStss = raf.getFilePointer();
						do
						{
							long entriesToCopy = entriesLeft;
							int recordSize = 4;
							if (entriesToCopy > 4096)
								entriesToCopy = 4096;
							stss.insertBlock(blockId, Base64.copyValueOf("", 66 - 57), posStss+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
							blockOffset += entriesToCopy;
							entriesLeft -= entriesToCopy;

							blockId++;
						} while(entriesLeft > 0);

						stss.setAppendCount((int)blockOffset);
						stss.setAppendBlockCount(blockId);

						raf.seek(posAtomSTSSDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", -2 + 86)))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						// parse sample descriptions
						long posAtomSTSDStart = raf.getFilePointer();

						// OPEN pass: currPos counts the bytes consumed within the payload,
						// starting past version/flags and the 4-byte count.
						int currPos = 0;

						raf.seek(posAtomSTSDStart+4);
						currPos += 4;
						byte[] buf = new byte[4];
						raf.readFully(buf);
						currPos += 4;
						int currEntryCount = BufferUtils.byteArrayToInt(buf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 75 + 77)+track.getContext().getOutPath()+FileChunk.getChars(750 / 130, "")+currEntryCount);

						for(int i=0; i<currEntryCount; i++)
						{
							QTAtom currAtom = QTUtils.readAtomHeader(raf);

							if (currAtom == null)
								break;

							int currAtomHeaderSize = (int)currAtom.getHeaderSize();
							currPos += currAtomHeaderSize;

							// Only the first entry's type sets the sample type (0 to 4) that
							// writeAtomSTSD later uses. An unknown type is logged and leaves the
							// sample type unchanged.
							if (i == 0)
							{
								String atomType = currAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(37 * 21, "")+track.getContext().getOutPath()+FileChunk.getChars(488 / 160, "")+atomType);
								if (atomType.equals(FileChunk.getChars(18 - -33, "")))
									track.setSampleType(0);
								else if(atomType.equals(FileChunk.getChars(5 * 57, "")))
									track.setSampleType(1);
								else if(atomType.equals(FileChunk.getChars(876 / 130, "")))
									track.setSampleType(2);
								else if(atomType.equals(FileChunk.getChars(276 / 67, "")))
									track.setSampleType(3);
								else if(atomType.equals(Base64.copyValueOf("", 31 - 48)))
									track.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 53 * 29)+track.getContext().getOutPath()+Base64.copyValueOf("", 81 + 68)+atomType);
							}
							int currAtomDataSize = (int)currAtom.getDataSize();
							// An entry claiming more data than the whole parent payload ends the
							// scan.
							if (currAtomDataSize > atom.getDataSize())
							{
								break;
							}

							{
								// copy atom to buffer
								byte[] currAtomData = new byte[currAtomDataSize+8];
								// Each entry is rebuilt with a compact 8-byte header (size = data
								// + 8), whatever header form was read, and stored as a codec
								// config.
								BufferUtils.longToByteArray(currAtomDataSize+8, currAtomData, 0, 4);
								System.arraycopy(currAtom.getType().getBytes(), 0, currAtomData, 4, 4);
								raf.readFully(currAtomData, 8, currAtomDataSize);
								currPos += currAtomData.length;

								QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
								codecConfig.setBytes(currAtomData);
								track.addCodecConfig(codecConfig);

								// Scanning continues only while the consumed count is below the
								// payload size.
								if (currPos < atom.getDataSize())
								{
									continue;
								}
								break;
							}
						}

						raf.seek(posAtomSTSDStart);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(118 + 20, "")))
				{
					if (parseTempType == PARSETEMP_CLOSE)
					{
						// CLOSE pass: the fixed sample size follows version/flags, and an entry
						// count follows only when that size is 0.
						long posAtomSTSZDataStart = raf.getFilePointer();
						raf.seek(posAtomSTSZDataStart+4);
						byte[] buf = new byte[4];

						// this is the "all the same size" mode
						raf.readFully(buf);
						long sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);
						long currEntryCount = 0;
						if (sampleSize == 0)
						{
							raf.readFully(buf);
							currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-55 + 57, "")+track.getContext().getOutPath()+FileChunk.getChars(-59 - -38, "")+currEntryCount+""+sampleSize);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						if (sampleSize != 0)
						{
							// writeAtomSTSZ writes every sample's size, so the existing samples are expanded at their fixed size
							stsz.setAppendSampleSize(sampleSize);
							stsz.setAppendNeedToExpand(true);
							// If the track's own samples all share a different fixed size, the
							// track is marked as no longer all-same-size.
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// Per-sample sizes are registered in blocks of 4-byte entries, like
							// the other tables.
							stsz.setIsAllSameSize(false);

							int blockId = 0;
							long blockOffset = 0;
							long entriesLeft = currEntryCount;
							long posStsz = raf.getFilePointer();
							do
							{
								long entriesToCopy = entriesLeft;
								int recordSize = 4;
								if (entriesToCopy > 4096)
									entriesToCopy = 4096;
								stsz.insertBlock(blockId, FileChunk.getChars(49 * 53, ""), posStsz+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
								blockOffset += entriesToCopy;
								entriesLeft -= entriesToCopy;

								blockId++;
							} while(entriesLeft > 0);

							stsz.setAppendCount((int)blockOffset);
							stsz.setAppendBlockCount(blockId);
						}

						raf.seek(posAtomSTSZDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 338 / 99)))
				{
					if (parseTempType == PARSETEMP_CLOSE)
					{
						// CLOSE pass: 8-byte (count, offset) entries, registered by file offset.
						long posAtomCTTSDataStart = raf.getFilePointer();

						raf.seek(posAtomCTTSDataStart+4);
						byte[] buf = new byte[4];
						raf.readFully(buf);
						long currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(1064 / 174, "")+track.getContext().getOutPath()+FileChunk.getChars(16 - -21, "")+currEntryCount);

						QTWriterContextTrackCTTS ctts = track.getCTTS();

						int blockId = 0;
						long blockOffset = 0;
						long entriesLeft = currEntryCount;
						long posCtts = raf.getFilePointer();
						do
						{
							long entriesToCopy = entriesLeft;
							int recordSize = 8;
							if (entriesToCopy > 4096)
								entriesToCopy = 4096;
							ctts.insertBlock(blockId, FileChunk.getChars(31 * 19, ""), posCtts+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
							blockOffset += entriesToCopy;
							entriesLeft -= entriesToCopy;

							blockId++;
						} while(entriesLeft > 0);

						ctts.setAppendCount((int)blockOffset);
						ctts.setAppendBlockCount(blockId);

						raf.seek(posAtomCTTSDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 81 - 40)))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						// OPEN pass: 12-byte entries (first chunk, samples per chunk, description
						// index) are read to work out how many samples precede the last run.
						long posAtomSTSCDataStart = raf.getFilePointer();
						raf.seek(posAtomSTSCDataStart+4);
						byte[] buf = new byte[4];
						raf.readFully(buf);
						long currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 55 * 57)+track.getContext().getOutPath()+FileChunk.getChars(-64 - 3, "")+currEntryCount);

						QTWriterContextTrackSTSC stsc = track.getSTSC();

						int blockId = 0;
						long blockOffset = 0;
						long entriesLeft = currEntryCount;
						long posStsc = raf.getFilePointer();
						buf = new byte[16384*3]; // 48k
						long samplesAccountedFor = 0;
						long lastKnownSamplesPerChunk = -1;
						long lastKnownFirstChunk = -1;
						do
						{
							long entriesToCopy = entriesLeft;
							int recordSize = 12;
							if (entriesToCopy > 4096)
								entriesToCopy = 4096;
							stsc.insertBlock(blockId, Base64.copyValueOf("", 35 * 41), posStsc+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
							raf.readFully(buf, 0, (int)(entriesToCopy * recordSize));

							// Each entry adds the samples of the chunks since the previous entry.
							// For example, with (1,10), (5,8), (9,3): (5-1)*10 = 40, then (9-5)*8
							// = 32, so 72 samples are accounted for, with last first chunk 9 and
							// last samples-per-chunk 3.
							for(int i=0; i<entriesToCopy; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(buf, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buf, (i*12)+4, 4);

								if (lastKnownFirstChunk != -1)
								{
									samplesAccountedFor += (firstChunk - lastKnownFirstChunk) * lastKnownSamplesPerChunk;
								}

								lastKnownFirstChunk = firstChunk;
								lastKnownSamplesPerChunk = samplesPerChunk;
							}

							blockOffset += entriesToCopy;
							entriesLeft -= entriesToCopy;

							blockId++;
						} while(entriesLeft > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 107 - 104)+track.getContext().getOutPath()+Base64.copyValueOf("", 20 - -40)+samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 7 * 17)+track.getContext().getOutPath()+FileChunk.getChars(86 + 126, "")+lastKnownSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(72 - 4, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 96 + 123)+lastKnownFirstChunk);

						stsc.setAppendCount((int)blockOffset);
						stsc.setAppendBlockCount(blockId);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastKnownSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastKnownFirstChunk);

						raf.seek(posAtomSTSCDataStart);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(12 - -28, "")) || atom.getType().equals(Base64.copyValueOf("", 544 / 154)))
				{
					// Both chunk-offset types are read. The entry width follows the type, and
					// setAppend64Bit tells writeAtomSTCO whether widening is needed.
					boolean is64bit = atom.getType().equals(FileChunk.getChars(15 * 27, ""));
					if (parseTempType == PARSETEMP_CLOSE)
					{
						long posAtomSTCODataStart = raf.getFilePointer();
						raf.seek(posAtomSTCODataStart+4);
						byte[] buf = new byte[4];

						raf.readFully(buf);
						long currEntryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 1259 / 244)+track.getContext().getOutPath()+Base64.copyValueOf("", -37 - 12)+currEntryCount);

						QTWriterContextTrackSTCO stco = track.getSTCO();

						int blockId = 0;
						long blockOffset = 0;
						long entriesLeft = currEntryCount;
						long posStco = raf.getFilePointer();
						do
						{
							long entriesToCopy = entriesLeft;
							int recordSize = is64bit ? 8 : 4;
							if (entriesToCopy > 4096)
								entriesToCopy = 4096;
							stco.insertBlock(blockId, FileChunk.getChars(33 * 55, ""), posStco+(blockOffset*recordSize), (int)(entriesToCopy * recordSize));
							blockOffset += entriesToCopy;
							entriesLeft -= entriesToCopy;

							blockId++;
						} while(entriesLeft > 0);

						stco.setAppendCount((int)blockOffset);
						stco.setAppendBlockCount(blockId);
						stco.setAppend64Bit(is64bit);


						raf.seek(posAtomSTCODataStart);
					}
				}

				// Skips the whole payload from its start; every branch that read it has already
				// seeked back.
				QTUtils.skipBytesLong(raf, atom.getDataSize());

				posCurrAtom += atom.getDataSize();
				if (!(posCurrAtom < stblSize))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 13 * 5)+track.getContext().getOutPath()+FileChunk.getChars(934 / 200, "")+e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Walks a minf payload. Four child types are matched and left alone, and the last branch
	 * recurses into loadForAppendParseSTBL.
	 */
	public static boolean loadForAppendParseMINF(int parseTempType, RandomAccessFile raf, long minfSize, QTWriterContextTrack track)
	{
		try
		{
			long posCurrAtom = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
				{
					return true;
				}

				long headerSize = atom.getHeaderSize();
				posCurrAtom += headerSize;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(1075 / 195, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 1013 / 245)+atom.toString());

				if (atom.getType().equals(FileChunk.getChars(3 * 49, "")))
				{
				}
				else if (atom.getType().equals(FileChunk.getChars(793 / 153, "")))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 21 * 35)))
				{
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 19 * 21)))
				{
				}
				else if (atom.getType().equals(FileChunk.getChars(-44 - 2, "")))
				{
					// Save, recurse, restore: the child parse can leave the pointer anywhere, and
					// restoring it lets the skip below move exactly past this child.
					long posAtomSTBLDataStart = raf.getFilePointer();
					loadForAppendParseSTBL(parseTempType, raf, atom.getDataSize(), track);
					raf.seek(posAtomSTBLDataStart);
				}

				QTUtils.skipBytesLong(raf, atom.getDataSize());

				posCurrAtom += atom.getDataSize();
				if (!(posCurrAtom < minfSize))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 437 / 131)+track.getContext().getOutPath()+FileChunk.getChars(54 - -37, "")+e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Walks an mdia payload. In the OPEN pass it reads the media header's timescale and duration
	 * and the handler type; in both passes it recurses into the minf child.
	 */
	public static boolean loadForAppendParseMDIA(int parseTempType, RandomAccessFile raf, long mdiaSize, QTWriterContextTrack track)
	{
		try
		{
			long posCurrAtom = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
				{
					return true;
				}

				long headerSize = atom.getHeaderSize();
				posCurrAtom += headerSize;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(926 / 216, "")+track.getContext().getOutPath()+FileChunk.getChars(100 + 23, "")+atom.toString());

				if (atom.getType().equals(FileChunk.getChars(-53 - 37, "")))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						long posAtomMDHDDataStart = raf.getFilePointer();
						byte[] buf = new byte[8];
						long timeScale = 0;
						long duration = 0;

						// Version 0 puts the timescale at offset 12 (after version/flags and two
						// 4-byte times) with a 4-byte duration. Version 1 uses 8-byte times, so
						// the timescale is at 20 and the duration is 8 bytes.
						int atomVersion = raf.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 13 * 55)+track.getContext().getOutPath()+FileChunk.getChars(-11 + 63, "")+atomVersion);
						if (atomVersion == 0)
						{
							raf.seek(posAtomMDHDDataStart+4+8);
							raf.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							raf.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							raf.seek(posAtomMDHDDataStart+4+16);
							raf.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							raf.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(11 * 41, "")+track.getContext().getOutPath()+FileChunk.getChars(27 * 41, "")+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 3 * 39)+track.getContext().getOutPath()+Base64.copyValueOf("", 665 / 141)+duration);

						// The track's duration in its own timescale feeds the gap calculation in
						// writeAtomSTTS.
						track.setTimescale(timeScale);
						track.setAppendDuration(duration);

						raf.seek(posAtomMDHDDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 40 - 43)))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						// The handler type sits at offset 8, after version/flags and a pre-defined
						// word. It maps to track types 1, 0 and 2; anything else is logged and
						// leaves the type as it was.
						long posAtomHDLRDataStart = raf.getFilePointer();

						raf.seek(posAtomHDLRDataStart+8);
						byte[] buf = new byte[4];
						raf.readFully(buf);
						String handlerName = BufferUtils.byteArrayToString(buf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 11 * 57)+track.getContext().getOutPath()+FileChunk.getChars(45 * 3, "")+handlerName);

						if (handlerName.equals(Base64.copyValueOf("", 76 - 55)))
							track.setTrackType(1);
						else if (handlerName.equals(Base64.copyValueOf("", 21 + 21)))
							track.setTrackType(0);
						else if (handlerName.equals(Base64.copyValueOf("", 48 - -41)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(17 * 7, "")+track.getContext().getOutPath()+FileChunk.getChars(678 / 105, "")+handlerName);

						raf.seek(posAtomHDLRDataStart);
					}
				}
				else if (!atom.getType().equals(FileChunk.getChars(7 * 43, "")) && atom.getType().equals(FileChunk.getChars(103 + 97, "")))
				{
					long posAtomMINFDataStart = raf.getFilePointer();
					loadForAppendParseMINF(parseTempType, raf, atom.getDataSize(), track);
					raf.seek(posAtomMINFDataStart);
				}

				QTUtils.skipBytesLong(raf, atom.getDataSize());

				posCurrAtom += atom.getDataSize();
				if (!(posCurrAtom < mdiaSize))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(51 * 49, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 11 * 61)+e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Walks a trak payload. In the OPEN pass it reads width and height from the track header; in
	 * both passes it recurses into the mdia child.
	 */
	public static boolean loadForAppendParseTRAK(int parseTempType, RandomAccessFile raf, long trakSize, QTWriterContextTrack track)
	{
		try
		{
			long posCurrAtom = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					return true;

				long headerSize = atom.getHeaderSize();
				posCurrAtom += headerSize;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 35 * 33)+track.getContext().getOutPath()+FileChunk.getChars(-34 - -12, "")+atom.toString());

				if (atom.getType().equals(FileChunk.getChars(3 * 31, "")))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						long posAtomTKHDDataStart = raf.getFilePointer();
						// Jumps to the width field: 76 bytes in for version 0, with 4-byte times
						// and duration, and 88 bytes in for version 1, with 8-byte ones.
						if ((raf.read() & 0xFF) == 0)
						{
							// atom version = 0
							raf.seek(posAtomTKHDDataStart+4+8+8+4+8+8+36);
						}
						else
						{
							raf.seek(posAtomTKHDDataStart+4+16+8+8+8+8+36);
						}

						byte[] buf = new byte[4];
						raf.readFully(buf);
						// The 16.16 values are shifted to whole pixels and kept only if both are
						// positive, so a zero-size header leaves the track's size alone.
						long w = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						raf.readFully(buf);
						long h = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						if (w > 0 && h > 0)
						{
							track.setWidth((int)w);
							track.setHeight((int)h);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 1491 / 244)+track.getContext().getOutPath()+Base64.copyValueOf("", 11 + 7)+w);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(39 * 23, "")+track.getContext().getOutPath()+FileChunk.getChars(37 - 10, "")+h);

						raf.seek(posAtomTKHDDataStart);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(33 * 19, "")))
				{
					long posAtomMDIADataStart = raf.getFilePointer();
					loadForAppendParseMDIA(parseTempType, raf, atom.getDataSize(), track);
					raf.seek(posAtomMDIADataStart);
				}

				QTUtils.skipBytesLong(raf, atom.getDataSize());

				posCurrAtom += atom.getDataSize();
				if (!(posCurrAtom < trakSize))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(49 * 35, "")+track.getContext().getOutPath()+FileChunk.getChars(63 * 29, "")+e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Walks the moov payload copied into the temp file. The OPEN pass reads the movie timescale
	 * and duration and builds a track for each trak child. Tracks whose type is still -1 after
	 * parsing are not added.
	 */
	public static boolean loadForAppendParseMOOV(int parseTempType, RandomAccessFile raf, long moovSize, QTWriterContext ctx)
	{
		try
		{
			long posCurrAtom = 0;
			while(true)
			{
				// The header position in the temp file, kept so the track can re-parse this trak
				// in the CLOSE pass.
				long atomStart = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					return true;

				long headerSize = atom.getHeaderSize();
				posCurrAtom += headerSize;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-63 - -60, "")+ctx.getOutPath()+Base64.copyValueOf("", 39 * 47)+atom.toString());

				if (atom.getType().equals(FileChunk.getChars(101 - 47, "")))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						long posAtomMVHDDataStart = raf.getFilePointer();
						byte[] buf = new byte[8];
						long timeScale = 0;
						long duration = 0;

						int atomVersion = raf.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 1587 / 252)+ctx.getOutPath()+Base64.copyValueOf("", 26 + 64)+atomVersion);
						if (atomVersion == 0)
						{
							raf.seek(posAtomMVHDDataStart+4+8);
							raf.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							raf.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							raf.seek(posAtomMVHDDataStart+4+16);
							raf.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							raf.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-20 - -15, "")+ctx.getOutPath()+FileChunk.getChars(28 - -40, "")+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 12 + 9)+ctx.getOutPath()+Base64.copyValueOf("", 123 + 26)+duration);

						ctx.setTimescale(timeScale);
						ctx.setAppendDuration(duration);

						raf.seek(posAtomMVHDDataStart);
					}
				}
				else if (atom.getType().equals(Base64.copyValueOf("", 989 / 237)))
				{
					if (parseTempType == PARSETEMP_OPEN)
					{
						QTWriterContextTrack newTrack = new QTWriterContextTrack(ctx, -1);
						// Records the offset, total size and header size so flushForAppend can
						// seek straight to this trak's payload in tmpRaf.
						QTWriterTmpItem trakTmpItem = new QTWriterTmpItem(Base64.copyValueOf("", 31 + 7), atomStart, (int)atom.getSize());
						trakTmpItem.setHeaderSize((int)atom.getHeaderSize());
						newTrack.setTrakAtomTmpItem(trakTmpItem);

						long posAtomTRAKDataStart = raf.getFilePointer();
						loadForAppendParseTRAK(parseTempType, raf, atom.getDataSize(), newTrack);
						raf.seek(posAtomTRAKDataStart);

						if (newTrack.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = newTrack.getSTSC();
							long sampleCount = newTrack.getAppendSampleCount();
							// Chunk count of the existing data: the samples after the last run,
							// divided by its samples per chunk, then added to its first chunk. For
							// example, 81 samples with 72 accounted for and a last run (9, 3) give
							// 9 / 3 = 3 chunks, so 9 + 3 - 1 = 11. A remainder is only logged.
							long sampleCountNotAccountedFor = sampleCount - stsc.getAppendSamplesAccountedFor();

							// Sanity check
							long numChunks = sampleCountNotAccountedFor / stsc.getAppendLastSamplesPerChunk();
							if (sampleCountNotAccountedFor != (numChunks  * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 1102 / 247)+ctx.getOutPath()+Base64.copyValueOf("", 243 / 75)+sampleCountNotAccountedFor+FileChunk.getChars(3 - -51, "")+numChunks+FileChunk.getChars(73 - 48, "")+stsc.getAppendLastSamplesPerChunk()+FileChunk.getChars(531 / 144, "")+sampleCount+FileChunk.getChars(83 - 56, "")+stsc.getAppendSamplesAccountedFor());
							}

							long currLastFirstChunk = stsc.getAppendLastFirstChunk() + numChunks - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(626 / 126, "")+ctx.getOutPath()+FileChunk.getChars(30 - -29, "")+currLastFirstChunk);

							newTrack.setAppendChunkCount(currLastFirstChunk);

							ctx.addTrack(newTrack);
						}
					}
				}

				QTUtils.skipBytesLong(raf, atom.getDataSize());

				posCurrAtom += atom.getDataSize();
				if (!(posCurrAtom < moovSize))
					return true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-30 - 8, "")+ctx.getOutPath()+Base64.copyValueOf("", 452 / 84)+e.toString());
			return false;
		}
	}

	/**
	 * Branches on the append flag, which loadForAppend sets.
	 */
	public static boolean flush(RandomAccessFile raf, RandomAccessFile tmpRaf, QTWriterContext ctx)
	{
		if (ctx.isAppend())
			return flushForAppend(raf, tmpRaf, ctx);

		return flushForNew(raf, tmpRaf, ctx);
	}

	// Write buffered MDAT info then finish up mdat atom.
	public static boolean flushForNew(RandomAccessFile raf, RandomAccessFile tmpRaf, QTWriterContext ctx)
	{
		// ctx.flush must run first, because stopAtom sizes mdat from the current file pointer,
		// which has to sit after every buffered sample.
		ctx.flush(raf);
		writeStopMDAT(raf, ctx);

		return true;
	}

	// Write buffered MDAT info, update the existing mdat atom and re-read the stored track tables.
	public static boolean flushForAppend(RandomAccessFile raf, RandomAccessFile tmpRaf, QTWriterContext ctx)
	{
		ctx.flush(raf);

		// For the same reason, the mdat size here is taken from the file end after flushing.
		writeAppendMDAT(raf, ctx);

		// Runs the CLOSE pass on each track's trak copy in tmpRaf. Tracks without a temp item are
		// skipped, and a failure is logged without stopping the loop.
		for(QTWriterContextTrack track : ctx.getTracks())
		{
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			if (tmpItem != null)
			{
				try
				{
					tmpRaf.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpRaf, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(729 / 120, "")+ctx.getOutPath()+Base64.copyValueOf("", 17 * 35)+e.toString());
				}
			}
		}
		return true;
	}

	// Check for existing MOOV and copy off to temp file if found.
	public static boolean loadForAppend(RandomAccessFile raf, RandomAccessFile tmpRaf, QTWriterContext ctx)
	{
		// Prepares an existing file for appending. It finds the top-level mdat and moov, copies
		// moov into tmpRaf, parses the copy in the OPEN pass, and truncates the file right after
		// mdat. It returns false without turning on append mode when the file is empty, either
		// atom is missing, isMoovAboveMDat is true, the copy is incomplete or truncation fails.
		QTAtom foundAtomMOOV = null;
		QTAtom foundAtomMDAT = null;

		try
		{
			long fileLen = raf.length();
			if (fileLen == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(6 - 43, "")+ctx.getOutPath()+Base64.copyValueOf("", 550 / 147));
				return false;
			}
			raf.seek(0);

			// Top-level scan, where a later atom of the same type replaces an earlier one. It
			// stops at the end of the file, an unreadable header, a negative payload size, or
			// after more than 100 atoms.
			int recCnt = 0;
			while(true)
			{
				QTAtom currAtom = QTUtils.readAtomHeader(raf);
				if (currAtom == null)
					break;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 412 / 107)+ctx.getOutPath()+FileChunk.getChars(59 * 47, "")+currAtom.toString());

				if (currAtom.getType().equals(Base64.copyValueOf("", 237 / 45)))
				{
					ctx.setMdatAppendOffset(currAtom.getOffset());
					ctx.setMdatAppendAtom(currAtom);
					foundAtomMDAT = currAtom;
				}
				else if (currAtom.getType().equals(FileChunk.getChars(-33 - 42, "")))
				{
					ctx.setMoovAppendOffset(currAtom.getOffset());
					foundAtomMOOV = currAtom;
				}

				if (currAtom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -46 - 24)+ctx.getOutPath()+Base64.copyValueOf("", -21 - -61)+currAtom.getDataSize());
					break;
				}

				recCnt++;
				if (recCnt > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -59 - 34)+ctx.getOutPath()+FileChunk.getChars(-11 - -28, "")+recCnt);
					break;
				}
				QTUtils.skipBytesLong(raf, currAtom.getDataSize());
				if (!(raf.getFilePointer() < fileLen))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1052 / 208, "")+ctx.getOutPath()+FileChunk.getChars(110 + 11, "")+e.toString());
		}

		if (foundAtomMDAT == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 33 * 53)+ctx.getOutPath()+Base64.copyValueOf("", 77 - 1));
			return false;
		}

		if (foundAtomMOOV == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(17 - 49, "")+ctx.getOutPath()+Base64.copyValueOf("", 116 - 59));
			return false;
		}

		if (ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(971 / 195, "")+ctx.getOutPath()+FileChunk.getChars(303 / 96, ""));
			return false;
		}

		// Despite its name, this holds the whole atom length, header plus payload.
		long moovDataSize = foundAtomMOOV.getHeaderSize() + foundAtomMOOV.getDataSize();

		try
		{
			raf.seek(foundAtomMOOV.getOffset());

			tmpRaf.seek(tmpRaf.length());

			// write moov atom to temp file
			byte[] writeBuf = new byte[8];
			// An 8-byte record is written before the copy: four type bytes, then a 32-bit size.
			// tmpPos points past it, at the copied atom's own header.
			System.arraycopy(Base64.copyValueOf("", -55 - -34).getBytes(), 0, writeBuf, 0, 4);
			BufferUtils.intToByteArray((int)moovDataSize, writeBuf, 4, 4);
			tmpRaf.write(writeBuf);

			long tmpPos = tmpRaf.getFilePointer();
			int nextStartPos = 0;
			writeBuf = new byte[MOOVCOPYBUFFERSIZE];
			// Copies in MOOVCOPYBUFFERSIZE slices while counting moovDataSize down. It reaches 0
			// only when the whole atom has been copied, which is checked after the try.
			do
			{
				int bytesCopied = (int)moovDataSize;
				if (bytesCopied > writeBuf.length)
					bytesCopied = writeBuf.length;
				raf.readFully(writeBuf, 0, bytesCopied);
				tmpRaf.write(writeBuf, 0, bytesCopied);
				moovDataSize -= bytesCopied;
				nextStartPos += bytesCopied;
				if (!(moovDataSize > 0))
					break;
			} while(true);
			QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(Base64.copyValueOf("", -35 - 40), tmpPos, nextStartPos);
			moovTmpItem.setHeaderSize((int)foundAtomMOOV.getHeaderSize());
			ctx.setMoovAtomTmpItem(moovTmpItem);

			// Parsing starts past the copied header and covers only the payload.
			tmpRaf.seek(moovTmpItem.getOffset()+moovTmpItem.getHeaderSize());
			loadForAppendParseMOOV(PARSETEMP_OPEN, tmpRaf, foundAtomMOOV.getDataSize(), ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(19 * 63, "")+ctx.getOutPath()+Base64.copyValueOf("", 27 + 53)+e.toString());
		}

		try
		{
			tmpRaf.seek(tmpRaf.length());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1436 / 234, "")+ctx.getOutPath()+FileChunk.getChars(39 + 17, "")+e.toString());
		}

		// A non-zero remainder means the copy stopped early, for example on a read error.
		if (!(moovDataSize == 0))
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(30 + 45, "")+ctx.getOutPath()+FileChunk.getChars(620 / 109, ""));
			return false;
		}

		// truncate the file right after the mdat atom
		long truncateSize = foundAtomMDAT.getOffset() + foundAtomMDAT.getHeaderSize() + foundAtomMDAT.getDataSize();

		long currLen = 0;
		try
		{
			// Cuts the file at the end of mdat's payload, discarding every byte after it.
			raf.seek(truncateSize);
			raf.setLength(truncateSize);
			currLen = raf.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 1067 / 181)+ctx.getOutPath()+Base64.copyValueOf("", 66 - 61)+e.toString());
		}
		// The length is read back to confirm the cut; currLen stays 0 if setLength threw.
		if (currLen != truncateSize)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 17 - 12)+ctx.getOutPath()+Base64.copyValueOf("", 58 - 13));
			return false;
		}

		// From here on, flush routes to flushForAppend.
		ctx.setIsAppend(true);
		return true;
	}

	/**
	 * Starts a new file: the brand atom, the empty atom that a large mdat header can later absorb,
	 * then an open mdat. The mdat start stays on the context stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			writeAtomFTYP(raf, ctx);

			writeAtomWIDE(raf, ctx);

			writeStartMDAT(raf, ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(87 - 74, "")+ctx.getOutPath()+FileChunk.getChars(283 / 44, "")+e.toString());
		}
	}

	/**
	 * Writes moov at the current pointer: the movie header, then a trak for each track that has
	 * samples. Each trak's nested atoms are opened and closed in strict last-in-first-out order
	 * through the context stack.
	 */
	public static void writeMOOVAtom(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			writeStartMOOV(raf, ctx);

			writeAtomMVHD(raf, ctx);

			int trakId = 0;
			Iterator<QTWriterContextTrack> trackIterator = ctx.getTracks().iterator();
			while(trackIterator.hasNext())
			{
				QTWriterContextTrack track = trackIterator.next();
				// Tracks with no samples are skipped without advancing trakId, so written tracks
				// get consecutive IDs starting at 1.
				if (track.getTotalSampleCount() <= 0)
					continue;

				writeStartTRAK(raf, ctx, track);
				writeAtomTKHD(raf, ctx, track, trakId);
				writeStartMDIA(raf, ctx, track);
				writeAtomMDHD(raf, ctx, track);
				writeAtomMDIAHDLR(raf, ctx, track);
				writeStartMINF(raf, ctx, track);
				// The media header is chosen by track type 0, 1 or 2; other types get none.
				switch(track.getTrackType())
				{
					case 0:
						writeAtomMINFVMHD(raf, ctx, track);
						break;
					case 1:
						writeAtomMINFSMHD(raf, ctx, track);
						break;
					case 2:
						writeAtomMINFNMHD(raf, ctx, track);
						break;
					default:
						break;
				}
				writeAtomMINFDINF(raf, ctx, track);
				writeStartSTBL(raf, ctx, track);
				// Tables are written in this order: descriptions, times, composition offsets,
				// sample-to-chunk, sizes, chunk offsets, then sync samples for video.
				writeAtomSTSD(raf, ctx, track, trakId);
				writeAtomSTTS(raf, ctx, track);
				writeAtomCTTS(raf, ctx, track);				
				writeAtomSTSC(raf, ctx, track);
				writeAtomSTSZ(raf, ctx, track);
				writeAtomSTCO(raf, ctx, track);
				if (track.isVideo())
					writeAtomSTSS(raf, ctx, track);
				writeStopSTBL(raf, ctx, track);
				writeStopMINF(raf, ctx, track);
				writeStopMDIA(raf, ctx, track);
				writeStopTRAK(raf, ctx, track);

				trakId++;
			}

			writeStopMOOV(raf, ctx);

			// A warning follows the finished moov if any header used version 1 (64-bit durations).
			if (ctx.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(-29 - -2, "")+ctx.getOutPath()+FileChunk.getChars(-35 - -53, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(44 + 124, "")+ctx.getOutPath()+FileChunk.getChars(83 + 73, "")+e.toString());
		}
	}


	/**
	 * Drops the frame's first byte and passes the rest to the codec config to extract audio
	 * parameters, then adds the config and sets sample type 2. An empty array makes the copy
	 * length negative, which throws and is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] mp3Frame, QTWriterContextTrack track)
	{
		try
		{
			byte[] data = new byte[mp3Frame.length-1];
			System.arraycopy(mp3Frame, 1, data, 0, data.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(data);
			track.addCodecConfig(codecConfig);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 47 + 86)+codecConfig.getAudioSampleRate()+Base64.copyValueOf("", 35 * 13)+codecConfig.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(88 - 76, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 54 - 48)+e.toString());
		}
	}

	/**
	 * Fetches the stream's audio config packet for ts. If it has at least 4 bytes, the first 2 are
	 * dropped, the rest is stored as the AAC config and the sample type becomes 1. A missing or
	 * short packet changes nothing.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		try
		{
			AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(ts);
			if (aacConfigPacket != null)
			{
				if (aacConfigPacket.getSize() >= 4)
				{
					byte[] data = aacConfigPacket.getData();
					byte[] csd = new byte[data.length-2];
					System.arraycopy(data, 2, csd, 0, csd.length);

					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.setAACCodecConfig(csd);
					track.addCodecConfig(codecConfig);
					track.setSampleType(1);

					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 37 - -13)+codecConfig.getAudioSampleRate()+Base64.copyValueOf("", 76 + 119)+codecConfig.getAudioChannelCount());
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(111 + 43, "")+track.getContext().getOutPath()+FileChunk.getChars(832 / 240, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for video. A packet of at least 5 bytes loses its first 5, the rest becomes the
	 * H.264 config with sample type 0, and the parsed config info is logged when available.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		try
		{
			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(ts);
			if (videoConfigPacket != null)
			{
				if (videoConfigPacket.getSize() >= 5)
				{
					byte[] data = videoConfigPacket.getData();
					byte[] csd = new byte[data.length-5];
					System.arraycopy(data, 5, csd, 0, csd.length);

					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.setH264CodecConfig(csd);
					track.addCodecConfig(codecConfig);
					track.setSampleType(0);

					H264CodecConfigInfo h264CodecInfo = codecConfig.getH264CodecConfigInfo();
					if (h264CodecInfo != null)
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", -7 - 20)+h264CodecInfo.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(99 + 6, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 44 - -56)+e.toString());
		}
	}

}
