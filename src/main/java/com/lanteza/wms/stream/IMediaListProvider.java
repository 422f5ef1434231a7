package com.lanteza.wms.stream;

/**
 * A source of media lists that an application instance can be given (nothing in the server calls through it yet).
 */
public interface IMediaListProvider
{
}
