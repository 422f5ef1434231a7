package com.lanteza.wms.stream.livedvr;

public abstract class LiveStreamDvrRecorderBase
{
}
