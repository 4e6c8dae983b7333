package com.calvitra.terms;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * What to collect as term instances from a nextgen document's shredding report: which dictionary
 * element, which terms, and how paragraphs are split and highlighted.
 */
@Getter
@Builder
public class NextgenTermInstanceParams {
    private final String xmlElementName;
    private final ShreddingReport shreddingReport;
    private final String documentName;
    private final List<String> allMatchingTerms;
    private final boolean includeAllParagraphs;
    private final boolean parseByParagraph;
    private final boolean splitBySearchTerm;
    private final boolean useMultipleColours;
    private final boolean highlightAllTerms;
    private final boolean displayRefsInContent;
    private final int limit;
    private final List<String> ignoreList;
}
