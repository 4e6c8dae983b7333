/*
 * Decides how a freshly fetched SAM.gov source row relates to an opportunity that has already been
 * imported, and what follows from that. classify reads the stored source state through the
 * repository and picks a SourceTransition from the notice id, the Eastern posting day, the origin
 * and normalised content. diff lists field changes, which notifyChanges then hands to the
 * notifier. The last imported notice id is the state shared between calls: recordSourceVersion and
 * checkForAmendment write it, and classify and checkForAmendment compare against it.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.enums.OpportunitySearchOrigin;
import com.calvitra.nextgen.repository.OpportunitySourceSamGovRepository;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.opportunityupdated.OpportunityChange;
import com.calvitra.notification.opportunityupdated.OpportunitySourceDiff;
import com.calvitra.notification.opportunityupdated.OpportunityUpdatedNotifier;
import com.calvitra.notification.opportunityupdated.SourceState;
import com.calvitra.utils.CommonUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Detects and records changes to the SAM.gov sources of already imported opportunities.
 *
 * <p>{@link #diff} lists the field changes between the stored opportunity and a source record;
 * {@link #classify} decides how a source record relates to the last imported version;
 * {@link #checkForAmendment} schedules the amendment attachment import after the current
 * transaction commits.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SamGovOpportunityChangeService {

    // SAM.gov dates are compared as calendar days in US/Eastern.
    private static final ZoneId SAM_GOV_DATE_ZONE = ZoneId.of("America/New_York");

    // Zone in which stored deadlines are interpreted when converting them to instants.
    Supplier<ZoneId> storedZone = ZoneId::systemDefault;

    /**
     * Delivers change notifications for an opportunity.
     */
    private final OpportunityUpdatedNotifier opportunityUpdatedNotifier;
    /**
     * Source-version state for SAM.gov opportunity sources.
     */
    private final OpportunitySourceSamGovRepository opportunitySourceSamGovRepository;
    /**
     * Schedules amendment attachment imports for tracked SAM.gov opportunities.
     */
    private final OpportunitySearchDataService opportunitySearchDataService;

    /**
     * Compares a source record with the stored opportunity and returns the changes found in deadline,
     * active flag, notice type and title, in that order.
     */
    public List<OpportunityChange> diff(OpportunitySearchSamGov source, OpportunityFullDTO opportunity) {
        OpportunityDTO stored = opportunity.getOpportunityDTO();
        // The cast assumes SAM.gov details; any other details type makes this throw
        // ClassCastException, and hasSameContent repeats the same cast.
        OpportunityDetailsSamGovDTO storedDetails =
            (OpportunityDetailsSamGovDTO) opportunity.getOpportunityDetailsDTO();
        List<OpportunityChange> changes = new java.util.ArrayList<>();
        // The stored deadline is a zone-less local date-time interpreted in storedZone, while
        // CommonUtils converts the source deadline. Each helper returns an empty Optional when the
        // field has not changed, so only real changes reach the list, in the order of these calls.
        OpportunitySourceDiff.deadline(toInstant(storedDetails.getResponseDeadline()),
            CommonUtils.toInstant(source.getResponseDeadline()), OpportunitySourceDiff.US_EASTERN)
            .ifPresent(changes::add);
        OpportunitySourceDiff.active(storedDetails.getActive(), source.getActive()).ifPresent(changes::add);
        OpportunitySourceDiff.noticeType(storedDetails.getType(), source.getType()).ifPresent(changes::add);
        OpportunitySourceDiff.title(stored.getTitle(), source.getTitle()).ifPresent(changes::add);
        return changes;
    }

    /**
     * Classifies a source record against the last imported SAM.gov version of the opportunity.
     */
    public SourceTransition classify(OpportunityFullDTO opportunity, OpportunitySearchSamGov source) {
        Optional<SourceState> state =
            opportunitySourceSamGovRepository.findSourceState(opportunity.getOpportunityDTO().getId());
        // Missing stored state, a source without a notice id, or the notice id already imported
        // all end here, before any date or content is examined.
        if (state.isEmpty() || source.getNoticeId() == null
            || Objects.equals(state.get().lastImportedNoticeId(), source.getNoticeId())) {
            return SourceTransition.UNCHANGED;
        }

        if (state.get().lastImportedPostedDate() == null) {
            // No posted date recorded for the imported version: decide by content alone.
            return hasSameContent(opportunity, source) ? SourceTransition.SILENT_HANDOVER : SourceTransition.NEW_VERSION;
        }

        // The created date is used when the source has no posted date; if both are null,
        // isOlderThanImported returns false and the source is never treated as older.
        OffsetDateTime sourcePostedDate = source.getPostedDate() != null ? source.getPostedDate() : source.getCreatedDate();
        // For example, an imported version posted at 09:00 Eastern and a source posted at 17:00
        // Eastern on the previous day gives OLDER_VERSION, whatever the origins.
        if (isOlderThanImported(sourcePostedDate, source.getOrigin(), state.get())) {
            // An older version must never replace the currently imported source.
            return SourceTransition.OLDER_VERSION;
        }
        String importedOrigin = state.get().lastImportedOrigin();
        // A null imported origin leaves this false, so a differing notice id then always becomes
        // NEW_VERSION.
        boolean fromTheOtherPortal = importedOrigin != null && !importedOrigin.equals(source.getOrigin());
        // A republication is assumed when the imported version came from PIEE, or when both versions
        // were posted on the same US/Eastern day.
        boolean republishesThatNotice = OpportunitySearchOrigin.PIEE.name().equals(importedOrigin)
            || isSameEasternDay(sourcePostedDate, state.get().lastImportedPostedDate());
        // All three must hold; a same-origin republication, or one that changes the title, type,
        // active flag or deadline minute, is a NEW_VERSION.
        if (fromTheOtherPortal && republishesThatNotice && hasSameContent(opportunity, source)) {
            return SourceTransition.SILENT_HANDOVER;
        }
        return SourceTransition.NEW_VERSION;
    }

    /**
     * Either null gives false. Both instants are moved to Eastern time first, so 03:30 UTC and
     * 20:00 UTC on one UTC date fall on different Eastern days, because the first is still the
     * previous evening.
     */
    private static boolean isSameEasternDay(OffsetDateTime first, OffsetDateTime second) {
        return first != null && second != null
            && first.atZoneSameInstant(SAM_GOV_DATE_ZONE).toLocalDate()
                .equals(second.atZoneSameInstant(SAM_GOV_DATE_ZONE).toLocalDate());
    }

    /**
     * Needs a non-null imported posted date, which classify checks before calling.
     */
    private static boolean isOlderThanImported(OffsetDateTime sourcePostedDate, String origin, SourceState imported) {
        if (sourcePostedDate == null) {
            return false;
        }
        // With an import posted at 00:10 Eastern, a source posted at 23:50 Eastern the day before
        // is older by day alone. A same-day source from a different origin is never older, even
        // when its timestamp is earlier.
        LocalDate sourceDay = sourcePostedDate.atZoneSameInstant(SAM_GOV_DATE_ZONE).toLocalDate();
        LocalDate importedDay = imported.lastImportedPostedDate()
            .atZoneSameInstant(SAM_GOV_DATE_ZONE).toLocalDate();
        // Different US/Eastern days decide the order directly.
        if (!sourceDay.equals(importedDay)) {
            return sourceDay.isBefore(importedDay);
        }
        // On the same day, only a source from the same origin can be older, by its exact timestamp.
        return Objects.equals(origin, imported.lastImportedOrigin())
            && sourcePostedDate.isBefore(imported.lastImportedPostedDate());
    }

    /**
     * Compares title and type (whitespace and case insensitive), the active flag and the response
     * deadline to minute precision.
     */
    private boolean hasSameContent(OpportunityFullDTO opportunity, OpportunitySearchSamGov source) {
        OpportunityDetailsSamGovDTO storedDetails =
            (OpportunityDetailsSamGovDTO) opportunity.getOpportunityDetailsDTO();
        return Objects.equals(comparable(opportunity.getOpportunityDTO().getTitle()), comparable(source.getTitle()))
            && Objects.equals(comparable(storedDetails.getType()), comparable(source.getType()))
            && Objects.equals(storedDetails.getActive(), source.getActive())
            && Objects.equals(toMinute(toInstant(storedDetails.getResponseDeadline())),
            toMinute(CommonUtils.toInstant(source.getResponseDeadline())));
    }

    private static String comparable(String text) {
        // Trims, collapses each whitespace run to one space and lower-cases with Locale.ROOT, so "
        // Bid   Notice " matches "bid notice"; null stays null, and two nulls compare equal.
        return text == null ? null : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static Instant toMinute(Instant instant) {
        // Drops the seconds and anything finer: 10:15:59 and 10:15:01 match, but 10:15:59 and
        // 10:16:00 do not.
        return instant == null ? null : instant.truncatedTo(ChronoUnit.MINUTES);
    }

    /**
     * Persists the source's notice id as the last imported version of the opportunity.
     */
    public void recordSourceVersion(OpportunityFullDTO opportunity, OpportunitySearchSamGov source) {
        // Overwrites the notice id that classify and checkForAmendment compare against.
        opportunitySourceSamGovRepository.saveLastImportedNoticeId(
            opportunity.getOpportunityDTO().getId(), source.getNoticeId());
    }

    /**
     * Passes the workspace and opportunity ids unboxed to int, which throws NullPointerException
     * if either is null; an empty versionId reaches the notifier as null.
     */
    public void notifyChanges(OpportunityFullDTO opportunity, List<OpportunityChange> changes,
        Optional<Long> versionId) {
        OpportunityDTO stored = opportunity.getOpportunityDTO();
        opportunityUpdatedNotifier.notifyChanges(stored.getWorkspaceId().intValue(),
            stored.getId().intValue(), changes, versionId.orElse(null));
    }

    /**
     * Detects an amendment for {@code opportunity} and, for tracked non-archived opportunities,
     * schedules the import of the amendment's documents after the current transaction commits.
     *
     * @return the import run ID when an import was scheduled, otherwise empty
     */
    public Optional<UUID> checkForAmendment(OpportunityFullDTO opportunity, OpportunitySearchSamGov source) {
        OpportunityDTO stored = opportunity.getOpportunityDTO();
        String currentNoticeId = source.getNoticeId();
        if (currentNoticeId == null) {
            return Optional.empty();
        }

        Optional<SourceState> state = opportunitySourceSamGovRepository.findSourceState(stored.getId());
        if (state.isEmpty()) {
            // The first notice id seen only becomes the baseline, and no import is scheduled for
            // it.
            opportunitySourceSamGovRepository.saveLastImportedNoticeId(stored.getId(), currentNoticeId);
            return Optional.empty();
        } else if (Objects.equals(state.get().lastImportedNoticeId(), currentNoticeId)) {
            return Optional.empty();
        }

        // Only Boolean.TRUE counts as tracked, so a null flag behaves as untracked.
        if (!Boolean.TRUE.equals(stored.getTracked()) || stored.getArchivedAt() != null) {
            // Untracked or archived: no import.
            return Optional.empty();
        }

        // The amendment is imported as the user recorded as tracking the opportunity.
        String importAs = stored.getTrackedBy();
        if (importAs == null || importAs.isBlank()) {
            log.warn("Amended notice {} for opportunity {} not imported: nobody is recorded as tracking it",
                currentNoticeId, stored.getId());
            return Optional.empty();
        }

        // Copy values so the callback does not depend on the mutable DTO.
        Integer workspaceId = stored.getWorkspaceId();
        Integer opportunityId = stored.getId();
        // The run id is returned before the callback runs, so holding it does not show whether
        // scheduling later succeeded. This method does not advance the stored notice id, so until
        // recordSourceVersion records it, every call with this notice id schedules again under a
        // new run id.
        UUID runId = UUID.randomUUID();
        AfterCommit.run(() -> {
            try {
                opportunitySearchDataService.scheduleAmendmentAttachmentDownload(
                    workspaceId, opportunityId, currentNoticeId, importAs, runId);
            } catch (Exception exception) {
                log.error("Failed to schedule amended attachment import for notice {} on opportunity {}",
                    currentNoticeId, opportunityId, exception);
            }
        });
        return Optional.of(runId);
    }

    // Interprets a stored local date-time in the stored zone.
    private Instant toInstant(LocalDateTime stored) {
        // storedZone is read on every call, so replacing the supplier changes how all later
        // deadlines are converted.
        return stored == null ? null : stored.atZone(storedZone.get()).toInstant();
    }

    public enum SourceTransition {
        /** The source is already the imported version, or there is nothing to compare against. */
        UNCHANGED,
        /** The source is older than the imported version. */
        OLDER_VERSION,
        /** The same notice republished from the other portal with unchanged content. */
        SILENT_HANDOVER,
        /** A new version of the notice. */
        NEW_VERSION
    }
}
