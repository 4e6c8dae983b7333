package com.calvitra.acronym;

import java.io.Serializable;

/** One spelling of an inconsistent acronym and how many occurrences use it. */
public record AcronymFormCount(String form, int count) implements Serializable {
}
