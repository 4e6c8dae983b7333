package com.calvitra.dictionarysearch.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Which dictionary a term search uses: the document's own or its folder's. */
@Getter
@RequiredArgsConstructor
public enum DictionaryLevel {
    DOCUMENT_LEVEL_DICTIONARY("document"),
    FOLDER_LEVEL_DICTIONARY("folder");

    private final String level;
}
