/*
 * Holds the paging, sorting and filter criteria of a search request, bound from JSON by Jackson,
 * with Lombok generating the accessors and both constructors.
 */
package com.calvitra.ebuy.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EbuySearchRequest {

  // Pagination
  private Integer pageSize = 1000;
  /**
   * These defaults (page size 1000, first page, DESC order) apply only to the no-args constructor.
   * The all-args constructor overwrites them, even with null.
   */
  private Integer pageNumber = 0;

  // Sorting
  private String sortColumn;
  private String sortOrder = "DESC";

  // Filters
  private List<String> departmentAgencies;
  private List<String> status;
  private List<String> excludeStatuses;
  private OffsetDateTime dueAfter;
  private String subTier;
  private String keywords;
  private String name;
  private String vehicleName;
  private String contractVehicle;

  /**
   * The JSON keys createdFrom and createdTo fill postedFrom and postedTo. The JSON keys postedFrom
   * and postedTo go to other fields below.
   */
  @JsonProperty("createdFrom")
  private String postedFrom;

  @JsonProperty("createdTo")
  private String postedTo;

  // Due Date filters
  private String dueFrom;
  private String dueTo;
  private Integer relativeDueDate;

  // Last-updated range, exposed in JSON as postedFrom/postedTo
  @JsonProperty("postedFrom")
  private String lastUpdatedFrom;

  @JsonProperty("postedTo")
  private String lastUpdatedTo;
}
