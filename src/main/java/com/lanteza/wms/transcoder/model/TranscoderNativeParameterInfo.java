/*
 * Builds static lookup tables that describe native video encoder and decoder parameters, and turns
 * caller-supplied name/value maps into typed parameter values. At class initialization, each row
 * of the three encode string tables becomes a TranscoderNativeParameterHolder with a group, a
 * native type, a parsed data type, an optional array length and a numbered setting index. Each
 * holder is filed under its lowercased name in a per-group map, and those maps hang off the public
 * static paramaterMapVideoEncode by group word. A single hand-built holder fills the shared map in
 * paramaterMapVideoDecode. The lookup methods split an optional group prefix off a parameter name
 * and search group maps case-insensitively. The resolve methods feed every map entry through a
 * lookup and TranscoderNativeParameterHolder.toParamValue, and collect the typed results.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so every caller in the process shares the same tables and maps, filled
 * once when the class is first initialized.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	// 0 - name
	// 1 - type
	// 2 - native type
	// 3 - description

	public final static String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
		{ FileChunk.getChars(49 * 5, ""), FileChunk.getChars(87 + 67, ""), Base64.copyValueOf("", 43 * 7), FileChunk.getChars(101 - 31, "") },
		{ Base64.copyValueOf("", 664 / 206), Base64.copyValueOf("", 4 - -18), FileChunk.getChars(1210 / 205, ""), FileChunk.getChars(103 - 53, "") },
		{ Base64.copyValueOf("", 57 + 22), FileChunk.getChars(372 / 73, ""), Base64.copyValueOf("", 20 - 61), FileChunk.getChars(312 / 46, "") },
		{ FileChunk.getChars(27 - 8, ""), Base64.copyValueOf("", 494 / 152), FileChunk.getChars(-50 - 54, ""), Base64.copyValueOf("", 21 * 39) },
		{ Base64.copyValueOf("", 1191 / 201), Base64.copyValueOf("", -27 - 8), FileChunk.getChars(553 / 133, ""), Base64.copyValueOf("", 57 * 57) },
		{ FileChunk.getChars(374 / 89, ""), Base64.copyValueOf("", 41 * 61), Base64.copyValueOf("", -10 + 36), FileChunk.getChars(21 * 5, "") },
		{ FileChunk.getChars(41 * 5, ""), Base64.copyValueOf("", 25 * 17), FileChunk.getChars(116 / 38, ""), FileChunk.getChars(44 + 17, "") },
		{ Base64.copyValueOf("", 3 - -50), FileChunk.getChars(-51 - -1, ""), FileChunk.getChars(900 / 136, ""), FileChunk.getChars(120 / 38, "") },
		{ Base64.copyValueOf("", 23 - 17), Base64.copyValueOf("", 1454 / 208), FileChunk.getChars(45 * 13, ""), Base64.copyValueOf("", -78 + 100) },
		{ Base64.copyValueOf("", 3 * 13), Base64.copyValueOf("", 413 / 107), FileChunk.getChars(24 + 80, ""), Base64.copyValueOf("", -30 - 10) },
		{ Base64.copyValueOf("", -14 - -3), FileChunk.getChars(7 * 15, ""), FileChunk.getChars(114 - 67, ""), FileChunk.getChars(33 + 1, "") },
		{ FileChunk.getChars(58 - -26, ""), FileChunk.getChars(78 + 119, ""), Base64.copyValueOf("", 11 * 45), FileChunk.getChars(391 / 82, "") },
		{ FileChunk.getChars(456 / 79, ""), Base64.copyValueOf("", 93 - 42), FileChunk.getChars(5 * 53, ""), Base64.copyValueOf("", 19 * 17) },
		{ FileChunk.getChars(58 + 97, ""), Base64.copyValueOf("", 47 - 61), FileChunk.getChars(-38 - 30, ""), Base64.copyValueOf("", 1009 / 148) },
		{ FileChunk.getChars(784 / 146, ""), FileChunk.getChars(56 - 2, ""), Base64.copyValueOf("", 5 - -8), FileChunk.getChars(-61 - -3, "") },
		{ Base64.copyValueOf("", 88 + 68), Base64.copyValueOf("", 525 / 92), Base64.copyValueOf("", 33 * 3), FileChunk.getChars(114 + 36, "") },
		{ Base64.copyValueOf("", 37 + 92), FileChunk.getChars(792 / 119, ""), FileChunk.getChars(21 - -56, ""), FileChunk.getChars(47 + 38, "") },
		{ FileChunk.getChars(5 - 26, ""), Base64.copyValueOf("", 103 + 53), Base64.copyValueOf("", 19 - -9), Base64.copyValueOf("", 29 + 68) },
		{ Base64.copyValueOf("", 225 / 61), FileChunk.getChars(123 - 39, ""), FileChunk.getChars(98 + 83, ""), Base64.copyValueOf("", 39 + 83) },
		{ FileChunk.getChars(23 * 55, ""), Base64.copyValueOf("", 42 + 19), Base64.copyValueOf("", 65 + 18), FileChunk.getChars(16 - 33, "") },
		{ Base64.copyValueOf("", 86 - 69), Base64.copyValueOf("", 125 - 14), Base64.copyValueOf("", 45 - -36), Base64.copyValueOf("", 57 * 23) },
		{ Base64.copyValueOf("", 51 * 35), FileChunk.getChars(97 + 93, ""), FileChunk.getChars(64 + 94, ""), Base64.copyValueOf("", 7 * 3) },
		{ Base64.copyValueOf("", 33 * 55), Base64.copyValueOf("", 35 * 7), FileChunk.getChars(51 * 13, ""), FileChunk.getChars(955 / 177, "") },
		{ FileChunk.getChars(-10 - 28, ""), FileChunk.getChars(11 * 53, ""), FileChunk.getChars(149 / 35, ""), FileChunk.getChars(7 * 41, "") },
		{ FileChunk.getChars(34 + 42, ""), Base64.copyValueOf("", 7 * 37), Base64.copyValueOf("", 537 / 81), Base64.copyValueOf("", 603 / 101) },
		{ FileChunk.getChars(1059 / 185, ""), Base64.copyValueOf("", 25 * 49), FileChunk.getChars(34 + 36, ""), Base64.copyValueOf("", 858 / 206) },
		{ Base64.copyValueOf("", 35 * 23), FileChunk.getChars(33 - -45, ""), Base64.copyValueOf("", -33 - 31), Base64.copyValueOf("", 59 - -33) },
		{ Base64.copyValueOf("", 37 * 27), Base64.copyValueOf("", -16 - -7), FileChunk.getChars(43 * 45, ""), Base64.copyValueOf("", 13 * 47) },
		{ FileChunk.getChars(1107 / 228, ""), Base64.copyValueOf("", 5 + 103), Base64.copyValueOf("", 41 * 13), FileChunk.getChars(55 - 60, "") },
		{ FileChunk.getChars(80 + 70, ""), FileChunk.getChars(35 * 45, ""), FileChunk.getChars(843 / 123, ""), FileChunk.getChars(27 - -19, "") },
		{ Base64.copyValueOf("", 21 * 13), FileChunk.getChars(-42 - 35, ""), FileChunk.getChars(100 - 7, ""), Base64.copyValueOf("", 112 - 98) },
		{ FileChunk.getChars(-28 - -56, ""), Base64.copyValueOf("", 11 * 17), Base64.copyValueOf("", 1404 / 210), Base64.copyValueOf("", 78 - 53) },
		{ FileChunk.getChars(1563 / 232, ""), FileChunk.getChars(126 + 70, ""), FileChunk.getChars(860 / 186, ""), Base64.copyValueOf("", 53 + 26) },
		{ FileChunk.getChars(52 + 50, ""), FileChunk.getChars(1603 / 246, ""), FileChunk.getChars(98 - 41, ""), Base64.copyValueOf("", -49 - -59) },
		{ FileChunk.getChars(3 * 7, ""), FileChunk.getChars(946 / 252, ""), FileChunk.getChars(49 * 61, ""), Base64.copyValueOf("", 250 / 38) },
		{ Base64.copyValueOf("", 21 * 43), Base64.copyValueOf("", -65 - -3), FileChunk.getChars(39 * 31, ""), FileChunk.getChars(39 - 56, "") },
		{ Base64.copyValueOf("", -42 - -26), FileChunk.getChars(311 / 69, ""), FileChunk.getChars(447 / 96, ""), Base64.copyValueOf("", 100 - 68) },
		{ FileChunk.getChars(-16 - 55, ""), FileChunk.getChars(-63 - 20, ""), FileChunk.getChars(19 * 43, ""), FileChunk.getChars(45 * 19, "") },
		{ FileChunk.getChars(38 + 1, ""), FileChunk.getChars(61 * 9, ""), FileChunk.getChars(1109 / 209, ""), FileChunk.getChars(395 / 125, "") },
		{ Base64.copyValueOf("", 1165 / 204), FileChunk.getChars(115 + 31, ""), FileChunk.getChars(-52 - 2, ""), FileChunk.getChars(2 + 12, "") },
		{ FileChunk.getChars(127 - 65, ""), Base64.copyValueOf("", 120 - 68), FileChunk.getChars(41 * 53, ""), Base64.copyValueOf("", 486 / 105) },
		{ Base64.copyValueOf("", 43 * 51), FileChunk.getChars(10 + 89, ""), Base64.copyValueOf("", 9 - -34), FileChunk.getChars(-50 - 38, "") },
		{ FileChunk.getChars(-62 - 45, ""), Base64.copyValueOf("", 13 * 25), Base64.copyValueOf("", 1482 / 217), Base64.copyValueOf("", 43 * 13) },
		{ Base64.copyValueOf("", 24 - 48), Base64.copyValueOf("", 30 - 18), Base64.copyValueOf("", 43 * 59), FileChunk.getChars(638 / 130, "") },
		{ Base64.copyValueOf("", 596 / 111), FileChunk.getChars(649 / 131, ""), Base64.copyValueOf("", 25 * 9), Base64.copyValueOf("", -64 - -20) },
		{ FileChunk.getChars(11 - -13, ""), FileChunk.getChars(1429 / 216, ""), FileChunk.getChars(-14 - -29, ""), FileChunk.getChars(23 * 37, "") },
		{ Base64.copyValueOf("", 909 / 234), FileChunk.getChars(-20 - 41, ""), Base64.copyValueOf("", 104 - 59), Base64.copyValueOf("", 104 - 13) },
		{ FileChunk.getChars(43 - 32, ""), Base64.copyValueOf("", 55 - 24), FileChunk.getChars(25 + 53, ""), FileChunk.getChars(51 * 61, "") },
		{ FileChunk.getChars(45 * 61, ""), Base64.copyValueOf("", 80 + 28), Base64.copyValueOf("", 48 - 60), Base64.copyValueOf("", 367 / 107) },
		{ FileChunk.getChars(517 / 105, ""), Base64.copyValueOf("", 443 / 93), FileChunk.getChars(33 + 119, ""), FileChunk.getChars(13 * 11, "") },
		{ FileChunk.getChars(45 * 35, ""), Base64.copyValueOf("", 51 * 17), Base64.copyValueOf("", -36 - 13), FileChunk.getChars(6 + 16, "") },
		{ FileChunk.getChars(-9 - -14, ""), Base64.copyValueOf("", 838 / 154), FileChunk.getChars(75 - 21, ""), FileChunk.getChars(24 + 14, "") },
		{ FileChunk.getChars(601 / 158, ""), FileChunk.getChars(63 + 57, ""), Base64.copyValueOf("", 578 / 84), FileChunk.getChars(82 - 23, "") },
		{ FileChunk.getChars(48 - -28, ""), Base64.copyValueOf("", 56 + 121), FileChunk.getChars(12 - 25, ""), FileChunk.getChars(-56 - 62, "") },
		{ Base64.copyValueOf("", 780 / 219), FileChunk.getChars(15 * 53, ""), Base64.copyValueOf("", 122 + 62), FileChunk.getChars(51 - 24, "") },
		{ Base64.copyValueOf("", 555 / 86), FileChunk.getChars(69 + 41, ""), Base64.copyValueOf("", 22 + 48), Base64.copyValueOf("", 1 + 99) },
		{ FileChunk.getChars(54 - 23, ""), Base64.copyValueOf("", 532 / 102), FileChunk.getChars(2 - 1, ""), Base64.copyValueOf("", 115 - 24) },
		{ FileChunk.getChars(37 * 29, ""), Base64.copyValueOf("", -5 - -44), Base64.copyValueOf("", 30 + 21), FileChunk.getChars(-42 - -50, "") },
		{ FileChunk.getChars(107 + 114, ""), FileChunk.getChars(1002 / 199, ""), FileChunk.getChars(7 * 37, ""), FileChunk.getChars(1 - -7, "") },
		{ FileChunk.getChars(3 + 70, ""), FileChunk.getChars(1082 / 231, ""), Base64.copyValueOf("", 1206 / 206), Base64.copyValueOf("", 425 / 139) },
		{ FileChunk.getChars(1032 / 184, ""), Base64.copyValueOf("", 246 / 42), Base64.copyValueOf("", 73 - 64), Base64.copyValueOf("", 5 * 21) },
		{ Base64.copyValueOf("", 995 / 200), FileChunk.getChars(496 / 139, ""), Base64.copyValueOf("", 189 / 44), FileChunk.getChars(1087 / 224, "") },
		{ Base64.copyValueOf("", 6 - 22), Base64.copyValueOf("", 27 - 14), Base64.copyValueOf("", 29 * 45), FileChunk.getChars(396 / 64, "") },
		{ FileChunk.getChars(37 * 49, ""), Base64.copyValueOf("", 382 / 114), FileChunk.getChars(39 - 19, ""), Base64.copyValueOf("", 45 * 47) },
		{ FileChunk.getChars(1420 / 231, ""), FileChunk.getChars(-25 - 13, ""), Base64.copyValueOf("", 59 - 42), Base64.copyValueOf("", -40 - -5) },
		{ FileChunk.getChars(58 - 16, ""), Base64.copyValueOf("", -9 - -47), Base64.copyValueOf("", 955 / 169), Base64.copyValueOf("", 42 - -19) },
		{ FileChunk.getChars(62 - 34, ""), FileChunk.getChars(11 * 9, ""), Base64.copyValueOf("", 641 / 95), Base64.copyValueOf("", 5 * 49) },
		{ Base64.copyValueOf("", 25 * 45), FileChunk.getChars(61 * 15, ""), FileChunk.getChars(879 / 248, ""), FileChunk.getChars(57 * 59, "") },
		{ Base64.copyValueOf("", 44 - 11), FileChunk.getChars(17 * 55, ""), Base64.copyValueOf("", 459 / 96), Base64.copyValueOf("", 38 - -6) },
		{ FileChunk.getChars(-29 - 40, ""), Base64.copyValueOf("", 45 * 49), FileChunk.getChars(27 * 25, ""), FileChunk.getChars(20 + 55, "") },
		{ Base64.copyValueOf("", 62 + 92), Base64.copyValueOf("", 453 / 109), FileChunk.getChars(63 * 11, ""), FileChunk.getChars(19 * 39, "") },
		{ Base64.copyValueOf("", -21 - 16), Base64.copyValueOf("", 611 / 110), FileChunk.getChars(96 + 110, ""), Base64.copyValueOf("", 2 - 58) },
		{ FileChunk.getChars(714 / 128, ""), FileChunk.getChars(-8 - 47, ""), Base64.copyValueOf("", 45 - -34), FileChunk.getChars(-11 - 24, "") },
		{ FileChunk.getChars(119 + 54, ""), FileChunk.getChars(28 - -57, ""), Base64.copyValueOf("", -29 - -46), FileChunk.getChars(987 / 146, "") },
		{ Base64.copyValueOf("", 497 / 106), Base64.copyValueOf("", 63 - 33), FileChunk.getChars(-12 - -36, ""), FileChunk.getChars(1138 / 168, "") },
		{ Base64.copyValueOf("", 48 + 118), Base64.copyValueOf("", 108 + 101), FileChunk.getChars(25 * 59, ""), FileChunk.getChars(928 / 152, "") },
		{ Base64.copyValueOf("", 1132 / 174), Base64.copyValueOf("", 116 - 20), FileChunk.getChars(70 - 21, ""), FileChunk.getChars(211 / 38, "") },
		{ Base64.copyValueOf("", 42 - 5), Base64.copyValueOf("", 29 * 61), FileChunk.getChars(-17 - -16, ""), Base64.copyValueOf("", 302 / 54) },
		{ FileChunk.getChars(-40 - 14, ""), Base64.copyValueOf("", -45 - -50), FileChunk.getChars(53 * 51, ""), FileChunk.getChars(-39 - 16, "") },
		{ Base64.copyValueOf("", 804 / 126), FileChunk.getChars(948 / 142, ""), FileChunk.getChars(91 - 70, ""), FileChunk.getChars(51 * 59, "") },
		{ FileChunk.getChars(371 / 73, ""), FileChunk.getChars(15 - -16, ""), FileChunk.getChars(377 / 80, ""), FileChunk.getChars(72 + 116, "") },
		{ FileChunk.getChars(-42 - -7, ""), Base64.copyValueOf("", 515 / 114), FileChunk.getChars(28 - 32, ""), Base64.copyValueOf("", 85 + 49) },
		{ FileChunk.getChars(568 / 114, ""), FileChunk.getChars(257 / 39, ""), FileChunk.getChars(182 / 51, ""), Base64.copyValueOf("", 90 - 28) },
		{ FileChunk.getChars(-48 - 15, ""), FileChunk.getChars(531 / 107, ""), FileChunk.getChars(42 + 107, ""), Base64.copyValueOf("", 50 + 30) },
		{ FileChunk.getChars(961 / 246, ""), Base64.copyValueOf("", 33 * 11), FileChunk.getChars(77 + 46, ""), Base64.copyValueOf("", 56 - -7) },
		{ Base64.copyValueOf("", 492 / 134), Base64.copyValueOf("", -20 - 38), Base64.copyValueOf("", 44 + 64), Base64.copyValueOf("", 33 * 13) },
		{ FileChunk.getChars(49 * 63, ""), Base64.copyValueOf("", 7 * 37), Base64.copyValueOf("", 7 * 53), FileChunk.getChars(19 * 17, "") },
		{ FileChunk.getChars(125 - 115, ""), Base64.copyValueOf("", 777 / 206), FileChunk.getChars(162 / 47, ""), Base64.copyValueOf("", 441 / 106) },
		{ FileChunk.getChars(41 + 89, ""), Base64.copyValueOf("", 15 * 45), FileChunk.getChars(899 / 186, ""), FileChunk.getChars(53 * 39, "") },
		{ FileChunk.getChars(39 - 26, ""), Base64.copyValueOf("", 46 + 69), Base64.copyValueOf("", 1261 / 247), Base64.copyValueOf("", -26 - 26) },
		{ FileChunk.getChars(755 / 142, ""), Base64.copyValueOf("", 107 - 10), FileChunk.getChars(43 * 37, ""), Base64.copyValueOf("", 34 - -44) },
		{ FileChunk.getChars(27 - -9, ""), FileChunk.getChars(57 * 3, ""), Base64.copyValueOf("", 675 / 151), Base64.copyValueOf("", 1050 / 165) },
		{ FileChunk.getChars(33 * 55, ""), Base64.copyValueOf("", 8 - -61), FileChunk.getChars(53 * 19, ""), Base64.copyValueOf("", -49 - 61) },
		{ FileChunk.getChars(230 / 75, ""), Base64.copyValueOf("", -6 - 20), FileChunk.getChars(499 / 166, ""), Base64.copyValueOf("", 25 - 19) },
		{ FileChunk.getChars(1314 / 193, ""), Base64.copyValueOf("", 121 + 104), FileChunk.getChars(103 + 120, ""), Base64.copyValueOf("", -22 - -54) },
		{ Base64.copyValueOf("", 36 - -63), Base64.copyValueOf("", -65 - 9), FileChunk.getChars(72 - 35, ""), FileChunk.getChars(60 + 43, "") },
		{ FileChunk.getChars(5 * 49, ""), FileChunk.getChars(112 - 51, ""), Base64.copyValueOf("", 290 / 70), Base64.copyValueOf("", 63 * 7) },
		{ Base64.copyValueOf("", -41 - -7), Base64.copyValueOf("", 42 - 3), Base64.copyValueOf("", 15 * 13), FileChunk.getChars(153 / 40, "") },
		{ Base64.copyValueOf("", 5 * 45), Base64.copyValueOf("", 41 - -17), Base64.copyValueOf("", 45 * 9), Base64.copyValueOf("", 346 / 70) },
		{ FileChunk.getChars(-34 - 9, ""), FileChunk.getChars(-5 - 3, ""), Base64.copyValueOf("", 21 * 35), FileChunk.getChars(1159 / 195, "") },
		{ FileChunk.getChars(627 / 195, ""), FileChunk.getChars(25 * 41, ""), FileChunk.getChars(17 * 41, ""), Base64.copyValueOf("", 31 * 53) },
		{ Base64.copyValueOf("", -41 - -26), Base64.copyValueOf("", 7 - 54), FileChunk.getChars(-20 - 27, ""), FileChunk.getChars(40 - 28, "") },
		{ FileChunk.getChars(19 * 9, ""), Base64.copyValueOf("", 34 - -13), Base64.copyValueOf("", 241 / 67), Base64.copyValueOf("", 29 - -17) },
		{ Base64.copyValueOf("", -36 - -38), Base64.copyValueOf("", 49 * 31), FileChunk.getChars(-20 - -1, ""), Base64.copyValueOf("", 483 / 75) },
		{ FileChunk.getChars(31 * 11, ""), Base64.copyValueOf("", 1041 / 174), Base64.copyValueOf("", 990 / 146), Base64.copyValueOf("", 31 * 17) },
		{ FileChunk.getChars(118 + 1, ""), FileChunk.getChars(18 - 55, ""), Base64.copyValueOf("", 42 - 63), Base64.copyValueOf("", 479 / 79) },
		{ Base64.copyValueOf("", -30 + 37), FileChunk.getChars(651 / 95, ""), Base64.copyValueOf("", -40 - -11), Base64.copyValueOf("", -38 - 21) },
		{ Base64.copyValueOf("", -32 - 9), FileChunk.getChars(52 - 22, ""), Base64.copyValueOf("", 11 + 73), Base64.copyValueOf("", 25 - -2) },
		{ Base64.copyValueOf("", 394 / 123), Base64.copyValueOf("", 14 + 107), Base64.copyValueOf("", 55 - -27), Base64.copyValueOf("", 27 + 11) },
		{ Base64.copyValueOf("", 680 / 209), Base64.copyValueOf("", 95 - 34), Base64.copyValueOf("", 16 - 29), Base64.copyValueOf("", 126 + 112) },
		{ FileChunk.getChars(18 + 87, ""), Base64.copyValueOf("", 26 + 33), Base64.copyValueOf("", 1064 / 180), Base64.copyValueOf("", 43 * 3) },
		{ Base64.copyValueOf("", 39 * 29), FileChunk.getChars(-48 - 6, ""), FileChunk.getChars(1554 / 230, ""), FileChunk.getChars(29 * 55, "") },
		{ FileChunk.getChars(-12 - 1, ""), FileChunk.getChars(15 * 13, ""), FileChunk.getChars(41 * 45, ""), FileChunk.getChars(5 * 59, "") },
		{ FileChunk.getChars(39 * 39, ""), Base64.copyValueOf("", 848 / 125), FileChunk.getChars(402 / 83, ""), FileChunk.getChars(85 + 30, "") },
		{ Base64.copyValueOf("", 607 / 201), Base64.copyValueOf("", 43 * 49), FileChunk.getChars(48 + 5, ""), Base64.copyValueOf("", 18 - 7) },
		{ FileChunk.getChars(-32 - -21, ""), Base64.copyValueOf("", 1414 / 203), Base64.copyValueOf("", 35 * 57), FileChunk.getChars(19 - -25, "") },
		{ Base64.copyValueOf("", 1070 / 253), FileChunk.getChars(96 - 40, ""), FileChunk.getChars(30 + 71, ""), FileChunk.getChars(382 / 102, "") },
		{ FileChunk.getChars(34 - 45, ""), Base64.copyValueOf("", 929 / 135), FileChunk.getChars(519 / 75, ""), Base64.copyValueOf("", 9 + 116) },
		{ Base64.copyValueOf("", 150 / 35), Base64.copyValueOf("", 27 * 45), Base64.copyValueOf("", 1042 / 152), FileChunk.getChars(90 + 68, "") },
		{ FileChunk.getChars(102 / 33, ""), FileChunk.getChars(9 * 7, ""), FileChunk.getChars(60 + 51, ""), Base64.copyValueOf("", 1027 / 148) },
		{ FileChunk.getChars(58 - -8, ""), FileChunk.getChars(54 - 49, ""), Base64.copyValueOf("", 29 + 40), Base64.copyValueOf("", 29 * 55) },
		{ FileChunk.getChars(9 + 10, ""), FileChunk.getChars(67 + 62, ""), FileChunk.getChars(37 - 38, ""), Base64.copyValueOf("", -22 - 8) },
		{ Base64.copyValueOf("", 1331 / 213), Base64.copyValueOf("", 1139 / 251), FileChunk.getChars(14 - -55, ""), FileChunk.getChars(60 - 49, "") },
		{ Base64.copyValueOf("", 207 / 66), Base64.copyValueOf("", 53 * 27), Base64.copyValueOf("", 76 + 100), Base64.copyValueOf("", 505 / 167) },
		{ Base64.copyValueOf("", 8 + 71), Base64.copyValueOf("", 59 * 15), Base64.copyValueOf("", 43 - -22), FileChunk.getChars(611 / 92, "") },
		{ Base64.copyValueOf("", 335 / 57), Base64.copyValueOf("", 46 - -55), FileChunk.getChars(74 - 67, ""), FileChunk.getChars(-76 + 107, "") },
		{ Base64.copyValueOf("", 33 * 63), Base64.copyValueOf("", -24 - -44), Base64.copyValueOf("", 500 / 144), FileChunk.getChars(28 + 88, "") },
		{ FileChunk.getChars(622 / 90, ""), FileChunk.getChars(1049 / 189, ""), FileChunk.getChars(103 - 95, ""), Base64.copyValueOf("", 62 - -17) },
		{ FileChunk.getChars(39 * 7, ""), FileChunk.getChars(-47 - -57, ""), Base64.copyValueOf("", -2 - 59), Base64.copyValueOf("", 25 * 57) },
		{ FileChunk.getChars(332 / 109, ""), Base64.copyValueOf("", 126 - 38), Base64.copyValueOf("", 993 / 159), Base64.copyValueOf("", 1404 / 221) },
		{ FileChunk.getChars(53 * 27, ""), Base64.copyValueOf("", 5 * 59), Base64.copyValueOf("", 490 / 104), Base64.copyValueOf("", 7 + 44) },
		{ FileChunk.getChars(934 / 149, ""), Base64.copyValueOf("", 43 * 49), Base64.copyValueOf("", 35 * 15), FileChunk.getChars(-51 - 33, "") },
		{ Base64.copyValueOf("", 100 + 88), FileChunk.getChars(58 - 33, ""), FileChunk.getChars(570 / 176, ""), Base64.copyValueOf("", 1421 / 244) },
		{ Base64.copyValueOf("", 25 - -49), Base64.copyValueOf("", 17 - -37), FileChunk.getChars(51 - 45, ""), FileChunk.getChars(21 * 43, "") },
		{ FileChunk.getChars(43 * 17, ""), FileChunk.getChars(9 * 43, ""), FileChunk.getChars(49 - -31, ""), Base64.copyValueOf("", 88 - 27) },
		{ Base64.copyValueOf("", -11 - -31), FileChunk.getChars(-7 - 28, ""), Base64.copyValueOf("", 15 * 19), FileChunk.getChars(-52 + 77, "") },
		{ Base64.copyValueOf("", 29 * 25), FileChunk.getChars(1499 / 235, ""), Base64.copyValueOf("", -58 - -9), FileChunk.getChars(91 - 72, "") },
		{ FileChunk.getChars(509 / 159, ""), Base64.copyValueOf("", 103 + 70), Base64.copyValueOf("", 67 + 33), Base64.copyValueOf("", 9 + 32) },
		{ FileChunk.getChars(313 / 49, ""), Base64.copyValueOf("", 15 + 69), FileChunk.getChars(93 + 50, ""), FileChunk.getChars(401 / 113, "") },
		{ FileChunk.getChars(7 - -52, ""), Base64.copyValueOf("", 33 * 23), FileChunk.getChars(110 - 98, ""), FileChunk.getChars(-18 - 47, "") },
		{ Base64.copyValueOf("", 752 / 160), FileChunk.getChars(1631 / 240, ""), FileChunk.getChars(36 - -61, ""), FileChunk.getChars(581 / 92, "") }
	};

	/**
	 * Rows use the same four columns as the MainConcept table above. The static initializer files
	 * them into the QuickSync encode map with setting indices counted from 20000, so the first row
	 * gets 20000 and the fifth gets 20004.
	 */
	public final static String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
		{ Base64.copyValueOf("", 9 * 5), FileChunk.getChars(27 * 45, ""), Base64.copyValueOf("", 10 - -44), FileChunk.getChars(49 * 33, "") },
		{ FileChunk.getChars(15 + 44, ""), FileChunk.getChars(60 + 96, ""), Base64.copyValueOf("", -9 - 11), FileChunk.getChars(-18 - -57, "") },
		{ FileChunk.getChars(29 + 81, ""), FileChunk.getChars(33 * 35, ""), FileChunk.getChars(53 * 31, ""), Base64.copyValueOf("", 52 + 49) },
		{ Base64.copyValueOf("", 1374 / 247), FileChunk.getChars(53 * 63, ""), Base64.copyValueOf("", 48 - -16), FileChunk.getChars(496 / 163, "") },
		{ Base64.copyValueOf("", 39 + 101), Base64.copyValueOf("", 41 - -22), FileChunk.getChars(134 / 42, ""), Base64.copyValueOf("", -22 - -21) },
		{ Base64.copyValueOf("", 19 * 53), FileChunk.getChars(-22 - 30, ""), FileChunk.getChars(17 * 63, ""), FileChunk.getChars(73 + 115, "") },
		{ FileChunk.getChars(-61 - 58, ""), FileChunk.getChars(660 / 105, ""), FileChunk.getChars(186 / 41, ""), FileChunk.getChars(810 / 129, "") },
		{ FileChunk.getChars(48 - 40, ""), Base64.copyValueOf("", 61 * 23), Base64.copyValueOf("", 1362 / 204), FileChunk.getChars(516 / 98, "") },
		{ Base64.copyValueOf("", 3 * 57), Base64.copyValueOf("", 423 / 138), FileChunk.getChars(51 * 41, ""), Base64.copyValueOf("", 59 + 47) },
		{ Base64.copyValueOf("", 41 * 19), Base64.copyValueOf("", 22 + 51), FileChunk.getChars(1306 / 251, ""), FileChunk.getChars(1140 / 178, "") },
		{ Base64.copyValueOf("", -15 - 35), FileChunk.getChars(82 + 25, ""), FileChunk.getChars(103 + 56, ""), Base64.copyValueOf("", 363 / 115) },
		{ FileChunk.getChars(42 - 23, ""), Base64.copyValueOf("", 1 + 77), Base64.copyValueOf("", 1069 / 253), FileChunk.getChars(19 * 35, "") },
		{ Base64.copyValueOf("", 41 * 7), FileChunk.getChars(6 + 118, ""), FileChunk.getChars(-9 - 33, ""), Base64.copyValueOf("", 896 / 170) },
		{ Base64.copyValueOf("", 28 + 45), FileChunk.getChars(-54 - 44, ""), Base64.copyValueOf("", 721 / 178), FileChunk.getChars(-22 - -40, "") },
		{ Base64.copyValueOf("", 97 + 32), FileChunk.getChars(655 / 123, ""), FileChunk.getChars(108 / 32, ""), FileChunk.getChars(-65 - -12, "") },
		{ Base64.copyValueOf("", 1107 / 233), FileChunk.getChars(7 * 43, ""), Base64.copyValueOf("", 17 + 28), Base64.copyValueOf("", 908 / 141) },
		{ FileChunk.getChars(-42 - 5, ""), Base64.copyValueOf("", 944 / 192), Base64.copyValueOf("", 54 - -29), FileChunk.getChars(53 * 17, "") },
		{ FileChunk.getChars(-5 - 9, ""), FileChunk.getChars(347 / 53, ""), FileChunk.getChars(45 * 59, ""), Base64.copyValueOf("", 13 - -11) },
		{ FileChunk.getChars(37 * 15, ""), Base64.copyValueOf("", 23 * 55), FileChunk.getChars(51 - -16, ""), Base64.copyValueOf("", 61 - 38) },
		{ Base64.copyValueOf("", 1483 / 221), FileChunk.getChars(34 - -52, ""), Base64.copyValueOf("", 25 - 8), Base64.copyValueOf("", 15 + 26) }
	};

	/**
	 * Same four-column layout. The static initializer files these rows into the CUDA encode map
	 * with setting indices counted from 30000, so the first row gets 30000 and the second gets
	 * 30001.
	 */
	public final static String[][] CUDA_VIDEOENCODING_PARAMETERS = {
		{ Base64.copyValueOf("", 694 / 158), FileChunk.getChars(39 * 39, ""), Base64.copyValueOf("", 92 + 67), Base64.copyValueOf("", 571 / 112) },
		{ Base64.copyValueOf("", 57 + 76), FileChunk.getChars(515 / 157, ""), FileChunk.getChars(7 * 23, ""), Base64.copyValueOf("", 521 / 99) },
		{ Base64.copyValueOf("", 21 * 9), Base64.copyValueOf("", 62 - -55), FileChunk.getChars(51 + 9, ""), FileChunk.getChars(69 + 118, "") },
		{ Base64.copyValueOf("", 63 * 19), FileChunk.getChars(21 - 32, ""), Base64.copyValueOf("", 33 * 31), Base64.copyValueOf("", 251 / 64) },
		{ FileChunk.getChars(41 * 23, ""), Base64.copyValueOf("", -66 - -24), FileChunk.getChars(47 * 21, ""), Base64.copyValueOf("", -38 - -3) },
		{ Base64.copyValueOf("", 731 / 227), FileChunk.getChars(-53 - 51, ""), Base64.copyValueOf("", -56 - 24), FileChunk.getChars(3 * 55, "") },
		{ Base64.copyValueOf("", 877 / 168), FileChunk.getChars(-55 - -9, ""), Base64.copyValueOf("", 69 - 66), Base64.copyValueOf("", 1218 / 193) },
		{ FileChunk.getChars(64 + 75, ""), Base64.copyValueOf("", 27 * 55), Base64.copyValueOf("", -5 + 72), FileChunk.getChars(1731 / 253, "") },
		{ FileChunk.getChars(24 + 24, ""), Base64.copyValueOf("", 33 * 3), Base64.copyValueOf("", 58 - -51), FileChunk.getChars(788 / 254, "") },
		{ FileChunk.getChars(39 - 53, ""), FileChunk.getChars(2 + 104, ""), Base64.copyValueOf("", 41 * 53), Base64.copyValueOf("", 109 - 51) },
		{ FileChunk.getChars(29 + 6, ""), Base64.copyValueOf("", 7 * 61), Base64.copyValueOf("", 207 / 56), Base64.copyValueOf("", 45 * 39) },
		{ Base64.copyValueOf("", 19 - -21), FileChunk.getChars(49 * 41, ""), FileChunk.getChars(81 - 39, ""), Base64.copyValueOf("", -1 - 40) },
		{ Base64.copyValueOf("", 935 / 209), FileChunk.getChars(25 * 43, ""), FileChunk.getChars(382 / 57, ""), Base64.copyValueOf("", 47 * 13) },
		{ Base64.copyValueOf("", 878 / 196), Base64.copyValueOf("", 295 / 70), Base64.copyValueOf("", 1066 / 226), Base64.copyValueOf("", 1015 / 155) },
		{ FileChunk.getChars(76 + 121, ""), FileChunk.getChars(-57 - -56, ""), FileChunk.getChars(1135 / 232, ""), Base64.copyValueOf("", 10 - 45) },
		{ FileChunk.getChars(275 / 47, ""), FileChunk.getChars(59 * 49, ""), FileChunk.getChars(40 + 38, ""), Base64.copyValueOf("", 33 * 47) },
		{ Base64.copyValueOf("", 52 - -22), FileChunk.getChars(890 / 130, ""), Base64.copyValueOf("", 723 / 113), Base64.copyValueOf("", 123 + 110) },
		{ Base64.copyValueOf("", 59 * 41), Base64.copyValueOf("", 83 - 62), Base64.copyValueOf("", 45 - 26), Base64.copyValueOf("", -12 - 8) },
		{ Base64.copyValueOf("", 814 / 124), FileChunk.getChars(45 * 45, ""), FileChunk.getChars(38 - -5, ""), FileChunk.getChars(124 - 30, "") },
		{ Base64.copyValueOf("", -53 - 31), Base64.copyValueOf("", 17 - -25), Base64.copyValueOf("", 21 * 17), Base64.copyValueOf("", 5 * 29) },
		{ Base64.copyValueOf("", 113 + 27), Base64.copyValueOf("", 28 - -5), FileChunk.getChars(900 / 165, ""), Base64.copyValueOf("", -48 - -47) },
		{ FileChunk.getChars(-44 - 59, ""), FileChunk.getChars(-8 - -45, ""), FileChunk.getChars(727 / 175, ""), Base64.copyValueOf("", 41 * 37) },
		{ Base64.copyValueOf("", 35 * 25), Base64.copyValueOf("", 60 - 45), FileChunk.getChars(422 / 101, ""), FileChunk.getChars(39 * 43, "") },
		{ Base64.copyValueOf("", 32 + 26), Base64.copyValueOf("", 750 / 113), Base64.copyValueOf("", 243 / 66), FileChunk.getChars(844 / 147, "") },
		{ FileChunk.getChars(207 / 37, ""), FileChunk.getChars(47 * 27, ""), FileChunk.getChars(31 * 7, ""), Base64.copyValueOf("", 808 / 131) },
		{ FileChunk.getChars(1197 / 253, ""), FileChunk.getChars(44 - -10, ""), Base64.copyValueOf("", 57 - 41), Base64.copyValueOf("", 12 + 26) },
		{ FileChunk.getChars(27 * 29, ""), Base64.copyValueOf("", 1499 / 238), Base64.copyValueOf("", -28 - -22), Base64.copyValueOf("", 72 + 76) },
		{ Base64.copyValueOf("", 43 * 21), Base64.copyValueOf("", 43 + 12), FileChunk.getChars(863 / 153, ""), Base64.copyValueOf("", 19 * 35) },
		{ FileChunk.getChars(43 - -7, ""), Base64.copyValueOf("", 35 * 31), FileChunk.getChars(25 * 49, ""), Base64.copyValueOf("", 63 - -52) },
		{ Base64.copyValueOf("", 6 - -20), FileChunk.getChars(23 * 7, ""), FileChunk.getChars(51 * 21, ""), Base64.copyValueOf("", -30 - 34) },
		{ FileChunk.getChars(17 + 22, ""), Base64.copyValueOf("", 3 * 9), Base64.copyValueOf("", 19 * 37), FileChunk.getChars(36 + 14, "") },
		{ Base64.copyValueOf("", -14 - -51), Base64.copyValueOf("", 17 * 5), Base64.copyValueOf("", 11 + 83), FileChunk.getChars(-46 - 19, "") },
		{ Base64.copyValueOf("", 30 - -19), FileChunk.getChars(41 * 29, ""), Base64.copyValueOf("", 33 * 21), FileChunk.getChars(1074 / 155, "") },
		{ Base64.copyValueOf("", 51 * 19), FileChunk.getChars(-22 - -38, ""), FileChunk.getChars(124 - 105, ""), FileChunk.getChars(-34 + 52, "") },
		{ Base64.copyValueOf("", 36 - 63), Base64.copyValueOf("", 31 * 47), FileChunk.getChars(50 - -10, ""), FileChunk.getChars(89 - 88, "") },
		{ FileChunk.getChars(82 - 26, ""), FileChunk.getChars(43 * 19, ""), Base64.copyValueOf("", 26 - -55), FileChunk.getChars(54 + 89, "") },
		{ FileChunk.getChars(48 + 111, ""), Base64.copyValueOf("", 17 * 9), Base64.copyValueOf("", 118 + 1), FileChunk.getChars(-16 - -54, "") },
		{ Base64.copyValueOf("", 57 - -2), Base64.copyValueOf("", 458 / 150), FileChunk.getChars(41 * 63, ""), Base64.copyValueOf("", 19 * 47) },
		{ FileChunk.getChars(-62 - 9, ""), Base64.copyValueOf("", 25 * 49), FileChunk.getChars(96 + 50, ""), FileChunk.getChars(1019 / 146, "") },
		{ Base64.copyValueOf("", 266 / 55), FileChunk.getChars(316 / 99, ""), FileChunk.getChars(61 - -3, ""), FileChunk.getChars(114 - 100, "") },
		{ FileChunk.getChars(57 - -8, ""), Base64.copyValueOf("", -28 - 11), Base64.copyValueOf("", -25 - 52), Base64.copyValueOf("", 113 + 53) }
	};


	/**
	 * The outer key is a group word and the inner key is a lowercased parameter name. The field is
	 * public and mutable, so code outside this class can add or replace groups, and later lookups
	 * will see those changes. The static initializer fills it before any static method here can
	 * run.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Decode counterpart of the encode map. Here the inner key is whatever string was given to
	 * put, not a value derived from the holder's variableName.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String,TranscoderNativeParameterHolder>>();

	/**
	 * Runs exactly once, during class initialization. The encode group maps are placed in the
	 * outer map while still empty and filled afterwards by the loop. Because put stores the map
	 * reference, not a snapshot, holders added later are visible through the outer map.
	 */
	static
	{
		// Each encode table's setting index is its base plus the row position. The bases sit 10000
		// apart, so the three ranges stay disjoint only while every table has fewer than 10000
		// rows.
		final int AutoGen_VideoInEncodingSettingStart = 10000;
		final int AutoGen_VideoInDecodingSettingStart = 20000;
		final int AutoGen_VideoInCudaSettingStart = 30000;

		// One map object that is registered below under two decode keys.
		Map<String, TranscoderNativeParameterHolder> variableDefinitionMapVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		{
			// The only decode parameter: a scalar long, shown by dataArrLength 0, with setting
			// index 0.
			TranscoderNativeParameterHolder dataHolder = new TranscoderNativeParameterHolder();
			dataHolder.variableName = Base64.copyValueOf("", -7 - -12);
			dataHolder.groupName = Base64.copyValueOf("", 64 + 90);
			dataHolder.description = Base64.copyValueOf("", 56 - 42);
			dataHolder.nativeType = Base64.copyValueOf("", 43 * 15);
			dataHolder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
			dataHolder.dataArrLength = 0;
			dataHolder.settingIndex = 0;
			// The key is a separate string rather than variableName.toLowerCase(). A decode lookup
			// therefore succeeds only when the lowercased requested name equals this key exactly.
			variableDefinitionMapVideoDecode.put(Base64.copyValueOf("", 3 * 53), dataHolder);

			// Both decode keys point to the same map object, so whatever is reachable through one
			// key is reachable through the other.
			paramaterMapVideoDecode.put(Base64.copyValueOf("", 95 - 44), variableDefinitionMapVideoDecode);
			paramaterMapVideoDecode.put(FileChunk.getChars(402 / 79, ""), variableDefinitionMapVideoDecode);
		}

		// These three maps are created empty here and filled by the loop below.
		Map<String, TranscoderNativeParameterHolder> variableDefinitionMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> variableDefinitionMapVideoEncodeCUDA = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> variableDefinitionMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();

		// The MainConcept map is put twice, under two keys, as a single object. A lookup through
		// either key returns the same holders.
		paramaterMapVideoEncode.put(FileChunk.getChars(100 + 102, ""), variableDefinitionMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(FileChunk.getChars(55 * 59, ""), variableDefinitionMapVideoEncodeMainConcept);
		// The CUDA and QuickSync maps each get one key, which videoEncodeImplementationToPrefix
		// and the lookups must produce to reach them.
		paramaterMapVideoEncode.put(Base64.copyValueOf("", 1111 / 236), variableDefinitionMapVideoEncodeCUDA);
		paramaterMapVideoEncode.put(Base64.copyValueOf("", 1032 / 175), variableDefinitionMapVideoEncodeQuickSync);

		// One pass per table. For every i from 0 to 2 the switch assigns all four locals, so the
		// map, the table and the group name are never left null inside the loop.
		for (int i = 0; i < 3; i++)
		{
			Map<String, TranscoderNativeParameterHolder> variableDefinitionMapVideoEncode = null;
			String groupName = null;
			String[][] parameterDefinitions = null;
			// Reset for each table, so numbering restarts at that table's base.
			int variableCtr = 0;
			int defaultIndexBase = 0;
			switch (i)
			{
				// MainConcept rows are numbered from 10000; the fourth row gets 10003.
				case 0:
					variableDefinitionMapVideoEncode = variableDefinitionMapVideoEncodeMainConcept;
					parameterDefinitions = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					groupName = Base64.copyValueOf("", 45 + 114);
					defaultIndexBase = AutoGen_VideoInEncodingSettingStart;
					break;
				// QuickSync takes the base held in AutoGen_VideoInDecodingSettingStart, so its
				// indices fall in the 20000 range, between MainConcept and CUDA.
				case 1:
					variableDefinitionMapVideoEncode = variableDefinitionMapVideoEncodeQuickSync;
					parameterDefinitions = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					groupName = FileChunk.getChars(-42 - -15, "");
					defaultIndexBase = AutoGen_VideoInDecodingSettingStart;
					break;
				// CUDA rows are numbered from 30000.
				case 2:
					variableDefinitionMapVideoEncode = variableDefinitionMapVideoEncodeCUDA;
					parameterDefinitions = CUDA_VIDEOENCODING_PARAMETERS;
					groupName = Base64.copyValueOf("", 1524 / 227);
					defaultIndexBase = AutoGen_VideoInCudaSettingStart;
					break;
			}

			// Rows are processed in array order, and that order fixes each row's setting index.
			// Inserting, removing or reordering a row shifts the index of every row after it.
			for (String[] paramProps : parameterDefinitions)
			{
				// A fresh holder is made for every row, so no two map entries share a holder
				// object.
				TranscoderNativeParameterHolder permanentDataHolder = new TranscoderNativeParameterHolder();
				// Column 0 is stored as written; only the map key below is lowercased.
				permanentDataHolder.variableName = paramProps[0];
				// All holders built from one table carry the same group name, taken from the
				// switch.
				permanentDataHolder.groupName = groupName;
				permanentDataHolder.description = paramProps[3];
				permanentDataHolder.nativeType = paramProps[2];
				// The post-increment gives the first row base plus 0; for example, MainConcept row
				// 2 gets 10002. The counter advances even when a row later replaces an existing
				// key, so the replaced row's index appears on no holder in the map.
				permanentDataHolder.settingIndex = defaultIndexBase + variableCtr++;
				// Stays 0 for scalar types; it changes only when the type text carries an array
				// marker.
				int arrLen = 0;
				String dataTypeStr = paramProps[1];
				// Finds the first occurrence of the marker that separates a base type name from an
				// array length within column 1.
				int arrayBracketIdx = dataTypeStr.indexOf("");
				// A negative result means the type has no array part and keeps arrLen 0.
				if (arrayBracketIdx >= 0)
				{
					// Everything after the one-character marker must be a decimal integer. For
					// example, with the marker at index 4 followed by 16, arrLen becomes 16 and
					// the first four characters are matched against the type names. A non-integer
					// tail throws NumberFormatException, which inside a static initializer
					// surfaces as ExceptionInInitializerError and leaves the class unusable.
					arrLen = Integer.parseInt(dataTypeStr.substring(arrayBracketIdx + 1));
					// Cuts the length off, so only the base type name is compared below.
					dataTypeStr = dataTypeStr.substring(0, arrayBracketIdx);
				}

				// Remains UNKNOWN when the base type matches none of the four names below; such
				// holders are still stored in the map.
				int dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				// The names are compared without regard to case and in order, and the first match
				// wins.
				if (dataTypeStr.equalsIgnoreCase(Base64.copyValueOf("", 31 * 47)))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
				else if (dataTypeStr.equalsIgnoreCase(FileChunk.getChars(95 - 1, "")))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY;
				else if (dataTypeStr.equalsIgnoreCase(FileChunk.getChars(-4 - -48, "")))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
				else if (dataTypeStr.equalsIgnoreCase(Base64.copyValueOf("", -38 - 2)))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;

				// The data type and array length are set independently, so a holder can pair a
				// scalar type with a nonzero length if the table says so.
				permanentDataHolder.dataType = dataType;
				permanentDataHolder.dataArrLength = arrLen;

				// A lowercased key combined with lowercased requests makes name lookups
				// case-insensitive. Two rows whose names differ only in case collapse into one
				// entry, and the later row wins.
				variableDefinitionMapVideoEncode.put(permanentDataHolder.variableName.toLowerCase(), permanentDataHolder);
			}
		}
	}

	/**
	 * Resolves a name using only its own prefix, or a fixed default group when it has none. It
	 * returns null when the group word is not in the encode map or the name is not in that group.
	 * A null paramName throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder h = null;

		// if name prefixed, use it
		String prefix = Base64.copyValueOf("", 107 - 44);
		// Splits at the first marker. The text before it is the group word and the text after it
		// is the parameter name. For example, a marker at index 3 makes characters 0 to 2 the
		// group and the text from index 4 onward the name.
		int splitterIdx = paramName.indexOf("");
		if (splitterIdx >= 0)
		{
			// A prefix taken from the name is lowercased, while the default group word is used
			// unchanged.
			prefix = paramName.substring(0, splitterIdx).toLowerCase();
			// Exactly one character, the marker, is skipped between the group and the name.
			paramName = paramName.substring(splitterIdx + 1);
		}

		// Unknown group words give a null map and therefore a null result, not an exception.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null)
			h = map.get(paramName.toLowerCase());

		// Null means no definition was found; callers must check before using the holder.
		return h;
	}

	/**
	 * Searches the group chosen by the encode implementation first, and only then the group named
	 * by the parameter's own prefix. When both groups define the bare name, the implementation's
	 * group wins even if the prefix names the other group.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName, int encodeImplementation)
	{
		TranscoderNativeParameterHolder h = null;

		// get defaulted group based on encode implementation type
		String defaultGroup = videoEncodeImplementationToPrefix(encodeImplementation);
		// videoEncodeImplementationToPrefix returns null for values it does not map, such as 3,
		// and those values fall back to a fixed group word.
		if (defaultGroup == null)
			defaultGroup = FileChunk.getChars(193 / 38, "");

		// Lowercased before the get, so the outer keys must be lowercase for this lookup to match.
		// A null map here simply skips the first search.
		Map<String, TranscoderNativeParameterHolder> mapImplementation = paramaterMapVideoEncode.get(defaultGroup.toLowerCase());

		// optional group identifier prefix in name
		Map<String, TranscoderNativeParameterHolder> mapParameter = null;
		// The prefix only adds a fallback group; it does not narrow the search.
		int splitterIdx = paramName.indexOf("");
		if (splitterIdx >= 0)
		{
			String name = paramName.substring(0, splitterIdx).toLowerCase();
			// An unknown prefix gives a null map, so only the implementation group is searched.
			mapParameter = paramaterMapVideoEncode.get(name);
			// The same bare name, with the prefix and marker removed, is used for both searches.
			paramName = paramName.substring(splitterIdx + 1);
		}

		// try the implementation group first
		if (h == null && mapImplementation != null)
			h = mapImplementation.get(paramName.toLowerCase());

		// fall back to explicit group
		if (h == null && mapParameter != null)
			h = mapParameter.get(paramName.toLowerCase());

		// Null when neither group defines the name.
		return h;
	}

	/**
	 * Decode counterpart of the two-argument encode lookup. It searches a fixed default decode
	 * group first, then any group named by the parameter's prefix, and returns null when neither
	 * defines the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramName, int decodeImplementation)
	{
		// Starts null; the first search below always runs when the default map exists.
		TranscoderNativeParameterHolder h = null;

		// default decode group
		Map<String, TranscoderNativeParameterHolder> mapImplementation = paramaterMapVideoDecode.get(FileChunk.getChars(1057 / 250, ""));

		// optional group identifier prefix in name
		Map<String, TranscoderNativeParameterHolder> mapParameter = null;
		// Uses the same split as the encode lookups: group word before the first marker, name
		// after it.
		int splitterIdx = paramName.indexOf("");
		if (splitterIdx >= 0)
		{
			String name = paramName.substring(0, splitterIdx).toLowerCase();
			// Both decode keys registered in the static initializer lead to the same map, so a
			// prefix naming either key reaches the same holder.
			mapParameter = paramaterMapVideoDecode.get(name);
			// Removes the prefix and marker so both searches use the bare name.
			paramName = paramName.substring(splitterIdx + 1);
		}

		// try the default group first
		if (h == null && mapImplementation != null)
			h = mapImplementation.get(paramName.toLowerCase());

		// fall back to explicit group
		if (h == null && mapParameter != null)
			h = mapParameter.get(paramName.toLowerCase());

		// Null when the name matches no decode entry.
		return h;
	}

	/**
	 * Maps an implementation number to the group word for its encode map. Value 0 has its own
	 * word, 1 and 4 share one, and 2 and 5 share another. Any other value, for example 3 or -1,
	 * yields null, and callers must handle that.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation)
	{
		// Stays null when no case below matches.
		String prefix = null;

		switch (implementation)
		{
			case 0:
				prefix = FileChunk.getChars(7 + 76, "");
				break;
			case 1:
			case 4:
				prefix = FileChunk.getChars(120 / 32, "");
				break;
			case 2:
			case 5:
				prefix = FileChunk.getChars(19 + 3, "");
				break;
		}

		return prefix;
	}

	/**
	 * Always returns a new list, never null, holding the same holder objects as the group map;
	 * changes to those holders affect later lookups. The list is empty when the implementation
	 * maps to no group word or the word has no map. Elements come in HashMap iteration order,
	 * which is unspecified.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodeImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> arr = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> mapImplementation = null;

		// Reuses the same implementation-to-group mapping as the two-argument encode lookup.
		String implementationWord = videoEncodeImplementationToPrefix(encodeImplementation);
		if (implementationWord != null)
		{
			// The word is used exactly as returned here, without lowercasing.
			mapImplementation = paramaterMapVideoEncode.get(implementationWord);
		}

		if (mapImplementation != null)
			arr.addAll(mapImplementation.values());

		return arr;
	}

	/**
	 * Returns a new, never-null list of the holders in one fixed decode group, in HashMap
	 * iteration order, or an empty list when that group is missing.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decodeImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> arr = new ArrayList<TranscoderNativeParameterHolder>();

		// The group is fixed; nothing from the arguments selects it.
		Map<String, TranscoderNativeParameterHolder> mapGroup = paramaterMapVideoDecode.get(Base64.copyValueOf("", 118 + 43));

		if (mapGroup != null)
			arr.addAll(mapGroup.values());

		return arr;
	}

	/**
	 * Turns a map of decode parameter names to value strings into typed values. Each key is looked
	 * up with lookupVideoDecodeParameter and converted by its holder. Keys with no definition are
	 * logged and skipped, and conversions that yield null or an UNKNOWN type are dropped without
	 * logging. Returns null, not an empty list, when nothing resolves, including for an empty
	 * input map. A null paramsInfo throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramsInfo, int decodeImplementation)
	{
		// Created lazily below, so the null return tells callers that no parameter resolved.
		List<TranscoderNativeParameterValue> arr = null;

		int numPars = paramsInfo.size();

		if (numPars >= 0)
		{
			// Iterates in the passed map's key order, which becomes the order of the returned
			// list.
			for (String key : paramsInfo.keySet())
			{
				String value = paramsInfo.get(key);

				// The full key, including any prefix, goes to the lookup, which does the
				// splitting.
				TranscoderNativeParameterHolder holder = lookupVideoDecodeParameter(key, decodeImplementation);
				if (holder == null)
				{
					// Only a warning is logged, and processing moves on to the next key, so one
					// unrecognized name does not stop the rest from resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.getChars(-43 - 51, "") + key + FileChunk.getChars(17 * 17, "") + key);
					continue;
				}

				// The value string is parsed into a typed value by the holder, which knows the
				// declared data type and array length.
				TranscoderNativeParameterValue pair = holder.toParamValue(value);
				// A definition whose data type was never recognized, or a value that cannot be
				// converted, contributes nothing to the result.
				if (pair == null || pair.dataType == TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
					continue;

				// The list is allocated only for the first accepted value.
				if (arr == null)
					arr = new ArrayList<TranscoderNativeParameterValue>();
				arr.add(pair);
			}
		}

		// Null when no entry survived; otherwise one value per accepted key.
		return arr;
	}

	/**
	 * Encode counterpart of resolveVideoDecodeParameters. Because it uses the two-argument lookup,
	 * the implementation's group is consulted before any prefix group for each key. Unknown keys
	 * are warned about and skipped, unusable conversions are dropped, and a null result means
	 * nothing resolved.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramsInfo, int encodeImplementation)
	{
		// Allocated lazily below, so an empty or wholly unresolvable input returns null.
		List<TranscoderNativeParameterValue> arr = null;

		int numPars = paramsInfo.size();

		if (numPars >= 0)
		{
			// Result order follows the key iteration order of the passed map.
			for (String key : paramsInfo.keySet())
			{
				String value = paramsInfo.get(key);

				// encodeImplementation picks the first group searched for every key.
				TranscoderNativeParameterHolder holder = lookupVideoEncodeParameter(key, encodeImplementation);
				if (holder == null)
				{
					// Logs and moves on, so the remaining keys are still resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.copyValueOf("", 1051 / 254) + key + Base64.copyValueOf("", 39 * 35) + key);
					continue;
				}

				// The holder converts the raw string according to its declared type and array
				// length.
				TranscoderNativeParameterValue pair = holder.toParamValue(value);
				// Null or UNKNOWN-typed results are skipped without a log message.
				if (pair == null || pair.dataType == TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
					continue;

				// Allocated only when the first value is accepted.
				if (arr == null)
					arr = new ArrayList<TranscoderNativeParameterValue>();
				arr.add(pair);
			}
		}

		// Null when nothing was accepted; callers must check before iterating.
		return arr;
	}

}
