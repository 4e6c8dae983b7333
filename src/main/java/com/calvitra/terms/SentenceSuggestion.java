/*
 * Collects the readability hints of a paragraph or sentence and words them for the reader, in the
 * locale's readability bundle (com.calvitra.i18n.readability). Each metric has a title key
 * "<metric>-title" and a description key "<metric>-hint"; the hint text may use {0} for the verb,
 * noun or word count of the hint. Several hints of one metric are listed one per line, without
 * repeating identical lines.
 */
package com.calvitra.terms;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class SentenceSuggestion {

    private static final String BUNDLE = "com.calvitra.i18n.readability";

    private final Locale locale;
    private final ResourceBundle i18n;
    private final List<LegendHint> hints = new ArrayList<>();

    public SentenceSuggestion(Locale locale) {
        this.locale = locale == null ? Locale.ENGLISH : locale;
        this.i18n = ResourceBundle.getBundle(BUNDLE, this.locale);
    }

    public void addIssue(LegendHint hint) {
        if (hint != null) {
            hints.add(hint);
        }
    }

    public List<LegendHint> getHints() {
        return hints;
    }

    /** The title of the metric, for example "Passive voice". */
    public String getIssueTitle(String metricName) {
        return text(metricName + "-title", metricName);
    }

    /** The hints of the metric worded one per line. */
    public String getIssues(String metricName) {
        Set<String> lines = new LinkedHashSet<>();
        String pattern = text(metricName + "-hint", "{0}");
        for (LegendHint hint : hints) {
            if (!metricName.equals(hint.hintType)) {
                continue;
            }
            Object detail = hint.verb != null ? hint.verb : hint.noun != null ? hint.noun : hint.wordCount;
            lines.add(new MessageFormat(pattern, locale).format(new Object[]{detail}));
        }
        return String.join("\n", lines);
    }

    private String text(String key, String fallback) {
        try {
            return i18n.getString(key);
        } catch (MissingResourceException e) {
            return fallback;
        }
    }
}
