package com.lanteza.wms.util;

/**
 * Names the logger of server-wide utility messages.
 */
public class ServerUtils
{
}
