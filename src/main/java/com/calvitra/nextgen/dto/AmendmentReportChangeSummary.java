/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AmendmentReportChangeSummary {
    private String modified;
    private String added;
    private Boolean deleted;
    private String identical;
}
