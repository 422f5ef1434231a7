package com.lanteza.wms.transcoder.model;

/**
 * A source or destination whose video frames can be grabbed (grabFrame).
 */
public interface ITranscoderFrameGrabProvider
{
}
