/*
 * What the contract screens receive for one contract: its own fields, archive state, artifact
 * counts, documents and categories. Each contract type extends it with its details.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.settings.dto.ContractCategory;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContractResponse {
    private Integer id;
    private String name;
    private String contractId;
    private String createdBy;
    private LocalDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer matrixShredCount;
    private Integer amendmentReportCount;
    private Integer writingAndEditingCount;
    private List<NextgenDocument> documents;
    private List<ContractCategory> contractCategories;
}
