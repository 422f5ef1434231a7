/*
 * Writes onMetaData as a custom uuid atom inside a Smooth Streaming fragment, and computes the
 * size such an atom takes. The atom holds a header, the identifying GUID, a one-byte option count
 * with three zero option bytes, a 4-byte length and the packet data. getFragmentSize and
 * writeAtomUUIDMetadataInfo must agree on this layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter
{
	public final static String METADATA_INFO_GUID = "";
	/**
	 * GUID bytes are decoded once from a hex string and copied into every atom.
	 */
	public final static byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(266 / 63, ""));
	

	/**
	 * The fixed part is 8 + 32 = 40 bytes. A packet with 100 data bytes gives 140, and a null
	 * packet or null data gives 40.
	 */
	public static int getFragmentSize(AMFPacket packet)
	{
		int atomsSize = 0;

		atomsSize += 8; // header (size dword and type text)

		atomsSize += 32;

		if (packet != null && packet.getData()!=null)
			atomsSize += packet.getData().length;

		return atomsSize;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] byteBuffer, int bufferOffset, SmoothStreamingFragmentWriterContext ctx, AMFPacket packet)
	{
		// startAtom returns the offset just past the atom header. That start is later handed to
		// stopAtom together with the end offset.
		int atomStart = startAtom(byteBuffer, bufferOffset, ctx); // header (size dword and type text)

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, byteBuffer, atomStart, METADATA_INFO_GUID_BYTES.length); // uuid
		bufferOffset = atomStart + METADATA_INFO_GUID_BYTES.length; // uuid length

		// One byte gives the option count, and three zero bytes follow as the option values.
		byteBuffer[bufferOffset++] = 0x01; // mWriteOptionsLength = 1
		BufferUtils.intToByteArray(0, byteBuffer, bufferOffset, 3);
		bufferOffset += 3; // mWriteOptions (hardcoded)
		
		int length = 0;
		byte data[] = null;
		if (packet != null)
		{
			data = packet.getData();
			if (data != null)
				length = data.length;
		}

		// The 4-byte length is always written, even when it is 0, so the atom size equals the
		// fixed part plus the data length.
		BufferUtils.intToByteArray(length, byteBuffer, bufferOffset, 4);
		bufferOffset += 4; // mMetaDataLength
		
		if (length>0 && data != null)
		{
			System.arraycopy(data, 0, byteBuffer, bufferOffset, length);
			bufferOffset += length; // metadata
		}
		
		stopAtom(byteBuffer, bufferOffset, ctx, FileChunk.getChars(27 + 14, ""), atomStart);

		// The returned offset is just past the atom, so the caller can keep writing.
		return bufferOffset;
	}
}
