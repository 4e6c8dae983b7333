/*
 * Holds an acronym report for a nextgen document with its results, settings, lock and audit
 * details.
 */
package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.acronym.dto.AcronymReport;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class NextgenAcronymReport {

  private Integer id;
  private String name;
  private LocalDateTime createdDate;
  private String createdBy;
  private String status;
  private Integer nextgenDocumentId;

  /**
   * Jackson skips this field both when writing and reading JSON, so clients never see or set it.
   */
  @JsonIgnore private String nextgenDocumentName;

  private AcronymReport acronymResults;
  private Boolean inconsistentFormEnabled;
  private String acronymIgnoreHash;
  private Boolean isLockedByAnotherUser;
  private Boolean locked;
  private String updatedBy;
  private LocalDateTime lastUpdated;
}
