package com.calvitra.analysis.model;

import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.parser.model.ParsedDocument;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A parsed document ready for analysis: the sanitised text and the NLP result of each paragraph, by
 * paragraph position (null entries for empty paragraphs), and the whitelist word counts.
 */
@Getter
@Builder
public class PreparedDocument {

    private final ParsedDocument parsed;
    private final List<String> sanitizedTexts;
    private final List<NlpAnalysisResult> nlpResults;
    private final Map<String, Integer> whitelistHits;
}
