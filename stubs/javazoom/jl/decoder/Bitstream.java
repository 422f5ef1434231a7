// Stand-in for jlayer's Bitstream with the members this server's MP3 readers call: a reader of MPEG audio frames
// (layer I/II/III, MPEG-1/2/2.5) over an IRandomAccessReader. readFrame skips an ID3v2 tag, finds the next frame
// header from the reader's position and reads the frame's bytes after the header into frame_bytes (framesize of them);
// header_pos is where the first frame starts, tail_size the length of an ID3v1 tag at the end, rewind goes back
// to the first frame.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;

public final class Bitstream
{
	// the bits that every later frame shares with the first: sync, version, layer and sample rate
	private static final int SAME_STREAM_MASK = 0xFFFE0C00;

	private IRandomAccessReader reader = null;
	private Header header = new Header();
	private byte[] word = new byte[10];
	private int syncMask = 0xFFE00000;
	private int syncWord = 0xFFE00000;
	private long firstFramePos = -1;

	// bytes of the current frame after its four header bytes, and those bytes
	public int framesize = 0;
	public byte[] frame_bytes = new byte[0];

	/**
	 * jlayer's Bitstream is built on an InputStream; this stub reads an IRandomAccessReader and
	 * seeks in it.
	 */
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	// the next frame's header, or null at the end of the stream
	public Header readFrame()
	{
		framesize = 0;
		long pos = reader.getFilePointer();
		if (!readFully(word, 0, 4))
			return null;
		if (word[0] == 'I' && word[1] == 'D' && word[2] == '3')
		{
			if (!readFully(word, 4, 6))
				return null;
			int tagSize = ((word[6] & 0x7F) << 21) | ((word[7] & 0x7F) << 14) | ((word[8] & 0x7F) << 7) | (word[9] & 0x7F);
			pos += 10 + tagSize + ((word[5] & 0x10) != 0 ? 10 : 0);
			reader.seek(pos);
			if (!readFully(word, 0, 4))
				return null;
		}
		int value = ((word[0] & 0xFF) << 24) | ((word[1] & 0xFF) << 16) | ((word[2] & 0xFF) << 8) | (word[3] & 0xFF);
		while (!header.set(value, syncMask, syncWord))
		{
			if (!readFully(word, 0, 1))
				return null;
			value = (value << 8) | (word[0] & 0xFF);
			pos++;
		}
		if (firstFramePos < 0)
		{
			firstFramePos = pos;
			syncMask = SAME_STREAM_MASK;
			syncWord = value & SAME_STREAM_MASK;
		}
		int size = Math.max(0, header.frameLength() - 4);
		if (frame_bytes.length < size)
			frame_bytes = new byte[size];
		if (!readFully(frame_bytes, 0, size))
			return null;
		framesize = size;
		header.readVBR(frame_bytes, framesize);
		return header;
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	public void rewind()
	{
		framesize = 0;
		reader.seek(firstFramePos < 0 ? 0 : firstFramePos);
	}

	public int header_pos()
	{
		return firstFramePos < 0 ? 0 : (int)firstFramePos;
	}

	public int tail_size()
	{
		long length = reader.length();
		if (length < 128)
			return 0;
		long pos = reader.getFilePointer();
		reader.seek(length - 128);
		boolean tag = readFully(word, 0, 3) && word[0] == 'T' && word[1] == 'A' && word[2] == 'G';
		reader.seek(pos);
		return tag ? 128 : 0;
	}

	/**
	 * jlayer's close throws BitstreamException; this one passes on the reader's IOException.
	 */
	public void close() throws IOException
	{
		framesize = 0;
		reader.close();
	}

	private boolean readFully(byte[] buffer, int offset, int length)
	{
		while (length > 0)
		{
			int read = reader.read(buffer, offset, length);
			if (read <= 0)
				return false;
			offset += read;
			length -= read;
		}
		return true;
	}
}
