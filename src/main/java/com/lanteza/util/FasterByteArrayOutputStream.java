/*
 * Collects written bytes as a list of blocks: arrays it allocates and fills by copying, or caller
 * arrays kept by reference. It gives them back joined, as one buffer, or as a list of per-block
 * buffers. The three lists run in parallel, so entry i gives a block's array, its start and its
 * used length.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int blockSize = 1024;
	private List<byte[]> blocks = new ArrayList<byte[]>();
	private List<Integer> offsets = new ArrayList<Integer>();
	private List<Integer> lengths = new ArrayList<Integer>();
	/**
	 * The owned array being filled, which is always the last block; null when there are no blocks
	 * or the last one is a caller's array.
	 */
	private byte[] current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			int last = blocks.size() - 1;
			// A new owned block starts when there is none or the last is full; a by-reference
			// write sets current to null, so copied bytes never land in a caller's array.
			if (current == null || lengths.get(last) >= current.length)
			{
				// Math.max stops a block size of 0 from looping forever; writing 1500 bytes with
				// 1024-byte blocks gives blocks of 1024 and 476.
				current = new byte[Math.max(blockSize, 1)];
				addBlock(current, 0, 0);
				last++;
			}
			int used = lengths.get(last);
			int count = Math.min(len, current.length - used);
			System.arraycopy(b, off, current, used, count);
			lengths.set(last, used + count);
			size += count;
			off += count;
			len -= count;
		}
	}

	// byReference: the caller leaves b unchanged, so it is kept as a block of its own without a copy
	public void write(byte[] b, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		addBlock(b, off, len);
		current = null;
		size += len;
	}

	private void addBlock(byte[] b, int off, int len)
	{
		blocks.add(b);
		offsets.add(off);
		lengths.add(len);
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			System.arraycopy(blocks.get(i), offsets.get(i), data, pos, lengths.get(i));
			pos += lengths.get(i);
		}
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		for (int i = 0; i < blocks.size(); i++)
		{
			if (lengths.get(i) > 0)
				buffers.add(ByteBuffer.wrap(blocks.get(i), offsets.get(i), lengths.get(i)));
		}
		return buffers;
	}

	public void reset()
	{
		blocks.clear();
		offsets.clear();
		lengths.clear();
		current = null;
		size = 0;
	}

	// encrypts the content in place; skipHeaderByte leaves the leading RTMPT header byte plain
	public void encrypt(IRTMPEncrypt encrypt, boolean skipHeaderByte)
	{
		int skip = skipHeaderByte ? 1 : 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			int off = offsets.get(i);
			int len = lengths.get(i);
			// Every block except current, full owned blocks included, is replaced by a copy, so
			// caller arrays stay unchanged.
			if (current != blocks.get(i))
			{
				// a block held by reference is the caller's: encrypt a copy
				byte[] copy = new byte[len];
				System.arraycopy(blocks.get(i), off, copy, 0, len);
				blocks.set(i, copy);
				offsets.set(i, 0);
				off = 0;
			}
			// skip is used up across blocks: a 1-byte first block stays wholly plain, and the next
			// block is encrypted in full.
			int n = Math.min(skip, len);
			skip -= n;
			if (len - n > 0)
				encrypt.encrypt(blocks.get(i), off + n, len - n);
		}
	}
}
