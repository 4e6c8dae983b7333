/*
 * Value of the opportunity search ocds detail: id, score, published date, submission deadline,
 * notice type description, notice type, title, ocid, buyer name, cpv code, status, description,
 * tracked, archived.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchOcdsDetail {
    private Integer id;
    private UkTenderBusinessAlignmentScore score;
    private OffsetDateTime publishedDate;
    private String submissionDeadline;
    private String noticeTypeDescription;
    private String noticeType;
    private String title;
    private String ocid;
    private String buyerName;
    private String cpvCode;
    private String status;
    private String description;
    private boolean tracked;
    private boolean archived;
}
