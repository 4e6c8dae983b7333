/*
 * Maps rows of the visi_conversation table to VisiConversation objects through jOOQ's DAOImpl.
 * DAOImpl supplies the insert, update, delete and generic fetch machinery, while this class only
 * names the table, the pojo type and one finder pair per column. Each finder passes a generated
 * column constant and the caller's values to the inherited fetch, fetchRange, fetchOne or
 * fetchOptional, which select whole rows and map them back to pojos. Queries run through the
 * attached Configuration, so an instance built with the no-argument constructor needs
 * setConfiguration before its first query. No finder adds an ORDER BY, so list order is whatever
 * the database returns.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VisiConversation;
import com.calvitra.documentstore.db.tables.records.VisiConversationRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the <code>visi_conversation</code> table.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class VisiConversationDao extends DAOImpl<VisiConversationRecord, VisiConversation, Integer> {

	/**
	 * Create a new VisiConversationDao without any configuration
	 */
	public VisiConversationDao() {
		// Binds the DAO to the generated table constant and pojo class but attaches no
		// Configuration, so one must be supplied through setConfiguration before any fetch runs.
		super(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION, VisiConversation.class);
	}

	/**
	 * Create a new VisiConversationDao with an attached configuration
	 */
	public VisiConversationDao(Configuration configuration) {
		// The given Configuration supplies the connection and SQL dialect that every query from
		// this DAO uses.
		super(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION, VisiConversation.class, configuration);
	}

	// The inherited key-based operations, such as exists, read the key through this method. It
	// reads only the id property, so a pojo whose id is still null yields null, and a null object
	// throws NullPointerException here.
	@Override
	public Integer getId(VisiConversation object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
		// In the inherited fetchRange a null bound drops that side of the condition. A null lower
		// gives id <= upper, a null upper gives id >= lower, and both null return every row. For
		// example, fetchRangeOfId(5, 9) returns ids 5 through 9, while (9, 5) returns nothing,
		// because BETWEEN does not swap its bounds.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<VisiConversation> fetchById(Integer... values) {
		// The values become an IN list, so fetchById(3, 3, 7) returns at most two rows, because a
		// duplicate value matches the same row only once. An empty call matches nothing and
		// returns an empty list.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public VisiConversation fetchOneById(Integer value) {
		// fetchOne returns null when no row matches and throws jOOQ's TooManyRowsException if more
		// than one row does.
		return fetchOne(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<VisiConversation> fetchOptionalById(Integer value) {
		// Runs the same lookup as fetchOneById but wraps the result, giving Optional.empty()
		// instead of null when no row has that id.
		return fetchOptional(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.ID, value);
	}

	/**
	 * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
		// Uses the same null-bound rules as fetchRangeOfId, so fetchRangeOfWorkspaceId(null, 4)
		// returns every row with workspace_id up to and including 4.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.WORKSPACE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>workspace_id IN (values)</code>
	 */
	public List<VisiConversation> fetchByWorkspaceId(Integer... values) {
		// Lists rows from all the given workspaces together, unordered and not grouped, so callers
		// separate them by each row's workspace_id.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.WORKSPACE_ID, values);
	}

	/**
	 * Fetch records that have <code>owner_workspace_user_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfOwnerWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>owner_workspace_user_id IN (values)</code>
	 */
	public List<VisiConversation> fetchByOwnerWorkspaceUserId(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, values);
	}

	/**
	 * Fetch records that have <code>surface BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfSurface(String lowerInclusive, String upperInclusive) {
		// Text bounds compare under the column's collation and both ends are inclusive. For
		// example, ("a", "c") includes "b" and "c" but not "ca", because "ca" sorts after "c".
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SURFACE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>surface IN (values)</code>
	 */
	public List<VisiConversation> fetchBySurface(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SURFACE, values);
	}

	/**
	 * Fetch records that have <code>page_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfPageId(String lowerInclusive, String upperInclusive) {
		// Uses the same text-ordering rules as fetchRangeOfSurface, applied to page_id.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.PAGE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>page_id IN (values)</code>
	 */
	public List<VisiConversation> fetchByPageId(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.PAGE_ID, values);
	}

	/**
	 * Fetch records that have <code>identity_digest BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfIdentityDigest(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>identity_digest IN (values)</code>
	 */
	public List<VisiConversation> fetchByIdentityDigest(String... values) {
		// Matches only rows whose stored identity_digest equals one of the given strings. Prefixes
		// or partial digests match nothing.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST, values);
	}

	/**
	 * Fetch records that have <code>title BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfTitle(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.TITLE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>title IN (values)</code>
	 */
	public List<VisiConversation> fetchByTitle(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.TITLE, values);
	}

	/**
	 * Fetch records that have <code>created_at BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
		// Both ends are inclusive, so a range from one midnight to the next also returns a row
		// created exactly at the later midnight. Passing null as the upper bound gives an
		// open-ended created_at >= lower.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CREATED_AT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>created_at IN (values)</code>
	 */
	public List<VisiConversation> fetchByCreatedAt(OffsetDateTime... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CREATED_AT, values);
	}

	/**
	 * Fetch records that have <code>updated_at BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfUpdatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
		// Uses the same inclusive rules as fetchRangeOfCreatedAt, applied to updated_at.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.UPDATED_AT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>updated_at IN (values)</code>
	 */
	public List<VisiConversation> fetchByUpdatedAt(OffsetDateTime... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.UPDATED_AT, values);
	}

	/**
	 * Fetch records that have <code>page_params BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfPageParams(JSONB lowerInclusive, JSONB upperInclusive) {
		// Compares whole JSONB documents with the database's ordering for that type, not any field
		// inside them.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.PAGE_PARAMS, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>page_params IN (values)</code>
	 */
	public List<VisiConversation> fetchByPageParams(JSONB... values) {
		// Matches whole-document equality only; a document that merely contains the given values
		// does not match.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.PAGE_PARAMS, values);
	}

	/**
	 * Fetch records that have <code>clear_revision BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfClearRevision(Integer lowerInclusive, Integer upperInclusive) {
		// Uses the same null-bound and inclusive rules as the other range finders, so (2, 2)
		// returns exactly the rows whose clear_revision is 2.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CLEAR_REVISION, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>clear_revision IN (values)</code>
	 */
	public List<VisiConversation> fetchByClearRevision(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CLEAR_REVISION, values);
	}

	/**
	 * Fetch records that have <code>conversation_key BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfConversationKey(UUID lowerInclusive, UUID upperInclusive) {
		// The range follows the database's UUID ordering, which need not match
		// java.util.UUID.compareTo, so a Java-sorted pair of bounds can select an unexpected span.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>conversation_key IN (values)</code>
	 */
	public List<VisiConversation> fetchByConversationKey(UUID... values) {
		// Each given key selects every row holding it, and a duplicated key still returns each row
		// once.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY, values);
	}

	/**
	 * Fetch records that have <code>snapshot BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfSnapshot(JSONB lowerInclusive, JSONB upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SNAPSHOT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>snapshot IN (values)</code>
	 */
	public List<VisiConversation> fetchBySnapshot(JSONB... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SNAPSHOT, values);
	}

	/**
	 * Fetch records that have <code>source_selection BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversation> fetchRangeOfSourceSelection(JSONB lowerInclusive, JSONB upperInclusive) {
		// As with snapshot, the comparison covers the whole source_selection document under the
		// database's JSONB ordering.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SOURCE_SELECTION, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>source_selection IN (values)</code>
	 */
	public List<VisiConversation> fetchBySourceSelection(JSONB... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversation.VISI_CONVERSATION.SOURCE_SELECTION, values);
	}
}
