/*
 * Lists the supported English dialects with their display labels and turns a stored string back
 * into one, falling back to US English.
 */
package com.calvitra.styleguide.enums;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum DocumentLanguage {

    EN_US("English (US)"),
    EN_GB("English (UK)"),
    EN_AU("English (AU)"),
    EN_CA("English (CA)");

    public static final DocumentLanguage DEFAULT = EN_US;

    private final String label;

    /**
     * The language whose enum name matches the stored value. Anything unknown
     * reads as the default.
     */
    public static DocumentLanguage fromStoredValue(String storedValue) {
        // Matching is exact and case-sensitive on the constant name, so "en_gb", an unknown value
        // or null all give EN_US instead of failing.
        return Arrays.stream(values())
                .filter(language -> language.name().equals(storedValue))
                .findFirst()
                .orElse(DEFAULT);
    }
}
