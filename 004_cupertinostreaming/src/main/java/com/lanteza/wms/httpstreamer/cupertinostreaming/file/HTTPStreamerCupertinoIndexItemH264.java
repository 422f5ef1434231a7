package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public class HTTPStreamerCupertinoIndexItemH264
{
}
