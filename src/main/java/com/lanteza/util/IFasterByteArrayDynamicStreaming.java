/*
 * Declares access to two lists of MINA byte buffers, named before blocks and after blocks.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
