/*
 * Holds a contract's identity, workspace, archive state and per-report counts, with Lombok's @Data
 * generating accessors, equals, hashCode and toString.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ContractDTO {

  private Integer id;
  private Integer workspaceId;
  private String name;
  private String contractId;
  private LocalDateTime archivedAt;
  private String archivedBy;

  private String createdBy;
  private Integer archiveStatusId;


  private String archiveStatusName;
  private String archiveNote;

  /**
   * These counts are Integer wrappers, so each stays null until set rather than defaulting to
   * zero.
   */
  private Integer documentCount;
  private Integer shreddingReportCount;
  private Integer matrixShredCount;
  private Integer amendmentReportCount;
  private Integer writingAndEditingCount;
}
