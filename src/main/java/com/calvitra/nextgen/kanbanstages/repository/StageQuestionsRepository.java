/*
 * Reads and replaces the gate questions of board stages (kanban_stage_question). Questions belong
 * to a column; reads are per board and keyed by column id, writes replace one column's questions
 * and stamp who changed them and when on the column.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.KANBAN_STAGE_QUESTION;

import com.calvitra.nextgen.enums.QuestionType;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class StageQuestionsRepository {

    /**
     * One shared mapper reads and writes the options column as a JSON array of strings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<String>> STRING_LIST = new TypeReference<>() {
    };

    private final DSLContext dslContext;

    /** The questions of every column of the board, keyed by column id, each list in position order. */
    public Map<Integer, List<StageQuestion>> findByBoardId(int boardId, int workspaceId) {
        // Column keys appear in ascending column id because of the ORDER BY; columns without
        // questions have no key at all.
        Map<Integer, List<StageQuestion>> byColumn = new LinkedHashMap<>();
        // The join to the board filters on the workspace, so a board id from another workspace
        // yields an empty map. A stored question type that is not a QuestionType name makes
        // valueOf throw IllegalArgumentException.
        dslContext.select(KANBAN_STAGE_QUESTION.fields())
                .from(KANBAN_STAGE_QUESTION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(KANBAN_STAGE_QUESTION.COLUMN_ID))
                .join(KANBAN_BOARDS).on(KANBAN_BOARDS.ID.eq(KANBAN_COLUMNS.BOARD_ID))
                .where(KANBAN_BOARDS.ID.eq(boardId))
                .and(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(KANBAN_STAGE_QUESTION.COLUMN_ID, KANBAN_STAGE_QUESTION.POSITION, KANBAN_STAGE_QUESTION.ID)
                .fetch()
                .forEach(r -> byColumn.computeIfAbsent(r.get(KANBAN_STAGE_QUESTION.COLUMN_ID), k -> new ArrayList<>())
                        .add(StageQuestion.builder()
                                .id(r.get(KANBAN_STAGE_QUESTION.ID))
                                .type(r.get(KANBAN_STAGE_QUESTION.QUESTION_TYPE) == null ? null
                                        : QuestionType.valueOf(r.get(KANBAN_STAGE_QUESTION.QUESTION_TYPE)))
                                .text(r.get(KANBAN_STAGE_QUESTION.TEXT))
                                .options(readOptions(r.get(KANBAN_STAGE_QUESTION.OPTIONS)))
                                .position(r.get(KANBAN_STAGE_QUESTION.POSITION))
                                .build()));
        return byColumn;
    }

    /**
     * Replaces the column's questions with the given ones (positions follow list order) when the
     * column belongs to a board of the workspace, and records who changed them.
     */
    @Transactional
    public void replaceForColumn(int columnId, List<StageQuestion> questions, String username, int workspaceId) {
        // Checks that the column belongs to a board of this workspace. If it does not, the method
        // returns silently and changes nothing: no delete, no insert, no stamp.
        boolean ownColumn = dslContext.fetchExists(dslContext.selectOne()
                .from(KANBAN_COLUMNS)
                .join(KANBAN_BOARDS).on(KANBAN_BOARDS.ID.eq(KANBAN_COLUMNS.BOARD_ID))
                .where(KANBAN_COLUMNS.ID.eq(columnId))
                .and(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId)));
        if (!ownColumn) {
            return;
        }
        // Deletes every existing question and inserts the list afresh, so questions get new ids. A
        // null or empty list just clears the column.
        dslContext.deleteFrom(KANBAN_STAGE_QUESTION).where(KANBAN_STAGE_QUESTION.COLUMN_ID.eq(columnId)).execute();
        // Positions are renumbered from 0 in list order, ignoring any position sent in; three
        // questions get 0, 1 and 2.
        int position = 0;
        for (StageQuestion question : questions == null ? List.<StageQuestion>of() : questions) {
            dslContext.insertInto(KANBAN_STAGE_QUESTION)
                    .set(KANBAN_STAGE_QUESTION.COLUMN_ID, columnId)
                    .set(KANBAN_STAGE_QUESTION.POSITION, position++)
                    .set(KANBAN_STAGE_QUESTION.QUESTION_TYPE, question.getType() == null ? null : question.getType().name())
                    .set(KANBAN_STAGE_QUESTION.TEXT, question.getText())
                    .set(KANBAN_STAGE_QUESTION.OPTIONS, writeOptions(question.getOptions()))
                    .execute();
        }
        // The column is stamped even when the new list is empty. The time is the server's local
        // clock.
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.QUESTIONS_UPDATED_BY, username)
                .set(KANBAN_COLUMNS.QUESTIONS_UPDATED_AT, LocalDateTime.now())
                .where(KANBAN_COLUMNS.ID.eq(columnId))
                .execute();
    }

    /**
     * A null column or null data reads as an empty list. Malformed JSON is raised as
     * IllegalStateException rather than skipped.
     */
    private static List<String> readOptions(JSONB options) {
        if (options == null || options.data() == null) {
            return List.of();
        }
        try {
            return MAPPER.readValue(options.data(), STRING_LIST);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable stage question options", e);
        }
    }

    /**
     * Null options are stored as an empty JSON array, so reads never have to handle a missing
     * list.
     */
    private static JSONB writeOptions(List<String> options) {
        try {
            return JSONB.valueOf(MAPPER.writeValueAsString(options == null ? List.of() : options));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Stage question options cannot be written", e);
        }
    }
}
