/*
 * An abstract OutputStream whose written bytes can be read back as one array, as one MINA buffer
 * or as a list of buffers. It can also be cleared, or handed to an encryption step that may skip a
 * header byte.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an OutputStream type: its callers hand it on where an OutputStream is expected
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void reset();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipHeaderByte);
}
