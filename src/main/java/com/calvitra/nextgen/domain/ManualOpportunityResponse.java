/*
 * A manually entered opportunity with its customer and due date; it has no scores.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ManualOpportunityResponse extends BaseOpportunityResponse {
    private Integer customerId;
    private String customer;
    private LocalDateTime dueDate;

    public ManualOpportunityResponse buildResponse(OpportunityFullDTO full) {
        copyFrom(full);
        return this;
    }
}
