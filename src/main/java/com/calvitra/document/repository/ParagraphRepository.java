/*
 * Stores and reads the paragraph rows of documents through jOOQ. Rows are inserted one at a time
 * (returning the generated ID) or in a batch, then filled in later by updateParagraphAnalysis.
 * They are read back per document as streams, pages or counts, and deleted per document. The
 * paged, streamed and count queries that filter by issue all build their filter through
 * getParagraphsPageWithIssueMaskingCondition, so they agree on which rows match. Streams from
 * fetchStreamInto keep a database cursor open until the caller closes them.
 */
package com.calvitra.document.repository;

import static com.calvitra.documentstore.db.tables.Paragraphs.PARAGRAPHS;

import com.calvitra.documentstore.db.tables.pojos.Paragraphs;
import com.calvitra.documentstore.db.tables.records.ParagraphsRecord;
import com.calvitra.enums.IssueType;
import com.calvitra.readability.dto.IssueMask;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ParagraphRepository {

    private final DSLContext dslContext;

    @Autowired
    public ParagraphRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void batchCreateParagraphs(List<Paragraphs> paragraphs) {
        // Each pojo is turned into a record attached to this context so that batchInsert can send
        // all rows together in one batch.
        List<ParagraphsRecord> records = paragraphs.stream()
                .map(p -> dslContext.newRecord(PARAGRAPHS, p))
                .collect(Collectors.toList());
        dslContext.batchInsert(records).execute();
    }

    public long createParagraphs(Paragraphs paragraph) {
        // Only these columns are written, so ISSUE_MASK and SENTENCE_COUNTS keep their column
        // defaults until updateParagraphAnalysis sets them; the generated ID comes back through
        // RETURNING.
        return dslContext.insertInto(PARAGRAPHS, PARAGRAPHS.DOC_ID, PARAGRAPHS.STATS, PARAGRAPHS.TABLE_ID,
                        PARAGRAPHS.TABLE_ROW_INDEX, PARAGRAPHS.TABLE_CELL_INDEX, PARAGRAPHS.INDEX, PARAGRAPHS.WORD_COUNT)
                .values(paragraph.getDocId(), paragraph.getStats(), paragraph.getTableId(), paragraph.getTableRowIndex(), paragraph.getTableCellIndex(),
                        paragraph.getIndex(), paragraph.getWordCount()
                )
                .returning(PARAGRAPHS.ID)
                .fetchOne().getId();
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<Paragraphs> streamParagraphsByDocumentId(long documentId) {
        return dslContext.selectFrom(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .orderBy(PARAGRAPHS.ID)
                .fetchStreamInto(Paragraphs.class);
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<Paragraphs> streamParagraphsByDocumentId(long documentId, int fromParaIndex, int toParaIndex) {
        // Both index bounds are inclusive, so fromParaIndex 3 and toParaIndex 5 yield indexes 3, 4
        // and 5, ordered by ID rather than by index.
        return dslContext.selectFrom(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .and(PARAGRAPHS.INDEX.ge(fromParaIndex))
                .and(PARAGRAPHS.INDEX.le(toParaIndex))
                .orderBy(PARAGRAPHS.ID)
                .fetchStreamInto(Paragraphs.class);
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<String> streamParagraphsStatsByDocumentId(long documentId) {
        return dslContext.select(PARAGRAPHS.STATS)
                .from(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .orderBy(PARAGRAPHS.ID)
                .fetchStreamInto(String.class);
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<Paragraphs> streamParagraphsByDocumentIdAndTableId(long documentId, int tableId) {
        return dslContext.selectFrom(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .and(PARAGRAPHS.TABLE_ID.eq(tableId))
                .orderBy(PARAGRAPHS.TABLE_ID, PARAGRAPHS.TABLE_ROW_INDEX, PARAGRAPHS.TABLE_CELL_INDEX, PARAGRAPHS.INDEX)
                .fetchStreamInto(Paragraphs.class);
    }

    public void updateParagraphAnalysis(long id, String stats, int wordCount, IssueMask issuesMask, Integer[] sentenceCounts) {
        dslContext.update(PARAGRAPHS)
                .set(PARAGRAPHS.STATS, stats)
                .set(PARAGRAPHS.WORD_COUNT, wordCount)
                .set(PARAGRAPHS.ISSUE_MASK, issuesMask.toInt() == 0 ? null : issuesMask.toInt())
                .set(PARAGRAPHS.SENTENCE_COUNTS, sentenceCounts)
                .where(PARAGRAPHS.ID.equal(id))
                .execute();
    }

    public List<ParagraphsRecord> getParagraphsPage(long documentId, long offset, long pageSize) {
        return dslContext.select()
                .from(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .orderBy(PARAGRAPHS.ID)
                .offset(offset) // Offset for pagination
                .limit(pageSize)   // Limit the number of rows retrieved
                .fetchInto(ParagraphsRecord.class);
    }

    public Condition getParagraphsPageWithIssueMaskingCondition(IssueMask issuesMask, int longSentenceCutoff, int verySentenceCutoff) {
        // Works on new IssueMask instances so that the unset calls below never touch the caller's
        // mask.
        var issuesMaskCopy = new IssueMask(issuesMask.toInt());
        var working = new IssueMask(issuesMask.toInt());
        working.unset(IssueType.ADEQUATE_WORD_COUNT);
        working.unset(IssueType.BAD_READABILITY_SCORE_ISSUE);
        // Matches rows whose stored mask shares any requested bit other than the two removed
        // above; if no other bit is requested, this part is always false.
        Condition condition = PARAGRAPHS.ISSUE_MASK.bitAnd(working.toInt()).ne(0);
        // The word-count and readability bits match only as a pair: they are tested only when both
        // were requested, and a row must carry both. If just one of them is requested, it adds
        // nothing.
        if (issuesMaskCopy.has(IssueType.ADEQUATE_WORD_COUNT) && issuesMaskCopy.has(IssueType.BAD_READABILITY_SCORE_ISSUE)) {
            condition = condition.or(PARAGRAPHS.ISSUE_MASK.bitAnd(IssueMask.fromIssueType(IssueType.ADEQUATE_WORD_COUNT).toInt()).ne(0)
                    .and(PARAGRAPHS.ISSUE_MASK.bitAnd(IssueMask.fromIssueType(IssueType.BAD_READABILITY_SCORE_ISSUE).toInt()).ne(0)));
        }
        if (working.has(IssueType.LONG_SENTENCE_ISSUE)) {
            // Matches on the sentence_counts array itself, whatever the stored mask holds. With
            // cutoffs 20 and 30, counts {12, 25} match here because 25 lies in the range (20, 30],
            // but they do not match the very-long test below.
            condition = condition.or(DSL.condition("EXISTS (SELECT 1 FROM unnest(sentence_counts) AS l WHERE l > ? AND l <= ?)", longSentenceCutoff, verySentenceCutoff));
        }
        if (working.has(IssueType.VERY_LONG_SENTENCE_ISSUE)) {
            // Uses a strict greater-than, so a sentence of exactly verySentenceCutoff words counts
            // as long, not very long.
            condition = condition.or(DSL.condition("EXISTS (SELECT 1 FROM unnest(sentence_counts) AS l WHERE l > ?)", verySentenceCutoff));
        }
        return condition;
    }

    public List<ParagraphsRecord> getParagraphsPageWithIssueMasking(long documentId, long offset, int fromIndex, long pageSize, IssueMask issuesMask,
                                                                    int longSentenceCutoff, int verySentenceCutoff) {
        return dslContext.select()
                .from(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId)
                        .and(getParagraphsPageWithIssueMaskingCondition(issuesMask, longSentenceCutoff, verySentenceCutoff)))
                .and(PARAGRAPHS.INDEX.ge(fromIndex))
                .orderBy(PARAGRAPHS.ID)
                .offset(offset) // Offset for pagination
                .limit(pageSize)   // Limit the number of rows retrieved
                .fetchInto(ParagraphsRecord.class);
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<Paragraphs> streamParagraphsWithIssueMasking(long documentId, IssueMask issuesMask, int longSentenceCutoff,
                                                               int verySentenceCutoff) {
        return dslContext.selectFrom(PARAGRAPHS)
                .where((PARAGRAPHS.DOC_ID.eq(documentId)
                        .and(getParagraphsPageWithIssueMaskingCondition(issuesMask, longSentenceCutoff, verySentenceCutoff))))
                .orderBy(PARAGRAPHS.ID)
                .fetchStreamInto(Paragraphs.class);
    }

    public int countParagraphsPageWithIssueMasking(long documentId, IssueMask issuesMask, int longSentenceCutoff, int verySentenceCutoff) {
        // fetchCount wraps the select as a subquery, so the ordering does not change the result.
        // Unlike the paged query, no fromIndex bound is applied here.
        return dslContext.fetchCount(dslContext.select()
                .from(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId)
                        .and(getParagraphsPageWithIssueMaskingCondition(issuesMask, longSentenceCutoff, verySentenceCutoff)))
                .orderBy(PARAGRAPHS.ID));
    }

    public void deleteParagraphs(long documentId) {
        // Removes every paragraph row of the document in a single statement.
        dslContext.deleteFrom(PARAGRAPHS)
                .where(PARAGRAPHS.DOC_ID.eq(documentId))
                .execute();
    }

}
