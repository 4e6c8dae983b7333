package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The analysis of one paragraph or cell: its sentence statistics, sentences, noun phrases, passive
 * constructions, hidden verbs and the dictionary term hits.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Analysis {
    @JsonProperty("sentenceStatistics")
    private SentenceStatistics sentenceStatistics;
    @JsonProperty("sentence")
    private List<Sentence> sentence;
    @JsonProperty("nounChunk")
    private List<NounChunk> nounChunk;
    @JsonProperty("passive")
    private List<Passive> passive;
    @JsonProperty("hiddenVerb")
    private List<HiddenVerb> hiddenVerb;
    @JsonProperty("documentDictionaryTerm")
    private List<DocumentDictionaryTerm> documentDictionaryTerm;
    @JsonProperty("folderDictionaryTerm")
    private List<FolderDictionaryTerm> folderDictionaryTerm;
}
