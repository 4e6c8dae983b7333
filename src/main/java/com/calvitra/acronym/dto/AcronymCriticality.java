package com.calvitra.acronym.dto;

/** How important the reviewer judged an acronym finding; UNMARKED until someone judges it. */
public enum AcronymCriticality {
    UNMARKED,
    LOW,
    MEDIUM,
    HIGH,
    IGNORE
}
