/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;
import org.jooq.JSONB;

import java.time.OffsetDateTime;
import org.jooq.JSONB;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReport {
    private Boolean isLockedByAnotherUser;
    private Boolean isTemplateEdited;
    private Integer entityId;
    private Integer reportId;
    private String entityType;
    private String name;
    private Integer documentId;
    private String documentName;
    private String dictionaryName;
    private String templateName;
    private String status;
    private String createdBy;
    private OffsetDateTime createdAt;
    private Boolean locked;
    private String updatedBy;
    private Boolean isByParagraph;
    private JSONB analysis;
    private String template;
    private String people;
    private Long totalHits;
}
