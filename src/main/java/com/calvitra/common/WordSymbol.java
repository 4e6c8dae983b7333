package com.calvitra.common;

import lombok.Getter;

/**
 * A list-numbering symbol of a Word document (for example "1." or "a)"), numbered by first use.
 * The id is kept as text, the form the document analysis stores.
 */
@Getter
public class WordSymbol {
    private final String id;
    private final String value;

    public WordSymbol(int id, String value) {
        this.id = String.valueOf(id);
        this.value = value;
    }
}
