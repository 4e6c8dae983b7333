/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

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
public class OpportunityDetailsManualDTO {
    private OffsetDateTime dueDate;
    private Integer customerId;
    private Integer opportunityId;
    private String customer;
}
