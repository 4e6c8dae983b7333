/*
 * Holds one question-and-answer pair. citations must already be valid JSON text, because
 * JsonRawValue writes it into the output unescaped, and a null value is left out by NON_NULL.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRawValue;

/**
 * One completed turn as it is shown back to the user.
 *
 * <p>{@code citations} is a JSON string written out raw, so it is serialised as JSON rather than as a quoted
 * string.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereHistoryTurn(String question, String answer,
        @JsonRawValue String citations) {

    @JsonRawValue
    public String citations() {
        return citations;
    }
}
