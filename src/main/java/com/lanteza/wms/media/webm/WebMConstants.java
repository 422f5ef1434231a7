/*
 * Holds fixed values for handling WebM data in the EBML and Matroska layout: header numbers, track
 * type codes, crop indexes, and the numeric IDs of EBML and Matroska elements. Every member is
 * static, so callers use the class without creating an instance. One lookup, idToName, turns an
 * element ID into a display name. It searches ALLIDS and reads the entry at the same index in
 * ALLNAMES, so those two arrays must stay in matching order. ALLNAMES is filled once, when the
 * class is first initialized.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every field is public static final. The int, long and literal String fields are compile-time
 * constants, which Java copies into calling classes when they compile, so changing one here means
 * recompiling its callers too. The arrays are not compile-time constants and are always read
 * through this class.
 */
public class WebMConstants
{
    public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2; 
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 − 1, which sets all 56 value bits of an eight-byte EBML size field; in EBML that
	 * all-ones pattern marks a size as unknown.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;

    /**
     * Track type codes held as ints, unlike the long element IDs below. The values 1, 2, 3, 0x10,
     * 0x11, 0x12 and 0x20 match the codes the Matroska TrackType element uses.
     */
    public static final int TRACKTYPE_UNKNOWN = 0x00;
    public static final int TRACKTYPE_VIDEO = 0x01;
    public static final int TRACKTYPE_AUDIO = 0x02;
    public static final int TRACKTYPE_COMPLEX = 0x03;
    public static final int TRACKTYPE_LOGO = 0x10;
    public static final int TRACKTYPE_SUBTITLE = 0x11;
    public static final int TRACKTYPE_BUTTONS = 0x12;
    public static final int TRACKTYPE_CONTROL = 0x20;
    
    public static final String CODECID_VIDEO_VP8 = "";
    public static final String CODECID_AUDIO_VORBIS = "";

    public static final String TRACKNAME_VIDEO = "";
    public static final String TRACKNAME_AUDIO = "";
    
    /**
     * Indexes 0 to 3 into a four-slot crop array, with PIXELCROP_TOTAL as its length. The order
     * bottom, top, left, right matches the order of the VIDEOPIXELCROPB, T, L and R IDs further
     * down.
     */
    public static final int PIXELCROP_BOTTOM = 0;
    public static final int PIXELCROP_TOP = 1;
    public static final int PIXELCROP_LEFT = 2;
    public static final int PIXELCROP_RIGHT = 3;
    public static final int PIXELCROP_TOTAL = 4;
    

    public static final long LENGTH_DESCRIPTOR[] = {};
    public static final long VALUE_MASK[] = {};

    public static final long EBML_VERSION = 1; 
    /**
     * EBML element IDs keep their length marker bits, so the leading bits of the first byte give
     * the byte count. For example, 0x1A is 0001 1010, whose first set bit is the fourth, which
     * means a four-byte ID; 0x42 in 0x4286 is 0100 0010, which means a two-byte ID.
     */
    public static final long EBML_ID_HEADER = 0x1A45DFA3;
    public static final long EBML_ID_EBMLVERSION = 0x4286;
    public static final long EBML_ID_EBMLREADVERSION = 0x42F7;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3;
    public static final long EBML_ID_DOCTYPE = 0x4282;
    public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
    public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;

    /**
     * Void and CRC-32 are EBML global elements, allowed inside any master element. Both are one
     * byte long, because 0xEC (1110 1100) and 0xBF both have their top bit set.
     */
    public static final long EBML_ID_VOID = 0xEC;
    public static final long EBML_ID_CRC32 = 0xBF;

    /**
     * Top-level Matroska element IDs, all four bytes long. Each begins with a byte from 0x10 to
     * 0x1F, bit pattern 0001 xxxx, such as 0x18 for the segment.
     */
    public static final long MATROSKA_ID_SEGMENT = 0x18538067;
    public static final long MATROSKA_ID_INFO = 0x1549A966;
    public static final long MATROSKA_ID_TRACKS = 0x1654AE6B;
    public static final long MATROSKA_ID_CUES = 0x1C53BB6B;
    public static final long MATROSKA_ID_TAGS = 0x1254C367;
    public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74;
    public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469;
    public static final long MATROSKA_ID_CLUSTER = 0x1F43B675;
    public static final long MATROSKA_ID_CHAPTERS = 0x1043A770;

    /**
     * 0x2AD7B1 is a three-byte ID, because 0x2A is 0010 1010 and its first set bit is the third
     * from the top; the other info IDs here start with 01 and are two bytes.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1;
    public static final long MATROSKA_ID_DURATION = 0x4489;
    public static final long MATROSKA_ID_TITLE = 0x7BA9;
    public static final long MATROSKA_ID_WRITINGAPP = 0x5741;
    public static final long MATROSKA_ID_MUXINGAPP = 0x4D80;
    public static final long MATROSKA_ID_DATEUTC = 0x4461;
    public static final long MATROSKA_ID_SEGMENTUID = 0x73A4;

    /**
     * Track entry children mix lengths. The one-byte IDs such as 0xAE or 0xD7 have their top bit
     * set, 0x73C5 and 0x63A2 are two bytes, and 0x258688, 0x3B4040 and 0x26B240 start with 001 and
     * are three bytes.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 0xAE;
    public static final long MATROSKA_ID_TRACKNUMBER = 0xD7;
    public static final long MATROSKA_ID_TRACKUID = 0x73C5;
    public static final long MATROSKA_ID_TRACKTYPE = 0x83;
    public static final long MATROSKA_ID_TRACKAUDIO = 0xE1;
    public static final long MATROSKA_ID_TRACKVIDEO = 0xE0;
    public static final long MATROSKA_ID_CODECID = 0x86;
    public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2;
    public static final long MATROSKA_ID_CODECNAME = 0x258688;
    public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240;
    public static final long MATROSKA_ID_CODECDECODEALL = 0xAA;

    public static final long MATROSKA_ID_TRACKNAME = 0x536E;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59C;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AA;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9C;
    public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314F;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EE;

    /**
     * Frame rate (0x2383E3) and colour space (0x2EB524) are three-byte IDs; the other video IDs
     * are one or two bytes. Matching must therefore compare the whole value, not just a leading
     * byte.
     */
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BA;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AA;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BB;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CC;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DD;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524;

    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9F;

    public static final long MATROSKA_ID_ENCODINGORDER = 0x5031;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032;
    public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;

    public static final long MATROSKA_ID_POINTENTRY = 0xBB;
    public static final long MATROSKA_ID_CUETIME = 0xB3;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7;
    public static final long MATROSKA_ID_CUETRACK = 0xF7;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378;

    /**
     * Tag IDs are all two bytes: each leading byte lies from 0x40 to 0x7F, bit pattern 01xx xxxx.
     */
    public static final long MATROSKA_ID_TAG = 0x7373;
    public static final long MATROSKA_ID_SIMPLETAG = 0x67C8;
    public static final long MATROSKA_ID_TAGNAME = 0x45A3;
    public static final long MATROSKA_ID_TAGSTRING = 0x4487;
    public static final long MATROSKA_ID_TAGLANG = 0x447A;
    public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4;
    public static final long MATROSKA_ID_TAGTARGETS = 0x63C0;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CA;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6;

    public static final long MATROSKA_ID_SEEKENTRY = 0x4DBB;
    public static final long MATROSKA_ID_SEEKID = 0x53AB;
    public static final long MATROSKA_ID_SEEKPOSITION = 0x53AC;

    public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xAB;
    public static final long MATROSKA_ID_BLOCKGROUP = 0xA0;
    public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3;
    public static final long MATROSKA_ID_BLOCK = 0xA1;
    public static final long MATROSKA_ID_BLOCKDURATION = 0x9B;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFB;

    public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7;
    public static final long MATROSKA_ID_FILEDESC = 0x467E;
    public static final long MATROSKA_ID_FILENAME = 0x466E;
    public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;
    public static final long MATROSKA_ID_FILEDATA = 0x465C;
    public static final long MATROSKA_ID_FILEUID = 0x46AE;

    /**
     * Chapter and edition IDs mix one-byte values such as 0xB6 and 0x91 with two-byte values such
     * as 0x45B9 and 0x73C4.
     */
    public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9;
    public static final long MATROSKA_ID_CHAPTERATOM = 0xB6;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
    public static final long MATROSKA_ID_CHAPSTRING = 0x85;
    public static final long MATROSKA_ID_CHAPLANG = 0x437C;
    public static final long MATROSKA_ID_EDITIONUID = 0x45BC;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DB;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DD;
    public static final long MATROSKA_ID_CHAPTERUID = 0x73C4;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3;
    
    /**
     * idToName pairs position i here with position i in ALLNAMES, so adding an ID means adding its
     * name at the same index.
     */
    public static final long ALLIDS[] = {}; 
    /**
     * Built once, in array order, while the class initializes. Since this is a static field
     * initializer, an exception from any of these calls makes the class fail with
     * ExceptionInInitializerError, and later uses then get NoClassDefFoundError. The field is
     * final but the array slots are not, so any caller can overwrite an entry.
     */
    public static final String[] ALLNAMES = 
    {
        Base64.copyValueOf("", -20 - 8),
        FileChunk.getChars(572 / 165, ""),
        Base64.copyValueOf("", 47 * 35),
        FileChunk.getChars(15 * 7, ""),
        FileChunk.getChars(11 + 101, ""),
        Base64.copyValueOf("", 31 - 23),
        Base64.copyValueOf("", 208 / 35),
        Base64.copyValueOf("", 9 * 15),
        FileChunk.getChars(-17 - -23, ""),
        FileChunk.getChars(726 / 106, ""),
        FileChunk.getChars(122 - 61, ""),
        FileChunk.getChars(7 - 50, ""),
        FileChunk.getChars(47 * 35, ""),
        Base64.copyValueOf("", 102 - 86),
        Base64.copyValueOf("", 1462 / 241),
        Base64.copyValueOf("", 31 * 27),
        FileChunk.getChars(55 - -63, ""),
        FileChunk.getChars(45 - -60, ""),
        Base64.copyValueOf("", 9 * 33),
        FileChunk.getChars(-40 - -32, ""),
        FileChunk.getChars(18 + 27, ""),
        FileChunk.getChars(41 - 24, ""),
        Base64.copyValueOf("", 641 / 109),
        FileChunk.getChars(19 * 3, ""),
        FileChunk.getChars(59 * 49, ""),
        FileChunk.getChars(-11 - -58, ""),
        FileChunk.getChars(-3 + 82, ""),
        Base64.copyValueOf("", -23 - 20),
        FileChunk.getChars(-7 - -59, ""),
        FileChunk.getChars(61 + 65, ""),
        FileChunk.getChars(501 / 134, ""),
        Base64.copyValueOf("", 7 + 126),
        Base64.copyValueOf("", 45 * 13),
        FileChunk.getChars(49 - -63, ""),
        Base64.copyValueOf("", 41 * 23),
        FileChunk.getChars(53 * 29, ""),
        Base64.copyValueOf("", 1548 / 224),
        Base64.copyValueOf("", 272 / 40),
        FileChunk.getChars(13 * 9, ""),
        Base64.copyValueOf("", 18 - 56),
        Base64.copyValueOf("", 52 - -26),
        Base64.copyValueOf("", 25 + 62),
        FileChunk.getChars(443 / 101, ""),
        Base64.copyValueOf("", 15 * 17),
        FileChunk.getChars(13 * 45, ""),
        Base64.copyValueOf("", 37 * 61),
        Base64.copyValueOf("", 60 + 39),
        Base64.copyValueOf("", 991 / 212),
        Base64.copyValueOf("", 538 / 172),
        Base64.copyValueOf("", 552 / 108),
        FileChunk.getChars(1240 / 228, ""),
        FileChunk.getChars(-5 - -32, ""),
        FileChunk.getChars(17 * 31, ""),
        Base64.copyValueOf("", 59 * 59),
        FileChunk.getChars(102 + 62, ""),
        FileChunk.getChars(-39 - -44, ""),
        Base64.copyValueOf("", 826 / 206),
        FileChunk.getChars(-65 - -13, ""),
        Base64.copyValueOf("", 13 + 114),
        Base64.copyValueOf("", 81 + 123),
        FileChunk.getChars(-53 - 2, ""),
        Base64.copyValueOf("", 7 * 33),
        FileChunk.getChars(30 + 43, ""),
        FileChunk.getChars(-50 - 42, ""),
        FileChunk.getChars(-61 - 26, ""),
        FileChunk.getChars(7 * 55, ""),
        Base64.copyValueOf("", 17 * 29),
        FileChunk.getChars(-9 - 45, ""),
        FileChunk.getChars(61 * 23, ""),
        Base64.copyValueOf("", 35 * 21),
        FileChunk.getChars(35 * 33, ""),
        FileChunk.getChars(30 + 74, ""),
        FileChunk.getChars(25 * 47, ""),
        FileChunk.getChars(1177 / 183, ""),
        FileChunk.getChars(1246 / 210, ""),
        Base64.copyValueOf("", 5 * 43),
        FileChunk.getChars(-60 - 33, ""),
        Base64.copyValueOf("", -6 - -51),
        Base64.copyValueOf("", -15 - 34),
        Base64.copyValueOf("", 330 / 53),
        Base64.copyValueOf("", 22 - -8),
        Base64.copyValueOf("", 3 + 64),
        Base64.copyValueOf("", 43 * 27),
        Base64.copyValueOf("", 41 * 15),
        FileChunk.getChars(113 / 31, ""),
        FileChunk.getChars(49 * 59, ""),
        Base64.copyValueOf("", 67 + 29),
        Base64.copyValueOf("", 6 - -12),
        Base64.copyValueOf("", 220 / 70),
        Base64.copyValueOf("", -37 - -12),
        Base64.copyValueOf("", 38 + 53),
        FileChunk.getChars(26 - 23, ""),
        Base64.copyValueOf("", 37 * 51),
        Base64.copyValueOf("", 964 / 234),
        FileChunk.getChars(-15 - -33, ""),
        Base64.copyValueOf("", 10 - 56),
        FileChunk.getChars(18 + 75, ""),
        FileChunk.getChars(19 * 35, ""),
        Base64.copyValueOf("", 37 + 1),
        FileChunk.getChars(1139 / 224, ""),
        Base64.copyValueOf("", 147 / 32),
        Base64.copyValueOf("", 43 * 51),
        FileChunk.getChars(25 - 48, ""),
        FileChunk.getChars(25 * 53, ""),
        Base64.copyValueOf("", 7 * 43),
        FileChunk.getChars(21 * 55, ""),
        FileChunk.getChars(127 - 25, ""),
        FileChunk.getChars(122 - 107, ""),
        Base64.copyValueOf("", 96 + 96),
        FileChunk.getChars(-27 - 44, ""),
        FileChunk.getChars(677 / 155, ""),
        Base64.copyValueOf("", 59 * 5),
        FileChunk.getChars(3 * 5, ""),
        Base64.copyValueOf("", 1103 / 180),
        Base64.copyValueOf("", 112 - 42),
        Base64.copyValueOf("", 5 * 59),
        FileChunk.getChars(605 / 133, ""),
        Base64.copyValueOf("", 118 - 20),
        Base64.copyValueOf("", 763 / 146),
        Base64.copyValueOf("", 42 + 20),
        FileChunk.getChars(49 * 59, ""),
        Base64.copyValueOf("", -55 - 17),
        FileChunk.getChars(1461 / 227, ""),
        Base64.copyValueOf("", 112 + 19),
        FileChunk.getChars(991 / 178, "")
    };
    
    /**
     * Finds the name by a linear scan of ALLIDS, one comparison per entry until a match. If an ID
     * appears twice, the first position wins. A fallback string is returned when the index found
     * falls outside ALLNAMES.
     */
    public static String idToName(long id)
    {
    	// Fallback kept when no entry is read from ALLNAMES. It comes from a fresh call on every
    	// invocation, not from a cached field.
    	String name = Base64.copyValueOf("", -22 - -61);
    	
    	// i is shared by both arrays: it is the position found in ALLIDS and the position read in
    	// ALLNAMES.
    	int i = 0;
    	// Stops at the first index holding id; on a miss i ends equal to ALLIDS.length.
    	while (i < ALLIDS.length && (ALLIDS[i] != id))
    		i++;
    	
    	// The bound is checked against ALLNAMES, not ALLIDS. A miss therefore keeps the fallback
    	// only when ALLNAMES is no longer than ALLIDS; otherwise the miss index is itself a valid
    	// ALLNAMES slot and that entry is returned. Example: with 3 IDs and 5 names, an unknown ID
    	// leaves i = 3, and the method returns ALLNAMES[3].
    	if (i < ALLNAMES.length)
    		name = ALLNAMES[i];
		
		return name;
    }
}
