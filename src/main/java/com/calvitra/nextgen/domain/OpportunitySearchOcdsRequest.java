/*
 * Carries the filters, paging and sort settings for an OCDS opportunity search; dates and value
 * ranges are held as strings and are not parsed or checked here.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchOcdsRequest {
    /**
     * These defaults (1000 per page, the first page, descending order) apply through the
     * no-argument constructor; the all-arguments constructor sets every field from its arguments,
     * so a null passed there stays null.
     */
    private Integer pageSize = 1000;
    private Integer pageNumber = 0;
    private String sortColumn;
    private String sortOrder = "DESC";
    private String keywords;
    private String sourceCode;
    private String title;
    private String buyerName;
    private String cpvCode;
    private String publishedFrom;
    private String publishedTo;
    private String lastUpdatedFrom;
    private String lastUpdatedTo;
    private String submissionDeadlineFrom;
    private String submissionDeadlineTo;
    private String estimatedValueFrom;
    private String estimatedValueTo;
    private List<String> noticeTypeCode;
    private List<String> procurementStage;
    private String buyerType;
    private String buyerRegion;
    private String deliveryRegion;
    private String procedureType;
    private List<String> status;
    private String tenderReference;
    private Boolean aboveThreshold;
    private Boolean frameworkAgreement;
}
