package com.lanteza.wms.transcoder.model;

/**
 * The audio source settings of a transcoded stream.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
