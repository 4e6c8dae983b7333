/*
 * Brings tracked Find a Tender opportunities up to date with their latest OCDS source record.
 * handleNotifications loads candidates that pair the tracked summary with the current source
 * summary, then passes each one to handleNotificationCandidate inside its own TransactionTemplate
 * transaction and counts how many were updated. For each candidate, documents, submission
 * deadline, status and title are compared through OpportunitySourceDiff. If anything differs, the
 * source snapshot is written back and the notifier receives the list of changes.
 * extractSourceDocuments turns the stored documents JSONB into SourceDocument values for the
 * document comparison.
 */
package com.calvitra.nextgen.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.findatender.service.FindATenderAvailability;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.notification.opportunityupdated.OcdsNotificationCandidate;
import com.calvitra.notification.opportunityupdated.OcdsOpportunitySummary;
import com.calvitra.notification.opportunityupdated.OpportunityChange;
import com.calvitra.notification.opportunityupdated.OpportunitySourceDiff;
import com.calvitra.notification.opportunityupdated.OpportunityUpdatedNotifier;
import com.calvitra.notification.opportunityupdated.SourceDocument;
import com.calvitra.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Keeps tracked OCDS opportunities in sync with their source records and notifies about changes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OcdsTrackedOpportunityService {

    private final OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository;
    private final OpportunityUpdatedNotifier opportunityUpdatedNotifier;
    private final TransactionTemplate transactionTemplate;
    private final ObjectMapper objectMapper;
    private final FindATenderAvailability findATenderAvailability;

    /**
     * Whether reconciliation should run for the given OCDS source. Find a Tender requires the datastore to be
     * available and the source to be enabled for at least one opportunity.
     */
    public boolean isSourceEnabled(OcdsDataSource source) {
        // The switch expression lists only FIND_A_TENDER, so adding an OcdsDataSource constant
        // will not compile until it is handled here. The availability check comes first, so the
        // repository query runs only when the datastore is available.
        return switch (source) {
            case FIND_A_TENDER -> findATenderAvailability.isAvailable() && opportunityDetailsOcdsRepository.isFindATenderEnabledAnywhere();
        };
    }

    /**
     * Reconcile all tracked opportunities for the given source. A failure in one opportunity is logged and does not
     * stop the batch. Each opportunity is handled in its own transaction.
     */
    public void handleNotifications(OcdsDataSource source) {
        List<OcdsNotificationCandidate> candidates;
        try {
            // If loading fails, the whole run is abandoned before any candidate is processed.
            candidates = opportunityDetailsOcdsRepository.findFindATenderOpportunitiesWithSourceRecord(source.name());
        } catch (Exception e) {
            log.error("Failed to load Find a Tender opportunities to reconcile for source {}", source, e);
            return;
        }

        int updated = 0;
        for (OcdsNotificationCandidate candidate : candidates) {
            try {
                // execute may return null, and Boolean.TRUE.equals treats that as unchanged. An
                // exception rolls back only this candidate's transaction and is caught below, so
                // the loop moves on to the next candidate.
                Boolean changed = transactionTemplate.execute(status -> handleNotificationCandidate(candidate));
                if (Boolean.TRUE.equals(changed)) {
                    updated++;
                }
            } catch (Exception e) {
                log.error("Failed to reconcile opportunity {} with its OCDS record", candidate.opportunityId(), e);
            }
        }
        // The first count is every candidate loaded, including those that failed.
        log.info("Reconciled {} Find a Tender opportunities for source {}, {} updated from source", candidates.size(), source, updated);
    }

    /**
     * Diffs the tracked record against the current source record; when anything changed, persists the source record
     * and notifies. Returns whether the opportunity was updated from the source.
     */
    boolean handleNotificationCandidate(OcdsNotificationCandidate candidate) {
        OcdsOpportunitySummary tracked = candidate.tracked();
        OcdsOpportunitySummary current = candidate.source();

        List<OpportunityChange> changes = new ArrayList<>();
        // With no tracked documents there is no document diff, but documentsChanged below can
        // still be true. Example: tracked null and source holding an array gives no document
        // changes, yet the record is still persisted and notifyChanges is called with whatever
        // other changes exist, which may be none.
        if (tracked.documents() != null) {
            changes.addAll(OpportunitySourceDiff.documents(
                    extractSourceDocuments(tracked.documents()),
                    extractSourceDocuments(current.documents())));
        }
        // Both deadlines are converted to Instant and compared using OpportunitySourceDiff.UK.
        OpportunitySourceDiff.deadline(
                CommonUtils.toInstant(tracked.submissionDeadline()),
                CommonUtils.toInstant(current.submissionDeadline()),
                OpportunitySourceDiff.UK).ifPresent(changes::add);
        // Status: both sides are humanised before comparing.
        OpportunitySourceDiff.status(CommonUtils.humanise(tracked.status()), CommonUtils.humanise(current.status())).ifPresent(changes::add);
        OpportunitySourceDiff.title(tracked.title(), current.title()).ifPresent(changes::add);
        // Any difference in the documents JSON also counts as a change to persist.
        boolean documentsChanged = !Objects.equals(tracked.documents(), current.documents());

        // A snapshot is written when there is a reported change or when the documents JSON
        // differs, even if the JSON difference produced no reported change.
        boolean changed = !changes.isEmpty() || documentsChanged;
        if (!changed) {
            return false;
        }

        // The update runs before the notification inside the same transaction, so a runtime
        // exception thrown by the notifier rolls back the update.
        opportunityDetailsOcdsRepository.updateFindATenderFromSource(candidate.opportunityId(), current,
                candidate.latestReleaseId(), candidate.latestReleaseDate());
        opportunityUpdatedNotifier.notifyChanges(candidate.workspaceId(), candidate.opportunityId(), changes);
        return true;
    }

    /**
     * Build the {@link SourceDocument} list from the documents JSON (a flat array) for diffing. The displayed title is
     * the {@code title}, else the {@code description} suffixed with the id. Documents with no {@code id} or no
     * {@code url} are skipped. Unreadable JSON is treated as empty.
     */
    List<SourceDocument> extractSourceDocuments(JSONB json) {
        // Always returns a list and never null; a null, empty or blank JSON value gives an empty
        // list.
        List<SourceDocument> documents = new ArrayList<>();
        if (json == null || json.data() == null || json.data().isBlank()) {
            return documents;
        }
        try {
            JsonNode root = objectMapper.readTree(json.data());
            // A root that is not an array, such as a single object, is treated as having no
            // documents.
            if (!root.isArray()) {
                return documents;
            }
            for (JsonNode node : root) {
                String id = CommonUtils.text(node, "id");
                // A missing id skips the entry, but a blank id is kept; the url, by contrast, must
                // also be non-blank.
                if (id == null) {
                    continue;
                }
                String url = CommonUtils.text(node, "url");
                if (CommonUtils.isBlank(url)) {
                    continue;
                }
                // dateModified is preferred, and datePublished is used only when dateModified is
                // absent.
                String modified = CommonUtils.text(node, "dateModified");
                documents.add(new SourceDocument(id, displayTitle(node, id),
                        modified != null ? modified : CommonUtils.text(node, "datePublished"), url));
            }
        } catch (Exception e) {
            // Any documents collected before the failure are still returned.
            log.warn("Could not read OCDS documents JSON; treating it as empty", e);
        }
        return documents;
    }

    /**
     * Example: a blank title, description " Spec " and id "d1" give "Spec (d1)". When both title
     * and description are blank, the result is null.
     */
    private static String displayTitle(JsonNode node, String id) {
        String title = CommonUtils.text(node, "title");
        if (!CommonUtils.isBlank(title)) {
            return title;
        }
        String description = CommonUtils.text(node, "description");
        return CommonUtils.isBlank(description) ? null : description.trim() + " (" + id + ")";
    }
}
