/*
 * A callback that turns size bytes, starting at offset, of a data track sample into AMF bytes for
 * the given track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the bytes of a data track sample into the AMF data of a data packet.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trakAtom, byte[] srcData, int offset, int size);
}
