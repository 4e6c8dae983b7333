/*
 * Lists the acronym conditions an annotated document report can be filtered by.
 */
package com.calvitra.nextgen.domain.enums;

public enum AcronymAnnotatedDocReportFilter {
	CONFLICTING,
	DEFINED,
	NOT_DEFINED,
    REPEATED,
	USED_BEFORE,
	INCONSISTENT;
}
