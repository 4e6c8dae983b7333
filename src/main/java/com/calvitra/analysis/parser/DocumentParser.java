package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.model.ParsedDocument;

import java.io.File;

/** Turns one kind of file into a ParsedDocument. */
public interface DocumentParser {

    ParsedDocument parse(File file, String filename);

    /** Whether this parser reads files with the given (lower-case) extension. */
    boolean supports(String extension);
}
