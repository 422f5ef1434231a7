/*
 * Declares one callback that takes a source, a start flag, a mode and data.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int mode, Object data);
}
