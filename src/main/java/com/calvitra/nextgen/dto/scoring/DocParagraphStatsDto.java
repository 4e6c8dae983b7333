/*
 * SKELETON
 */
package com.calvitra.nextgen.dto.scoring;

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
    private String text;
    private List<String> veryLongSentences;
    private List<String> longSentences;
    private List<String> longWords;
    private List<String> passives;
    private List<String> hiddenVerbs;
    private List<String> adverbs;
    private List<String> watchwords;
    private List<String> spellingVariants;
    private String capitalisation;
    private List<String> compoundModifiers;
    private List<String> unclosedBrackets;
    private List<String> repeatedSpaces;
    private String spaceBeforePunctuation;
}
