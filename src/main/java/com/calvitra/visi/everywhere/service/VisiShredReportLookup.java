/*
 * Sends shredding-report queries to four repositories, one per owner type. existingIds picks a
 * single repository by owner type, while the two cascade methods query all four with the same
 * workspace and key and merge the results into one set.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ContractShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/** Looks up shredding report rows across the four per-owner-type report tables. */
@Component
@AllArgsConstructor
public class VisiShredReportLookup {

	private final ProposalShreddingReportRepository proposalRepository;
	private final MiscAnalysisShreddingReportRepository miscAnalysisRepository;
	private final OpportunityShreddingReportRepository opportunityRepository;
	private final ContractShreddingReportRepository contractRepository;

	/**
	 * The subset of {@code ids} that have a shred row of {@code ownerType} in {@code workspaceId};
	 * empty for an owner type without a report table.
	 */
	public Set<Integer> existingIds(int workspaceId, EntityTypeEnum ownerType, Collection<Integer> ids) {
		// Switching on a null enum throws NullPointerException, so ownerType must be non-null.
		return switch (ownerType) {
			case PROPOSAL -> proposalRepository.fetchExistingShreddingReportIds(workspaceId, ids);
			case MISC_ANALYSIS -> miscAnalysisRepository.fetchExistingShreddingReportIds(workspaceId, ids);
			case OPPORTUNITY -> opportunityRepository.fetchExistingShreddingReportIds(workspaceId, ids);
			case CONTRACT -> contractRepository.fetchExistingShreddingReportIds(workspaceId, ids);
			// Owner types outside these four make no query and give an empty set.
			default -> Set.of();
		};
	}

	/**
	 * The shredding report ids linked to the nextgen document {@code nextgenDocumentId}, gathered
	 * across the proposal, misc-analysis, opportunity and contract report tables.
	 */
	public Set<Integer> idsCascadingFromNextgenDocument(int workspaceId, int nextgenDocumentId) {
		// The LinkedHashSet keeps first-seen order, proposal rows first. Ids are plain Integers,
		// so an equal id returned by two tables collapses into one entry.
		Set<Integer> ids = new LinkedHashSet<>();
		ids.addAll(proposalRepository
				.fetchShreddingReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId));
		ids.addAll(miscAnalysisRepository
				.fetchShreddingReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId));
		ids.addAll(opportunityRepository
				.fetchShreddingReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId));
		ids.addAll(contractRepository
				.fetchShreddingReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId));
		return ids;
	}

	/**
	 * The shredding report ids linked to the dictionary {@code dictionaryId}, gathered across the
	 * four report tables.
	 */
	public Set<Integer> idsCascadingFromDictionary(int workspaceId, int dictionaryId) {
		// Merges in the same table order and with the same collapsing of equal ids as the nextgen
		// document cascade.
		Set<Integer> ids = new LinkedHashSet<>();
		ids.addAll(proposalRepository
				.fetchShreddingReportIdsByDictionaryId(workspaceId, dictionaryId));
		ids.addAll(miscAnalysisRepository
				.fetchShreddingReportIdsByDictionaryId(workspaceId, dictionaryId));
		ids.addAll(opportunityRepository
				.fetchShreddingReportIdsByDictionaryId(workspaceId, dictionaryId));
		ids.addAll(contractRepository
				.fetchShreddingReportIdsByDictionaryId(workspaceId, dictionaryId));
		return ids;
	}

}
