/*
 * Kinds of child item: a document or one of three report types.
 */
package com.calvitra.nextgen.domain.enums;

public enum SubEntityTypeEnum {
	DOCUMENT,
	SHREDDING_REPORT,
	AMENDMENT_REPORT,
	ACRONYM_REPORT
}
