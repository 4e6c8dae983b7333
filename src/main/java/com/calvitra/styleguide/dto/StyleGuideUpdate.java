package com.calvitra.styleguide.dto;

import com.calvitra.styleguide.enums.DocumentLanguage;

/**
 * A validated create or update of a style guide: trimmed name and description, the language and
 * the ids of the lists it uses.
 */
public record StyleGuideUpdate(String name, String description, DocumentLanguage language, StyleGuideListIds lists) {
}
