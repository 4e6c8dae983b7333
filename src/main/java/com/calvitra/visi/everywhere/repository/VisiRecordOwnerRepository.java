/*
 * Looks up the display name and archived flag of proposals, misc analyses, opportunities and
 * contracts by id, always limited to one workspace. Each fetch method runs one jOOQ query with an
 * IN list over the given ids and returns a mutable map from id to owner. An id that does not
 * exist, belongs to another workspace or, for misc analyses, is marked deleted gets no entry, so
 * callers must treat an absent key as an unknown record.
 */
package com.calvitra.visi.everywhere.repository;

import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class VisiRecordOwnerRepository {

	private final DSLContext dslContext;

	/**
	 * The name is the record's title or name column as stored, and archived is true whenever the
	 * archived-at timestamp is set.
	 */
	public record VisiRecordOwner(String name, boolean archived) {
	}

	public Map<Integer, VisiRecordOwner> fetchProposals(final int workspaceId, final Collection<Integer> ids) {
		final Map<Integer, VisiRecordOwner> owners = new HashMap<>();
		// An empty id collection returns the empty map without running a query.
		if (ids.isEmpty()) return owners;
		dslContext
			.select(PROPOSAL.ID, PROPOSAL.TITLE, PROPOSAL.ARCHIVED_AT)
			.from(PROPOSAL)
			.where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
			.and(PROPOSAL.ID.in(ids))
			.fetch()
			.forEach(record -> owners.put(record.get(PROPOSAL.ID),
				new VisiRecordOwner(record.get(PROPOSAL.TITLE), record.get(PROPOSAL.ARCHIVED_AT) != null)));
		return owners;
	}

	public Map<Integer, VisiRecordOwner> fetchMiscAnalyses(final int workspaceId, final Collection<Integer> ids) {
		final Map<Integer, VisiRecordOwner> owners = new HashMap<>();
		if (ids.isEmpty()) return owners;
		dslContext
			.select(MISC_ANALYSIS.ID, MISC_ANALYSIS.NAME, MISC_ANALYSIS.ARCHIVED_AT)
			.from(MISC_ANALYSIS)
			.where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
			.and(MISC_ANALYSIS.ID.in(ids))
			.and(MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.isFalse()))
			.fetch()
			.forEach(record -> owners.put(record.get(MISC_ANALYSIS.ID),
				new VisiRecordOwner(record.get(MISC_ANALYSIS.NAME), record.get(MISC_ANALYSIS.ARCHIVED_AT) != null)));
		return owners;
	}

	public Map<Integer, VisiRecordOwner> fetchOpportunities(final int workspaceId, final Collection<Integer> ids) {
		final Map<Integer, VisiRecordOwner> owners = new HashMap<>();
		if (ids.isEmpty()) return owners;
		dslContext
			.select(OPPORTUNITY.ID, OPPORTUNITY.TITLE, OPPORTUNITY.ARCHIVED_AT)
			.from(OPPORTUNITY)
			.where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
			.and(OPPORTUNITY.ID.in(ids))
			.fetch()
			.forEach(record -> owners.put(record.get(OPPORTUNITY.ID),
				new VisiRecordOwner(record.get(OPPORTUNITY.TITLE), record.get(OPPORTUNITY.ARCHIVED_AT) != null)));
		return owners;
	}

	public Map<Integer, VisiRecordOwner> fetchContracts(final int workspaceId, final Collection<Integer> ids) {
		final Map<Integer, VisiRecordOwner> owners = new HashMap<>();
		if (ids.isEmpty()) return owners;
		dslContext
			.select(CONTRACT.ID, CONTRACT.NAME, CONTRACT.ARCHIVED_AT)
			.from(CONTRACT)
			.where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
			.and(CONTRACT.ID.in(ids))
			.fetch()
			.forEach(record -> owners.put(record.get(CONTRACT.ID),
				new VisiRecordOwner(record.get(CONTRACT.NAME), record.get(CONTRACT.ARCHIVED_AT) != null)));
		return owners;
	}

}
