/*
 * Static converters that turn raw row fields into spreadsheet cell values: missing values become
 * null cells, timestamps become dates and the placeholder string is blanked. Sources call these
 * inside their column extractors, and the export service runs blankIfPlaceholder over every
 * extracted value before it reaches the writer.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import com.calvitra.nextgen.dto.BaseBusinessAlignmentScore;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;

import lombok.experimental.UtilityClass;

/**
 * The small set of value transforms shared by the opportunity-search export sources.
 */
@UtilityClass
public class ExportValues {

	/** The label shown in place of a business-alignment score when no profile is defined. */
	static final String NO_PROFILE_DEFINED = "No Profile Defined";

	/** Placeholder text that stands for a missing value. */
	private static final String MISSING_VALUE_PLACEHOLDER = "UNKNOWN";

	/** Length of a leading {@code yyyy-MM-dd} prefix, used by {@link #isoDate}. */
	private static final int ISO_DATE_LENGTH = 10;

	/**
	 * Turns the missing-value placeholder (compared case-insensitively, ignoring surrounding
	 * whitespace) into a blank cell. Everything else passes through as-is.
	 */
	public static Object blankIfPlaceholder(Object value) {
		// Only strings can be blanked, so a LocalDate or Integer always passes through. A padded
		// "unknown " becomes null.
		if (value instanceof String text && MISSING_VALUE_PLACEHOLDER.equalsIgnoreCase(text.trim())) {
			return null;
		}
		return value;
	}

	/**
	 * Parses a leading {@code yyyy-MM-dd} prefix of a date string into a real date, so the
	 * workbook cell is date-typed. Anything unparseable is left as the original text rather than
	 * failing the export.
	 */
	public static Object isoDate(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			// Only the first ten characters are parsed, so "2026-07-01T12:00:00Z" becomes
			// 2026-07-01. A ten-character "07/01/2026" is parsed whole, fails, and is returned
			// unchanged.
			return LocalDate.parse(value.length() > ISO_DATE_LENGTH ? value.substring(0, ISO_DATE_LENGTH) : value);
		} catch (DateTimeParseException e) {
			return value;
		}
	}

	/** Date-part of a timestamp, or null. */
	public static LocalDate date(LocalDateTime value) {
		return value == null ? null : value.toLocalDate();
	}

	/** {@code PUBLISHED} -> {@code Published}: first character upcased, the rest downcased. */
	public static String sentenceCase(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		// Only the first character is upcased, so "IN REVIEW" becomes "In review" rather than "In
		// Review".
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}

	/**
	 * Business-alignment value for a cell: "No Profile Defined" when no profile is defined,
	 * otherwise {@code totalScore} narrowed to an {@code int}, or {@code 0} when there is no score.
	 */
	public static Object businessAlignment(boolean profileDefined, BaseBusinessAlignmentScore score) {
		if (!profileDefined) {
			return NO_PROFILE_DEFINED;
		}
		// With a defined profile, a null score or a null total both show 0 rather than a blank
		// cell.
		return score != null && score.getTotalScore() != null ? score.getTotalScore().intValue() : 0;
	}

	/**
	 * Multi-valued strings as one comma-separated cell, or {@code null} when empty.
	 */
	public static String joined(Collection<String> values) {
		// E.g. ["GSA", "DoD"] becomes "GSA, DoD", and both null and an empty collection give a
		// blank cell.
		return values == null || values.isEmpty() ? null : String.join(", ", values);
	}

}
