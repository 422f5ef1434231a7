// Stand-in: the decoded fields of one MPEG audio frame header, absent from jlayer; filled by MP3BufferedDecoder.decodeHeader.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	public int h_version = Header.MPEG1;
	public int h_layer = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;

	// bits per second of this frame
	public int bitrate_instant()
	{
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
