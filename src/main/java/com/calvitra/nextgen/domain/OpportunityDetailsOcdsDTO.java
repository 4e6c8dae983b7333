/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDetailsOcdsDTO {
    private Integer opportunityId;
    private String externalId;
    private OffsetDateTime publishedDate;
    private OffsetDateTime latestReleaseDate;
    private String noticeType;
    private String noticeTypeDescription;
    private String submissionDeadline;
    private BigDecimal estimatedValue;
    private String currency;
    private String buyerName;
    private String status;
}
