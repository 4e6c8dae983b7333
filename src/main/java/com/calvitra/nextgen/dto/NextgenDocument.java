/*
 * A nextgen document as the document screens and services see it: the NEXTGEN_DOCUMENT columns,
 * its type name, display upload date and uploader, the outline items it is linked to, and the
 * record it came from when listed across records.
 */
package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.utils.FileTypeUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jooq.JSONB;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocument {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private FileTypeUtils.DocType fileType;
    private String source;
    private String type;
    private OffsetDateTime creationDate;
    private String createdBy;
    private String updatedBy;
    private LocalDateTime lastUpdated;
    private Boolean locked;
    private Integer wordCount;
    private Integer paragraphCount;
    private String sha256;
    private String languageDetected;
    @JsonRawValue
    private JSONB analysis;
    private String readabilityHash;
    private OffsetDateTime convertedToVtEditorAt;
    private String convertedToVtEditorBy;
    private String uploadDate;
    private String uploadedBy;
    private List<LinkedOutlineItemDto> linkedOutlineItems;
    private EntityTypeEnum origin;
    private Integer originId;
}
