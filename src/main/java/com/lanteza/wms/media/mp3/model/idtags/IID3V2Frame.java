/*
 * Declares an ID3v2 frame by its map id and size, and lets it serialize itself into a byte array
 * at an offset.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();
	public int getSize();
	public int serialize(byte[] b, int offset);
}
