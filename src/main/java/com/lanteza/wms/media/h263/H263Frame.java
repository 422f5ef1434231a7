/*
 * Plain public fields for the values parsed from one H.263 or Sorenson picture header.
 */
package com.lanteza.wms.media.h263;

/**
 * The fields of an H.263 (or Sorenson Spark) picture header.
 */
public class H263Frame
{
	public int escape_code_type = 0;
	public int timeStamp = 0;
	public int format = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = 0;
	public int qscale = 0;
	public int unrestrictedMotionVector = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_num = 0;
	public int aspect_ratio_den = 0;
	public int time_base_num = 0;
	public int time_base_den = 0;
}
