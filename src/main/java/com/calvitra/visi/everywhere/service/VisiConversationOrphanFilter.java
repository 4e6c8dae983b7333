/*
 * Withholds conversation summaries whose page anchor names a shred report, compare report or
 * outline owner that can no longer be found in the workspace. Each anchor's page id and parameters
 * are parsed into a PageRecord, and an anchor that parses to nothing is always kept. The distinct
 * claimed records are grouped by kind and owner type, each group is checked in one call to its
 * lookup, and the ids that come back form the existing set that every anchor is matched against.
 * Withheld conversation IDs are logged once each through a bounded set shared by all calls on this
 * component.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Keeps a Visi conversation about a record that no longer exists out of the history list.
 * Nothing is deleted; such a conversation is only withheld from view.
 */
@Component
@AllArgsConstructor
@Slf4j
public class VisiConversationOrphanFilter {

	/*
	 * Cap on remembered conversation IDs so the set cannot grow without bound. Past it the set
	 * is cleared, and an orphan may be reported again.
	 */
	private static final int MAX_REPORTED_ORPHANS = 1000;

	/* An outline belongs to a proposal or one piece of analysis, nothing else may claim one. */
	private static final Set<EntityTypeEnum> OUTLINE_OWNER_TYPES =
			EnumSet.of(EntityTypeEnum.PROPOSAL, EntityTypeEnum.MISC_ANALYSIS);

	/**
	 * These three are the only sources of existence, one per RecordKind, chosen in existingIds.
	 */
	private final VisiShredReportLookup shredReportLookup;
	private final VisiCompareReportLookup compareReportLookup;
	private final ProposalOutlineRepository outlineRepository;

	/* Conversation IDs already logged, so a loop is not a wall of warnings. */
	private final Set<Integer> reportedOrphans = ConcurrentHashMap.newKeySet();

	/**
	 * Drops every conversation anchored on a record that no longer exists, checked in one
	 * batched lookup per record kind and owner type rather than record by record.
	 */
	public List<VisiConversationSummary> withoutDeletedRecords(
			int workspaceId, List<VisiConversationSummary> anchors) {
		// Collecting into a set means many conversations on the same record cost one id in the
		// lookup, e.g. three anchors on shred report 7 send 7 once.
		Set<PageRecord> claimed = anchors.stream()
				.map(VisiConversationOrphanFilter::pageRecord)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		if (claimed.isEmpty()) {
			// When no anchor names a record, the caller's own list comes back and no lookup runs.
			return anchors;
		}
		Set<PageRecord> existing = existingRecords(workspaceId, claimed);
		List<VisiConversationSummary> listable = anchors.stream()
				.filter(anchor -> isAboutALiveRecord(anchor, existing))
				.toList();
		// Only a shorter result triggers reporting, which reapplies the same predicate to find
		// which anchors were dropped.
		if (listable.size() < anchors.size()) {
			reportOrphansNotSeenBefore(workspaceId, anchors, existing);
		}
		return listable;
	}

	/**
	 * Whether this anchor names a record that still exists, checked to the same standard as the
	 * listing. A conversation whose record is gone is reported.
	 */
	public boolean isReachable(int workspaceId, int conversationId, String pageId, Map<String, String> pageParams) {
		PageRecord claimed = pageRecord(pageId, pageParams);
		// An anchor that names no record counts as reachable, matching how the listing keeps it.
		if (claimed == null) {
			return true;
		}
		// A one-element set goes through the same batched path, so a single check and the listing
		// cannot disagree.
		boolean reachable = existingRecords(workspaceId, Set.of(claimed)).contains(claimed);
		if (!reachable) {
			reportOrphans(workspaceId, List.of(conversationId));
		}
		return reachable;
	}

	/**
	 * Every kind is crossed with every owner type in VisiRecordParams.OWNER_TYPES_SERVED, and
	 * empty groups are skipped without a call. A claimed record whose owner type is outside that
	 * set is never looked up, never lands in existing, and so its anchor is withheld.
	 */
	private Set<PageRecord> existingRecords(int workspaceId, Set<PageRecord> claimed) {
		Set<PageRecord> existing = new HashSet<>();
		for (RecordKind kind : RecordKind.values()) {
			for (EntityTypeEnum ownerType : VisiRecordParams.OWNER_TYPES_SERVED) {
				Set<Integer> ids = idsClaimedFor(claimed, kind, ownerType);
				if (ids.isEmpty()) {
					continue;
				}
				// Returned ids are rebuilt with the same kind and owner type, so record equality
				// matches them against the claimed records.
				for (Integer id : existingIds(workspaceId, kind, ownerType, ids)) {
					existing.add(new PageRecord(kind, ownerType, id));
				}
			}
		}
		return existing;
	}

	/* One batched lookup per record kind and owner type, never a row per anchor in a list. */
	private Set<Integer> existingIds(int workspaceId, RecordKind kind, EntityTypeEnum ownerType, Set<Integer> ids) {
		return switch (kind) {
		case SHRED_REPORT -> shredReportLookup.existingIds(workspaceId, ownerType, ids);
		case COMPARE_REPORT -> compareReportLookup.existingIds(workspaceId, ownerType, ids);
		// The outline repository takes the owner type by its enum name rather than the enum
		// itself.
		case OUTLINE_OWNER -> outlineRepository.fetchOwnerIdsWithOutline(workspaceId, ownerType.name(), ids);
		};
	}

	private static Set<Integer> idsClaimedFor(Set<PageRecord> claimed, RecordKind kind, EntityTypeEnum ownerType) {
		return claimed.stream()
				.filter(dbRecord -> dbRecord.kind() == kind && dbRecord.ownerType() == ownerType)
				.map(PageRecord::id)
				.collect(Collectors.toSet());
	}

	private void reportOrphansNotSeenBefore(
			int workspaceId, List<VisiConversationSummary> anchors, Set<PageRecord> existing) {
		reportOrphans(workspaceId, anchors.stream()
				.filter(anchor -> !isAboutALiveRecord(anchor, existing))
				.map(VisiConversationSummary::id)
				.toList());
	}

	private void reportOrphans(int workspaceId, List<Integer> orphanedConversationIds) {
		// Clearing happens before adding, so one large batch can push the set past the cap until
		// the next call clears it.
		if (reportedOrphans.size() >= MAX_REPORTED_ORPHANS) {
			reportedOrphans.clear();
		}
		List<Integer> notSeenBefore = new ArrayList<>();
		for (Integer conversationId : orphanedConversationIds) {
			// add returns false for an ID already logged, which also drops duplicates within one
			// batch.
			if (reportedOrphans.add(conversationId)) {
				notSeenBefore.add(conversationId);
			}
		}
		// Nothing is logged when every orphan here was reported before.
		if (!notSeenBefore.isEmpty()) {
			log.warn("Withheld Visi conversation(s) {} in workspace {} whose record no longer exists",
					notSeenBefore, workspaceId);
		}
	}

	/* An anchor that names no record is about nothing, so nothing can orphan it. */
	private static boolean isAboutALiveRecord(VisiConversationSummary anchor, Set<PageRecord> existing) {
		PageRecord claimed = pageRecord(anchor);
		return claimed == null || existing.contains(claimed);
	}

	private static PageRecord pageRecord(VisiConversationSummary anchor) {
		return pageRecord(anchor.pageId(), anchor.pageParams());
	}

	private static PageRecord pageRecord(String pageId, Map<String, String> pageParams) {
		// Without parameters no record can be named, so the anchor is kept.
		if (pageParams == null) {
			return null;
		}
		if ("shred-detail".equals(pageId)) {
			return pageRecord(RecordKind.SHRED_REPORT, pageParams.get("ownerType"),
					pageParams.get("reportId"));
		}
		if ("compare-detail".equals(pageId)) {
			return pageRecord(RecordKind.COMPARE_REPORT, pageParams.get("ownerType"),
					pageParams.get("reportId"));
		}
		// Outline pages name their record by ownerId, where both report pages use reportId.
		if ("outline-detail".equals(pageId)) {
			return pageRecord(RecordKind.OUTLINE_OWNER, pageParams.get("ownerType"),
					pageParams.get("ownerId"));
		}
		// Any other page names no record.
		return null;
	}

	private static PageRecord pageRecord(RecordKind kind, String rawOwnerType, String rawId) {
		Integer id = VisiRecordParams.identifier(rawId);
		EntityTypeEnum ownerType = VisiRecordParams.ownerType(rawOwnerType);
		// A missing or unparseable id or owner type yields no record rather than a failed lookup.
		if (id == null || ownerType == null) {
			return null;
		}
		// An outline claimed by an owner type other than proposal or analysis is treated as naming
		// no record, so it is kept.
		if (kind == RecordKind.OUTLINE_OWNER && !OUTLINE_OWNER_TYPES.contains(ownerType)) {
			return null;
		}
		return new PageRecord(kind, ownerType, id);
	}

	/**
	 * The record types a conversation anchor can point at.
	 */
	private enum RecordKind {
		SHRED_REPORT, COMPARE_REPORT, OUTLINE_OWNER
	}

	/**
	 * Equality over all three fields is what lets contains match a claimed record to an existing
	 * one.
	 */
	private record PageRecord(RecordKind kind, EntityTypeEnum ownerType, int id) {
	}
}
