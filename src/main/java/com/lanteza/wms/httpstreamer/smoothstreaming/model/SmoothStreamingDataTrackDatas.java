/*
 * Public holder that pairs a list of data-track samples with indexOffset, the index of the list's
 * first sample.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a data track's samples and the index of its first one.
 */
public class SmoothStreamingDataTrackDatas
{
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	public long indexOffset = 0;
}
