/*
 * Lists the portal types an organisation profile can target. Each type carries its own fixed
 * integer namespace for its save lock, and the values are distinct, so no two types share a
 * namespace.
 */
package com.calvitra.nextgen.domain.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The external portal that an organisation profile is configured for.
 *
 * <p>Each constant carries an explicit {@code int saveLockNamespace} so that a stable per-type
 * lock namespace does not depend on {@code ordinal()}.
 */
@Getter
@AllArgsConstructor
public enum OrganisationProfileType {
	SAM_GOV(1513291778),
	EBUY(1513291779),
	UK_TENDER(1513291780);

	private final int saveLockNamespace;
}
