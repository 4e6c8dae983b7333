/*
 * One shred report of an entity: ids (report, entity and its type, document), names (report,
 * document, dictionary, template), status, who created it and when, lock state, whether it reads by
 * paragraph, its stored analysis, and - when opened - its review template, the people its cells can
 * name, the total term hits and whether the template was edited.
 */
package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.domain.shredding.ShredPerson;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jooq.JSONB;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReport {
    private Integer reportId;
    private Integer entityId;
    private EntityTypeEnum entityType;
    private String name;
    private Integer documentId;
    private String documentName;
    private String dictionaryName;
    private String templateName;
    private ReportStatus status;
    private String createdBy;
    private String createdAt;
    private Boolean locked;
    private String updatedBy;
    private Boolean isLockedByAnotherUser;
    private Boolean isByParagraph;
    @JsonRawValue
    private JSONB analysis;
    private ShredReportTemplate template;
    private Map<String, ShredPerson> people;
    private Long totalHits;
    private Boolean isTemplateEdited;
}
