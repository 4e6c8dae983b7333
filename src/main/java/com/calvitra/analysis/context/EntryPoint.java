package com.calvitra.analysis.context;

/** Where an analysis request came from. */
public enum EntryPoint {
    DOCUMENT,
    FOLDER,
    PARAGRAPH
}
