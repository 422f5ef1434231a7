package com.lanteza.wms.dvr.io;

public class DvrChunkReaderUtils
{
}
