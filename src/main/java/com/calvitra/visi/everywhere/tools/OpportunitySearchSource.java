/*
 * Names the three opportunity sources with the parameter value that selects each and the label the
 * user sees. Looking a source up by parameter either finds an exact match or throws a
 * VisiToolException, so callers never fall back to another source.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.visi.everywhere.exception.VisiToolException;

import java.util.Arrays;

/**
 * The source of the opportunity page the user is looking at.
 * <p>
 * An unrecognised source is not defaulted: {@link #of(String)} refuses rather than answering about
 * another source.
 */
public enum OpportunitySearchSource {

    /**
     * The first value is matched exactly and case-sensitively in of; the second is the user-facing
     * name.
     */
    SAM_GOV("samGov", "SAM.gov"),
    EBUY("ebuy", "eBuy"),
    FIND_A_TENDER("find-a-tender", "UK Tender");

    private static final String UNKNOWN_SOURCE = "This page is open on an opportunity source these "
        + "tools cannot read. Tell the user you cannot see what is on their screen, and do not "
        + "answer about another source.";

    private final String param;

    private final String label;

    OpportunitySearchSource(String param, String label) {
        this.param = param;
        this.label = label;
    }

    public String param() {
        return param;
    }

    /** The source as the user names it. */
    public String label() {
        return label;
    }

    /**
     * A null or differently-cased value matches nothing and throws, so callers never get null
     * back.
     */
    public static OpportunitySearchSource of(String value) {
        return Arrays.stream(values())
            .filter(source -> source.param.equals(value))
            .findFirst()
            .orElseThrow(() -> new VisiToolException(UNKNOWN_SOURCE));
    }
}
