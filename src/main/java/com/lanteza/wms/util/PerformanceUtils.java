package com.lanteza.wms.util;

/**
 * Names the logger of performance and debugger settings messages.
 */
public class PerformanceUtils
{
}
