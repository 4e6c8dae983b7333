/*
 * Events a technical-alignment analysis streams to its listeners; each is sent under its value,
 * the lower-cased constant name.
 */
package com.calvitra.technicalalignment.dto;

import java.util.Locale;

public enum TaAnalysisEventType {
    DOCUMENT_EXTRACTION_STARTED,
    DOCUMENT_EXTRACTION_COMPLETED,
    TERMS_EXTRACTION_STARTED,
    TERMS_EXTRACTION_COMPLETED,
    SYNONYMS_GENERATION_STARTED,
    SYNONYMS_GENERATION_COMPLETED,
    SYNONYMS_COMPLETE,
    OPPORTUNITY_HITS_STARTED,
    OPPORTUNITY_HITS_COMPLETE,
    CONTRACT_PROCESSING_STARTED,
    CONTRACT_HITS_COMPLETE,
    CONTRACT_PROCESSING_COMPLETED,
    ANALYSIS_COMPLETED,
    ANALYSIS_FAILED;

    /** The SSE event name, e.g. {@code analysis_failed}. */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
