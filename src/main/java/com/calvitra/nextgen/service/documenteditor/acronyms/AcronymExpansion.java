package com.calvitra.nextgen.service.documenteditor.acronyms;

/** One distinct expansion given for a conflicting acronym, with how many occurrences give it. */
public record AcronymExpansion(
        String text,
        int count,
        String firstLocation
) {
}
