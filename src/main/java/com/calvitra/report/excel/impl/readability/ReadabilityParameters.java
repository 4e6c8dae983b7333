package com.calvitra.report.excel.impl.readability;

import com.calvitra.plainlanguage.PlainLanguageStats;
import com.calvitra.properties.ThresholdSettings;

import java.util.ResourceBundle;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * How a readability report scores: Flesch (English) or LIX (other languages), the workspace's
 * threshold bands, the texts in the document's language, and the current document's figures.
 */
@Getter
@Setter
@Builder
public class ReadabilityParameters {

    private final boolean useFlesch;
    private final ThresholdSettings thresholdSettings;
    private final ResourceBundle i18n;
    private final String languageDetected;
    private PlainLanguageStats plainLanguageStats;

    /** The threshold band of the readability score used. */
    public String getReadabilityStatType() {
        return useFlesch ? "treshold_readability" : "treshold_lix_readability";
    }
}
