package com.calvitra.analysis.model;

import com.calvitra.entity.Heading;
import com.calvitra.entity.SentenceStatistics;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The analysis of a whole document: per-paragraph results, the document statistics and analysis
 * JSON, counts, headings, dictionary hit counts and the whitelist word counts (null when NLP did
 * not run).
 */
@Getter
@Builder
public class DocumentAnalysisResult {

    private final List<ParagraphAnalysisResult> paragraphResults;
    private final String documentStatsJson;
    private final String documentAnalysisJson;
    private final int wordCount;
    private final int paragraphCount;
    private final SentenceStatistics sentenceStats;
    private final List<Heading> headings;
    private final int documentTermHitCount;
    private final int folderTermHitCount;
    private final int maxWordTableColumn;
    private final Map<String, Integer> whitelistHits;

    /** The size (in paragraphs) of each heading's section, in heading order. */
    public List<Integer> getSectionSizes() {
        return headings == null ? List.of() : headings.stream().map(Heading::getSize).toList();
    }
}
