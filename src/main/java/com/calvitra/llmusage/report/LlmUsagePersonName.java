package com.calvitra.llmusage.report;

import org.apache.commons.lang3.StringUtils;

/**
 * A person's names for the usage timeline.
 *
 * @param key       the lower-cased username that usage rows are grouped by
 * @param userName  the username as stored
 * @param firstName first name, null when no user row matched
 * @param lastName  last name, null when no user row matched
 */
public record LlmUsagePersonName(String key, String userName, String firstName, String lastName) {

    /** "First Last" from whichever names are present, or the username when neither is. */
    public String displayName() {
        String full = StringUtils.normalizeSpace(
                StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
        return full.isEmpty() ? userName : full;
    }
}
