/*
 * Per-workspace settings stored in the workspace_props table (and the readability thresholds of
 * style guides); toString gives the stored prop_name, fromText maps a prop_name back.
 */
package com.calvitra.enums;

public enum WorkspaceProperties {
    /** Analysis status of the workspace's library ("COMPLETE" when nothing is running). */
    STATUS("status"),
    ANONYMIZE_USERS("anonymize_users"),
    PASSWORD_EXPIRY_PERIOD("password_expiry_period"),
    /** The workspace banner, stored as JSON. */
    BANNER_PROPERTIES("banner_properties"),
    TRESHOLD_LONG_SENTENCE_LOWER("treshold_long_sentence_lower"),
    TRESHOLD_LONG_SENTENCE_UPPER("treshold_long_sentence_upper"),
    TRESHOLD_AVG_SENTENCE_LOWER("treshold_avg_sentence_lower"),
    TRESHOLD_AVG_SENTENCE_UPPER("treshold_avg_sentence_upper"),
    TRESHOLD_PASSIVE_VOICE_LOWER("treshold_passive_voice_lower"),
    TRESHOLD_PASSIVE_VOICE_UPPER("treshold_passive_voice_upper"),
    TRESHOLD_READABILITY_LOWER("treshold_readability_lower"),
    TRESHOLD_READABILITY_UPPER("treshold_readability_upper"),
    TRESHOLD_LIX_READABILITY_LOWER("treshold_lix_readability_lower"),
    TRESHOLD_LIX_READABILITY_UPPER("treshold_lix_readability_upper"),
    TRESHOLD_GRADE_LEVEL_LOWER("treshold_grade_level_lower"),
    TRESHOLD_GRADE_LEVEL_UPPER("treshold_grade_level_upper"),
    LONG_SENTENCE_CUTOFF("long_sentence_cutoff"),
    VERY_LONG_SENTENCE_CUTOFF("very_long_sentence_cutoff"),
    IS_LIX_ALWAYS_ENABLED("is_lix_always_enabled");

    private final String text;

    WorkspaceProperties(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /** The constant stored under the prop_name, ignoring case; IllegalArgumentException for none. */
    public static WorkspaceProperties fromText(String text) {
        for (WorkspaceProperties property : values()) {
            if (property.text.equalsIgnoreCase(text)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Unknown workspace property: " + text);
    }
}
