/*
 * Details of a manually created opportunity (OPPORTUNITY_DETAILS_MANUAL): its customer, due date
 * and external link.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDetailsManualDTO extends OpportunityDetailsDTO {
    private Integer customerId;
    private String customer;
    private LocalDateTime dueDate;
    private String externalLink;
}
