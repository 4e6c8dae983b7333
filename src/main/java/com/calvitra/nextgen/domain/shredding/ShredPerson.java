package com.calvitra.nextgen.domain.shredding;

/** Display data for a person referenced by review data. */
public record ShredPerson(String userName, String displayName, boolean active) {
}
