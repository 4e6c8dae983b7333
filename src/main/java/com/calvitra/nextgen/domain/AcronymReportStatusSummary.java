/*
 * Tallies acronym report rows by status text: each call to handleRowStatus adds one to the
 * matching counter, and any unrecognised text counts as not defined.
 */
package com.calvitra.nextgen.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class AcronymReportStatusSummary implements Serializable {
    @Serial
    private static final long serialVersionUID = 5571800096808060552L;//NOSONAR

    private int conflicting = 0;
    private int defined = 0;
    private int notDefined = 0;
    private int repeated = 0;
    private int usedBefore = 0;
    /**
     * Left out of serialized JSON while it stays 0.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private int inconsistent = 0;

    public void handleRowStatus(String status) {
        // A null status throws NullPointerException from the string switch.
        switch (status) {
            case "Conflicting definitions" -> conflicting++;
            case "\u2714" -> defined++;
            case "Repeated definition" -> repeated++;
            case "Used before definition" -> usedBefore++;
            case "Inconsistent form" -> inconsistent++;
            default -> notDefined++;
        }
    }
}
