// Stand-in: MPEG audio frame-header parsing (sync, version, layer, bitrate, sample rate, channel mode, padding, frame size,
// samples per frame), absent from jlayer; it reads the tables of the Header stand-in.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// the header word of b[0..3] when it is a valid frame header, else 0
	public static int syncHeader(byte syncMode, byte[] b, MP3HeaderData hd)
	{
		int header = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		if (((header >>> 19) & 0x03) == 1 || ((header >>> 17) & 0x03) == 0)
			return 0;
		if (((header >>> 12) & 0x0F) == 0x0F || ((header >>> 10) & 0x03) == 3)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncMode, MP3HeaderData hd)
	{
		int versionBits = (header >>> 19) & 0x03;
		hd.h_version = versionBits == 3 ? Header.MPEG1 : (versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF);
		hd.h_layer = 4 - ((header >>> 17) & 0x03);
		hd.h_bitrate_index = (header >>> 12) & 0x0F;
		hd.h_sample_frequency = (header >>> 10) & 0x03;
		hd.h_padding_bit = (header >>> 9) & 0x01;
		hd.h_mode = (header >>> 6) & 0x03;
	}

	public static int frequency(MP3HeaderData hd)
	{
		return Header.frequencies[hd.h_version][hd.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 3 && hd.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	// frame length in bytes after the four header bytes
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int bitrate = hd.bitrate_instant();
		int frequency = frequency(hd);
		int frameSize;
		if (hd.h_layer == 1)
			frameSize = (12 * bitrate / frequency + hd.h_padding_bit) * 4;
		else
			frameSize = (samples_per_frame(hd) / 8) * bitrate / frequency + hd.h_padding_bit;
		return frameSize - 4;
	}
}
