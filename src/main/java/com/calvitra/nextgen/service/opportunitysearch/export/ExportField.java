/*
 * Pairs a row extractor with an optional header. The export service's resolveFields calls headerOr
 * with each column's on-screen header, so asOnScreen fields take that header while titled fields
 * keep their own.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import java.util.function.Function;

/**
 * One spreadsheet column of an export source: a per-row value extractor plus, optionally,
 * its own column header. A field whose header is {@code null} reports under the on-screen
 * column header; a non-null header lets one on-screen column produce extra export columns.
 */
public record ExportField<R>(String header, Function<R, Object> value) {

	/** A field that reports under the on-screen column header. */
	public static <R> ExportField<R> asOnScreen(Function<R, Object> value) {
		return new ExportField<>(null, value);
	}

	/** A field that reports as its own column with a fixed header. */
	public static <R> ExportField<R> titled(String header, Function<R, Object> value) {
		return new ExportField<>(header, value);
	}

	/** This field's own header, or the supplied on-screen header when it has none. */
	public String headerOr(String onScreenHeader) {
		// E.g. titled("Band", f).headerOr("Business Alignment") gives "Band", while asOnScreen(f)
		// gives "Business Alignment".
		return header == null ? onScreenHeader : header;
	}
}
