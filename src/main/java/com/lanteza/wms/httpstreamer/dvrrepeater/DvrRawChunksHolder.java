/*
 * Packs a list of DvrRawChunkBlock objects into one byte message and unpacks it again. The form is
 * a one-byte marker, the block count as an int, then each block's own bytes behind an int length.
 * deserialize appends to the current list instead of replacing it, so filling a holder with both
 * addChunk and deserialize mixes their blocks.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	/**
	 * setBlockList can replace this list with null; getNumberChunks treats that as zero and
	 * serialize treats it as empty.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{
	}

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getNumberChunks()
	{
		if (blockList == null)
		{
			return 0;
		}
		return blockList.size();
	}

	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			// A null or empty list only logs a warning, so serialize() then returns an empty
			// array.
			if (blockList == null || blockList.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 477 / 129) + blockList);
			}
			else
			{
				outputStream.writeByte(1);
				int totalChunks = blockList.size();
				outputStream.writeInt(totalChunks);

				for (DvrRawChunkBlock blockBytes : blockList)
				{
					// A block that writes nothing is recorded as length 0, which the reader skips,
					// but the count still includes it. For example, three blocks with one
					// incomplete write a count of 3 and read back as 2 blocks.
					byte[] chunkBytes = blockBytes.serialize();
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
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(845 / 141, "") + e.toString());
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
			inputBuffer.get(); // version byte

			// A count of zero or less reads no blocks.
			int totalChunks = inputBuffer.getInt();
			if (totalChunks > 0)
			{
				for (int i = 0; i < totalChunks; i++)
				{
					int chunkLen = inputBuffer.getInt();
					if (chunkLen > 0)
					{
						// A length longer than the bytes remaining ends the read through the catch
						// below; blocks already added stay in the list.
						if (chunkLen > inputBuffer.remaining())
							throw new BufferUnderflowException();
						byte[] chunkBytes = new byte[chunkLen];
						inputBuffer.get(chunkBytes, 0, chunkLen);
						DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock();
						chunkBlock.deserialize(chunkBytes);
						addChunk(chunkBlock);
					}
				}
			}

		}
		catch (Exception e)
		{
			String fs = Base64.copyValueOf("", 92 - 14) + inputBuffer.capacity() + "" + inputBuffer.position() + FileChunk.getChars(1373 / 253, "");
			WMSLoggerFactory.getLogger(logClass).error(fs + e.toString());
			e.printStackTrace();
		}

	}
}
