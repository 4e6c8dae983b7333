/*
 * Reads and writes the three kinds of term list (readability ignore, hyphenation exception,
 * acronym ignore), which live in separate tables with the same shape. Every method resolves its
 * columns through TermListTable.of(type), so each query is written once for all three tables. Two
 * kinds of state are shared across calls: a per-workspace default flag, and an edit lock made of
 * the locked and locked-by columns. Callers take the lock with lock, save changes through
 * updateTerms and updateDetails, and release it with unlock or the bulk reset methods.
 */
package com.calvitra.styleguide.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.exception.JsonBuilderException;
import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.TermList;
import com.calvitra.styleguide.enums.StyleGuideListType;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TermListRepository {

	/**
	 * Lists every type that has a term-list table; WATCHWORD is left out, and the bulk lock
	 * methods loop over exactly these types.
	 */
	private static final List<StyleGuideListType> TERM_LIST_TYPES = List.of(StyleGuideListType.READABILITY_IGNORE, StyleGuideListType.HYPHENATION_EXCEPTION, StyleGuideListType.ACRONYM_IGNORE);

	private final DSLContext dslContext;

	private final ObjectMapper objectMapper;

	public static boolean isTermList(StyleGuideListType type) {
		return TERM_LIST_TYPES.contains(type);
	}

	public List<TermList> findAll(StyleGuideListType type, int workspaceId) {
		TermListTable t = TermListTable.of(type);

		// The id is a second sort key, so names that differ only by case, such as "Legal" and
		// "legal", still come back in a fixed order.
		return selectLists(t, t.workspaceId().eq(workspaceId))
				.orderBy(DSL.lower(t.name()), t.id())
				.fetch(row -> toTermList(type, t, row));
	}

	public Optional<TermList> find(StyleGuideListType type, int workspaceId, int listId) {
		TermListTable t = TermListTable.of(type);

		return selectLists(t, t.workspaceId().eq(workspaceId).and(t.id().eq(listId)))
				.fetchOptional(row -> toTermList(type, t, row));
	}

	public Optional<TermList> findForNoKeyUpdate(StyleGuideListType type, int workspaceId, int listId) {
		TermListTable t = TermListTable.of(type);

		// Takes a FOR NO KEY UPDATE row lock that lasts until the surrounding transaction ends, so
		// concurrent writers to the same list wait.
		return selectLists(t, t.workspaceId().eq(workspaceId).and(t.id().eq(listId)))
				.forNoKeyUpdate()
				.fetchOptional(row -> toTermList(type, t, row));
	}

	public boolean isNameTaken(StyleGuideListType type, int workspaceId, String name, Integer excludedListId) {
		TermListTable t = TermListTable.of(type);
		// A null id checks every list in the workspace; when renaming, passing the list's own id
		// stops it from clashing with itself.
		Condition excluding = excludedListId == null ? DSL.noCondition() : t.id().ne(excludedListId);

		return dslContext.fetchExists(
				t.table(),
				t.workspaceId().eq(workspaceId).and(DSL.lower(t.name()).eq(name.toLowerCase(Locale.ROOT))).and(excluding)
		);
	}

	public Set<String> findLowerCaseNamesStartingWith(StyleGuideListType type, int workspaceId, String prefix) {
		TermListTable t = TermListTable.of(type);

		// Names are returned lowercased; with prefix "Copy", a list named "Copy 2" comes back as
		// "copy 2".
		return dslContext.select(DSL.lower(t.name()))
				.from(t.table())
				.where(t.workspaceId().eq(workspaceId))
				.and(DSL.lower(t.name()).startsWith(prefix.toLowerCase(Locale.ROOT)))
				.fetchSet(DSL.lower(t.name()));
	}

	public boolean hasDefault(StyleGuideListType type, int workspaceId) {
		TermListTable t = TermListTable.of(type);

		return dslContext.fetchExists(
				t.table(),
				t.workspaceId().eq(workspaceId).and(t.isDefault().isTrue())
		);
	}

	public Optional<Integer> findDefaultId(StyleGuideListType type, int workspaceId) {
		TermListTable t = TermListTable.of(type);

		// fetchOptional fails if more than one row matches, so this relies on setDefault keeping
		// at most one default per workspace.
		return dslContext.select(t.id())
				.from(t.table())
				.where(t.workspaceId().eq(workspaceId))
				.and(t.isDefault().isTrue())
				.fetchOptional(t.id());
	}

	public int insert(
			StyleGuideListType type,
			int workspaceId,
			String name,
			String description,
			boolean isDefault,
			String username
	) {
		TermListTable t = TermListTable.of(type);

		// Only the creator columns are set; the table supplies the id, which is returned.
		return dslContext.insertInto(t.table())
				.set(t.workspaceId(), workspaceId)
				.set(t.name(), name)
				.set(t.description(), description)
				.set(t.isDefault(), isDefault)
				.set(t.createdBy(), username)
				.set(t.updatedBy(), username)
				.returningResult(t.id())
				.fetchSingle(t.id());
	}

	public void updateDetails(
			StyleGuideListType type,
			int listId,
			String name,
			String description,
			String username
	) {
		TermListTable t = TermListTable.of(type);

		dslContext.update(t.table())
				.set(t.name(), name)
				.set(t.description(), description)
				.set(t.updatedBy(), username)
				.set(t.lastUpdated(), DSL.currentLocalDateTime())
				.set(t.locked(), false)
				.setNull(t.lockedBy())
				.where(t.id().eq(listId))
				.execute();
	}

	public void markUpdated(StyleGuideListType type, int listId, String username) {
		TermListTable t = TermListTable.of(type);

		// Only stamps the audit columns; updateTerms does not touch them.
		dslContext.update(t.table())
				.set(t.updatedBy(), username)
				.set(t.lastUpdated(), DSL.currentLocalDateTime())
				.where(t.id().eq(listId))
				.execute();
	}

	public void updateTerms(StyleGuideListType type, int listId, List<StyleGuideListTerm> terms) {
		switch (type) {
			case READABILITY_IGNORE -> {
				String[] whitelist = plainTerms(terms);

				// The hash is the SHA-256 hex of Arrays.toString, so ["a","b"] is hashed as "[a,
				// b]"; reordering the terms changes the hash.
				dslContext.update(Tables.READABILITY_CONFIGURATION)
						.set(Tables.READABILITY_CONFIGURATION.WHITELIST, whitelist)
						.set(Tables.READABILITY_CONFIGURATION.HASH, DigestUtils.sha256Hex(Arrays.toString(whitelist)))
						.where(Tables.READABILITY_CONFIGURATION.ID.eq(listId))
						.execute();
			}
			case HYPHENATION_EXCEPTION -> dslContext.update(Tables.HYPHENATION_EXCEPTION_LIST)
					.set(Tables.HYPHENATION_EXCEPTION_LIST.TERMS, plainTerms(terms))
					.where(Tables.HYPHENATION_EXCEPTION_LIST.ID.eq(listId))
					.execute();
			// Acronym terms are stored as a JSONB array that keeps each term's regex flag; the
			// other two types store plain strings.
			// The hash is what acronym reports record to tell a later list change, so it changes
			// with the terms as the readability list's does.
			case ACRONYM_IGNORE -> {
				JSONB[] ignoreList = acronymIgnoreTerms(terms);
				dslContext.update(Tables.ACRONYM_IGNORE)
						.set(Tables.ACRONYM_IGNORE.IGNORE_LIST, ignoreList)
						.set(Tables.ACRONYM_IGNORE.HASH, DigestUtils.sha256Hex(Arrays.toString(ignoreList)))
						.where(Tables.ACRONYM_IGNORE.ID.eq(listId))
						.execute();
			}
			case WATCHWORD -> throw new IllegalArgumentException("Watchword lists are not term lists");
		}
	}

	public void setDefault(StyleGuideListType type, int workspaceId, int listId) {
		TermListTable t = TermListTable.of(type);

		// Clearing the old default first keeps at most one default. If listId is not in this
		// workspace, the second update matches nothing and the workspace is left with no default.
		dslContext.update(t.table())
				.set(t.isDefault(), false)
				.where(t.workspaceId().eq(workspaceId))
				.and(t.isDefault().isTrue())
				.execute();

		dslContext.update(t.table())
				.set(t.isDefault(), true)
				.where(t.workspaceId().eq(workspaceId))
				.and(t.id().eq(listId))
				.execute();
	}

	public void delete(StyleGuideListType type, int listId) {
		TermListTable t = TermListTable.of(type);

		dslContext.deleteFrom(t.table())
				.where(t.id().eq(listId))
				.execute();
	}

	public boolean lock(StyleGuideListType type, int listId, String username) {
		TermListTable t = TermListTable.of(type);

		// Succeeds when the list is unlocked or already locked by the same user, so locking again
		// is harmless. It returns false when the list is missing or another user holds it.
		return dslContext.update(t.table())
				.set(t.locked(), true)
				.set(t.lockedBy(), username)
				.where(t.id().eq(listId))
				.and(t.locked().isFalse().or(t.lockedBy().eq(username)))
				.execute() == 1;
	}

	public boolean isLockedBy(StyleGuideListType type, int listId, String username) {
		TermListTable t = TermListTable.of(type);

		// FOR UPDATE keeps this row locked until the transaction ends, so the answer stays true
		// while the caller writes.
		return dslContext.fetchExists(
				dslContext.selectOne()
						.from(t.table())
						.where(t.id().eq(listId))
						.and(t.locked().isTrue())
						.and(t.lockedBy().eq(username))
						.forUpdate()
		);
	}

	public void unlock(StyleGuideListType type, int listId, String username) {
		TermListTable t = TermListTable.of(type);

		dslContext.update(t.table())
				.set(t.locked(), false)
				.setNull(t.lockedBy())
				.where(t.id().eq(listId))
				.and(t.lockedBy().eq(username))
				.execute();
	}

	public void releaseLocksForUser(String username) {
		TERM_LIST_TYPES.stream()
				.map(TermListTable::of)
				.forEach(t -> dslContext.update(t.table())
						.set(t.locked(), false)
						.setNull(t.lockedBy())
						.where(t.lockedBy().eq(username))
						.execute());
	}

	public void resetAllLocks() {
		TERM_LIST_TYPES.stream()
				.map(TermListTable::of)
				.forEach(t -> dslContext.update(t.table())
						.set(t.locked(), false)
						.setNull(t.lockedBy())
						.where(t.locked().isTrue())
						.execute());
	}

	/**
	 * Selects every column toTermList reads; a column missing here would fail when the row is
	 * mapped.
	 */
	private SelectConditionStep<org.jooq.Record> selectLists(TermListTable t, Condition condition) {
		return dslContext.select(List.of(
						t.id(),
						t.name(),
						t.description(),
						t.createdBy(),
						t.createdOn(),
						t.updatedBy(),
						t.lastUpdated(),
						t.locked(),
						t.lockedBy(),
						t.isDefault(),
						t.termCount()
				))
				.from(t.table())
				.where(condition);
	}

	private static TermList toTermList(StyleGuideListType type, TermListTable t, org.jooq.Record row) {
		return TermList.builder()
				.type(type)
				.id(row.get(t.id()).toString())
				.name(row.get(t.name()))
				.description(row.get(t.description()))
				.termCount(row.get(t.termCount()))
				.defaultList(Boolean.TRUE.equals(row.get(t.isDefault())))
				.createdBy(row.get(t.createdBy()))
				.createdOn(toOffsetDateTime(row.get(t.createdOn())))
				.updatedBy(row.get(t.updatedBy()))
				.updatedOn(toOffsetDateTime(row.get(t.lastUpdated())))
				.lockedBy(Boolean.TRUE.equals(row.get(t.locked())) ? row.get(t.lockedBy()) : null)
				.build();
	}

	private static OffsetDateTime toOffsetDateTime(LocalDateTime value) {
		// The stored time is read in the JVM's default zone; a null column stays null.
		return value == null ? null : value.atZone(ZoneId.systemDefault()).toOffsetDateTime();
	}

	/**
	 * Keeps only the term text; any regex flag is dropped for these list types.
	 */
	private static String[] plainTerms(List<StyleGuideListTerm> terms) {
		return terms
				.stream()
				.map(StyleGuideListTerm::getTerm)
				.toArray(String[]::new);
	}

	private JSONB[] acronymIgnoreTerms(List<StyleGuideListTerm> terms) {
		return terms
				.stream()
				.map(this::toAcronymIgnoreJson)
				.toArray(JSONB[]::new);
	}

	private JSONB toAcronymIgnoreJson(StyleGuideListTerm term) {
		AcronymIgnore acronymIgnore = new AcronymIgnore();
		acronymIgnore.setIgnoreWord(term.getTerm());
		// A missing regex flag is stored as false.
		acronymIgnore.setRegex(Boolean.TRUE.equals(term.getRegex()));

		try {
			return JSONB.jsonb(objectMapper.writeValueAsString(acronymIgnore));
		} catch (JsonProcessingException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new JsonBuilderException(e.getMessage());
		}
	}

}
