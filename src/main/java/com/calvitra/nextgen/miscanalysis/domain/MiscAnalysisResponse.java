/*
 * A misc analysis as the client sees it, in the list and when opened: its fields, archive state,
 * document and report counts, outline / technical alignment flags and its assignees.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies the getters, setters, builder and both constructors. So the response can be
 * built in one step by fromDTO, or created empty and filled field by field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisResponse {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String createdBy;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    private LocalDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Boolean hasTechnicalAlignment;
    private Boolean hasProposalOutline;
    /**
     * The document and report counts stay null after fromDTO until they are set separately.
     */
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer matrixShredCount;
    private Integer amendmentReportCount;
    private Integer writingAndEditingCount;
    private Integer proposalWritingCount;
    private Integer acronymReportCount;
    /**
     * fromDTO sets this to updatedDate. A caller may later replace it with a more precise activity
     * date.
     */
    private LocalDateTime lastActivityDate;
    /**
     * Stays null after fromDTO until the assignees are attached.
     */
    private List<AssigneeDTO> assignees;

    /** The response of one analysis read by id; counts and assignees are filled in afterwards. */
    public static MiscAnalysisResponse fromDTO(MiscAnalysisDTO dto) {
        // Copies every field of MiscAnalysisDTO one to one. The seven counts and the assignee list
        // are left null, and lastActivityDate starts as updatedDate because the DTO has no
        // activity date of its own.
        return MiscAnalysisResponse.builder()
                .id(dto.getId())
                .workspaceId(dto.getWorkspaceId())
                .name(dto.getName())
                .description(dto.getDescription())
                .createdBy(dto.getCreatedBy())
                .createdDate(dto.getCreatedDate())
                .updatedDate(dto.getUpdatedDate())
                .lastActivityDate(dto.getUpdatedDate())
                .archivedAt(dto.getArchivedAt())
                .archivedBy(dto.getArchivedBy())
                .archiveStatusId(dto.getArchiveStatusId())
                .archiveStatusName(dto.getArchiveStatusName())
                .archiveNote(dto.getArchiveNote())
                .hasTechnicalAlignment(dto.getHasTechnicalAlignment())
                .hasProposalOutline(dto.getHasProposalOutline())
                .build();
    }
}
