package com.lanteza.wms.dvr;

public class DvrStreamManagerUtils
{
}
