/*
 * The document languages the readability analysis knows, by the code stored as a document's
 * detected language ("EN", "FR", "ES"); toString gives that code.
 */
package com.calvitra.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Languages {
    ENGLISH("EN"),
    FRENCH("FR"),
    SPANISH("ES");

    private final String code;

    @Override
    public String toString() {
        return code;
    }
}
