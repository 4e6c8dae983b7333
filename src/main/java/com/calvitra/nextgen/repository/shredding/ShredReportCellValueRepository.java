/*
 * Reads and writes the answers stored against a shredding report's columns, each row keyed by
 * column plus a paragraph or table cell and optionally a sentence start. Reads select from the
 * value table and join the column table to filter by report. Writes first split values by Level,
 * which mirrors one partial unique index, then into chunks of WRITE_CHUNK_SIZE, so each multi-row
 * DELETE or INSERT ... ON CONFLICT targets exactly one index. Option removal rewrites or deletes
 * values in place with PostgreSQL jsonb functions.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_CELL_VALUE;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_COLUMN;
import static org.jooq.impl.DSL.currentOffsetDateTime;
import static org.jooq.impl.DSL.excluded;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record5;
import org.jooq.SelectJoinStep;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Data access for {@link ShredCellValue shred cell values}. Deletes and upserts are issued as chunked,
 * multi-row statements.
 */
@Repository
@RequiredArgsConstructor
public class ShredReportCellValueRepository {

    /**
     * Rows per multi-row write.
     */
    private static final int WRITE_CHUNK_SIZE = 1000;

    /**
     * Column type string that routes option removal to the array-stripping path; any other type is
     * handled as a single value.
     */
    private static final String MULTISELECT_TYPE = "multiselect";

    /**
     * Compared with jsonb equality, so it matches an emptied array regardless of how its text was
     * spaced.
     */
    private static final JSONB EMPTY_ARRAY = JSONB.jsonb("[]");

    private final DSLContext dslContext;

    private final ObjectMapper objectMapper;

    /**
     * Loads every stored value for a shredding report.
     *
     * @param reportId the shredding report to load values for.
     * @return the stored cell values of the report.
     */
    public List<ShredCellValue> findByReportId(int reportId) {
        // Value rows carry only a column id, so the join to the column table is what restricts
        // them to one report.
        return selectValues()
            .join(SHREDDING_REPORT_COLUMN).on(SHREDDING_REPORT_COLUMN.ID.eq(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID))
            .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
            .fetch(this::toCellValue);
    }

    /**
     * Loads every stored value of one column, whatever row it belongs to.
     *
     * @param columnId the column to load values for.
     * @return the stored cell values of the column.
     */
    public List<ShredCellValue> findByColumnId(int columnId) {
        return selectValues()
            .where(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID.eq(columnId))
            .fetch(this::toCellValue);
    }

    /**
     * Loads the stored values for a specific set of paragraphs within a report — the per-sentence or
     * per-paragraph answers for just those items.
     *
     * @param reportId the shredding report.
     * @param paragraphIds the paragraphs to load values for.
     * @return the stored cell values at the paragraph level, for the given paragraphs.
     */
    public List<ShredCellValue> findByReportAndParagraphIds(int reportId, Collection<Integer> paragraphIds) {
        return findByReportAndItems(reportId, SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, paragraphIds);
    }

    /**
     * Loads the stored values for a specific set of table cells within a report — the per-sentence or
     * per-cell answers for just those cells.
     *
     * @param reportId the shredding report.
     * @param cellIds the table cells to load values for.
     * @return the stored cell values at the cell level, for the given cells.
     */
    public List<ShredCellValue> findByReportAndCellIds(int reportId, Collection<Integer> cellIds) {
        return findByReportAndItems(reportId, SHREDDING_REPORT_CELL_VALUE.CELL_ID, cellIds);
    }

    private List<ShredCellValue> findByReportAndItems(int reportId, Field<Integer> itemColumn,
                                                      Collection<Integer> itemIds) {
        // An empty id list returns at once without querying. The filter is on the item column
        // only, so for paragraphs both the paragraph-level rows and the per-sentence rows of those
        // paragraphs come back.
        if (itemIds.isEmpty()) {
            return List.of();
        }
        return selectValues()
            .join(SHREDDING_REPORT_COLUMN).on(SHREDDING_REPORT_COLUMN.ID.eq(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID))
            .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
            .and(itemColumn.in(itemIds))
            .fetch(this::toCellValue);
    }

    /**
     * toCellValue reads exactly these five fields, so any further field it needs must be selected
     * here too.
     */
    private SelectJoinStep<Record5<Integer, Integer, Integer, Integer, JSONB>> selectValues() {
        return dslContext.select(
                SHREDDING_REPORT_CELL_VALUE.COLUMN_ID,
                SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID,
                SHREDDING_REPORT_CELL_VALUE.CELL_ID,
                SHREDDING_REPORT_CELL_VALUE.SENTENCE_START,
                SHREDDING_REPORT_CELL_VALUE.VALUE)
            .from(SHREDDING_REPORT_CELL_VALUE);
    }

    private ShredCellValue toCellValue(Record row) {
        var key = ShredItemKey.of(row.get(SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID),
            row.get(SHREDDING_REPORT_CELL_VALUE.CELL_ID),
            row.get(SHREDDING_REPORT_CELL_VALUE.SENTENCE_START));
        return new ShredCellValue(row.get(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID), key,
            toJsonNode(row.get(SHREDDING_REPORT_CELL_VALUE.VALUE)));
    }

    /**
     * Removes the given options from every cell of a column. For multiselect columns only the removed
     * entries are stripped from each row's array, so other selections survive. For single-value
     * columns a row is deleted only when its value is one of the removed options.
     *
     * @param columnId the shredding report column to clean up values for.
     * @param columnType the column's type — {@code multiselect} strips only the removed entries.
     * @param optionIds the report-local ids of the options being removed.
     */
    public void removeOptionsFromCells(int columnId, String columnType, List<Integer> optionIds) {
        if (optionIds.isEmpty()) {
            return;
        }
        if (MULTISELECT_TYPE.equals(columnType)) {
            removeOptionsFromMultiselectCells(columnId, optionIds);
            return;
        }
        // Each option id becomes a jsonb number, e.g. 7 becomes jsonb 7, so only rows whose whole
        // value is that number are deleted; a value stored as the string "7" or as an array does
        // not match.
        var jsonValues = optionIds.stream()
            .map(id -> JSONB.jsonb(String.valueOf(id)))
            .toList();
        dslContext.deleteFrom(SHREDDING_REPORT_CELL_VALUE)
            .where(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID.eq(columnId))
            .and(SHREDDING_REPORT_CELL_VALUE.VALUE.in(jsonValues))
            .execute();
    }

    private void removeOptionsFromMultiselectCells(int columnId, List<Integer> optionIds) {
        // One jsonb array of all removed ids, e.g. ids 3 and 5 give [3,5], used both to pick rows
        // and to filter their elements.
        var removedArray = JSONB.jsonb(optionIds.stream()
            .map(String::valueOf)
            .collect(Collectors.joining(",", "[", "]")));
        // Keeps only elements not contained in the removed array; a jsonb scalar counts as
        // contained in an array holding it, so elem <@ [3,5] is true for 3 and 5, and [3,4,5]
        // becomes [4]. jsonb_agg over no rows yields NULL, so COALESCE turns a fully stripped
        // array into []. EXISTS leaves rows without any removed option untouched. This update must
        // run before the delete that follows, which removes every [] row in the column, including
        // ones that were already empty.
        dslContext.update(SHREDDING_REPORT_CELL_VALUE)
            .set(SHREDDING_REPORT_CELL_VALUE.VALUE, DSL.field(
                "COALESCE((SELECT jsonb_agg(elem) FROM jsonb_array_elements({0}) elem "
                    + "WHERE NOT (elem <@ {1})), '[]'::jsonb)",
                JSONB.class, SHREDDING_REPORT_CELL_VALUE.VALUE, DSL.val(removedArray)))
            .where(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID.eq(columnId))
            .and(DSL.condition("EXISTS (SELECT 1 FROM jsonb_array_elements({0}) e WHERE e <@ {1})",
                SHREDDING_REPORT_CELL_VALUE.VALUE, DSL.val(removedArray)))
            .execute();
        // Drop rows whose selection was emptied out by the removal.
        dslContext.deleteFrom(SHREDDING_REPORT_CELL_VALUE)
            .where(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID.eq(columnId))
            .and(SHREDDING_REPORT_CELL_VALUE.VALUE.eq(EMPTY_ARRAY))
            .execute();
    }

    /**
     * Deletes exactly the given values, matching each by its full composite key, and returns how many
     * rows were removed.
     *
     * @param cells the values to delete, each matched by its column/item/sentence key.
     * @return the number of rows actually deleted.
     */
    public int delete(Collection<ShredCellValue> cells) {
        // Each level is deleted separately and in chunks, and the row counts from execute are
        // summed; a value with no stored row adds nothing, so the result can be less than
        // cells.size().
        int deleted = 0;
        for (var level : byLevel(cells).entrySet()) {
            for (var chunk : chunks(level.getValue())) {
                // indexPredicate keeps a paragraph value (column 4, paragraph 9, no sentence) from
                // also deleting per-sentence rows (column 4, paragraph 9, sentence 12) that share
                // its column and item.
                deleted += dslContext.deleteFrom(SHREDDING_REPORT_CELL_VALUE)
                    .where(level.getKey().matching(chunk))
                    .and(level.getKey().indexPredicate())
                    .execute();
            }
        }
        return deleted;
    }

    /**
     * Upserts values in bulk. Each cell is upserted against the partial unique index its
     * level owns: a paragraph value (sentence_start NULL), a cell value (sentence_start NULL) or a
     * per-sentence value (sentence_start NOT NULL) never competes with — or clobbers — another level.
     * All values are stamped with the same updating user.
     *
     * @param cells the values to write, each upserted at its own level.
     * @param username the user stamped as having updated the values.
     */
    public void upsert(Collection<ShredCellValue> cells, String username) {
        // Levels run in EnumMap order, one multi-row statement per chunk of up to 1000 values; an
        // empty collection issues nothing. A key must not repeat within one chunk, because
        // PostgreSQL rejects an ON CONFLICT DO UPDATE that would change the same row twice in one
        // statement.
        for (var level : byLevel(cells).entrySet()) {
            for (var chunk : chunks(level.getValue())) {
                upsertChunk(chunk, username, level.getKey());
            }
        }
    }

    private void upsertChunk(List<ShredCellValue> chunk, String username, Level level) {
        // Builds one INSERT with a VALUES tuple per cell; each JsonNode is stored through its JSON
        // text, and every row gets the same username.
        var insert = dslContext.insertInto(SHREDDING_REPORT_CELL_VALUE, SHREDDING_REPORT_CELL_VALUE.COLUMN_ID,
            SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, SHREDDING_REPORT_CELL_VALUE.CELL_ID,
            SHREDDING_REPORT_CELL_VALUE.SENTENCE_START, SHREDDING_REPORT_CELL_VALUE.VALUE,
            SHREDDING_REPORT_CELL_VALUE.UPDATED_BY);
        for (var cell : chunk) {
            insert = insert.values(cell.columnId(), cell.paragraphId(), cell.cellId(), cell.sentenceStart(),
                JSONB.valueOf(cell.value().toString()), username);
        }
        // Giving the index predicate with the conflict columns lets PostgreSQL infer the matching
        // partial unique index as arbiter; a conflict then overwrites only value, updated_by and
        // updated_at, taking the first two from the proposed row via excluded and the time from
        // the database clock.
        insert.onConflict(level.conflictColumns())
            .where(level.indexPredicate())
            .doUpdate()
            .set(SHREDDING_REPORT_CELL_VALUE.VALUE, excluded(SHREDDING_REPORT_CELL_VALUE.VALUE))
            .set(SHREDDING_REPORT_CELL_VALUE.UPDATED_BY, excluded(SHREDDING_REPORT_CELL_VALUE.UPDATED_BY))
            .set(SHREDDING_REPORT_CELL_VALUE.UPDATED_AT, currentOffsetDateTime())
            .execute();
    }

    /**
     * The identity a value is stored under, mirroring the table's partial unique indexes: which
     * item id keys the row, whether it is a per-sentence value, and the matching conflict columns and
     * index predicate.
     */
    private enum Level {
        /**
         * itemColumn decides which id keys a row; sentence decides whether sentence_start is part
         * of that key.
         */
        PARAGRAPH(SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, false),
        PARAGRAPH_SENTENCE(SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, true),
        CELL(SHREDDING_REPORT_CELL_VALUE.CELL_ID, false),
        CELL_SENTENCE(SHREDDING_REPORT_CELL_VALUE.CELL_ID, true);

        private final Field<Integer> itemColumn;
        private final boolean sentence;

        Level(Field<Integer> itemColumn, boolean sentence) {
            this.itemColumn = itemColumn;
            this.sentence = sentence;
        }

        /**
         * Cell takes precedence: any key reporting isCell goes to a cell level whatever its
         * paragraph id, and isSentence then picks the sentence variant.
         */
        static Level of(ShredItemKey key) {
            if (key.isCell()) {
                return key.isSentence() ? CELL_SENTENCE : CELL;
            }
            return key.isSentence() ? PARAGRAPH_SENTENCE : PARAGRAPH;
        }

        /** Mirrors the partial unique index: selects exactly the rows this level inserts and upserts. */
        Condition indexPredicate() {
            Condition sentenceCondition = sentence
                ? SHREDDING_REPORT_CELL_VALUE.SENTENCE_START.isNotNull()
                : SHREDDING_REPORT_CELL_VALUE.SENTENCE_START.isNull();
            return sentenceCondition.and(itemColumn.isNotNull());
        }

        /**
         * Sentence levels add sentence_start to the conflict target, because many sentences of one
         * paragraph or cell share a column and item id.
         */
        Field<?>[] conflictColumns() {
            return sentence
                ? new Field<?>[]{SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, itemColumn,
                    SHREDDING_REPORT_CELL_VALUE.SENTENCE_START}
                : new Field<?>[]{SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, itemColumn};
        }

        /** Selects exactly the rows this level owns, so a delete never touches another level's values. */
        Condition matching(List<ShredCellValue> cells) {
            // Matches with a row-value IN list, e.g. (column_id, paragraph_id, sentence_start) IN
            // ((4, 9, 12), (4, 9, 30)), with cell.key().id() compared against this level's item
            // column.
            if (sentence) {
                return DSL.row(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, itemColumn,
                        SHREDDING_REPORT_CELL_VALUE.SENTENCE_START)
                    .in(cells.stream()
                        .map(cell -> DSL.row(cell.columnId(), cell.key().id(), cell.sentenceStart()))
                        .toList());
            }
            // Non-sentence levels compare only column and item; callers add indexPredicate so
            // sentence rows with the same pair are left out.
            return DSL.row(SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, itemColumn)
                .in(cells.stream()
                    .map(cell -> DSL.row(cell.columnId(), cell.key().id()))
                    .toList());
        }
    }

    private static Map<Level, List<ShredCellValue>> byLevel(Collection<ShredCellValue> cells) {
        // EnumMap keeps levels in declaration order, PARAGRAPH first, and each list keeps input
        // order; levels with no values get no entry.
        Map<Level, List<ShredCellValue>> byLevel = new EnumMap<>(Level.class);
        for (var cell : cells) {
            byLevel.computeIfAbsent(Level.of(cell.key()), level -> new ArrayList<>()).add(cell);
        }
        return byLevel;
    }

    private static List<List<ShredCellValue>> chunks(List<ShredCellValue> all) {
        List<List<ShredCellValue>> chunks = new ArrayList<>();
        // Returns subList views of the input, e.g. 2500 values give [0,1000), [1000,2000) and
        // [2000,2500); an empty list gives no chunks. The views share the source list, which must
        // not be structurally changed while they are in use.
        for (int from = 0; from < all.size(); from += WRITE_CHUNK_SIZE) {
            chunks.add(all.subList(from, Math.min(all.size(), from + WRITE_CHUNK_SIZE)));
        }
        return chunks;
    }

    /**
     * Reads a stored value into a tree. The column is {@code jsonb}, so it always holds valid JSON and
     * a failure here is a broken invariant, not bad input.
     */
    private JsonNode toJsonNode(JSONB value) {
        // Wrapping in the unchecked IllegalStateException, with the raw text and the parse cause,
        // spares callers any checked-exception handling.
        try {
            return objectMapper.readTree(value.data());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable shred cell value: " + value.data(), e);
        }
    }
}
