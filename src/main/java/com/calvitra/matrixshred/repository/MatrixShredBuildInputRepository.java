/*
 * Reads, through jOOQ, the inputs a Matrix Shred build works from: the header row with its
 * progress counters, the terms, the per-term category placement counts and the document list, plus
 * checks on each source row in NEXTGEN_DOCUMENT. Every method is one read-only query keyed by an
 * id, and returns an Optional, list, map or boolean when nothing matches. Terms and documents come
 * back sorted by POSITION. The NEXTGEN_DOCUMENT queries let a caller decide whether a source
 * document can be read yet, whether to scan it as a workbook, and what ANALYSIS text to scan.
 */
package com.calvitra.matrixshred.repository;

import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_CATEGORY_TERM;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_TERM;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import com.calvitra.matrixshred.engine.MatrixTermMatcher;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.utils.FileTypeUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Spring injects the DSLContext through the constructor Lombok generates for the final field.
 */
@Repository
@RequiredArgsConstructor
public class MatrixShredBuildInputRepository {
    // The Excel DocType's name, the value NEXTGEN_DOCUMENT.FILE_TYPE carries for a workbook.
    private static final String WORKBOOK = FileTypeUtils.DocType.Excel.name();

    private final DSLContext dsl;

    /**
     * Empty when no MATRIX_SHRED row has this id. The four selected columns map by position into
     * BuildHeader (name, document count, documents done, total hits), so the select order and the
     * record order must change together.
     */
    public Optional<BuildHeader> findHeader(int matrixShredId) {
        return dsl.select(MATRIX_SHRED.NAME, MATRIX_SHRED.DOCUMENT_COUNT, MATRIX_SHRED.DOCUMENTS_DONE, MATRIX_SHRED.TOTAL_HITS)
                .from(MATRIX_SHRED)
                .where(MATRIX_SHRED.ID.eq(matrixShredId))
                .fetchOptional(record -> new BuildHeader(record.value1(), record.value2(), record.value3(), record.value4()));
    }

    /**
     * An unknown id yields an empty list. Each row maps by position into MatcherTerm as id, name,
     * term type and case-sensitivity, in the order of the select.
     */
    public List<MatrixTermMatcher.MatcherTerm> findTerms(int matrixShredId) {
        return dsl.select(MATRIX_SHRED_TERM.ID, MATRIX_SHRED_TERM.NAME, MATRIX_SHRED_TERM.TERM_TYPE, MATRIX_SHRED_TERM.CASE_SENSITIVE)
                .from(MATRIX_SHRED_TERM)
                .where(MATRIX_SHRED_TERM.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(MATRIX_SHRED_TERM.POSITION)
                .fetch(record -> new MatrixTermMatcher.MatcherTerm(record.value1(), record.value2(), record.value3(), record.value4()));
    }

    // Number of category placements of each term of the Matrix Shred, keyed by term id.
    public Map<Integer, Integer> findPlacementCountByTermId(int matrixShredId) {
        // The join to MATRIX_SHRED_TERM restricts the counts to this Matrix Shred's terms. A term
        // with no placements is absent from the map rather than mapped to 0, so callers must
        // default missing keys; for example, term 7 placed in two categories gives {7=2}.
        return dsl
                .select(MATRIX_SHRED_CATEGORY_TERM.TERM_ID, DSL.count())
                .from(MATRIX_SHRED_CATEGORY_TERM)
                .join(MATRIX_SHRED_TERM).on(MATRIX_SHRED_TERM.ID.eq(MATRIX_SHRED_CATEGORY_TERM.TERM_ID))
                .where(MATRIX_SHRED_TERM.MATRIX_SHRED_ID.eq(matrixShredId))
                .groupBy(MATRIX_SHRED_CATEGORY_TERM.TERM_ID)
                .fetchMap(MATRIX_SHRED_CATEGORY_TERM.TERM_ID, DSL.count());
    }

    /**
     * STATUS is stored as text and converted with MatrixShredDocumentStatus.valueOf, which throws
     * IllegalArgumentException for any value that is not a constant name. nextgenDocumentId is an
     * Integer, so it may be null.
     */
    public List<BuildDocument> findDocuments(int matrixShredId) {
        return dsl.select(
                        MATRIX_SHRED_DOCUMENT.ID, MATRIX_SHRED_DOCUMENT.POSITION, MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID,
                        MATRIX_SHRED_DOCUMENT.NAME, MATRIX_SHRED_DOCUMENT.STATUS)
                .from(MATRIX_SHRED_DOCUMENT)
                .where(MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(MATRIX_SHRED_DOCUMENT.POSITION)
                .fetch(record -> new BuildDocument(record.value1(), record.value2(), record.value3(), record.value4(),
                        MatrixShredDocumentStatus.valueOf(record.value5())));
    }

    // A document is readable once its processing has completed (the completed state owned by
    // NextgenDocumentRepository). A workbook additionally needs at least one content cell; any
    // other file type is readable on its completed state alone.
    public boolean isReadable(int nextgenDocumentId) {
        // isDistinctFrom treats a null FILE_TYPE as different from WORKBOOK, so such a document
        // passes on its completed state alone. The content-cell check is correlated on
        // NEXTGEN_DOCUMENT.ID, and an unknown id gives false.
        return dsl.fetchExists(dsl.selectOne()
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocumentId))
                .and(NextgenDocumentRepository.hasCompletedProcessingStatus(dsl))
                .and(DSL.or(
                        NEXTGEN_DOCUMENT.FILE_TYPE.isDistinctFrom(WORKBOOK),
                        NextgenDocumentCellRepository.contentCellExistsFor(dsl, NEXTGEN_DOCUMENT.ID))));
    }

    // True when the document is an Excel workbook (FILE_TYPE = WORKBOOK); false for any other file.
    public boolean isWorkbook(int nextgenDocumentId) {
        // eq never matches a null FILE_TYPE, so a document without a file type and an unknown id
        // both give false.
        return dsl.fetchExists(dsl.selectOne()
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocumentId))
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.eq(WORKBOOK)));
    }

    // Whether the document is a workbook, and its ANALYSIS JSONB as text (null when absent).
    public Optional<ScanSource> findScanSource(int nextgenDocumentId) {
        // The workbook flag is a Java string comparison, so a null FILE_TYPE gives false. data()
        // unwraps the JSONB value to its JSON text. The result is empty when no row has the id.
        return dsl.select(NEXTGEN_DOCUMENT.FILE_TYPE, NEXTGEN_DOCUMENT.ANALYSIS)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocumentId))
                .fetchOptional(record -> new ScanSource(WORKBOOK.equals(record.value1()),
                        record.value2() == null ? null : record.value2().data()));
    }

    public record ScanSource(boolean workbook, String analysis) {
    }

    public record BuildHeader(String name, int documentCount, int documentsDone, int totalHits) {
    }

    public record BuildDocument(int id, int position, Integer nextgenDocumentId, String name,
                                MatrixShredDocumentStatus status) {
    }
}
