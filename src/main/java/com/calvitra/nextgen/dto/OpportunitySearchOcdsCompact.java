/*
 * One UK tender (OCDS record) as the search grid shows it: ids, title, buyer, CPV code, notice type,
 * status, dates as stored text (published, submission deadline) and last update, the estimated
 * value with its currency and converted to the workspace currency, the workspace's business
 * alignment score (and whether it has a profile), and whether the workspace tracks it.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.currency.dto.MonetaryAmount;

import java.math.BigDecimal;
import java.time.LocalDateTime;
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
    private Integer id;
    private String sourceCode;
    private String ocid;
    private String title;
    private String buyerName;
    private String cpvCode;
    private String noticeType;
    private String status;
    private String publishedDate;
    private String submissionDeadline;
    private LocalDateTime updatedAt;
    private BigDecimal estimatedValue;
    private String currency;
    private MonetaryAmount estimatedValueConverted;
    private UkTenderBusinessAlignmentScore score;
    private boolean profileDefined;
    private boolean tracked;
    private OffsetDateTime archivedAt;
}
