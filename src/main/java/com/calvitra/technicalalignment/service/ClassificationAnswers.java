/*
 * Reads one labelled answer ("Label: value") out of a genre classification reply; the label
 * matches case-insensitively and the first line carrying it wins.
 */
package com.calvitra.technicalalignment.service;

import java.util.Locale;

public final class ClassificationAnswers {

    private ClassificationAnswers() {
    }

    /** The value after "label:" in the reply, trimmed; empty when the reply has no such line. */
    public static String valueOf(String reply, String label) {
        if (reply == null || label == null) {
            return "";
        }
        String prefix = label.toLowerCase(Locale.ROOT) + ":";
        for (String line : reply.split("\\R")) {
            String trimmed = line.trim().replaceFirst("^[-*#\\s]+", "");
            if (trimmed.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return trimmed.substring(prefix.length()).trim();
            }
        }
        return "";
    }
}
