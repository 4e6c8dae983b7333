/*
 * Immutable value and label pair built from a DocumentLanguage, mostly through of().
 */
package com.calvitra.styleguide.dto;

import com.calvitra.styleguide.enums.DocumentLanguage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * API projection of a {@link DocumentLanguage} option: the enum constant name as value
 * and its display label.
 */
@Getter
@AllArgsConstructor
public class DocumentLanguageOption {

    private final String value;
    private final String label;

    /**
     * Because value is the constant's name(), DocumentLanguage.valueOf can turn it back into the
     * enum.
     */
    public static DocumentLanguageOption of(DocumentLanguage language) {
        return new DocumentLanguageOption(language.name(), language.getLabel());
    }
}
