/*
 * Holds the filters, paging and sort settings for an opportunity search, filled either through the
 * Lombok builder and setters or by fromRequest from an OpportunitySearchOcdsRequest. fromRequest
 * copies the text and list filters, turns the page number into a row offset, parses date strings
 * into OffsetDateTime bounds and value strings into BigDecimal, then rejects any range whose lower
 * bound exceeds its upper bound. It never touches conversionRates or workspaceId.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.nextgen.util.OpportunityUtils;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.CommonUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchOcdsCriteria {

  private Map<String, BigDecimal> conversionRates;

  private String keywords;

  private String sourceCode;

  private String titles;

  private String buyerName;

  /**
   * Unlike the other list filters, which arrive as lists, this one is split from a single
   * comma-separated request string.
   */
  private List<String> cpvCodes;

  private OffsetDateTime publishedFrom;

  private OffsetDateTime publishedTo;

  private OffsetDateTime lastUpdatedFrom;

  private OffsetDateTime lastUpdatedTo;

  private OffsetDateTime submissionDeadlineFrom;

  private OffsetDateTime submissionDeadlineTo;

  private BigDecimal estimatedValueFrom;

  private BigDecimal estimatedValueTo;

  private List<String> noticeTypeCodes;

  private List<String> procurementStages;

  private String buyerTypes;

  private String buyerRegions;

  private String deliveryRegions;

  private String procedureType;

  private List<String> statuses;

  private String tenderReference;

  private Boolean aboveThreshold;

  private Boolean frameworkAgreement;

  /**
   * Primitive int, so a no-args-constructed instance holds 0 until it is set.
   */
  private int workspaceId;

  /**
   * A count of rows to skip, not a page number.
   */
  private Integer offset;

  private Integer pageSize;

  private String sortColumn;

  private SortDirection sortOrder;

  public void fromRequest(OpportunitySearchOcdsRequest request) {
    // Page numbers are zero-based here: page 0 with size 25 gives offset 0, and page 2 gives 50.
    offset = request.getPageNumber() * request.getPageSize();
    pageSize = request.getPageSize();
    sortColumn = request.getSortColumn();
    sortOrder = SortDirection.from(request.getSortOrder());
    titles = request.getTitle();
    buyerName = request.getBuyerName();
    cpvCodes = CSVUtils.getCsvValues(request.getCpvCode());
    tenderReference = request.getTenderReference();
    procurementStages = request.getProcurementStage();
    buyerTypes = request.getBuyerType();
    buyerRegions = request.getBuyerRegion();
    deliveryRegions = request.getDeliveryRegion();
    sourceCode = request.getSourceCode();
    noticeTypeCodes = request.getNoticeTypeCode();
    procedureType = request.getProcedureType();
    statuses = request.getStatus();
    aboveThreshold = request.getAboveThreshold();
    frameworkAgreement = request.getFrameworkAgreement();
    keywords = request.getKeywords();

    final var zoneId = CommonUtils.zoneId;
    // Every From bound passes false and every To bound passes true, so the helper can treat the
    // two ends of a range differently.
    publishedFrom = CommonUtils.getOffsetDateTime(request.getPublishedFrom(), CommonUtils.usDateFormatter, zoneId, false);
    publishedTo = CommonUtils.getOffsetDateTime(request.getPublishedTo(), CommonUtils.usDateFormatter, zoneId, true);
    lastUpdatedFrom = CommonUtils.getOffsetDateTime(request.getLastUpdatedFrom(), CommonUtils.usDateFormatter, zoneId, false);
    lastUpdatedTo = CommonUtils.getOffsetDateTime(request.getLastUpdatedTo(), CommonUtils.usDateFormatter, zoneId, true);
    submissionDeadlineFrom = CommonUtils.getOffsetDateTime(request.getSubmissionDeadlineFrom(), CommonUtils.usDateFormatter, zoneId, false);
    submissionDeadlineTo = CommonUtils.getOffsetDateTime(request.getSubmissionDeadlineTo(), CommonUtils.usDateFormatter, zoneId, true);
    // Reset first so that, on a reused instance, a value that is absent or fails to parse leaves
    // null rather than a value from an earlier request.
    estimatedValueFrom = null;
    estimatedValueTo = null;

    // A value that can't be parsed is only logged and stays null, so that filter is dropped
    // instead of failing the whole request.
    if (request.getEstimatedValueFrom() != null) {
      try {
        estimatedValueFrom = OpportunityUtils.parseBigDecimal(request.getEstimatedValueFrom());
      } catch (NumberFormatException e) {
        log.warn("Can't parse BigDecimal {}", request.getEstimatedValueFrom());
      }
    }

    if (request.getEstimatedValueTo() != null) {
      try {
        estimatedValueTo = OpportunityUtils.parseBigDecimal(request.getEstimatedValueTo());
      } catch (NumberFormatException e) {
        log.warn("Can't parse BigDecimal {}", request.getEstimatedValueTo());
      }
    }
    // These checks run after every field has been assigned, so the fields are already overwritten
    // when an exception is thrown. isAfter is strict, so equal bounds pass.
    if (publishedFrom != null && publishedTo != null && publishedFrom.isAfter(publishedTo)) {
      throw new IllegalArgumentException("Published from must be before published to");
    }
    if (lastUpdatedFrom != null && lastUpdatedTo != null && lastUpdatedFrom.isAfter(lastUpdatedTo)) {
      throw new IllegalArgumentException("Last updated from must be before last updated to");
    }
    if (submissionDeadlineFrom != null && submissionDeadlineTo != null && submissionDeadlineFrom.isAfter(submissionDeadlineTo)) {
      throw new IllegalArgumentException("Due from must be before due to");
    }
    // compareTo ignores scale, so 10 and 10.00 count as equal bounds. A from value of 100 with a
    // to value of 50 throws.
    if (estimatedValueFrom != null && estimatedValueTo != null && estimatedValueFrom.compareTo(estimatedValueTo) > 0) {
      throw new IllegalArgumentException("Value from must be before value to");
    }
  }
}
