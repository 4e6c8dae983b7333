/*
 * Decides whether one ignore setting excludes an acronym, by regex, leading or trailing wildcard,
 * or exact match.
 */
package com.calvitra.acronym;

import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.utils.RegexUtils;

public final class AcronymIgnoreRules {

    private static final int REGEX_TIMEOUT_MILLIS = 1000;

    private AcronymIgnoreRules() {
    }

    public static boolean excludes(String acronym, AcronymIgnore ignore) {
        String pattern = ignore.getIgnoreWord();
        if (pattern == null) {
            return false;
        }
        if (ignore.isRegex()) {
            return RegexUtils.matchesWithTimeout(acronym, pattern, REGEX_TIMEOUT_MILLIS);
        }
        // Every asterisk is stripped before comparing, so "*SE" excludes any acronym ending in
        // "SE"; a pattern with a leading asterisk never reaches the trailing-wildcard check.
        if (pattern.startsWith("*")) {
            return acronym.endsWith(pattern.replace("*", ""));
        }
        if (pattern.endsWith("*")) {
            return acronym.startsWith(pattern.replace("*", ""));
        }
        return acronym.equals(pattern);
    }
}
