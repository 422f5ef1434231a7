package com.lanteza.wms.dvr;

public interface IDvrStreamVersionHandler
{
}
