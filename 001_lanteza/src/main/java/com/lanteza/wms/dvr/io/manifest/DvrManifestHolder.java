package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestHolder
{
}
