/*
 * Sentence-length cutoffs and readability colour bands used while analysing a document. A new
 * instance holds the built-in defaults; fromProperties overlays stored style-guide values (keyed by
 * the WorkspaceProperties names) and getThresoldSettings gives the full map back.
 */
package com.calvitra.properties;

import com.calvitra.enums.WorkspaceProperties;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ThresholdSettings {

    public static final int DEFAULT_LONG_SENTENCE_CUTOFF = 25;
    public static final int DEFAULT_VERY_LONG_SENTENCE_CUTOFF = 40;

    /** Colour codes returned by getColorCode. */
    public static final String GOOD = "green";
    public static final String MEDIUM = "amber";
    public static final String BAD = "red";

    private final Map<String, String> settings = new LinkedHashMap<>();

    public ThresholdSettings() {
        put(WorkspaceProperties.TRESHOLD_LONG_SENTENCE_LOWER, "10");
        put(WorkspaceProperties.TRESHOLD_LONG_SENTENCE_UPPER, "20");
        put(WorkspaceProperties.TRESHOLD_AVG_SENTENCE_LOWER, "15");
        put(WorkspaceProperties.TRESHOLD_AVG_SENTENCE_UPPER, "20");
        put(WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_LOWER, "10");
        put(WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_UPPER, "20");
        put(WorkspaceProperties.TRESHOLD_READABILITY_LOWER, "40");
        put(WorkspaceProperties.TRESHOLD_READABILITY_UPPER, "60");
        put(WorkspaceProperties.TRESHOLD_LIX_READABILITY_LOWER, "40");
        put(WorkspaceProperties.TRESHOLD_LIX_READABILITY_UPPER, "50");
        put(WorkspaceProperties.TRESHOLD_GRADE_LEVEL_LOWER, "8");
        put(WorkspaceProperties.TRESHOLD_GRADE_LEVEL_UPPER, "12");
        put(WorkspaceProperties.LONG_SENTENCE_CUTOFF, String.valueOf(DEFAULT_LONG_SENTENCE_CUTOFF));
        put(WorkspaceProperties.VERY_LONG_SENTENCE_CUTOFF, String.valueOf(DEFAULT_VERY_LONG_SENTENCE_CUTOFF));
    }

    /** Defaults overlaid with every non-blank value of the given map. */
    public static ThresholdSettings fromProperties(Map<String, String> properties) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        if (properties != null) {
            properties.forEach((key, value) -> {
                if (key != null && StringUtils.isNotBlank(value)) {
                    thresholdSettings.settings.put(key, value.trim());
                }
            });
        }
        return thresholdSettings;
    }

    /** All settings as stored property names and values. */
    public Map<String, String> getThresoldSettings() {
        return settings;
    }

    public int getLongSentenceCutOff() {
        return intValue(WorkspaceProperties.LONG_SENTENCE_CUTOFF.toString(), DEFAULT_LONG_SENTENCE_CUTOFF);
    }

    public int getVeryLongSentenceCutOff() {
        return intValue(WorkspaceProperties.VERY_LONG_SENTENCE_CUTOFF.toString(), DEFAULT_VERY_LONG_SENTENCE_CUTOFF);
    }

    /**
     * The colour of a value against the band stored under {@code <key>_lower}/{@code <key>_upper}
     * (for example treshold_passive_voice): at or below the lower bound is good, above the upper bound
     * bad, in between medium. Readability scores (keys containing "readability" but not "lix") read
     * the other way round, higher being better. An unknown band gives the empty string.
     */
    public String getColorCode(String key, double value) {
        String base = key == null ? "" : key.toLowerCase(Locale.ROOT);
        Double lower = doubleValue(findKey(base + "_lower"));
        Double upper = doubleValue(findKey(base + "_upper"));
        if (lower == null || upper == null) {
            return "";
        }
        boolean higherIsBetter = base.contains("readability") && !base.contains("lix");
        if (higherIsBetter) {
            return value >= upper ? GOOD : value < lower ? BAD : MEDIUM;
        }
        return value <= lower ? GOOD : value > upper ? BAD : MEDIUM;
    }

    private String findKey(String lowerCaseKey) {
        return settings.keySet().stream()
                .filter(k -> k.toLowerCase(Locale.ROOT).equals(lowerCaseKey))
                .findFirst()
                .orElse(lowerCaseKey);
    }

    private void put(WorkspaceProperties property, String value) {
        settings.put(property.toString(), value);
    }

    private int intValue(String key, int defaultValue) {
        Double value = doubleValue(key);
        return value == null ? defaultValue : (int) Math.round(value);
    }

    private Double doubleValue(String key) {
        String value = settings.get(key);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
