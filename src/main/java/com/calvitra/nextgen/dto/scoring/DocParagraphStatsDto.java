/*
 * SKELETON
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;
import org.jooq.JSONB;

import java.util.List;
import org.jooq.JSONB;

import java.util.List;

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
