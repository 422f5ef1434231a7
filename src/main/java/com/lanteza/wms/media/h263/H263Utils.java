/*
 * Reads and writes H.263-style picture headers with bit-level readers and writers, passing the
 * results in an H263Frame. encodeSorensonSparkHeader and decodeSorensonSparkHeader handle a header
 * whose size is a 3-bit preset code or explicit 8- or 16-bit dimensions. encodeH263Header and
 * decodeH263Header handle a header with a 5-bit flag group, and the decoder also follows an
 * extended path with custom sizes, pixel aspect and clock. Each encoder writes fields in the order
 * its decoder reads them back. The decoders print many parsed fields to standard output. If a read
 * or table lookup throws, they return whatever they had filled in.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	public final static int H263FRAMESIZES[][] =
        {
        };

	public final static int PIXELASPECT[][] =
        {
        };

	/**
	 * Macroblock-count thresholds for the macroblock address width. The decoder compares blocks -
	 * 1 with each entry in turn and stops at the first entry that is not smaller. The index found
	 * then picks the bit length in MBAMAXLEN. For 396 blocks, 395 passes 47 and 98 and stops at
	 * 395, giving index 2.
	 */
	public final static int[] MBAMAX =
	{
            47, 98, 395, 1583, 6335, 9215
	};
	public final static int[] MBAMAXLEN =
	{
	};

	public static H263Frame decodeH263Header
	(
        byte b[],
        int posIn
	)
        {
            BitReader reader = new BitReader(b);

            // posIn is a byte offset, so the shift turns it into bits before the reader-based
            // overload parses from there; an offset of 4 skips 32 bits.
            reader.skip((posIn << 3));

            return decodeH263Header(reader);
	}

	/**
	 * Writes a 17-bit value 1, a 5-bit zero, an 8-bit timestamp, a 3-bit size code, optional
	 * explicit dimensions, then frame type, deblocking, quantizer and extra-info bits. This is
	 * exactly the order decodeSorensonSparkHeader reads back.
	 */
	public static void encodeSorensonSparkHeader
	(
        BitWriter writer,
        H263Frame frame
	)
        {
            int format = -1;
            writer.putInt(17, 1);
            writer.putInt(5, 0);
            writer.putInt(8, frame.timeStamp);

            // The preset sizes are tested before the 255 limit because 176x144, 128x96 and 160x120
            // would also pass it. For example, 200x100 matches no preset and gets code 0 with
            // 8-bit sizes, while 640x480 gets code 1 with 16-bit sizes.
            if (frame.width == 352 && frame.height == 288)
		format = 2;
            else if (frame.width == 176 && frame.height == 144)
		format = 3;
            else if (frame.width == 128 && frame.height == 96)
		format = 4;
            else if (frame.width == 320 && frame.height == 240)
		format = 5;
            else if (frame.width == 160 && frame.height == 120)
		format = 6;
            else if (frame.width <= 255 && frame.height <= 255)
                    format = 0;
            else
                    format = 1;

            writer.putInt(3, format);

            // Only codes 0 and 1 carry explicit dimensions; for the preset codes the decoder fills
            // in the size itself.
            if (format == 0)
            {
                writer.putInt(8, frame.width);
                writer.putInt(8, frame.height);
            }
            else if (format == 1)
            {
                writer.putInt(16, frame.width);
                writer.putInt(16, frame.height);
            }

            writer.putInt(2, frame.frameType);
            writer.putInt(1, 1); // deblocking
            writer.putInt(5, frame.qscale);
            writer.putInt(1, 0); // extra info
	}

	/**
	 * Skips the 17-bit leading field without checking it, then reads the fields
	 * encodeSorensonSparkHeader writes. A size code of 7 reads no dimensions and leaves width and
	 * height as H263Frame initialised them. Any exception is swallowed, so a short buffer yields a
	 * frame holding only the fields read before the failure.
	 */
	public static H263Frame decodeSorensonSparkHeader
	(
        BitReader reader
	)
        {
            H263Frame frame = new H263Frame();
            try
            {
                reader.skip(17);
                frame.escape_code_type = reader.getInt(5);
                System.out.println(com.lanteza.io.FileChunk.getChars(621/179, "") + frame.escape_code_type);

                frame.timeStamp = reader.getInt(8);
                System.out.println(com.lanteza.util.Base64.copyValueOf("", 79+71) + frame.timeStamp);

                frame.format = reader.getInt(3);
                System.out.println(com.lanteza.util.Base64.copyValueOf("", 17 - -11) + frame.format);

                if (frame.format == 2)
                {
                    frame.width = 352;
                    frame.height = 288;
                }
                else if (frame.format == 3)
                {
                    frame.width = 176;
                    frame.height = 144;
                }
                else if (frame.format == 4)
                {
                    frame.width = 128;
                    frame.height = 96;
                }
                else if (frame.format == 5)
                {
                    frame.width = 320;
                    frame.height = 240;
                }
                else if (frame.format == 6)
                {
                    frame.width = 160;
                    frame.height = 120;
                }
                else if (frame.format == 0)
                {
                    frame.width = reader.getInt(8);
                    frame.height = reader.getInt(8);
                }
                else if (frame.format == 1)
                {
                    frame.width = reader.getInt(16);
                    frame.height = reader.getInt(16);
                }

                frame.frameType = reader.getInt(2);
                reader.getInt(1); // deblocking
                frame.qscale = reader.getInt(5);
                reader.getInt(1); // extra info
            }
            catch (Exception e)
            {
            }

            return frame;
	}

	/**
	 * Writes a 6-bit value 32, the 8-bit timestamp, five flag bits and a 3-bit size code taken
	 * from five preset sizes; any other size leaves code 0. Frame type maps onto two bits: 0 gives
	 * intra with no PB, 1 gives inter, and 2 or more gives inter with the PB bit set. Exceptions
	 * from the writer are swallowed.
	 */
	public static void encodeH263Header
	(
        BitWriter writer,
        H263Frame frame
	)
        {
            int format = 0;

            try
            {
                writer.putInt(6, 32);
                writer.putInt(8, frame.timeStamp);

                writer.putInt(1, 1); // marker
                writer.putInt(1, 0); // splitscreen
                writer.putInt(1, 0); // docflag
                writer.putInt(1, 0); // freeze flag
                writer.putInt(1, 0); // snr

                System.out.println(com.lanteza.util.Base64.copyValueOf("", -58 - -24) + frame.width + "" + frame.height);

                if (frame.width == 128 && frame.height == 96)
                    format = 1;
                else if (frame.width == 176 && frame.height == 144)
                    format = 2;
                else if (frame.width == 352 && frame.height == 288)
                    format = 3;
                else if (frame.width == 704 && frame.height == 576)
                    format = 4;
                else if (frame.width == 1408 && frame.height == 1152)
                    format = 5;

                writer.putInt(3, format);

                if (format == 7 || format == 6)
                {
                    System.out.println(com.lanteza.io.FileChunk.getChars(123+-21, "") + frame.width + "" + frame.height);
                }

                else
                {
                    writer.putInt(1, (frame.frameType >= 1) ? 1 : 0); // inter frame if type
                    writer.putInt(1, 0); // not unrestricted motion vector
                    writer.putInt(1, 0); // no syntax arithmetic coding
                    writer.putInt(1, 0); // no advanced prediction type
                    writer.putInt(1, (frame.frameType > 1) ? 1 : 0); // PB if frame type B
                    writer.putInt(5, frame.qscale);
                    writer.putInt(1, 0); // no extra h263 plus flags
                }
                writer.putInt(1, 0);
            }
            catch (Exception e)
            {
            }
	}

	/**
	 * Reads the start value, the timestamp, five flag bits and the 3-bit size code. Codes other
	 * than 6 and 7 take the size from H263FRAMESIZES and read the short picture-type bits. Codes 6
	 * and 7 follow the extended path, where the custom size, aspect and clock are read only when
	 * ufep is nonzero. Both paths end with the 5-bit quantizer. The method then skips flagged
	 * extra bytes and, when the plane flag was set, a macroblock address.
	 */
	public static H263Frame decodeH263Header
	(
        BitReader reader
	)
        {
            int flag = 0;
            int value = 0;
            boolean hasAdvancedFlagsNotSet = false;

            H263Frame frame = new H263Frame();

            try
            {
                value = reader.getInt(6);
                System.out.println(com.lanteza.util.Base64.copyValueOf("", 386/112) + Integer.toHexString(value & 0x0ff));

                frame.timeStamp = reader.getInt(8);

                flag = reader.getInt(1); // marker
                System.out.println(com.lanteza.util.Base64.copyValueOf("", 19+-60) + flag);

                flag = reader.getInt(1); // doc flag
                System.out.println(com.lanteza.io.FileChunk.getChars(57*57, "") + flag);

                int flag1 = reader.getInt(1); // freeze frame flag
                int flag2 = reader.getInt(1); // freeze frame flag
                int flag3 = reader.getInt(1); // snr flag

                // These three flags only trigger a printed line; parsing goes on as if they were
                // clear.
                if (flag1 > 0 || flag2 > 0 || flag3 > 0)
                {
                    System.out.println(com.lanteza.util.Base64.copyValueOf("", 113+93));
                }

                frame.format = reader.getInt(3);
                System.out.println(com.lanteza.io.FileChunk.getChars(7*49, "") + frame.format);

                boolean hasPlaneIndicationFlag = false;

                if (frame.format != 7 && frame.format != 6)
                {
                    frame.width = H263FRAMESIZES[frame.format][0];
                    frame.height = H263FRAMESIZES[frame.format][1];
                    frame.frameType = reader.getInt(1); // frametype
                    frame.unrestrictedMotionVector = reader.getInt(1); // not unrestricted mv
                    System.out.println(com.lanteza.io.FileChunk.getChars(554/158, "") + frame.unrestrictedMotionVector);

                    flag = reader.getInt(1); // not syntax arithmetic coding
                    System.out.println(com.lanteza.io.FileChunk.getChars(21+126, "") + flag);

                    flag1 = reader.getInt(1); // not advanced prediction type
                    System.out.println(com.lanteza.util.Base64.copyValueOf("", 870/210) + flag1);
                    hasAdvancedFlagsNotSet = frame.unrestrictedMotionVector > 0 || flag1 > 0;
                    System.out.println(com.lanteza.io.FileChunk.getChars(33 - -52, "") + hasAdvancedFlagsNotSet);

                    flag = reader.getInt(1); // not PB frame
                    System.out.println(com.lanteza.io.FileChunk.getChars(1289/242, "") + flag);

                    frame.qscale = reader.getInt(5);
                    System.out.println(com.lanteza.util.Base64.copyValueOf("", 60 - -17) + frame.qscale);

                    flag = reader.getInt(1); // no extra flags
                    System.out.println(com.lanteza.util.Base64.copyValueOf("", 63 - -44) + flag);
                }
                else
                {
                    // Only a ufep of 1 reads the optional-feature block. That block replaces
                    // frame.format with its own 3-bit value and sets the ztime_base and scaletype
                    // switches used below; other ufep values keep both switches at 0.
                    int ptypeExtended = reader.getInt(3); // ufep
                    int ztime_base = 0;
                    int scaletype = 0;
                    if (ptypeExtended == 1)
                    {
                        frame.format = reader.getInt(3); // optype
                        ztime_base = reader.getInt(1); // ztime_base
                        scaletype = reader.getInt(1); // ratio_scale
                        reader.getInt(1); // rnd_type
                        flag = reader.getInt(1); // ind_dct
                        System.out.println(com.lanteza.io.FileChunk.getChars(-4 - -51, "") + flag);

                        reader.getInt(1); // arti_dct
                        flag3 = reader.getInt(1); // ind_qmtx

                        boolean hasFlagsSetBeforeUmvPlus = scaletype > 0 || flag > 0 || flag3 > 0;

                        // check for bidirectional
                        if (reader.getInt(1) > 0)
                            hasPlaneIndicationFlag = true;

                        reader.getInt(1); // umvplus

                        reader.getInt(1); // cpm
                        reader.getInt(1); // swi
                        reader.getInt(1); // scale_bps
                        reader.getInt(1); // raii
                        reader.getInt(3); // pixelaspect
                    }

                    // On this path the frame type is a 3-bit value stored as is, unlike the 1-bit
                    // type of the short path.
                    frame.frameType = reader.getInt(3); // MPEG frametype

                    reader.skip(2); // pquant
                    reader.getInt(1); // gzi
                    reader.skip(4);
                    // The size and clock are read whenever ufep is nonzero, even when the feature
                    // block was skipped. In that case format and ztime_base keep their earlier
                    // values.
                    if (ptypeExtended > 0)
                    {
                        if (frame.format == 6) // mpeg aspectratio 
                        {
                            frame.aspect_ratio_info = reader.getInt(4);
                            // Width is stored as (value + 1) * 4 and height as value * 4, so the
                            // values 87 and 72 give 352 by 288.
                            frame.width = (reader.getInt(9) + 1) << 2;
                            reader.skip(1);

                            frame.height = reader.getInt(9) << 2;
                            // Aspect code 15 carries an explicit 8-bit numerator and denominator;
                            // other codes are looked up in PIXELASPECT.
                            if (frame.aspect_ratio_info == 0x0f) // aspect
                            {
                                frame.aspect_ratio_num = reader.getInt(8);
                                frame.aspect_ratio_den = reader.getInt(8);
                            }
                            else
                            {
                                frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
                                frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
                            }

                        }
                        else
                        {
                            // Non-custom formats use the table size and a fixed 12:11 pixel
                            // aspect.
                            frame.width = H263FRAMESIZES[frame.format][0];
                            frame.height = H263FRAMESIZES[frame.format][1];
                            frame.aspect_ratio_num = 12;
                            frame.aspect_ratio_den = 11;
                        }

                        // With ztime_base the clock is 1800000 over (1000 + one bit) times a 7-bit
                        // divisor; Java evaluates the two reads left to right, so the single bit
                        // is read first. A bit of 1 and a divisor of 30 give 30030/1800000;
                        // without ztime_base the clock is fixed at 1001/30000.
                        if (ztime_base > 0)
                        {
                            frame.time_base_den = 1800000;
                            frame.time_base_num = (1000 + reader.getInt(1)) * reader.getInt(7);
                        }
                        else
                        {
                            frame.time_base_den = 30000;
                            frame.time_base_num = 1001;
                        }
                    }

                    // ztime_base adds two more bits after the clock fields, and they are skipped
                    // here.
                    if (ztime_base > 0)
                        reader.skip(2);

                    if (ptypeExtended > 0)
                    {
                        if (scaletype > 0 && reader.getInt(1) > 0)
                            reader.skip(1);

                        if (hasPlaneIndicationFlag)
                            reader.skip(2);
                    }

                    frame.qscale = reader.getInt(5);
                }

                System.out.println(com.lanteza.io.FileChunk.getChars(59+38, "") + frame.frameType);

                if (frame.frameType == 0)
                    System.out.println(com.lanteza.io.FileChunk.getChars(33*11, ""));

                // Counts 16x16 macroblocks with partial ones rounded up, so 176x144 gives 11 * 9 =
                // 99.
                int blocks = ((frame.width + 15) / 16) * ((frame.height + 15) / 16);

                // flip EI/EP bits
                while ((flag = reader.getInt(1)) != 0)
                {
                    System.out.println(com.lanteza.util.Base64.copyValueOf("", 124+107));
                    // Each set flag bit is followed by an 8-bit byte, skipped here; the loop ends
                    // at the first zero bit.
                    reader.skip(8);
                }

                // look for a macroblock address
                if (hasPlaneIndicationFlag)
                {
                    reader.skip(1); // code 1

                    int log2 = 0;
                    while (log2 < 6)
                    {
                        if ((blocks - 1) > MBAMAX[log2])
                            log2++;
                        else
                            break;
                    }

                    // Reads and discards the address, whose width comes from MBAMAXLEN at the
                    // index found; the loop stops log2 at 6 at most.
                    reader.getInt(MBAMAXLEN[log2]); // log2 number of blocks
                    reader.skip(1); // code 1
                }
            }
            catch (Exception e)
            {
            }

            return frame;
	}

}
