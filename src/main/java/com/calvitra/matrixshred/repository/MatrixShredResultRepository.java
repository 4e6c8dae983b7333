/*
 * Writes one document's results in multi-row inserts of at most BATCH_SIZE rows, so a large result
 * never becomes one oversized statement. insertParagraphs returns the generated paragraph ids
 * keyed by paragraph index, and NewHit.paragraphId refers to those ids, so paragraphs must be
 * stored before the hits that point at them. Per-term counts are written independently. The
 * document's status change from PENDING is a separate guarded update that reports whether it took
 * effect.
 */
package com.calvitra.matrixshred.repository;

import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_COUNT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_HIT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_PARAGRAPH;

import com.calvitra.matrixshred.engine.HitParagraph;
import com.calvitra.matrixshred.engine.TableCellPosition;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Writes one document's matrix shred results: paragraphs, hits and per-term counts. */
@Repository
@RequiredArgsConstructor
public class MatrixShredResultRepository {

  /** Rows per insert statement. */
  static final int BATCH_SIZE = 1000;

  private final DSLContext dsl;

  /**
   * Inserts the hit paragraphs and returns {@code paragraphIndex -> matrix_shred_paragraph id}.
   * Table columns stay null for paragraphs outside a table.
   */
  public Map<Integer, Integer> insertParagraphs(int documentId, List<HitParagraph> paragraphs) {
    // The map is filled across all batches; an empty input issues no statement and returns an
    // empty map, and a repeated paragraphIndex keeps only the id returned last.
    Map<Integer, Integer> idByParagraphIndex = new HashMap<>();
    // partition cuts the list into consecutive sublists of at most 1000, e.g. 2500 paragraphs
    // become statements of 1000, 1000 and 500 rows.
    for (List<HitParagraph> batch : ListUtils.partition(paragraphs, BATCH_SIZE)) {
      var insert =
          dsl.insertInto(
              MATRIX_SHRED_PARAGRAPH,
              MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID,
              MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX,
              MATRIX_SHRED_PARAGRAPH.PAGE_NO,
              MATRIX_SHRED_PARAGRAPH.LOCATION,
              MATRIX_SHRED_PARAGRAPH.SECTION_REF,
              MATRIX_SHRED_PARAGRAPH.TEXT,
              MATRIX_SHRED_PARAGRAPH.TABLE_ID,
              MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX,
              MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX,
              MATRIX_SHRED_PARAGRAPH.TABLE_CELL_SPAN);
      for (HitParagraph paragraph : batch) {
        TableCellPosition cell = paragraph.tableCell();
        boolean inTable = cell != null;
        // Each values call adds one row and returns the step, so it must be reassigned; paragraphs
        // outside a table get null in all four table columns together.
        insert =
            insert.values(
                documentId,
                paragraph.paragraphIndex(),
                paragraph.location().pageNo(),
                paragraph.location().location(),
                paragraph.location().sectionRef(),
                paragraph.text(),
                inTable ? Integer.valueOf(cell.tableId()) : null,
                inTable ? Integer.valueOf(cell.rowIndex()) : null,
                inTable ? Integer.valueOf(cell.cellIndex()) : null,
                inTable ? cell.span() : null);
      }
      // Returning the paragraph index next to each generated id pairs them by value, so the map
      // does not depend on the order the database returns rows.
      insert
          .returningResult(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, MATRIX_SHRED_PARAGRAPH.ID)
          .fetch()
          .forEach(row -> idByParagraphIndex.put(row.value1(), row.value2()));
    }
    return idByParagraphIndex;
  }

  /**
   * Same batching as paragraphs but without returning ids; each paragraphId must already exist,
   * and an empty list issues no statement.
   */
  public void insertHits(int documentId, List<NewHit> hits) {
    for (List<NewHit> batch : ListUtils.partition(hits, BATCH_SIZE)) {
      var insert =
          dsl.insertInto(
              MATRIX_SHRED_HIT,
              MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID,
              MATRIX_SHRED_HIT.ORDINAL,
              MATRIX_SHRED_HIT.TERM_ID,
              MATRIX_SHRED_HIT.PARAGRAPH_ID,
              MATRIX_SHRED_HIT.START_OFFSET,
              MATRIX_SHRED_HIT.END_OFFSET);
      for (NewHit hit : batch) {
        insert =
            insert.values(
                documentId,
                hit.ordinal(),
                hit.termId(),
                hit.paragraphId(),
                hit.startOffset(),
                hit.endOffset());
      }
      insert.execute();
    }
  }

  public void insertCounts(int documentId, Map<Integer, Integer> hitCountByTermId) {
    // Copies the entries into a list because partition needs a List; each entry becomes one row of
    // term id and count, in the map's iteration order.
    List<Map.Entry<Integer, Integer>> counts = new ArrayList<>(hitCountByTermId.entrySet());
    for (List<Map.Entry<Integer, Integer>> batch : ListUtils.partition(counts, BATCH_SIZE)) {
      var insert =
          dsl.insertInto(
              MATRIX_SHRED_COUNT,
              MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID,
              MATRIX_SHRED_COUNT.TERM_ID,
              MATRIX_SHRED_COUNT.HIT_COUNT);
      for (Map.Entry<Integer, Integer> count : batch) {
        insert =
            insert.values(documentId, count.getKey(), count.getValue());
      }
      insert.execute();
    }
  }

  /** Marks a document processed. Returns false if it is no longer {@code PENDING}. */
  public boolean markDocumentProcessed(int documentId, int totalHits) {
    // Stores totalHits only if the guarded update succeeds.
    return markPendingDocument(documentId, MatrixShredDocumentStatus.PROCESSED, totalHits);
  }

  /** Marks a document failed. Returns false if it is no longer {@code PENDING}. */
  public boolean markDocumentFailed(int documentId) {
    return markPendingDocument(documentId, MatrixShredDocumentStatus.FAILED, 0);
  }

  /**
   * The update matches only while the row is still PENDING, so exactly one changed row means this
   * call made the transition; a missing id or an already processed or failed document changes
   * nothing and yields false. Failing writes a total of 0.
   */
  private boolean markPendingDocument(
      int documentId, MatrixShredDocumentStatus status, int totalHits) {
    return dsl.update(MATRIX_SHRED_DOCUMENT)
            .set(MATRIX_SHRED_DOCUMENT.STATUS, status.name())
            .set(MATRIX_SHRED_DOCUMENT.TOTAL_HITS, totalHits)
            .where(MATRIX_SHRED_DOCUMENT.ID.eq(documentId))
            .and(MATRIX_SHRED_DOCUMENT.STATUS.eq(MatrixShredDocumentStatus.PENDING.name()))
            .execute()
        == 1;
  }

  /** One hit to insert, tied to its stored paragraph by {@code paragraphId}. */
  public record NewHit(
      int ordinal, int termId, int paragraphId, int startOffset, int endOffset) {}
}
