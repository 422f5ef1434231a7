package com.lanteza.wms.mediareader.mp3;

/**
 * Per playlist item data of the MP3 reader; the reader declares a field of it and keeps nothing in it.
 */
public class MediaReaderMP3NodeData
{
}
