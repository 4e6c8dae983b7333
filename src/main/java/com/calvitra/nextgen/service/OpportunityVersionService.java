/*
 * Keeps a version history per opportunity for opportunity content that comes from SAM.gov, stored
 * as JSON snapshots plus JSON change lists through the version repository. recordSync and
 * recordTracking lock the opportunity's history first. They then either start the history,
 * backfilling older notices of the same solicitation number from the search repository, or add a
 * row whose kind depends on the source transition and on whether content changed. compareInOrder
 * walks notices oldest first and diffs each against the one before; both backfill and
 * solicitationHistory use it. Snapshots go through a dedicated ObjectMapper copy so that
 * fromSnapshot can read them back and diff them again, and every path that inserts a row ends by
 * trimming the history to MAX_VERSIONS_PER_OPPORTUNITY.
 */
package com.calvitra.nextgen.service;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;
import com.calvitra.nextgen.enums.OpportunityVersionKind;
import com.calvitra.nextgen.enums.SamGovSyncedField;
import com.calvitra.nextgen.enums.SamGovSyncedField.SyncedFieldChange;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.repository.OpportunityVersionRepository;
import com.calvitra.nextgen.service.SamGovOpportunityChangeService.SourceTransition;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpportunityVersionService {

    /**
     * Upper bound on how many older notices startHistory backfills when a history is first
     * created.
     */
    static final int BACKFILL_LIMIT = 50;
    /**
     * Number of rows trimTo keeps for one opportunity after each insert.
     */
    static final int MAX_VERSIONS_PER_OPPORTUNITY = 200;
    /**
     * Number of notices solicitationHistory returns; both it and versionsBefore fetch one more
     * than this.
     */
    static final int SOLICITATION_HISTORY_LIMIT = 50;

    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    /**
     * Snapshots are read and written as a plain string-keyed map, so title and description sit
     * beside the detail fields in one JSON object.
     */
    private static final TypeReference<Map<String, Object>> SNAPSHOT_TYPE = new TypeReference<>() {
    };

    private final OpportunityVersionRepository versionRepository;
    private final OpportunitySearchSamGovRepository searchRepository;
    /**
     * A private copy set up in the constructor and used for every snapshot and change list, so the
     * injected mapper's own settings stay as they were.
     */
    private final ObjectMapper snapshotMapper;

    /**
     * One entry of a solicitation's history as returned to callers: the notice row, its kind, and
     * the serialised snapshot and change list.
     */
    public record SolicitationVersion(OpportunitySearchSamGov source, OpportunityVersionKind kind,
                                      JSONB snapshot, JSONB changes) {
    }

    /**
     * Intermediate result of compareInOrder that keeps the rebuilt DTO, so the next notice can be
     * diffed against it before anything is serialised.
     */
    private record ComparedVersion(OpportunitySearchSamGov source, OpportunityVersionKind kind,
                                   OpportunityFullDTO version,
                                   List<SyncedFieldChange> changes) {
    }

    public OpportunityVersionService(OpportunityVersionRepository versionRepository,
                                     OpportunitySearchSamGovRepository searchRepository,
                                     ObjectMapper objectMapper) {
        this.versionRepository = versionRepository;
        this.searchRepository = searchRepository;
        // Dates are written as strings, not numeric timestamps. Unknown keys are tolerated so that
        // fromSnapshot can feed the whole snapshot map, title and description included, into the
        // details type. The mixin drops the identity and score fields from snapshots.
        this.snapshotMapper = objectMapper.copy()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .addMixIn(OpportunityDetailsSamGovDTO.class, SnapshotDetails.class);
    }

    /**
     * Returns the id of the version row that represents this sync, or empty when nothing applies.
     * The history lock is taken before any read, so every check below runs under it, and a
     * SQLException rolls back every insert, trim and replace together.
     */
    @Transactional(rollbackFor = SQLException.class)
    public Optional<Long> recordSync(OpportunityFullDTO synced, OpportunitySearchSamGov source,
                                     SourceTransition transition,
                                     List<SyncedFieldChange> changesBeforeSync,
                                     Optional<UUID> importRunId) {
        // Untracked opportunities, OLDER_VERSION transitions and sources without a notice id
        // record nothing, and this check runs before the lock is taken.
        if (!isTracked(synced) || transition == SourceTransition.OLDER_VERSION
                || source.getNoticeId() == null) {
            return Optional.empty();
        }

        int opportunityId = synced.getOpportunityDTO().getId();
        versionRepository.lockHistory(opportunityId);
        // An opportunity with no rows yet gets a full history started, with backfill, instead of a
        // single row. startHistory trims on its own, so this path returns without trimming again.
        if (!versionRepository.hasVersions(opportunityId)) {
            OpportunityVersionKind kind = transition == SourceTransition.NEW_VERSION
                    ? OpportunityVersionKind.NEW_VERSION
                    : OpportunityVersionKind.TRACKED;
            return Optional.ofNullable(startHistory(synced, source, kind, importRunId.orElse(null)));
        }

        // Only content fields produce a new row. changesBeforeSync still matters below, because
        // any non-empty list means the stored snapshot may need refreshing.
        List<SyncedFieldChange> contentChanges = SamGovSyncedField.contentOnly(changesBeforeSync);
        // Only for NEW_VERSION, the row from findLastRecorded counts as already recorded when it
        // carries this same notice id; other transitions never take this path.
        Optional<OpportunityVersionRecord> alreadyRecorded =
                transition == SourceTransition.NEW_VERSION
                        ? versionRepository.findLastRecorded(opportunityId)
                        .filter(last -> source.getNoticeId().equals(last.getNoticeId()))
                        : Optional.empty();
        if (alreadyRecorded.isPresent()) {
            return Optional.of(recordPendingNewVersionAgain(synced, source, alreadyRecorded.get(),
                    contentChanges, !changesBeforeSync.isEmpty(), importRunId));
        }

        // A handover or new notice that already has a row anywhere in the history reuses the
        // newest such row instead of adding a duplicate. For example, notices A, then B, then A
        // again return A's latest id, which is only re-pointed at the current import run when one
        // is given.
        if (transition == SourceTransition.SILENT_HANDOVER
                || transition == SourceTransition.NEW_VERSION) {
            Optional<Long> returningNotice =
                    versionRepository.findNewestIdForNotice(opportunityId, source.getNoticeId());
            if (returningNotice.isPresent()) {
                importRunId.ifPresent(runId -> versionRepository
                        .replaceImportRunId(returningNotice.get(), runId));
                return returningNotice;
            }
        }

        // The remaining transitions split three ways: a handover row never carries an import run
        // id, a new-version row does, and anything else goes to recordSameNotice, which may insert
        // nothing.
        Long inserted = switch (transition) {
            case SILENT_HANDOVER ->
                    insert(synced, source, OpportunityVersionKind.HANDOVER, contentChanges, null);
            case NEW_VERSION ->
                    insert(synced, source, OpportunityVersionKind.NEW_VERSION, contentChanges,
                            importRunId.orElse(null));
            default -> recordSameNotice(synced, source, contentChanges, !changesBeforeSync.isEmpty());
        };
        // Trimming follows only an actual insert, since recordSameNotice returns null when it only
        // refreshed a snapshot or had nothing to do.
        if (inserted != null) {
            versionRepository.trimTo(opportunityId, MAX_VERSIONS_PER_OPPORTUNITY);
        }
        return Optional.ofNullable(inserted);
    }

    /**
     * Handles a repeat sync of the notice already held by the last recorded row. The row is
     * re-pointed at the current import run, then field changes are recorded as for any same-notice
     * sync. Returns the id of the new FIELD_CHANGE row when one was inserted, otherwise the
     * existing row's id, so this path always yields an id.
     */
    private long recordPendingNewVersionAgain(OpportunityFullDTO synced,
                                              OpportunitySearchSamGov source,
                                              OpportunityVersionRecord recorded,
                                              List<SyncedFieldChange> contentChanges,
                                              boolean anyFieldChanged,
                                              Optional<UUID> importRunId) {
        importRunId.ifPresent(runId -> versionRepository.replaceImportRunId(recorded.getId(), runId));
        Long fieldChange = recordSameNotice(synced, source, contentChanges, anyFieldChanged);
        if (fieldChange != null) {
            versionRepository.trimTo(synced.getOpportunityDTO().getId(),
                    MAX_VERSIONS_PER_OPPORTUNITY);
            return fieldChange;
        }
        return recorded.getId();
    }

    /**
     * Records a TRACKED row. With an empty history it starts one with backfill and a null import
     * run id, which lets startHistory relabel the row as HANDOVER. With an existing history the
     * row is diffed against the latest stored snapshot, so an unchanged opportunity still gets a
     * row, with an empty change list.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void recordTracking(OpportunityFullDTO tracked, OpportunitySearchSamGov source) {
        if (source.getNoticeId() == null) {
            return;
        }
        int opportunityId = tracked.getOpportunityDTO().getId();
        versionRepository.lockHistory(opportunityId);
        Optional<OpportunityVersionRecord> latest = versionRepository.findLatest(opportunityId);
        if (latest.isEmpty()) {
            startHistory(tracked, source, OpportunityVersionKind.TRACKED, null);
            return;
        }

        insert(tracked, source, OpportunityVersionKind.TRACKED,
                changesSince(fromSnapshot(latest.get().getSnapshot()), tracked), null);
        versionRepository.trimTo(opportunityId, MAX_VERSIONS_PER_OPPORTUNITY);
    }

    /**
     * Returns up to SOLICITATION_HISTORY_LIMIT notices for one solicitation number, newest first,
     * each with the changes since the notice before it.
     */
    public List<SolicitationVersion> solicitationHistory(String solNumber) {
        // One extra version is fetched so the oldest shown version can be compared against its predecessor
        List<OpportunitySearchSamGov> oldestFirst = new ArrayList<>(
                searchRepository.findVersionsBySolNumberNewestFirst(solNumber,
                        SOLICITATION_HISTORY_LIMIT + 1));
        // The repository returns newest first, but compareInOrder needs oldest first so that each
        // notice is diffed against its predecessor.
        Collections.reverse(oldestFirst);

        List<ComparedVersion> compared = compareInOrder(oldestFirst, OpportunityVersionKind.NEW_VERSION);
        // With 51 rows fetched, the first compared entry is the extra oldest notice; it only
        // served as a predecessor and is dropped, leaving 50. With 50 or fewer rows every entry is
        // shown, and the oldest is a BACKFILL with no changes.
        List<ComparedVersion> shown = oldestFirst.size() > SOLICITATION_HISTORY_LIMIT
                ? compared.subList(1, compared.size())
                : compared;

        List<SolicitationVersion> versions = new ArrayList<>();
        for (ComparedVersion version : shown) {
            versions.add(new SolicitationVersion(version.source(), version.kind(),
                    snapshot(version.version()), changesJson(version.changes())));
        }
        // Reversed back so callers receive the newest notice first.
        Collections.reverse(versions);
        return versions;
    }

    /**
     * Returns the new row's id when content fields changed, else null. When only non-content
     * fields changed, the latest row's snapshot is overwritten in place, so later diffs start from
     * current values without adding a row.
     */
    private Long recordSameNotice(OpportunityFullDTO synced, OpportunitySearchSamGov source,
                                  List<SyncedFieldChange> contentChanges, boolean anyFieldChanged) {
        if (!contentChanges.isEmpty()) {
            return insert(synced, source, OpportunityVersionKind.FIELD_CHANGE, contentChanges, null);
        }
        if (anyFieldChanged) {
            versionRepository.findLatest(synced.getOpportunityDTO().getId())
                    .ifPresent(latest -> versionRepository.replaceSnapshot(latest.getId(), snapshot(synced)));
        }
        return null;
    }

    /**
     * Creates the first rows for an opportunity. Older notices of the same solicitation are
     * inserted oldest first, then the current state, diffed against the last backfilled notice.
     * With no older notices, previous stays null, so the current row has no changes and keeps the
     * given kind. Returns the id of the current row.
     */
    private Long startHistory(OpportunityFullDTO current, OpportunitySearchSamGov source,
                              OpportunityVersionKind kind, UUID importRunId) {
        int opportunityId = current.getOpportunityDTO().getId();
        OpportunityFullDTO previous = null;
        String previousOrigin = null;
        // Backfilled rows keep the kinds compareInOrder chose, BACKFILL or HANDOVER, and never
        // carry an import run id.
        for (ComparedVersion older : compareInOrder(versionsBefore(source), OpportunityVersionKind.BACKFILL)) {
            insert(opportunityId, older.source(), older.kind(), snapshot(older.version()),
                    older.changes(), null);
            previous = older.version();
            previousOrigin = older.source().getOrigin();
        }

        List<SyncedFieldChange> changes = changesSince(previous, current);
        // Only a TRACKED row with no import run can be relabelled HANDOVER. That happens when its
        // content matches the last backfilled notice and that notice came from a different origin.
        boolean trackedByUser = kind == OpportunityVersionKind.TRACKED && importRunId == null;
        OpportunityVersionKind recordedKind = trackedByUser
                && isUnchangedCopyFromTheOtherPortal(previousOrigin, source, previous, changes)
                ? OpportunityVersionKind.HANDOVER
                : kind;
        Long recorded = insert(opportunityId, source, recordedKind, snapshot(current), changes, importRunId);
        versionRepository.trimTo(opportunityId, MAX_VERSIONS_PER_OPPORTUNITY);
        return recorded;
    }

    /**
     * Rebuilds each notice into a DTO and diffs it with the one before. The first entry is always
     * BACKFILL with no changes. A later entry with no content changes, whose predecessor's origin
     * is non-null and different, is HANDOVER; every other entry gets laterNoticeKind. Example:
     * origins X, X, Y with identical content give BACKFILL, laterNoticeKind, HANDOVER.
     */
    private static List<ComparedVersion> compareInOrder(List<OpportunitySearchSamGov> oldestFirst,
                                                        OpportunityVersionKind laterNoticeKind) {
        List<ComparedVersion> compared = new ArrayList<>();
        OpportunityFullDTO previous = null;
        String previousOrigin = null;
        for (OpportunitySearchSamGov source : oldestFirst) {
            OpportunityFullDTO version = fromSource(source);
            List<SyncedFieldChange> changes = changesSince(previous, version);
            OpportunityVersionKind kind;
            if (previous == null) {
                kind = OpportunityVersionKind.BACKFILL;
            } else if (isUnchangedCopyFromTheOtherPortal(previousOrigin, source, previous, changes)) {
                kind = OpportunityVersionKind.HANDOVER;
            } else {
                kind = laterNoticeKind;
            }
            compared.add(new ComparedVersion(source, kind, version, changes));
            previous = version;
            previousOrigin = source.getOrigin();
        }
        return compared;
    }

    /**
     * Both snapshots are decoded back into DTOs, so the same field comparison used when rows are
     * recorded produces the change list.
     */
    public JSONB changesBetweenSnapshots(JSONB older, JSONB newer) {
        return changesJson(changesSince(fromSnapshot(older), fromSnapshot(newer)));
    }

    /**
     * A null previous stands for no earlier version and yields no changes; the JVM's default zone
     * is passed to the field comparison.
     */
    private static List<SyncedFieldChange> changesSince(OpportunityFullDTO previous,
                                                        OpportunityFullDTO current) {
        return previous == null
                ? List.of()
                : SamGovSyncedField.contentChangesBetween(previous, current, ZoneId.systemDefault());
    }

    /**
     * A null previous origin gives false, while a null current origin against a non-null previous
     * one counts as a different origin.
     */
    private static boolean isUnchangedCopyFromTheOtherPortal(String previousOrigin,
                                                             OpportunitySearchSamGov version,
                                                             OpportunityFullDTO previous,
                                                             List<SyncedFieldChange> changes) {
        return previous != null && changes.isEmpty()
                && previousOrigin != null && !previousOrigin.equals(version.getOrigin());
    }

    /**
     * Returns the notices older than source under its solicitation number, oldest first, or none
     * when source is not among the fetched rows. Example: with 51 rows fetched and source at index
     * 2, 48 older rows remain. At most BACKFILL_LIMIT are kept, taken from the newest end before
     * reversing.
     */
    private List<OpportunitySearchSamGov> versionsBefore(OpportunitySearchSamGov source) {
        List<OpportunitySearchSamGov> newestFirst = searchRepository.findVersionsBySolNumberNewestFirst(
                source.getSolNumber(), SOLICITATION_HISTORY_LIMIT + 1);
        int current = indexOfNotice(newestFirst, source.getNoticeId());
        if (current < 0) {
            return List.of();
        }
        List<OpportunitySearchSamGov> older = new ArrayList<>(newestFirst.subList(current + 1, newestFirst.size()));
        if (older.size() > BACKFILL_LIMIT) {
            older = new ArrayList<>(older.subList(0, BACKFILL_LIMIT));
        }
        Collections.reverse(older);
        return older;
    }

    /**
     * Linear scan that returns the first match or -1. noticeId must be non-null, and every path
     * that reaches this scan checks that first.
     */
    private static int indexOfNotice(List<OpportunitySearchSamGov> versions, String noticeId) {
        for (int i = 0; i < versions.size(); i++) {
            if (noticeId.equals(versions.get(i).getNoticeId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The snapshot is taken from the DTO at the moment of insert.
     */
    private Long insert(OpportunityFullDTO synced, OpportunitySearchSamGov source,
                        OpportunityVersionKind kind, List<SyncedFieldChange> changes,
                        UUID importRunId) {
        return insert(synced.getOpportunityDTO().getId(), source, kind, snapshot(synced), changes, importRunId);
    }

    /**
     * The change list is serialised even when empty, so no changes are stored as an empty JSON
     * array rather than null.
     */
    private Long insert(int opportunityId, OpportunitySearchSamGov source, OpportunityVersionKind kind,
                        JSONB snapshot, List<SyncedFieldChange> changes, UUID importRunId) {
        return versionRepository.insert(new OpportunityVersionRepository.NewVersion(
                opportunityId, source.getNoticeId(), source.getOrigin(), postedDate(source),
                kind, snapshot, changesJson(changes), importRunId));
    }

    /**
     * Uses the creation date for notices that have no posted date.
     */
    private static OffsetDateTime postedDate(OpportunitySearchSamGov source) {
        return source.getPostedDate() != null ? source.getPostedDate() : source.getCreatedDate();
    }

    /**
     * A null tracked flag counts as not tracked.
     */
    private static boolean isTracked(OpportunityFullDTO opportunity) {
        return Boolean.TRUE.equals(opportunity.getOpportunityDTO().getTracked());
    }

    /**
     * Builds a DTO holding only the synced fields of the search row, so notices can be compared
     * through SamGovSyncedField.
     */
    private static OpportunityFullDTO fromSource(OpportunitySearchSamGov source) {
        OpportunityFullDTO version = emptyOpportunity();
        SamGovSyncedField.applyAll(source, version, ZoneId.systemDefault());
        return version;
    }

    private static OpportunityFullDTO emptyOpportunity() {
        OpportunityFullDTO opportunity = new OpportunityFullDTO();
        opportunity.setOpportunityDTO(new OpportunityDTO());
        opportunity.setOpportunityDetailsDTO(new OpportunityDetailsSamGovDTO());
        return opportunity;
    }

    /**
     * Puts title and description first, then every detail property the mixin keeps. A detail
     * property with the same key would replace them, since putAll runs last.
     */
    private JSONB snapshot(OpportunityFullDTO opportunity) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put(TITLE, opportunity.getOpportunityDTO().getTitle());
        snapshot.put(DESCRIPTION, opportunity.getOpportunityDTO().getDescription());
        snapshot.putAll(snapshotMapper.convertValue(opportunity.getOpportunityDetailsDTO(), SNAPSHOT_TYPE));
        return toJson(snapshot);
    }

    /**
     * The whole map, title and description included, is converted into the details type, which
     * works because unknown properties are ignored. Fields that the mixin leaves out of snapshots
     * are not restored. A malformed snapshot becomes an IllegalStateException.
     */
    private OpportunityFullDTO fromSnapshot(JSONB snapshot) {
        try {
            Map<String, Object> values = snapshotMapper.readValue(snapshot.data(), SNAPSHOT_TYPE);
            OpportunityFullDTO opportunity = emptyOpportunity();
            opportunity.getOpportunityDTO().setTitle((String) values.get(TITLE));
            opportunity.getOpportunityDTO().setDescription((String) values.get(DESCRIPTION));
            opportunity.setOpportunityDetailsDTO(
                    snapshotMapper.convertValue(values, OpportunityDetailsSamGovDTO.class));
            return opportunity;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read an opportunity version snapshot", e);
        }
    }

    /**
     * Each change becomes a row with the field's enum name, its label, and its previous and
     * current values, in that key order.
     */
    private JSONB changesJson(List<SyncedFieldChange> changes) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SyncedFieldChange change : changes) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field", change.field().name());
            row.put("label", change.field().label());
            row.put("previous", change.previous());
            row.put("current", change.current());
            rows.add(row);
        }
        return toJson(rows);
    }

    /**
     * Serialisation failures surface as an unchecked IllegalStateException, so callers need no
     * checked handling.
     */
    private JSONB toJson(Object value) {
        try {
            return JSONB.valueOf(snapshotMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialise an opportunity version", e);
        }
    }

    /**
     * Jackson mixin for OpportunityDetailsSamGovDTO: the ignored fields are left out of snapshots,
     * and the LocalDateTime fields are written as strings.
     */
    private abstract static class SnapshotDetails {
        @JsonIgnore private Integer id;
        @JsonIgnore private Integer opportunityId;
        @JsonIgnore private String externalId;
        @JsonIgnore private SamGovBusinessAlignmentScore score;

        @JsonFormat(shape = JsonFormat.Shape.STRING)
        private LocalDateTime postedDate;
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        private LocalDateTime responseDeadline;
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        private LocalDateTime createdDate;
    }
}
