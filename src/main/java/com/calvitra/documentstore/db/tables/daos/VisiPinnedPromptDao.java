/*
 * Maps rows of visi_pinned_prompt to VisiPinnedPrompt pojos through jOOQ's DAOImpl. Unlike the
 * single-integer keys of the other DAOs, its key is a three-column record of workspace_user_id,
 * category_id and prompt_title, built in getId. Each finder passes a generated column constant to
 * the inherited fetch or fetchRange and returns a list, and none is a single-row lookup. Results
 * carry no ordering, so the position column does not sort what these finders return.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VisiPinnedPrompt;
import com.calvitra.documentstore.db.tables.records.VisiPinnedPromptRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record3;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the <code>visi_pinned_prompt</code> table, keyed by
 * {@code workspace_user_id, category_id, prompt_title}.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class VisiPinnedPromptDao extends DAOImpl<VisiPinnedPromptRecord, VisiPinnedPrompt, Record3<Integer, Integer, String>> {

	/**
	 * Create a new VisiPinnedPromptDao without any configuration
	 */
	public VisiPinnedPromptDao() {
		// Attaches no Configuration, so setConfiguration must run before any query.
		super(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT, VisiPinnedPrompt.class);
	}

	/**
	 * Create a new VisiPinnedPromptDao with an attached configuration
	 */
	public VisiPinnedPromptDao(Configuration configuration) {
		super(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT, VisiPinnedPrompt.class, configuration);
	}

	@Override
	public Record3<Integer, Integer, String> getId(VisiPinnedPrompt object) {
		// compositeKeyRecord fills the primary key fields in order, so the arguments must stay
		// workspace_user_id, category_id, prompt_title to match the key and the Record3 type.
		// Swapping the two Integer arguments would still compile but build a wrong key.
		return compositeKeyRecord(object.getWorkspaceUserId(), object.getCategoryId(), object.getPromptTitle());
	}

	/**
	 * Fetch records that have <code>workspace_user_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiPinnedPrompt> fetchRangeOfWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>workspace_user_id IN (values)</code>
	 */
	public List<VisiPinnedPrompt> fetchByWorkspaceUserId(Integer... values) {
		// fetchByWorkspaceUserId(12) returns every row with workspace_user_id 12 across all
		// categories, in no set order.
		return fetch(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.WORKSPACE_USER_ID, values);
	}

	/**
	 * Fetch records that have <code>category_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiPinnedPrompt> fetchRangeOfCategoryId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.CATEGORY_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>category_id IN (values)</code>
	 */
	public List<VisiPinnedPrompt> fetchByCategoryId(Integer... values) {
		// Rows from every workspace user share a category_id, so the result mixes users unless the
		// caller filters further.
		return fetch(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.CATEGORY_ID, values);
	}

	/**
	 * Fetch records that have <code>prompt_title BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiPinnedPrompt> fetchRangeOfPromptTitle(String lowerInclusive, String upperInclusive) {
		// Titles compare under the column's collation with both ends inclusive. A null bound
		// leaves that side open.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.PROMPT_TITLE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>prompt_title IN (values)</code>
	 */
	public List<VisiPinnedPrompt> fetchByPromptTitle(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.PROMPT_TITLE, values);
	}

	/**
	 * Fetch records that have <code>position BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiPinnedPrompt> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
		// fetchRangeOfPosition(1, 3) returns rows at positions 1 to 3 for every user and category
		// together, because no key column is constrained.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.POSITION, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>position IN (values)</code>
	 */
	public List<VisiPinnedPrompt> fetchByPosition(Integer... values) {
		// Uses an IN list, so a repeated position returns each matching row once and an empty call
		// returns no rows.
		return fetch(com.calvitra.documentstore.db.tables.VisiPinnedPrompt.VISI_PINNED_PROMPT.POSITION, values);
	}
}
