/*
 * Data of the doc paragraph stats: paragraph index, text, paragraph counter, stats, long words,
 * long sentences, very long sentences, passives, hidden verbs, adverbs, grammar issues, spelling
 * variants, capitalisation, compound modifiers, unclosed brackets, repeated spaces, space before
 * punctuation, watchwords, default suggestion.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;
import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocParagraphStatsDto {
    private Integer paragraphIndex;
    private String text;
    private String paragraphCounter;
    private JSONB stats;
    private List<String> longWords;
    private List<String> longSentences;
    private List<String> veryLongSentences;
    private List<String> passives;
    private List<String> hiddenVerbs;
    private List<String> adverbs;
    private List<String> grammarIssues;
    private List<String> spellingVariants;
    private String capitalisation;
    private List<String> compoundModifiers;
    private List<String> unclosedBrackets;
    private List<String> repeatedSpaces;
    private String spaceBeforePunctuation;
    private List<String> watchwords;
    private String defaultSuggestion;
}
