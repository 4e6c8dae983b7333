/*
 * Stores and reads the saved versions of editor documents in one database table through jOOQ, and
 * keeps each version's scan state with it. Callers insert new versions as DRAFT and archive only
 * the highest-numbered one. Reads of the "latest" version and of the version list skip archived
 * rows, so archiving makes the next-lower version the latest. Scan state is written by the
 * complete, failed and copy methods. The two scoring-flag reads report scoring data only when the
 * status is COMPLETE and a result JSON is stored, so a later FAILED write hides an older result
 * without deleting it.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static java.lang.Boolean.TRUE;
import static org.jooq.impl.DSL.select;

import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.vtapi.model.enums.VtScanStatus;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NextGenDocumentVersionRepository {
    /**
     * Alias for a boolean column computed in SQL from whether VT_SCAN_RESULT is non-null. The
     * scoring-flag reads use it in their select and again when reading the row back, so both uses
     * must keep this one name; the result JSON itself never has to be fetched.
     */
    public static final String HAS_SCAN_RESULT = "has_scan_result";

    // Failure reasons longer than this are truncated before being stored.
    private static final int VT_SCAN_FAILURE_REASON_MAX_LENGTH = 500;

    /**
     * Shared jOOQ context; each method runs its statements through it, and no other state is kept
     * between calls.
     */
    private final DSLContext dslContext;

    /**
     * Pairs a version with whether a stored, completed scan result exists, so callers can decide
     * whether to load scan data without fetching the JSON.
     */
    public record NextgenDocumentVersionWithScoringFlag(NextgenDocumentVersion version, boolean hasScoringData) {
    }

    public NextgenDocumentVersion createSaveNewNextGenDocumentVersion(int docId, int versionNumber, String html, String versionComment, String createdByUsername, long fileSize, String checksum) {
        // Convenience overload that records the version's source as VT_EDITOR.
        return createSaveNewNextGenDocumentVersion(docId, versionNumber, html, versionComment, createdByUsername, fileSize, checksum, DocumentEditorSourceEnum.VT_EDITOR);
    }

    public NextgenDocumentVersion createSaveNewNextGenDocumentVersion(int docId, int versionNumber, String html, String versionComment, String createdByUsername, long fileSize, String checksum, DocumentEditorSourceEnum source) {
        // The version number is taken from the caller as given and is not checked against existing
        // versions here. The row starts as DRAFT, with SOURCE_METADATA null and LAST_MODIFIED_AT
        // set to the current time. returningResult over every column gives back the stored row,
        // including the database-assigned id, in a single round trip.
        return dslContext.insertInto(NEXTGEN_DOCUMENT_VERSION)
                .columns(NEXTGEN_DOCUMENT_VERSION.DOC_ID, NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER,
                        NEXTGEN_DOCUMENT_VERSION.CONTENT, NEXTGEN_DOCUMENT_VERSION.VERSION_COMMENT,
                        NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE,
                        NEXTGEN_DOCUMENT_VERSION.SOURCE_METADATA, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY,
                        NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT,
                        NEXTGEN_DOCUMENT_VERSION.STATUS, NEXTGEN_DOCUMENT_VERSION.FILE_SIZE,
                        NEXTGEN_DOCUMENT_VERSION.CHECKSUM)
                .values(docId, versionNumber,
                        html, versionComment, source.name(), null, createdByUsername, LocalDateTime.now(),
                        DocumentEditorStatusType.DRAFT, fileSize, checksum)
                .returningResult(NEXTGEN_DOCUMENT_VERSION.fields())
                .fetchOne()
                .into(NextgenDocumentVersion.class);
    }

    public void archiveDocumentVersion(String username, int documentId) {
        // Archives only the row whose version number equals the document's current maximum; the
        // subquery does not filter by status. For versions 1, 2 and 3, the first call archives 3
        // and the reads below then treat 2 as latest, but a second call again targets 3, so
        // version 2 stays as it is. A document with no versions matches no row.
        dslContext.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.STATUS, DocumentEditorStatusType.ARCHIVED)
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, LocalDateTime.now())
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY, username)
                .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)
                        .and(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER
                                .eq(select(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER)).from(NEXTGEN_DOCUMENT_VERSION)
                                        .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)))))
                .execute();
    }

    public Optional<Integer> getLatestVersionNumber(int documentId) {
        // Takes the highest version number among the document's non-archived versions and wraps it
        // in an Optional, empty when there is none. For versions 1, 2 and 3 with 3 archived, the result holds 2.
        return Optional.ofNullable(dslContext.select(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER))
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)
                        .and(NEXTGEN_DOCUMENT_VERSION.STATUS.ne(DocumentEditorStatusType.ARCHIVED)))
                .fetchOne(0, Integer.class));
    }

    public Optional<NextgenDocumentVersionWithScoringFlag> getLatestDocumentVersion(int documentId) {
        // Sorting by version number descending with limit 1 picks the highest non-archived
        // version, so fetchOne sees at most one row and the Optional is empty when none match.
        // Only the listed columns are copied into the POJO; doc id, scan result and fingerprints
        // stay unset.
        return Optional.ofNullable(dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER,
                NEXTGEN_DOCUMENT_VERSION.CONTENT, NEXTGEN_DOCUMENT_VERSION.STATUS,
                NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT,
                NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY,
                NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS,
                NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID,
                DSL.field(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT.isNotNull()).as(HAS_SCAN_RESULT))
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)
                        .and(NEXTGEN_DOCUMENT_VERSION.STATUS.ne(DocumentEditorStatusType.ARCHIVED)))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                .limit(1)
                .fetchOne(row -> {
                    var nextgenDocumentVersion = new NextgenDocumentVersion();
                    nextgenDocumentVersion.setId(row.get(NEXTGEN_DOCUMENT_VERSION.ID));
                    nextgenDocumentVersion.setVersionNumber(row.get(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER));
                    nextgenDocumentVersion.setContent(row.get(NEXTGEN_DOCUMENT_VERSION.CONTENT));
                    nextgenDocumentVersion.setStatus(row.get(NEXTGEN_DOCUMENT_VERSION.STATUS));
                    nextgenDocumentVersion.setSourceReference(row.get(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE));
                    nextgenDocumentVersion.setLastModifiedAt(row.get(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT));
                    nextgenDocumentVersion.setLastModifiedBy(row.get(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY));
                    nextgenDocumentVersion.setVtScanStatus(row.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS));
                    nextgenDocumentVersion.setWatchwordListId(row.get(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID));
                    // Both conditions must hold: a COMPLETE status with no stored JSON, or stored
                    // JSON under a FAILED status, both give false. A missing flag value also gives
                    // false, through TRUE.equals.
                    boolean hasScoringData = VtScanStatus.COMPLETE.name().equals(nextgenDocumentVersion.getVtScanStatus())
                            && TRUE.equals(row.get(HAS_SCAN_RESULT, Boolean.class));
                    return new NextgenDocumentVersionWithScoringFlag(nextgenDocumentVersion, hasScoringData);
                }));
    }

    public List<NextgenDocumentVersion> getAllDocumentVersions(int documentId) {
        // Lists every non-archived version, oldest first, with only the listed columns filled;
        // scan columns are not loaded and stay unset in the returned objects.
        return dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER,
                NEXTGEN_DOCUMENT_VERSION.CONTENT, NEXTGEN_DOCUMENT_VERSION.STATUS,
                NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY)
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)
                        .and(NEXTGEN_DOCUMENT_VERSION.STATUS.ne(DocumentEditorStatusType.ARCHIVED)))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.asc())
                .fetchInto(NextgenDocumentVersion.class);
    }

    public Optional<NextgenDocumentVersionWithScoringFlag> getDocumentVersionByIdAndDocId(int versionId, int documentId) {
        // Matching on both id and document id means a version id that belongs to another document
        // yields an empty result. Archived versions are not filtered out here, unlike in the
        // latest-version read.
        return Optional.ofNullable(dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER,
                NEXTGEN_DOCUMENT_VERSION.CONTENT, NEXTGEN_DOCUMENT_VERSION.STATUS,
                NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT,
                NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY, NEXTGEN_DOCUMENT_VERSION.DOC_ID,
                NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS,
                NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID,
                DSL.field(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT.isNotNull()).as(HAS_SCAN_RESULT))
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)
                        .and(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(documentId)))
                .fetchOne(row -> {
                    var nextgenDocumentVersion = new NextgenDocumentVersion();
                    nextgenDocumentVersion.setId(row.get(NEXTGEN_DOCUMENT_VERSION.ID));
                    nextgenDocumentVersion.setVersionNumber(row.get(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER));
                    nextgenDocumentVersion.setContent(row.get(NEXTGEN_DOCUMENT_VERSION.CONTENT));
                    nextgenDocumentVersion.setStatus(row.get(NEXTGEN_DOCUMENT_VERSION.STATUS));
                    nextgenDocumentVersion.setSourceReference(row.get(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE));
                    nextgenDocumentVersion.setLastModifiedAt(row.get(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT));
                    nextgenDocumentVersion.setLastModifiedBy(row.get(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY));
                    nextgenDocumentVersion.setDocId(row.get(NEXTGEN_DOCUMENT_VERSION.DOC_ID));
                    nextgenDocumentVersion.setVtScanStatus(row.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS));
                    nextgenDocumentVersion.setWatchwordListId(row.get(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID));
                    // Uses the same rule as the latest-version read: a COMPLETE status and a
                    // stored result JSON are both needed for the flag to be true.
                    boolean hasScoringData = VtScanStatus.COMPLETE.name().equals(nextgenDocumentVersion.getVtScanStatus())
                            && TRUE.equals(row.get(HAS_SCAN_RESULT, Boolean.class));
                    return new NextgenDocumentVersionWithScoringFlag(nextgenDocumentVersion, hasScoringData);
                }));
    }

    public Optional<NextgenDocumentVersion> getVersionWithScanData(int versionId, int docId) {
        // Loads the scan-related columns of one version, including the full result JSON, for
        // callers that need the data itself and not just the flag. Both ids must match. fetchInto
        // gives a list, and findFirst turns an empty list into an empty Optional; columns not
        // selected stay unset.
        return dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.DOC_ID,
                        NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER, NEXTGEN_DOCUMENT_VERSION.CONTENT,
                        NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY,
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID, NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS,
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT,
                        NEXTGEN_DOCUMENT_VERSION.STYLE_GUIDE_FINGERPRINT,
                        NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT)
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)
                        .and(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(docId)))
                .fetchInto(NextgenDocumentVersion.class)
                .stream()
                .findFirst();
    }

    public Optional<NextgenDocumentVersion> getPreviousVersionScanResult(int docId, int currentVersionNumber) {
        // Looks only at exactly currentVersionNumber - 1 and does not search further back. With
        // current version 5 it reads version 4; if 4 is archived or absent the result is empty
        // even when version 3 exists. Only the id, version number and scan result are filled.
        return dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER,
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT)
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(docId)
                        .and(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.eq(currentVersionNumber - 1))
                        .and(NEXTGEN_DOCUMENT_VERSION.STATUS.ne(DocumentEditorStatusType.ARCHIVED)))
                .fetchInto(NextgenDocumentVersion.class)
                .stream()
                .findFirst();
    }

    public void updateVtScanComplete(int versionId, long scanId, String scanResultJson, String styleGuideFingerprint) {
        // Delegates with AcronymScanColumns.NONE. Since the full overload always sets both acronym
        // columns, this overwrites them with whatever NONE holds and does not leave them
        // untouched.
        updateVtScanComplete(versionId, scanId, scanResultJson, styleGuideFingerprint, AcronymScanColumns.NONE);
    }

    /**
     * Returns the acronym result JSON and fingerprint for a version, if present.
     */
    public Optional<NextgenDocumentVersion> getVersionWithAcronymData(int versionId, int docId) {
        // Like the scan-data read, both ids must match, and only the id, doc id and the two
        // acronym columns are filled in the returned object.
        return dslContext.select(NEXTGEN_DOCUMENT_VERSION.ID, NEXTGEN_DOCUMENT_VERSION.DOC_ID,
                        NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT,
                        NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT)
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)
                        .and(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(docId)))
                .fetchInto(NextgenDocumentVersion.class)
                .stream()
                .findFirst();
    }

    public void updateVtScanComplete(int versionId, long scanId, String scanResultJson, String styleGuideFingerprint,
                                     AcronymScanColumns acronyms) {
        // Matches on version id alone, with no document check and no check of the prior status, so
        // it also turns a FAILED version into COMPLETE. A null acronym result JSON is written as
        // SQL NULL rather than passed to JSONB.valueOf. WATCHWORD_LIST_ID is not changed.
        dslContext.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID, scanId)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS, VtScanStatus.COMPLETE.name())
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT, JSONB.valueOf(scanResultJson))
                .set(NEXTGEN_DOCUMENT_VERSION.STYLE_GUIDE_FINGERPRINT, styleGuideFingerprint)
                .set(NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT,
                        acronyms.resultJson() == null ? null : JSONB.valueOf(acronyms.resultJson()))
                .set(NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT, acronyms.fingerprint())
                // A successful scan clears any failure reason left by a previous failed attempt.
                .setNull(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_FAILURE_REASON)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId))
                .execute();
    }

    /**
     * Marks the version's scan as FAILED and stores the reason, truncated to
     * VT_SCAN_FAILURE_REASON_MAX_LENGTH characters.
     */
    public void updateVtScanFailed(int versionId, String reason) {
        // Only the status and reason change: any earlier scan id, result JSON and fingerprints
        // stay in the row. Because the status is no longer COMPLETE, the scoring-flag reads report
        // false for this version, and copying from it does nothing.
        dslContext.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS, VtScanStatus.FAILED.name())
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_FAILURE_REASON, truncateFailureReason(reason))
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId))
                .execute();
    }

    /**
     * Returns null for null input. For a 620-character reason it keeps the first 500 characters,
     * while a reason of 500 characters or fewer is returned unchanged.
     */
    private static String truncateFailureReason(String reason) {
        if (reason == null) {
            return null;
        }
        return reason.length() > VT_SCAN_FAILURE_REASON_MAX_LENGTH
                ? reason.substring(0, VT_SCAN_FAILURE_REASON_MAX_LENGTH)
                : reason;
    }

    /**
     * Copies the full scan state (scan id, status, result JSON, watchword list and fingerprints) from the source
     * version onto the target version. Does nothing unless the source has a COMPLETE scan with a stored result.
     */
    public void copyScanStateAndWatchwordList(int sourceVersionId, int targetVersionId) {
        // The status and non-null-result conditions are part of the query itself, so a source that
        // does not qualify simply yields no row. Filtering on the id leaves at most one row for
        // fetchOne.
        var source = dslContext.select(
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID,
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS,
                        NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT,
                        NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID,
                        NEXTGEN_DOCUMENT_VERSION.STYLE_GUIDE_FINGERPRINT,
                        NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT,
                        NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT)
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(sourceVersionId)
                        .and(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS.eq(VtScanStatus.COMPLETE.name()))
                        .and(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT.isNotNull()))
                .fetchOne();

        // No qualifying source means the target is left exactly as it was, including any FAILED
        // status or earlier result.
        if (source == null) {
            return;
        }

        // Matches on the target id alone, with no document check; an unknown target id updates
        // zero rows without an error. The source's failure reason column is not read.
        dslContext.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID, source.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID))
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS, source.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS))
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT, source.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT))
                .set(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID, source.get(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID))
                .set(NEXTGEN_DOCUMENT_VERSION.STYLE_GUIDE_FINGERPRINT, source.get(NEXTGEN_DOCUMENT_VERSION.STYLE_GUIDE_FINGERPRINT))
                .set(NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT, source.get(NEXTGEN_DOCUMENT_VERSION.ACRONYM_RESULT))
                .set(NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT, source.get(NEXTGEN_DOCUMENT_VERSION.ACRONYM_FINGERPRINT))
                // The copied scan is COMPLETE, so clear any failure reason on the target.
                .setNull(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_FAILURE_REASON)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(targetVersionId))
                .execute();
    }
}
