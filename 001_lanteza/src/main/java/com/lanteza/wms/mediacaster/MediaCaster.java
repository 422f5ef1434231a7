package com.lanteza.wms.mediacaster;

public abstract class MediaCaster implements IMediaCaster
{
}
