/*
 * Answers solicitation version-history queries from the newest-first history that
 * OpportunityVersionService builds for a solicitation number. Both public methods load the whole
 * history and fail with SOLICITATION_NOT_FOUND when it is empty. A version's position in that list
 * decides its row: index 0 is current, its version number counts down from the list size, and
 * detail comparisons use the snapshot at index 0. Versions are identified by notice id rather than
 * by a database id.
 */
package com.calvitra.nextgen.opportunityversion.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.SolicitationVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.SolicitationVersionPage;
import com.calvitra.nextgen.opportunityversion.dto.SolicitationVersionRow;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionErrorCode;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;
import com.calvitra.nextgen.service.OpportunityVersionService;
import com.calvitra.nextgen.service.OpportunityVersionService.SolicitationVersion;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SolicitationVersionQueryService {

    private final OpportunityVersionService versionService;
    private final VersionJsonReader jsonReader;

    public SolicitationVersionPage listVersions(String solNumber, int offset, int pageSize)
            throws OpportunityVersionNotFoundException {
        List<SolicitationVersion> versions = history(solNumber);
        List<SolicitationVersionRow> rows = new ArrayList<>();
        // Same clamping as a slice. With 3 versions, offset 2 and pageSize 5 run i from 2 to 2,
        // giving one row. An offset past the end gives no rows, while total still reports 3.
        for (int i = Math.min(offset, versions.size()); i < Math.min(offset + pageSize, versions.size()); i++) {
            rows.add(toRow(versions, i));
        }
        return new SolicitationVersionPage(versions.size(), rows);
    }

    public SolicitationVersionDetail getVersion(String solNumber, String noticeId)
            throws OpportunityVersionNotFoundException {
        List<SolicitationVersion> versions = history(solNumber);
        // Linear search by notice id, where the first match wins. noticeId must not be null,
        // because equals is called on it.
        for (int i = 0; i < versions.size(); i++) {
            SolicitationVersion version = versions.get(i);
            if (!noticeId.equals(version.source().getNoticeId())) {
                continue;
            }
            JsonNode snapshot = jsonReader.snapshot(version.snapshot());
            // Index 0 is the current version and is compared with nothing. Any other version is
            // diffed against the newest snapshot.
            List<OpportunityVersionDetail.FieldChange> comparedWithCurrent = i == 0
                    ? List.of()
                    : jsonReader.changes(
                            versionService.changesBetweenSnapshots(version.snapshot(), versions.get(0).snapshot()));
            return new SolicitationVersionDetail(
                    toRow(versions, i),
                    snapshot,
                    jsonReader.changes(version.changes()),
                    comparedWithCurrent,
                    VersionJsonReader.links(snapshot));
        }
        // Reached when no version carries the notice id; the solicitation does have versions, so
        // the code is VERSION_NOT_FOUND.
        throw new OpportunityVersionNotFoundException(
                OpportunityVersionErrorCode.VERSION_NOT_FOUND,
                "Notice %s is not a version of solicitation %s".formatted(noticeId, solNumber));
    }

    /**
     * Turning an empty history into an exception is what lets callers read index 0 without a
     * check.
     */
    private List<SolicitationVersion> history(String solNumber) throws OpportunityVersionNotFoundException {
        List<SolicitationVersion> versions = versionService.solicitationHistory(solNumber);
        if (versions.isEmpty()) {
            throw new OpportunityVersionNotFoundException(
                    OpportunityVersionErrorCode.SOLICITATION_NOT_FOUND,
                    "Solicitation %s has no versions".formatted(solNumber));
        }
        return versions;
    }

    /** The list is newest first, so version numbers count down from the list size. */
    private SolicitationVersionRow toRow(List<SolicitationVersion> newestFirst, int index) {
        // Example: in a list of 4, index 0 becomes version 4 and current, and index 3 becomes
        // version 1.
        SolicitationVersion version = newestFirst.get(index);
        OpportunitySearchSamGov source = version.source();
        return new SolicitationVersionRow(
                source.getNoticeId(),
                newestFirst.size() - index,
                source.getOrigin(),
                postedDate(source),
                version.kind().name(),
                source.getType(),
                index == 0,
                jsonReader.changeSummary(version.changes()));
    }

    /**
     * Falls back to the created date when there is no posted date; if both are null, the row's
     * date is null.
     */
    private static OffsetDateTime postedDate(OpportunitySearchSamGov source) {
        return source.getPostedDate() != null ? source.getPostedDate() : source.getCreatedDate();
    }
}
