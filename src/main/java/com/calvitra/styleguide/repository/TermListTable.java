/*
 * Binds one term-list table to the set of columns the repository queries, so the same query code
 * works on every list type. Each of the three constants holds one table's generated columns. The
 * term count is an expression taken from StyleGuideRepository, not a table column. The of method
 * chooses the constant for a list type and rejects WATCHWORD.
 */
package com.calvitra.styleguide.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.styleguide.enums.StyleGuideListType;

import java.time.LocalDateTime;

import org.jooq.Field;
import org.jooq.Table;

/**
 * The components must all belong to the same table, because queries mix them freely; a column from
 * another table would produce a wrong join or a failed query.
 */
record TermListTable(
		Table<?> table,
		Field<Integer> id,
		Field<Integer> workspaceId,
		Field<String> name,
		Field<String> description,
		Field<String> createdBy,
		Field<LocalDateTime> createdOn,
		Field<String> updatedBy,
		Field<LocalDateTime> lastUpdated,
		Field<Boolean> locked,
		Field<String> lockedBy,
		Field<Boolean> isDefault,
		Field<Integer> termCount
) {

	static final TermListTable READABILITY_IGNORE = new TermListTable(
			Tables.READABILITY_CONFIGURATION,
			Tables.READABILITY_CONFIGURATION.ID,
			Tables.READABILITY_CONFIGURATION.WORKSPACE_ID,
			Tables.READABILITY_CONFIGURATION.NAME,
			Tables.READABILITY_CONFIGURATION.DESCRIPTION,
			Tables.READABILITY_CONFIGURATION.CREATED_BY,
			Tables.READABILITY_CONFIGURATION.CREATED_ON,
			Tables.READABILITY_CONFIGURATION.UPDATED_BY,
			Tables.READABILITY_CONFIGURATION.LAST_UPDATED,
			Tables.READABILITY_CONFIGURATION.LOCKED,
			Tables.READABILITY_CONFIGURATION.LOCKED_BY,
			Tables.READABILITY_CONFIGURATION.IS_DEFAULT,
			StyleGuideRepository.READABILITY_IGNORE_TERM_COUNT
	);

	static final TermListTable HYPHENATION_EXCEPTION = new TermListTable(
			Tables.HYPHENATION_EXCEPTION_LIST,
			Tables.HYPHENATION_EXCEPTION_LIST.ID,
			Tables.HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID,
			Tables.HYPHENATION_EXCEPTION_LIST.NAME,
			Tables.HYPHENATION_EXCEPTION_LIST.DESCRIPTION,
			Tables.HYPHENATION_EXCEPTION_LIST.CREATED_BY,
			Tables.HYPHENATION_EXCEPTION_LIST.CREATED_ON,
			Tables.HYPHENATION_EXCEPTION_LIST.UPDATED_BY,
			Tables.HYPHENATION_EXCEPTION_LIST.LAST_UPDATED,
			Tables.HYPHENATION_EXCEPTION_LIST.LOCKED,
			Tables.HYPHENATION_EXCEPTION_LIST.LOCKED_BY,
			Tables.HYPHENATION_EXCEPTION_LIST.IS_DEFAULT,
			StyleGuideRepository.HYPHENATION_EXCEPTION_TERM_COUNT
	);

	/**
	 * Binds the acronym-ignore table; its constant name ends in _TABLE, unlike the other two.
	 */
	static final TermListTable ACRONYM_IGNORE_TABLE = new TermListTable(
			Tables.ACRONYM_IGNORE,
			Tables.ACRONYM_IGNORE.ID,
			Tables.ACRONYM_IGNORE.WORKSPACE_ID,
			Tables.ACRONYM_IGNORE.NAME,
			Tables.ACRONYM_IGNORE.DESCRIPTION,
			Tables.ACRONYM_IGNORE.CREATED_BY,
			Tables.ACRONYM_IGNORE.CREATED_ON,
			Tables.ACRONYM_IGNORE.UPDATED_BY,
			Tables.ACRONYM_IGNORE.LAST_UPDATED,
			Tables.ACRONYM_IGNORE.LOCKED,
			Tables.ACRONYM_IGNORE.LOCKED_BY,
			Tables.ACRONYM_IGNORE.IS_DEFAULT,
			StyleGuideRepository.ACRONYM_IGNORE_TERM_COUNT
	);

	static TermListTable of(StyleGuideListType type) {
		// The switch covers every type, so adding a new list type means giving it a case here.
		return switch (type) {
			case READABILITY_IGNORE -> READABILITY_IGNORE;
			case HYPHENATION_EXCEPTION -> HYPHENATION_EXCEPTION;
			case ACRONYM_IGNORE -> ACRONYM_IGNORE_TABLE;
			// Every repository method calls of, so a WATCHWORD request fails before any SQL runs.
			case WATCHWORD -> throw new IllegalArgumentException("Watchword lists are not term lists");
		};
	}

}
