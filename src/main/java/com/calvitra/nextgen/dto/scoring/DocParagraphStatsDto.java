/*
 * The statistics and issues of one paragraph: its text, index and counter, sentence statistics,
 * readability issues (long words and sentences, passives, hidden verbs, adverbs), proofing issues
 * by check and watchword hits.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocParagraphStatsDto {
    private String text;
    private int paragraphIndex;
    private int paragraphCounter;
    private DocScanStatsDto stats;
    private List<DocLongWordDto> longWords;
    private List<DocLongSentenceDto> longSentences;
    private List<DocLongSentenceDto> veryLongSentences;
    private List<DocPassiveDto> passives;
    private List<DocHiddenVerbDto> hiddenVerbs;
    private List<DocAdverbDto> adverbs;
    private List<DocProofingIssueDto> grammarIssues;
    private List<DocProofingIssueDto> spellingVariants;
    private List<DocProofingIssueDto> capitalisation;
    private List<DocProofingIssueDto> compoundModifiers;
    private List<DocProofingIssueDto> unclosedBrackets;
    private List<DocProofingIssueDto> repeatedSpaces;
    private List<DocProofingIssueDto> spaceBeforePunctuation;
    private List<DocWatchwordHitDto> watchwords;
    private String defaultSuggestion;
}
