package com.lanteza.wms.transcoder.model;

/**
 * The data source settings of a transcoded stream.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
