/*
 * How many changes of one compared sheet or document a reviewer marked high, medium, low or ignore,
 * and how many are still unmarked.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AmendmentReportCriticalitySummary {
    private int high;
    private int medium;
    private int low;
    private int ignore;
    private int unmarked;
}
