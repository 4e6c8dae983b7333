/*
 * Represents one VISI_CONVERSATION_TURN row: an Integer id, the owning conversation's id, a
 * sequence number, the prompt and response text, a creation time and four JSONB documents. Fields
 * are read and written by position through jOOQ, so indices 0 to 9 must follow the table's column
 * order. Constructors bind the table, copy values from arguments or from the matching POJO, and
 * then adjust the changed flags that shape a later store.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.VisiConversationTurn;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class VisiConversationTurnRecord extends UpdatableRecordImpl<VisiConversationTurnRecord> {

	private static final long serialVersionUID = 1L;

	public void setId(Integer value) {
		set(0, value);
	}

	public Integer getId() {
		return (Integer) get(0);
	}

	// An Integer of the same type as the conversation record's key; this record does not check
	// that such a conversation exists.
	public void setConversationId(Integer value) {
		set(1, value);
	}

	public Integer getConversationId() {
		return (Integer) get(1);
	}

	// A plain Integer that nothing here assigns or orders, so callers must supply the sequence
	// value themselves.
	public void setSeq(Integer value) {
		set(2, value);
	}

	public Integer getSeq() {
		return (Integer) get(2);
	}

	public void setUserPrompt(String value) {
		set(3, value);
	}

	public String getUserPrompt() {
		return (String) get(3);
	}

	public void setAssistantResponse(String value) {
		set(4, value);
	}

	public String getAssistantResponse() {
		return (String) get(4);
	}

	public void setCreatedAt(OffsetDateTime value) {
		set(5, value);
	}

	public OffsetDateTime getCreatedAt() {
		return (OffsetDateTime) get(5);
	}

	public void setCitations(JSONB value) {
		set(6, value);
	}

	public JSONB getCitations() {
		return (JSONB) get(6);
	}

	public void setSources(JSONB value) {
		set(7, value);
	}

	public JSONB getSources() {
		return (JSONB) get(7);
	}

	public void setClarificationAnswers(JSONB value) {
		set(8, value);
	}

	public JSONB getClarificationAnswers() {
		return (JSONB) get(8);
	}

	public void setGraphic(JSONB value) {
		set(9, value);
	}

	public JSONB getGraphic() {
		return (JSONB) get(9);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// key() yields one Integer value, unlike the two- and three-part keys of the role and
		// pinned-prompt records.
		return (Record1) super.key();
	}

	/**
	 * Create a detached VisiConversationTurnRecord
	 */
	public VisiConversationTurnRecord() {
		super(VisiConversationTurn.VISI_CONVERSATION_TURN);
	}

	/**
	 * Create a detached, initialised VisiConversationTurnRecord
	 */
	public VisiConversationTurnRecord(Integer id, Integer conversationId, Integer seq, String userPrompt, String assistantResponse, OffsetDateTime createdAt, JSONB citations, JSONB sources, JSONB clarificationAnswers, JSONB graphic) {
		// Ten arguments, three Integers and four JSONB among them, so arguments swapped at a call
		// site compile without complaint.
		super(VisiConversationTurn.VISI_CONVERSATION_TURN);

		setId(id);
		setConversationId(conversationId);
		setSeq(seq);
		setUserPrompt(userPrompt);
		setAssistantResponse(assistantResponse);
		setCreatedAt(createdAt);
		setCitations(citations);
		setSources(sources);
		setClarificationAnswers(clarificationAnswers);
		setGraphic(graphic);
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised VisiConversationTurnRecord
	 */
	public VisiConversationTurnRecord(com.calvitra.documentstore.db.tables.pojos.VisiConversationTurn value) {
		super(VisiConversationTurn.VISI_CONVERSATION_TURN);

		// A null POJO runs no setter and leaves the turn empty and unflagged.
		if (value != null) {
			setId(value.getId());
			setConversationId(value.getConversationId());
			setSeq(value.getSeq());
			setUserPrompt(value.getUserPrompt());
			setAssistantResponse(value.getAssistantResponse());
			setCreatedAt(value.getCreatedAt());
			setCitations(value.getCitations());
			setSources(value.getSources());
			setClarificationAnswers(value.getClarificationAnswers());
			setGraphic(value.getGraphic());
			resetChangedOnNotNull();
		}
	}
}
