/*
 * An analysis owner record (opportunity, misc analysis) with the requirement documents it offers.
 */
package com.calvitra.technicalalignment.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaOpportunityDto {
    private Integer opportunityId;
    private String opportunityName;
    @Builder.Default
    private List<TaOpportunityDocumentDto> documents = new ArrayList<>();
}
