/*
 * Answers the opportunity version-history queries: a paged listing, one version's detail, and the
 * names of unretrieved documents. Each public method first checks that the opportunity exists for
 * the workspace, so a missing one yields OPPORTUNITY_NOT_FOUND before any version data is read.
 * Listing and detail both build the newest-first Entry list, whose first item is flagged current,
 * and turn entries into rows through toRow. JSON columns are parsed by VersionJsonReader, and
 * diffs against the latest snapshot come from OpportunityVersionService.
 */
package com.calvitra.nextgen.opportunityversion.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;
import com.calvitra.nextgen.enums.OpportunityVersionKind;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionPage;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionRow;
import com.calvitra.nextgen.opportunityversion.dto.UnretrievedDocuments;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionErrorCode;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunityVersionRepository;
import com.calvitra.nextgen.service.OpportunityVersionService;
import com.calvitra.queue.repository.DocumentQueueRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OpportunityVersionQueryService {

    private final OpportunityRepository opportunityRepository;
    private final OpportunityVersionRepository versionRepository;
    private final VersionJsonReader jsonReader;
    private final DocumentQueueRepository documentQueueRepository;
    private final OpportunityVersionService versionService;

    /**
     * Pages in memory: the whole summary list is loaded and then sliced. Both bounds are clamped
     * to the list size, so an offset past the end gives an empty page, not an exception. With 5
     * versions, offset 4 and pageSize 10 give subList(4, 5), which is one row.
     */
    public OpportunityVersionPage listVersions(int workspaceId, int opportunityId, int offset, int pageSize)
            throws OpportunityVersionNotFoundException {
        requireOpportunity(workspaceId, opportunityId);
        List<Entry> entries = entries(opportunityId);
        List<Entry> page = entries.subList(
                Math.min(offset, entries.size()),
                Math.min(offset + pageSize, entries.size()));
        // Document counts for the page come from one batch call; versions with no import run are
        // filtered out of the id list.
        Map<UUID, Integer> documentCounts = versionRepository.countDocumentsByRunId(
                workspaceId,
                page.stream().map(entry -> entry.version().importRunId()).filter(Objects::nonNull).toList());
        List<OpportunityVersionRow> rows = new ArrayList<>();
        for (Entry entry : page) {
            UUID runId = entry.version().importRunId();
            // A version with no run, or whose run is absent from the count map, shows 0 documents.
            rows.add(toRow(
                    entry,
                    runId == null ? 0 : documentCounts.getOrDefault(runId, 0)));
        }
        return new OpportunityVersionPage(entries.size(), rows);
    }

    /**
     * The version must appear in this opportunity's summary list, which also tells whether it is
     * current. The full record is then loaded for its snapshot and import run. If either lookup
     * misses, the result is VERSION_NOT_FOUND.
     */
    public OpportunityVersionDetail getVersion(int workspaceId, int opportunityId, long versionId)
            throws OpportunityVersionNotFoundException {
        requireOpportunity(workspaceId, opportunityId);
        Entry entry = entries(opportunityId).stream()
                .filter(candidate -> candidate.version().id() == versionId)
                .findFirst()
                .orElseThrow(() -> versionNotFound(opportunityId, versionId));
        OpportunityVersionRecord version = versionRepository.findById(opportunityId, versionId)
                .orElseThrow(() -> versionNotFound(opportunityId, versionId));

        // Documents are fetched only when the version has an import run. Their count becomes the
        // row's documentCount, so it matches the list returned.
        List<OpportunityVersionDetail.VersionDocument> documents = version.getImportRunId() == null
                ? List.of()
                : versionRepository.findDocumentsByRunId(workspaceId, version.getImportRunId()).stream()
                        .map(d -> new OpportunityVersionDetail.VersionDocument(
                                d.getId(), d.getNextgenDocumentId(), d.getName(), d.getProcessingStatus()))
                        .toList();

        JsonNode snapshot = jsonReader.snapshot(version.getSnapshot());
        // The current version gets an empty list. Any other version has its snapshot passed first
        // and the latest record's snapshot second; if no latest record exists, the list is empty
        // as well.
        List<OpportunityVersionDetail.FieldChange> comparedWithCurrent = entry.isCurrent()
                ? List.of()
                : versionRepository.findLatest(opportunityId)
                        .map(latest -> jsonReader.changes(
                                versionService.changesBetweenSnapshots(version.getSnapshot(), latest.getSnapshot())))
                        .orElse(List.of());

        // changes is the diff stored on the version itself, read from its summary; links come from
        // the parsed snapshot.
        return new OpportunityVersionDetail(
                toRow(entry, documents.size()),
                snapshot,
                jsonReader.changes(entry.version().changes()),
                comparedWithCurrent,
                documents,
                VersionJsonReader.links(snapshot));
    }

    public UnretrievedDocuments listUnretrievedDocuments(int workspaceId, int opportunityId)
            throws OpportunityVersionNotFoundException {
        // The existence check is the only use of the opportunity; the names come straight from the
        // queue repository.
        requireOpportunity(workspaceId, opportunityId);
        return new UnretrievedDocuments(
                documentQueueRepository.findUnretrievedOpportunityDocumentNames(workspaceId, opportunityId));
    }

    /**
     * Throws OPPORTUNITY_NOT_FOUND when getOpportunity returns empty for this workspace and id
     * pair.
     */
    private void requireOpportunity(int workspaceId, int opportunityId) throws OpportunityVersionNotFoundException {
        if (opportunityRepository.getOpportunity(workspaceId, opportunityId).isEmpty()) {
            throw new OpportunityVersionNotFoundException(
                    OpportunityVersionErrorCode.OPPORTUNITY_NOT_FOUND,
                    "Opportunity %d not found in workspace %d".formatted(opportunityId, workspaceId));
        }
    }

    /**
     * Returns rather than throws, so both orElseThrow calls in getVersion raise the same code and
     * text.
     */
    private static OpportunityVersionNotFoundException versionNotFound(int opportunityId, long versionId) {
        return new OpportunityVersionNotFoundException(
                OpportunityVersionErrorCode.VERSION_NOT_FOUND,
                "Version %d of opportunity %d not found".formatted(versionId, opportunityId));
    }

    /** Newest first; the first entry is flagged as the current version. */
    private List<Entry> entries(int opportunityId) {
        List<OpportunityVersionRepository.VersionSummary> newestFirst =
                versionRepository.findSummariesNewestFirst(opportunityId);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < newestFirst.size(); i++) {
            // Only index 0 is current, so this relies on findSummariesNewestFirst really putting
            // the newest first; an empty history yields no entries at all.
            entries.add(new Entry(newestFirst.get(i), i == 0));
        }
        return entries;
    }

    /**
     * documentCount comes from the caller: the listing takes it from the batch count map, the
     * detail from the fetched document list.
     */
    private OpportunityVersionRow toRow(Entry entry, int documentCount) {
        OpportunityVersionRepository.VersionSummary version = entry.version();
        // Parses every row's changes JSON; a blob that fails to parse throws IllegalStateException
        // and fails the whole request.
        List<OpportunityVersionRow.ChangeSummary> summary = jsonReader.changeSummary(version.changes());
        // isBeforeTracking is true only when kind equals the BACKFILL enum name exactly; a null
        // kind gives false.
        return new OpportunityVersionRow(
                version.id(),
                version.versionNo(),
                version.noticeId(),
                version.origin(),
                version.sourcePostedDate(),
                version.recordedAt(),
                version.kind(),
                version.noticeType(),
                entry.isCurrent(),
                OpportunityVersionKind.BACKFILL.name().equals(version.kind()),
                summary,
                documentCount);
    }

    /**
     * Pairs a summary with its current flag, which comes from list position and is not stored on
     * the summary.
     */
    private record Entry(OpportunityVersionRepository.VersionSummary version, boolean isCurrent) {
    }
}
