/*
 * Value of the opportunity search ocds compact: profile defined, estimated value, currency, title,
 * ocid, buyer name, cpv code, notice type, estimated value converted, archived at, published date,
 * submission deadline, status, score, tracked.
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchOcdsCompact {
    private Boolean profileDefined;
    private BigDecimal estimatedValue;
    private String currency;
    private String title;
    private String ocid;
    private String buyerName;
    private String cpvCode;
    private String noticeType;
    private String estimatedValueConverted;
    private OffsetDateTime archivedAt;
    private OffsetDateTime publishedDate;
    private String submissionDeadline;
    private String status;
    private Integer score;
    private boolean tracked;
}
