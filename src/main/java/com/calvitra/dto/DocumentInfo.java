package com.calvitra.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Summary of a document of the legacy library: where it is, who uploaded it and when, its stored
 * size and, when asked for, its analysis figures.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentInfo {
    private Integer docId;
    private String docName;
    private Integer folderId;
    private Integer position;
    private String uploadedBy;
    private LocalDateTime uploadDate;
    private LocalDateTime lastModified;
    private int size;
    private String status;
    private Integer wordCount;
    private Integer paragraphCount;
    private String languageDetected;
    private String analysisVersion;
    private Integer averageSentenceLength;
    private Integer sentenceCount;
    private Integer longSentenceCount;
    private Integer passiveSentenceCount;
    private Integer fleschReadingLevel;
    private Double fleschKincaidReadingLevel;
    private Integer lixReadability;
}
