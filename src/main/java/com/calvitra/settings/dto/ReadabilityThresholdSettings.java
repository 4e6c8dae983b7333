/*
 * The readability thresholds of a style guide (or of the workspace's default guide): a good/bad
 * band for each score and the two sentence-length cutoffs. They are stored as text properties keyed
 * by WorkspaceProperties names; the two static methods convert between the stored map and this
 * object. A property that is missing or not a number maps to null, and null fields are left out of
 * the map.
 */
package com.calvitra.settings.dto;

import com.calvitra.enums.WorkspaceProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityThresholdSettings {

    /**
     * Each Lower/Upper pair bounds one score. The fields are nullable Integers, so a missing
     * property stays null instead of turning into 0 and is also left out when written back.
     */
    private Integer thresholdLongSentenceLower;
    private Integer thresholdLongSentenceUpper;
    private Integer thresholdAvgSentenceLower;
    private Integer thresholdAvgSentenceUpper;
    private Integer thresholdPassiveVoiceLower;
    private Integer thresholdPassiveVoiceUpper;
    private Integer thresholdReadabilityLower;
    private Integer thresholdReadabilityUpper;
    private Integer thresholdLixReadabilityLower;
    private Integer thresholdLixReadabilityUpper;
    private Integer thresholdGradeLevelLower;
    private Integer thresholdGradeLevelUpper;
    /**
     * Sentence-length cutoffs, each read and written through its own WorkspaceProperties key, the
     * same way as the threshold pairs.
     */
    private Integer longSentenceCutoff;
    private Integer veryLongSentenceCutoff;
    /**
     * A Boolean, so unset is kept apart from false; Lombok names its getter getIsLixAlwaysEnabled,
     * which the reverse mapping calls.
     */
    private Boolean isLixAlwaysEnabled;

    /**
     * Looks up each field under its WorkspaceProperties key's toString() through intOf or boolOf.
     * A null map is treated as empty, which gives an object whose fields are all null.
     */
    public static ReadabilityThresholdSettings mapPropertiesToReadabilityThresholdSettings(Map<String, String> properties) {
        Map<String, String> p = properties == null ? Map.of() : properties;
        return ReadabilityThresholdSettings.builder()
                .thresholdLongSentenceLower(intOf(p, WorkspaceProperties.TRESHOLD_LONG_SENTENCE_LOWER))
                .thresholdLongSentenceUpper(intOf(p, WorkspaceProperties.TRESHOLD_LONG_SENTENCE_UPPER))
                .thresholdAvgSentenceLower(intOf(p, WorkspaceProperties.TRESHOLD_AVG_SENTENCE_LOWER))
                .thresholdAvgSentenceUpper(intOf(p, WorkspaceProperties.TRESHOLD_AVG_SENTENCE_UPPER))
                .thresholdPassiveVoiceLower(intOf(p, WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_LOWER))
                .thresholdPassiveVoiceUpper(intOf(p, WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_UPPER))
                .thresholdReadabilityLower(intOf(p, WorkspaceProperties.TRESHOLD_READABILITY_LOWER))
                .thresholdReadabilityUpper(intOf(p, WorkspaceProperties.TRESHOLD_READABILITY_UPPER))
                .thresholdLixReadabilityLower(intOf(p, WorkspaceProperties.TRESHOLD_LIX_READABILITY_LOWER))
                .thresholdLixReadabilityUpper(intOf(p, WorkspaceProperties.TRESHOLD_LIX_READABILITY_UPPER))
                .thresholdGradeLevelLower(intOf(p, WorkspaceProperties.TRESHOLD_GRADE_LEVEL_LOWER))
                .thresholdGradeLevelUpper(intOf(p, WorkspaceProperties.TRESHOLD_GRADE_LEVEL_UPPER))
                .longSentenceCutoff(intOf(p, WorkspaceProperties.LONG_SENTENCE_CUTOFF))
                .veryLongSentenceCutoff(intOf(p, WorkspaceProperties.VERY_LONG_SENTENCE_CUTOFF))
                .isLixAlwaysEnabled(boolOf(p, WorkspaceProperties.IS_LIX_ALWAYS_ENABLED))
                .build();
    }

    /**
     * Returns a new, mutable map in field order; null settings give an empty map. Reading this map
     * back with mapPropertiesToReadabilityThresholdSettings restores the same values.
     */
    public static Map<String, String> mapReadabilityThresholdSettingsToProperties(ReadabilityThresholdSettings settings) {
        Map<String, String> p = new LinkedHashMap<>();
        if (settings == null) {
            return p;
        }
        put(p, WorkspaceProperties.TRESHOLD_LONG_SENTENCE_LOWER, settings.getThresholdLongSentenceLower());
        put(p, WorkspaceProperties.TRESHOLD_LONG_SENTENCE_UPPER, settings.getThresholdLongSentenceUpper());
        put(p, WorkspaceProperties.TRESHOLD_AVG_SENTENCE_LOWER, settings.getThresholdAvgSentenceLower());
        put(p, WorkspaceProperties.TRESHOLD_AVG_SENTENCE_UPPER, settings.getThresholdAvgSentenceUpper());
        put(p, WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_LOWER, settings.getThresholdPassiveVoiceLower());
        put(p, WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_UPPER, settings.getThresholdPassiveVoiceUpper());
        put(p, WorkspaceProperties.TRESHOLD_READABILITY_LOWER, settings.getThresholdReadabilityLower());
        put(p, WorkspaceProperties.TRESHOLD_READABILITY_UPPER, settings.getThresholdReadabilityUpper());
        put(p, WorkspaceProperties.TRESHOLD_LIX_READABILITY_LOWER, settings.getThresholdLixReadabilityLower());
        put(p, WorkspaceProperties.TRESHOLD_LIX_READABILITY_UPPER, settings.getThresholdLixReadabilityUpper());
        put(p, WorkspaceProperties.TRESHOLD_GRADE_LEVEL_LOWER, settings.getThresholdGradeLevelLower());
        put(p, WorkspaceProperties.TRESHOLD_GRADE_LEVEL_UPPER, settings.getThresholdGradeLevelUpper());
        put(p, WorkspaceProperties.LONG_SENTENCE_CUTOFF, settings.getLongSentenceCutoff());
        put(p, WorkspaceProperties.VERY_LONG_SENTENCE_CUTOFF, settings.getVeryLongSentenceCutoff());
        put(p, WorkspaceProperties.IS_LIX_ALWAYS_ENABLED, settings.getIsLixAlwaysEnabled());
        return p;
    }

    /**
     * Blank or whitespace-only text counts as missing and yields null. Whole numbers parse
     * directly; for example " 25 " becomes 25.
     */
    private static Integer intOf(Map<String, String> properties, WorkspaceProperties property) {
        String value = StringUtils.trimToNull(properties.get(property.toString()));
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // Decimal text is accepted and rounded with Math.round; for example "12.5" gives 13
            // and "12.4" gives 12. Text that is not a number at all, such as "abc", yields null.
            try {
                return (int) Math.round(Double.parseDouble(value));
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
    }

    /**
     * Blank text gives null. Otherwise Boolean.valueOf is true only for "true" in any letter case,
     * so "yes" or "1" becomes false.
     */
    private static Boolean boolOf(Map<String, String> properties, WorkspaceProperties property) {
        String value = StringUtils.trimToNull(properties.get(property.toString()));
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Null values add no key, so a partly filled object writes only its set fields. For example,
     * 25 is stored as "25" and true as "true".
     */
    private static void put(Map<String, String> properties, WorkspaceProperties property, Object value) {
        if (value != null) {
            properties.put(property.toString(), String.valueOf(value));
        }
    }
}
