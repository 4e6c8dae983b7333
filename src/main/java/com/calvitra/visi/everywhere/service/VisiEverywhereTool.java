package com.calvitra.visi.everywhere.service;

/**
 * Marker for Visi Everywhere's tools.
 */
public interface VisiEverywhereTool {
}
