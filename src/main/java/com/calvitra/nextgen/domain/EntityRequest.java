/*
 * Body of an opportunity create or update: the id (for updates), the title and description, and
 * the user fields. Source-specific requests extend it with their own fields.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EntityRequest {
    private Integer id;
    private String title;
    private String description;
    private BigDecimal estimatedValue;
    private String externalLink;

    public OpportunityUserFields toUserFields() {
        return new OpportunityUserFields(estimatedValue, externalLink);
    }
}
