/*
 * Three outcomes of looking up an entity: accessible, forbidden or not found.
 */
package com.calvitra.nextgen.domain.enums;

public enum EntityResolutionStatus {
	ACCESSIBLE,
	FORBIDDEN,
	NOT_FOUND
}
