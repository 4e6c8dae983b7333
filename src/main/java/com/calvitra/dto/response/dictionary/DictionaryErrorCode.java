/*
 * Machine-readable codes of dictionary failures reported to the client (e.g. in the meta of a
 * failed shred job): the code is the constant's name.
 */
package com.calvitra.dto.response.dictionary;

public enum DictionaryErrorCode {
    DICTIONARY_NOT_FOUND;

    public String getErrorCode() {
        return name();
    }
}
