package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
}
