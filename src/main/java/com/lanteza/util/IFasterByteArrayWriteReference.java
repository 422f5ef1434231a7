/*
 * Declares a write of a byte array slice, with a flag named byReference.
 */
package com.lanteza.util;

import java.io.IOException;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] b, int off, int len, boolean byReference) throws IOException;
}
