package com.lanteza.wms.rtp.depacketizer;

/*
 * Transcoder hook of RTPDePacketizerMPEGTS (a field that nothing sets yet).
 */
public interface ITranscode
{
}
