/*
 * Maps rows of visi_conversation_turn to VisiConversationTurn pojos through jOOQ's DAOImpl. This
 * class adds only the table binding, the id accessor, and an IN finder plus an inclusive range
 * finder for each column. Each finder hands a generated column constant to the inherited fetch or
 * fetchRange, which select whole rows and convert them to pojos using the attached Configuration.
 * No finder orders its results, so callers that need turns in sequence must sort them themselves,
 * for instance by seq.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.VisiConversationTurn;
import com.calvitra.documentstore.db.tables.records.VisiConversationTurnRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the <code>visi_conversation_turn</code> table.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class VisiConversationTurnDao extends DAOImpl<VisiConversationTurnRecord, VisiConversationTurn, Integer> {

	/**
	 * Create a new VisiConversationTurnDao without any configuration
	 */
	public VisiConversationTurnDao() {
		// Leaves the Configuration unset, so setConfiguration must be called before the first
		// query.
		super(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN, VisiConversationTurn.class);
	}

	/**
	 * Create a new VisiConversationTurnDao with an attached configuration
	 */
	public VisiConversationTurnDao(Configuration configuration) {
		// The supplied Configuration provides the connection and dialect for every query from this
		// DAO.
		super(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN, VisiConversationTurn.class, configuration);
	}

	// Inherited key-based operations such as exists read the key from here. A null object throws
	// NullPointerException, and an unsaved turn with a null id yields null.
	@Override
	public Integer getId(VisiConversationTurn object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
		// A null lower bound turns this into id <= upper, a null upper bound into id >= lower, and
		// two nulls return every turn. For example, (10, 12) returns ids 10, 11 and 12.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchById(Integer... values) {
		// Builds an IN list, so a repeated id returns its row once and an empty call returns an
		// empty list.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public VisiConversationTurn fetchOneById(Integer value) {
		// Returns null when no turn has the id; if more than one row matched, jOOQ would throw
		// TooManyRowsException.
		return fetchOne(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<VisiConversationTurn> fetchOptionalById(Integer value) {
		// Runs the same lookup as fetchOneById but returns Optional.empty() instead of null for a
		// missing id.
		return fetchOptional(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ID, value);
	}

	/**
	 * Fetch records that have <code>conversation_id BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfConversationId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>conversation_id IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByConversationId(Integer... values) {
		// fetchByConversationId(1, 2) returns the turns of both conversation ids in one list,
		// neither grouped nor ordered, so callers split them by each turn's conversation_id.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID, values);
	}

	/**
	 * Fetch records that have <code>seq BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfSeq(Integer lowerInclusive, Integer upperInclusive) {
		// fetchRangeOfSeq(2, 4) returns turns with seq 2, 3 and 4 across every conversation,
		// because this finder does not also filter by conversation_id.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>seq IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchBySeq(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ, values);
	}

	/**
	 * Fetch records that have <code>user_prompt BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfUserPrompt(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>user_prompt IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByUserPrompt(String... values) {
		// Matches rows whose whole user_prompt text equals a given value; fragments of a prompt
		// match nothing.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.USER_PROMPT, values);
	}

	/**
	 * Fetch records that have <code>assistant_response BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfAssistantResponse(String lowerInclusive, String upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>assistant_response IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByAssistantResponse(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.ASSISTANT_RESPONSE, values);
	}

	/**
	 * Fetch records that have <code>created_at BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
		// Both bounds are inclusive, so a turn stamped exactly at upperInclusive is returned. A
		// null upper bound gives an open-ended created_at >= lower.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CREATED_AT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>created_at IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByCreatedAt(OffsetDateTime... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CREATED_AT, values);
	}

	/**
	 * Fetch records that have <code>citations BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfCitations(JSONB lowerInclusive, JSONB upperInclusive) {
		// Orders whole JSONB documents with the database's comparison for that type, not by any
		// field inside them.
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CITATIONS, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>citations IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByCitations(JSONB... values) {
		// Matches only whole documents equal to a given value, not documents that contain it.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CITATIONS, values);
	}

	/**
	 * Fetch records that have <code>sources BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfSources(JSONB lowerInclusive, JSONB upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.SOURCES, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>sources IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchBySources(JSONB... values) {
		// Uses the same whole-document equality as fetchByCitations, applied to sources.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.SOURCES, values);
	}

	/**
	 * Fetch records that have <code>clarification_answers BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfClarificationAnswers(JSONB lowerInclusive, JSONB upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CLARIFICATION_ANSWERS, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>clarification_answers IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByClarificationAnswers(JSONB... values) {
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.CLARIFICATION_ANSWERS, values);
	}

	/**
	 * Fetch records that have <code>graphic BETWEEN lowerInclusive AND upperInclusive</code>
	 */
	public List<VisiConversationTurn> fetchRangeOfGraphic(JSONB lowerInclusive, JSONB upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.GRAPHIC, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>graphic IN (values)</code>
	 */
	public List<VisiConversationTurn> fetchByGraphic(JSONB... values) {
		// Returns rows whose graphic document equals any of the given values; a row is listed once
		// even if it equals several of them.
		return fetch(com.calvitra.documentstore.db.tables.VisiConversationTurn.VISI_CONVERSATION_TURN.GRAPHIC, values);
	}
}
