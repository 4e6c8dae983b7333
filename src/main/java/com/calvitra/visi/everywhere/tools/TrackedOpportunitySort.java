/*
 * Each constant carries a fixed column name, exposed by the Lombok-generated getSortColumn, so
 * callers sort by that string rather than by the constant's own name.
 */
package com.calvitra.visi.everywhere.tools;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The sort options for tracked opportunities, each mapped to its sort column. */
@Getter
@RequiredArgsConstructor
public enum TrackedOpportunitySort {

  TITLE("title"),
  STAGE("stageName"),
  SOURCE("opportunitySource"),
  NOTICE_TYPE("type"),
  BUYER("departmentAgency"),
  BUSINESS_ALIGNMENT_SCORE("businessAlignmentScore"),
  DUE_DATE("dueDate"),
  TRACKED_DATE("trackedDate"),
  OPPORTUNITY_TYPE("opportunityType"),
  NAICS("naics"),
  SET_ASIDE("setAside"),
  LAST_UPDATED("postedDate"),
  POSTED_DATE("createdDate");

  /**
   * Set once per constant by the Lombok-generated constructor.
   */
  private final String sortColumn;
}
