/*
 * Tallies acronym report rows by the criticality a reviewer set: each call to
 * handleRowCriticality adds one to the matching counter; a missing criticality counts as unmarked.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.acronym.dto.AcronymCriticality;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class AcronymReportCriticalitySummary implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private int unmarked = 0;
    private int low = 0;
    private int medium = 0;
    private int high = 0;
    private int ignore = 0;

    public void handleRowCriticality(AcronymCriticality criticality) {
        if (criticality == null) {
            unmarked++;
            return;
        }
        switch (criticality) {
            case LOW -> low++;
            case MEDIUM -> medium++;
            case HIGH -> high++;
            case IGNORE -> ignore++;
            default -> unmarked++;
        }
    }
}
