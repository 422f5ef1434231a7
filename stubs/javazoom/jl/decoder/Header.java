// Stand-in for jlayer's Header with the members this server's MP3 readers and the buffered decoder stand-ins use:
// the four header bytes of one MPEG audio frame (layer I/II/III, MPEG-1/2/2.5) and what follows from them (layer,
// channel mode, sample rate, bitrate, samples per frame, frame length), the Xing/VBRI tag of a VBR file, and the
// version, sample rate and bitrate tables.
package javazoom.jl.decoder;

public final class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	// samples per second, [version][sample rate index]
	public static final int[][] frequencies = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// bits per second, [version][layer - 1][bitrate index]
	public static final int[][][] bitrates = {
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000}},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000}},
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000}}};

	private int header = 0;
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	// takes word as this frame's header when it is a valid one whose bits under mask equal sync
	boolean set(int word, int mask, int sync)
	{
		if ((word & mask) != sync || (word & 0xFFE00000) != 0xFFE00000)
			return false;
		if (((word >>> 19) & 0x03) == 1 || ((word >>> 17) & 0x03) == 0 || ((word >>> 12) & 0x0F) == 0x0F || ((word >>> 10) & 0x03) == 3)
			return false;
		header = word;
		return true;
	}

	int version()
	{
		int bits = (header >>> 19) & 0x03;
		return bits == 3 ? MPEG1 : (bits == 2 ? MPEG2_LSF : MPEG25_LSF);
	}

	public int layer()
	{
		return 4 - ((header >>> 17) & 0x03);
	}

	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int mode()
	{
		return (header >>> 6) & 0x03;
	}

	public int frequency()
	{
		return frequencies[version()][(header >>> 10) & 0x03];
	}

	public int samples_per_frame()
	{
		if (layer() == 1)
			return 384;
		if (layer() == 3 && version() != MPEG1)
			return 576;
		return 1152;
	}

	private int frameBitrate()
	{
		return bitrates[version()][layer() - 1][(header >>> 12) & 0x0F];
	}

	// bits per second: the average of the whole stream when a VBR tag gives it, else this frame's
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)(8L * vbrBytes * frequency() / ((long)vbrFrames * samples_per_frame()));
		return frameBitrate();
	}

	// bytes of this frame, its four header bytes included; 0 in free format
	int frameLength()
	{
		int padding = (header >>> 9) & 0x01;
		if (layer() == 1)
			return (12 * frameBitrate() / frequency() + padding) * 4;
		return samples_per_frame() / 8 * frameBitrate() / frequency() + padding;
	}

	public boolean vbr()
	{
		return vbr;
	}

	// the frame count of the VBR tag, else how many frames of this one's bitrate streamSize bytes hold
	public int max_number_of_frames(int streamSize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		long bytesPerFrameTimesFrequency = (long)samples_per_frame() / 8 * frameBitrate();
		if (bytesPerFrameTimesFrequency <= 0)
			return 0;
		return (int)Math.round((double)streamSize * frequency() / bytesPerFrameTimesFrequency);
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(header >>> 24);
		syncHeader[1] = (byte)(header >>> 16);
		syncHeader[2] = (byte)(header >>> 8);
		syncHeader[3] = (byte)header;
	}

	// reads a Xing or VBRI tag from the frame's bytes after its header
	void readVBR(byte[] frame, int length)
	{
		vbr = false;
		vbrFrames = 0;
		vbrBytes = 0;
		int xing = (version() == MPEG1 ? (mode() == 3 ? 17 : 32) : (mode() == 3 ? 9 : 17)) + (((header >>> 16) & 0x01) == 0 ? 2 : 0);
		if (xing + 16 <= length && frame[xing] == 'X' && frame[xing + 1] == 'i' && frame[xing + 2] == 'n' && frame[xing + 3] == 'g')
		{
			vbr = true;
			int flags = readInt(frame, xing + 4);
			int pos = xing + 8;
			if ((flags & 0x01) != 0)
			{
				vbrFrames = readInt(frame, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0)
				vbrBytes = readInt(frame, pos);
		}
		else if (32 + 18 <= length && frame[32] == 'V' && frame[33] == 'B' && frame[34] == 'R' && frame[35] == 'I')
		{
			vbr = true;
			vbrBytes = readInt(frame, 32 + 10);
			vbrFrames = readInt(frame, 32 + 14);
		}
	}

	private static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}
}
