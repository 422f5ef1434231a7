/*
 * Holds one DVR chunk with its index and type, and converts it to bytes and back. The byte form is
 * a one-byte marker, then the index and type as big-endian ints, then the chunk's serialized
 * length and bytes, where a length of 0 means there is no chunk. DvrRawChunksHolder packs several
 * of these blocks into one message.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset index or type; serialize writes nothing while either one is negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;		
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			// An incomplete block only logs a warning, so its byte form comes out empty.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 7 * 3) + index + FileChunk.getChars(61 * 27, "") + type + FileChunk.getChars(55 * 7, "") + chunk);
			}
			else
			{
				outputStream.writeByte(1);
				outputStream.writeInt(index);				
				outputStream.writeInt(type);

				// The length prefix tells the reader how many chunk bytes to take; for example, a
				// 120-byte chunk gives 1 + 4 + 4 + 4 + 120 = 133 bytes in all.
				byte[] chunkBytes = chunk.serialize(false);
				if (chunkBytes != null && chunkBytes.length > 0)
				{
					outputStream.writeInt(chunkBytes.length);
					outputStream.write(chunkBytes);
				}
				else
				{
					outputStream.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1495 / 227, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(baos);
		serialize(outputStream);
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	public void deserialize(byte[] msgBytes)
	{
		deserialize(ByteBuffer.wrap(msgBytes));
	}

	public void deserialize(ByteBuffer inputBuffer)
	{	
		try
		{
			// The leading marker byte is read and skipped without being checked.
			inputBuffer.get();
			index = inputBuffer.getInt();
			type = inputBuffer.getInt();

			int chunkLen = inputBuffer.getInt();
			// With a length of 0 or less, chunk keeps its previous value, which is null for a new
			// block.
			if (chunkLen > 0)
			{
				// A length longer than the bytes remaining is treated as underflow, so the catch
				// logs capacity and position instead of reading past the end. The index and type
				// already read keep their values.
				if (chunkLen > inputBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBytes = new byte[chunkLen];
				inputBuffer.get(chunkBytes, 0, chunkLen);
				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
		}
		catch (Exception e)
		{
			String fs = FileChunk.getChars(26 - 50, "") + inputBuffer.capacity() + "" + inputBuffer.position() + Base64.copyValueOf("", -63 - 38);
			WMSLoggerFactory.getLogger(logClass).error(fs + e.toString());
			e.printStackTrace();
		}

	}
	public String toString()
	{
		return String.format(Base64.copyValueOf("", -66 - -34), index, type, chunk);
	}
}
