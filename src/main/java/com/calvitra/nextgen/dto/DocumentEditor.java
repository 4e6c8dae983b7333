/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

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
public class DocumentEditor {
    private String T;
    private Integer versionId;
    private Integer wordCount;
    private Integer outlineOrderIndex;
    private Integer id;
    private String title;
    private byte[] content;
    private String status;
    private String source;
    private OffsetDateTime createdAt;
    private String createdBy;
    private LocalDateTime lastUpdatedAt;
    private String lastUpdatedBy;
    private Boolean isLockedByAnotherUser;
    private Boolean isLockedByAppUser;
    private Boolean isLockedBy;
    private String convertedBy;
    private OffsetDateTime convertedAt;
    private List<String> activeEditors;
    private String stateDetermined;
    private String hasScoringData;
    private List<String> fileSizeInBytes;
    private T flowId;
}
