/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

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
    private Boolean locked;
    private String updatedBy;
    private String template;
    private String people;
    private Integer reportId;
    private Long totalHits;
    private String name;
    private String documentName;
    private String dictionaryName;
    private String status;
    private OffsetDateTime createdAt;
    private Boolean isByParagraph;
    private String entityType;
}
