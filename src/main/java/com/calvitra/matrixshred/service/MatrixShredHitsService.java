/*
 * Serves one document of a finished Matrix Shred run: its paged hit list, the row index of a hit,
 * where one hit sits, and the source document's content. Every public method first goes through
 * findFinishedDocument. That guard checks workspace access through the type's adapter, confirms
 * the run belongs to the given owner, requires COMPLETE status, and resolves the document by its
 * position in the run. hits validates paging and term filters, reads one row more than the page to
 * detect a further page, loads table cell context once for the whole page, and builds the sentence
 * text around each hit. stream copies the source content into a temp file, hands that file to
 * TermListManager, and then deletes it.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.MatrixShredHitLocation;
import com.calvitra.matrixshred.dto.MatrixShredHitsRequest;
import com.calvitra.matrixshred.dto.MatrixShredHitsResponse;
import com.calvitra.matrixshred.dto.MatrixShredRowIndexRequest;
import com.calvitra.matrixshred.dto.MatrixShredRowIndexResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository.HitsDocument;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository.StoredHit;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.report.TermListManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serves one document's Hits out of the stored run result. Each read runs in a
 * REPEATABLE READ transaction and re-checks access and ownership itself.
 */
@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MatrixShredHitsService {

    /**
     * Page size used when the request leaves pageSize null; MAX_PAGE_SIZE is the inclusive upper
     * bound that validPageSize accepts.
     */
    static final int DEFAULT_PAGE_SIZE = 200;
    static final int MAX_PAGE_SIZE = 500;
    /**
     * Combined with the run id, so temp files for run 42 start with "matrix-shred-42";
     * Files.createTempFile adds its own unique part.
     */
    private static final String TEMP_FILE_PREFIX = "matrix-shred-";

    MatrixShredEntityAdapters adapters;
    MatrixShredResultReadRepository readRepository;
    MatrixShredHitsRepository hitsRepository;
    MatrixShredHitText hitText;
    NextgenDocumentRepository nextgenDocumentRepository;
    ContextManagerService contextManagerService;

    /** One document's Hits, optionally filtered and paged. */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public MatrixShredHitsResponse hits(MatrixShredEntityType type, int entityId, int matrixShredId,
            int position, MatrixShredHitsRequest request) throws MatrixShredException {

        // The guard runs before any request validation, so a caller without access, or a run that
        // isn't complete, is refused even when the request is also malformed.
        HitsDocument document = findFinishedDocument(type, entityId, matrixShredId, position);
        // A null request becomes all-null fields, which the validators below turn into defaults:
        // page size 200, skip 0 and an empty term index list.
        request = request == null ? new MatrixShredHitsRequest(null, null, null, null) : request;
        int pageSize = validPageSize(request.pageSize());
        int skip = validSkip(request.skip());
        // Term indexes are checked against this run's term count, so with 5 terms only 0 to 4 are
        // accepted; repeated indexes are collapsed.
        List<Integer> termIndexes = validTermIndexes(
                request.termIndexes(), hitsRepository.countTerms(matrixShredId));

        // Fetch one extra row: if it arrives, there is another page, and nextOrdinal is
        // the ordinal where this page ended.
        List<StoredHit> found = hitsRepository.findHits(
                matrixShredId, document.id(), termIndexes, request.afterOrdinal(), skip, pageSize + 1);
        // Example: with pageSize 200 and 201 rows back, hasMore is true, the page keeps the first
        // 200, and nextOrdinal is the ordinal of the 200th hit; with 150 rows back, nextOrdinal is
        // null.
        boolean hasMore = found.size() > pageSize;
        List<StoredHit> page = hasMore ? found.subList(0, pageSize) : found;
        Integer nextOrdinal = hasMore ? page.get(pageSize - 1).ordinal() : null;

        // Table cells are loaded once for the whole page and shared by toRow and rowsReferencedBy,
        // so each table is read at most once per call.
        HitTableRows tableRows = tableRowsOf(document.id(), page);
        List<MatrixShredHitsResponse.HitRow> rows =
                page.stream().map(hit -> toRow(hit, tableRows)).toList();
        // The total uses the same term filter but not afterOrdinal or skip, so it counts every
        // matching hit in the document rather than those left after this page.
        return new MatrixShredHitsResponse(hitsRepository.countHits(document.id(), termIndexes),
                nextOrdinal, rows, rowsReferencedBy(document.id(), rows, tableRows));
    }

    /** The nextgen document a Matrix Shred document came from. */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public int sourceDocumentId(MatrixShredEntityType type, int entityId, int matrixShredId, int position)
            throws MatrixShredException {
        // The same guard as the other reads; only a document that passes it can reveal its source
        // id.
        HitsDocument document = findFinishedDocument(type, entityId, matrixShredId, position);
        // A document with no nextgen link is reported as no longer available rather than not
        // found, because the Matrix Shred document itself exists.
        if (document.nextgenDocumentId() == null) {
            throw new MatrixShredException(MatrixShredErrorCode.DOCUMENT_NO_LONGER_AVAILABLE);
        }
        return document.nextgenDocumentId();
    }

    /**
     * Where one hit sits in this document; an ordinal the document has no hit
     * for is rejected as an invalid request.
     */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public MatrixShredHitLocation hitLocationOf(MatrixShredEntityType type, int entityId,
            int matrixShredId, int position, int ordinal) throws MatrixShredException {
        HitsDocument document = findFinishedDocument(type, entityId, matrixShredId, position);
        // The lookup goes by document id and ordinal only; no term filter applies here.
        return hitsRepository.findHitLocation(document.id(), ordinal)
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.REQUEST_INVALID,
                        "This document has no hit with ordinal " + ordinal + '.', null));
    }

    /** The row index of a hit under the given term filter, or null when it has none. */
    @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public MatrixShredRowIndexResponse rowIndex(MatrixShredEntityType type, int entityId, int matrixShredId,
            int position, MatrixShredRowIndexRequest request) throws MatrixShredException {

        HitsDocument document = findFinishedDocument(type, entityId, matrixShredId, position);
        // A null request leaves ordinal null, which validOrdinal rejects, so a null request always
        // ends in REQUEST_INVALID.
        request = request == null ? new MatrixShredRowIndexRequest(null, null) : request;
        List<Integer> termIndexes = validTermIndexes(
                request.termIndexes(), hitsRepository.countTerms(matrixShredId));
        int ordinal = validOrdinal(request.ordinal());

        // A missing row index becomes a null field in the response rather than an error.
        return new MatrixShredRowIndexResponse(hitsRepository
                .findRowIndex(matrixShredId, document.id(), termIndexes, ordinal).orElse(null));
    }

    /**
     * Streams the source document of a Matrix Shred document, copied through a
     * temp file that is removed afterwards.
     */
    public void stream(MatrixShredEntityType type, int entityId, int matrixShredId, int position,
            HttpServletRequest request, HttpServletResponse response)
            throws MatrixShredException, IOException {

        // Unlike the other reads, this method has no @Transactional, so the checks and the content
        // copy don't run inside one REPEATABLE READ transaction from this class.
        HitsDocument document = findFinishedDocument(type, entityId, matrixShredId, position);
        // A null nextgen id and a nextgen document that can't be found both end in
        // DOCUMENT_NO_LONGER_AVAILABLE.
        NextgenDocument source = Optional.ofNullable(document.nextgenDocumentId())
                .flatMap(nextgenDocumentRepository::findById)
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.DOCUMENT_NO_LONGER_AVAILABLE));

        // The file is created before the try block, so a failed creation leaves nothing behind to
        // delete.
        Path tmpFilePath = Files.createTempFile(TEMP_FILE_PREFIX + matrixShredId, "");
        try {
            nextgenDocumentRepository.streamDocumentContentToFile(source.getId(), tmpFilePath.toFile());
            new TermListManager(request).streamDocument(
                    source.getName(), tmpFilePath.toFile(), false, request, response);
        } finally {
            // Runs whether the copy or the streaming fails; deleteIfExists doesn't throw if the
            // file is already gone.
            Files.deleteIfExists(tmpFilePath);
        }
    }

    // ==== helpers ====

    /** Access, owner, Complete status and the document itself — the guard every read shares. */
    private HitsDocument findFinishedDocument(MatrixShredEntityType type, int entityId,
            int matrixShredId, int position) throws MatrixShredException {
        // The workspace comes from the current context, never from the caller's arguments, and
        // scopes both the access check and the header lookup.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        adapters.forType(type).assertAccess(workspaceId, entityId);

        // The header is looked up within the workspace, and one filed under another type or entity
        // is filtered out. A run owned by someone else therefore gets the same
        // MATRIX_SHRED_NOT_FOUND as a missing run.
        MatrixShredStatus status = readRepository.findHeader(matrixShredId, workspaceId)
                .filter(found -> found.owner().equals(new MatrixShredRunRepository.Owner(type, entityId)))
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND))
                .status();
        // Any status other than COMPLETE, such as a build still running or one that failed, is
        // refused with RESULT_NOT_READY.
        if (status != MatrixShredStatus.COMPLETE) {
            throw new MatrixShredException(MatrixShredErrorCode.RESULT_NOT_READY);
        }
        return hitsRepository.findDocument(matrixShredId, position)
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_DOCUMENT_NOT_FOUND));
    }

    /**
     * Collects the distinct table ids of the hits that sit in table cells, in sorted order. When
     * no hit is in a table, it returns HitTableRows.NONE without querying the repository.
     */
    private HitTableRows tableRowsOf(int documentId, List<StoredHit> hits) {
        Set<Integer> tableIds = hits.stream()
                .map(StoredHit::tableCell).filter(Objects::nonNull)
                .map(cell -> cell.position().tableId()).collect(Collectors.toCollection(TreeSet::new));
        return tableIds.isEmpty()
                ? HitTableRows.NONE
                : new HitTableRows(hitsRepository.findTableCells(documentId, tableIds));
    }

    /** The table rows the page's hits sit in, keyed by their table row key in page order. */
    private Map<String, MatrixShredHitsResponse.TableRow> rowsReferencedBy(int documentId,
            List<MatrixShredHitsResponse.HitRow> rows, HitTableRows tableRows) {
        // The LinkedHashSet keeps first-seen page order and drops repeats, so two hits in the same
        // table row yield a single entry.
        Set<String> rowKeys = rows.stream()
                .map(MatrixShredHitsResponse.HitRow::tableHit).filter(Objects::nonNull)
                .map(MatrixShredHitsResponse.TableHit::tableRowKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // With no table hits, the paragraph text query is skipped entirely.
        if (rowKeys.isEmpty()) return Map.of();

        // Paragraph texts for every referenced row are fetched in one query, keyed by paragraph
        // index, and each row is then assembled from that shared map.
        Map<Integer, String> texts = hitsRepository.findParagraphTexts(
                documentId, tableRows.paragraphIndexesOfRows(rowKeys));
        Map<String, MatrixShredHitsResponse.TableRow> referenced = new LinkedHashMap<>();
        rowKeys.forEach(rowKey -> referenced.put(rowKey, tableRows.rowOf(rowKey, texts)));
        return referenced;
    }

    /**
     * The returned text is the sentence around the hit, and its single range marks the hit's start
     * and end within that sentence, both as computed by hitText.
     */
    private MatrixShredHitsResponse.HitRow toRow(StoredHit hit, HitTableRows tableRows) {
        MatrixShredHitText.Content content =
                hitText.sentenceAround(hit.paragraphText(), hit.startOffset(), hit.endOffset());
        return new MatrixShredHitsResponse.HitRow(
                hit.ordinal(), hit.termIndex(), hit.location(), hit.sectionRef(), hit.pageNo(),
                content.text(),
                List.of(new MatrixShredHitsResponse.Range(content.start(), content.end())),
                tableHitOf(hit, tableRows));
    }

    /**
     * Hits outside tables get a null tableHit. For table hits, the sentence and term bounds are
     * computed from the paragraph text and the hit's offsets, then passed to HitTableRows with the
     * cell.
     */
    private MatrixShredHitsResponse.TableHit tableHitOf(StoredHit hit, HitTableRows tableRows) {
        if (hit.tableCell() == null) return null;
        MatrixShredHitText.Bounds sentence =
                hitText.sentenceBounds(hit.paragraphText(), hit.startOffset(), hit.endOffset());
        MatrixShredHitText.Bounds term =
                hitText.termBounds(hit.paragraphText(), hit.startOffset(), hit.endOffset());
        return tableRows.hitOf(hit.tableCell(),
                new MatrixShredHitsResponse.Range(sentence.start(), sentence.end()),
                new MatrixShredHitsResponse.Range(term.start(), term.end()));
    }

    /**
     * Null falls back to 200; 1 and 500 are accepted, while 0 or 501 is rejected as
     * REQUEST_INVALID.
     */
    private static int validPageSize(Integer pageSize) throws MatrixShredException {
        if (pageSize == null) return DEFAULT_PAGE_SIZE;
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw invalid("pageSize must be between 1 and " + MAX_PAGE_SIZE + '.');
        }
        return pageSize;
    }

    /**
     * Null means 0 and negatives are rejected; there is no upper bound.
     */
    private static int validSkip(Integer skip) throws MatrixShredException {
        if (skip == null) return 0;
        if (skip < 0) throw invalid("skip can't be negative.");
        return skip;
    }

    /**
     * Unlike pageSize and skip, ordinal has no default, so null is rejected along with negatives.
     */
    private static int validOrdinal(Integer ordinal) throws MatrixShredException {
        if (ordinal == null || ordinal < 0) throw invalid("ordinal must be zero or more.");
        return ordinal;
    }

    /**
     * Null becomes an empty list. A null element, or one outside 0 to termCount - 1, rejects the
     * whole list. Example: with termCount 3, [2, 0, 2] becomes [2, 0], while [3] is rejected; with
     * termCount 0, any non-empty list is rejected.
     */
    private static List<Integer> validTermIndexes(List<Integer> termIndexes, int termCount)
            throws MatrixShredException {
        if (termIndexes == null) return List.of();
        boolean allKnown = termIndexes.stream()
                .allMatch(index -> index != null && index >= 0 && index < termCount);
        if (!allKnown) throw invalid("termIndexes must name terms of this Matrix Shred.");
        return termIndexes.stream().distinct().toList();
    }

    /**
     * Builds the REQUEST_INVALID exception shared by every validator above, carrying the given
     * message.
     */
    private static MatrixShredException invalid(String message) {
        return new MatrixShredException(MatrixShredErrorCode.REQUEST_INVALID, message, null);
    }
}
