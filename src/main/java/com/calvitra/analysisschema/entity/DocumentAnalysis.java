/*
 * Holds the stored JSON form of a document analysis. mapRecordToDocumentAnalysis turns stored text
 * back into it and always returns a non-null documentInfo, so callers can read the counts without
 * a null check.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The analysis of a whole document as stored with it (JSON): format, counts, headings, noun-phrase
 * statistics, sentence statistics, numbering symbols, dictionary term totals and the widest table.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentAnalysis {

    /**
     * Built once and shared by all calls. Unknown properties are ignored here as well as through
     * the class annotation, so records with extra fields still load.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @JsonProperty("analysisFormat")
    private String analysisFormat;
    @JsonProperty("lastModDate")
    private String lastModDate;
    @JsonProperty("documentInfo")
    private DocumentInfo documentInfo;
    @JsonProperty("headings")
    private Headings headings;
    @JsonProperty("statistics")
    private Statistics statistics;
    @JsonProperty("sentenceStatistics")
    private SentenceStatistics sentenceStatistics;
    @JsonProperty("numSymbols")
    private NumSymbols numSymbols;
    @JsonProperty("documentDictionaryTerms")
    private DocumentDictionaryTerms documentDictionaryTerms;
    @JsonProperty("folderDictionaryTerms")
    private FolderDictionaryTerms folderDictionaryTerms;
    /**
     * A primitive, so a missing value reads as 0, and NON_NULL inclusion still writes it out.
     */
    @JsonProperty("maxWordTableColumn")
    private int maxWordTableColumn;

    /** Reads a stored document analysis; a blank record gives an empty analysis. */
    public static DocumentAnalysis mapRecordToDocumentAnalysis(String json) throws JsonProcessingException {
        // Null, empty or whitespace-only text gives an analysis with zero counts rather than a
        // parse error.
        if (json == null || json.isBlank()) {
            DocumentAnalysis empty = new DocumentAnalysis();
            empty.setDocumentInfo(new DocumentInfo());
            return empty;
        }
        // Malformed JSON is not caught here; the JsonProcessingException reaches the caller.
        DocumentAnalysis analysis = OBJECT_MAPPER.readValue(json, DocumentAnalysis.class);
        // A record stored without documentInfo gets an empty one, the same guarantee as the blank
        // case.
        if (analysis.getDocumentInfo() == null) {
            analysis.setDocumentInfo(new DocumentInfo());
        }
        return analysis;
    }

    /** The headings block: {"heading": [...]}. */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Headings {
        /**
         * Nested under the heading key, so the JSON reads {"headings": {"heading": [...]}}.
         */
        @JsonProperty("heading")
        private List<Heading> heading;
    }
}
