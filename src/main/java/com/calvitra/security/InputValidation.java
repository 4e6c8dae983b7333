/*
 * Checks names that users give to folders, collections and analyses.
 */
package com.calvitra.security;

import java.util.regex.Pattern;

public final class InputValidation {

    /** Characters that break markup, paths or file names when a name is shown or exported. */
    private static final Pattern INVALID_NAME_CHARACTERS = Pattern.compile("[<>:\"/\\\\|?*\\p{Cntrl}]");

    private InputValidation() {
    }

    /** True for a non-blank name without markup, path or control characters. */
    public static boolean isValidName(String name) {
        return name != null && !name.isBlank() && !INVALID_NAME_CHARACTERS.matcher(name).find();
    }
}
