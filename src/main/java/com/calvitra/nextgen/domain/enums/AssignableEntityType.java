/*
 * Ties each assignable entity kind to its URL path segment, its EntityTypeEnum, its activity log
 * entity type and its activity area, so one lookup yields all four. Both lookups scan values() in
 * declaration order and return the first match, so each path segment and constant name must stay
 * unique for a lookup to be unambiguous.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.documentstore.db.enums.DocumentEntityType;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Entity types that support assignments, mapping their URL path segments to entity types,
 * activity entity types and activity areas.
 */
@Getter
@AllArgsConstructor(access = lombok.AccessLevel.PACKAGE)
public enum AssignableEntityType {
	OPPORTUNITY("opportunity", EntityTypeEnum.OPPORTUNITY, ActivityEntityType.OPPORTUNITY, Area.BD_CAPTURE),
	PROPOSAL("proposal", EntityTypeEnum.PROPOSAL, ActivityEntityType.PROPOSAL, Area.PROPOSALS),
	CONTRACT("contract", EntityTypeEnum.CONTRACT, ActivityEntityType.CONTRACT, Area.CONTRACTS),
	MISC_ANALYSIS("misc-analysis", EntityTypeEnum.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS, Area.MISC_ANALYSIS),
	/**
	 * The outline item maps to ActivityEntityType.OUTLINE_ITEM rather than a same-named constant,
	 * and it shares the PROPOSALS area with PROPOSAL.
	 */
	PROPOSAL_OUTLINE_ITEM("proposal-outline-item", EntityTypeEnum.PROPOSAL_OUTLINE_ITEM,
			ActivityEntityType.OUTLINE_ITEM, Area.PROPOSALS);

	private final String pathSegment;
	private final EntityTypeEnum entityTypeEnum;
	private final ActivityEntityType activityEntityType;
	private final Area activityArea;

	/**
	 * Converts a URL path segment to its corresponding {@code AssignableEntityType}.
	 *
	 * @param value the URL path segment
	 * @return the assignable entity type matching the path segment
	 * @throws IllegalArgumentException if no matching entity type exists
	 */
	public static AssignableEntityType fromPathSegment(final String value) {
		// Matching is exact and case-sensitive, so "Proposal" or "proposal/" throws. A null value
		// matches no segment and also ends in the exception.
		return Arrays.stream(values())
				.filter(e -> e.pathSegment.equals(value))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Invalid entity type: " + value));
	}

	/**
	 * Maps a {@link DocumentEntityType} to the corresponding {@link AssignableEntityType}, if one exists.
	 *
	 * @param documentEntityType the document entity type
	 * @return the matching assignable entity type, or empty if there is no direct match
	 */
	public static Optional<AssignableEntityType> fromDocumentEntityType(final DocumentEntityType documentEntityType) {
		// Matching is by constant name, so only a document entity type spelled like a constant
		// here maps; for example, one named CONTRACT gives CONTRACT. A null argument throws
		// NullPointerException.
		return Arrays.stream(values())
				.filter(e -> e.name().equals(documentEntityType.name()))
				.findFirst();
	}

}
