/*
 * Maps KANBAN_STAGE_QUESTION rows to KanbanStageQuestion objects through jOOQ's DAOImpl, keyed by
 * the Integer id that getId returns. Every finder hands one column of the table to fetchRange,
 * fetch, fetchOne or fetchOptional in the base class. The base class therefore decides what
 * happens on null bounds, empty value lists and duplicate matches. An instance holds only the
 * table, the POJO type and the Configuration given when it is built.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.KanbanStageQuestion;
import com.calvitra.documentstore.db.tables.records.KanbanStageQuestionRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class KanbanStageQuestionDao extends DAOImpl<KanbanStageQuestionRecord, KanbanStageQuestion, Integer> {

    /**
     * Create a new KanbanStageQuestionDao without any configuration
     */
    public KanbanStageQuestionDao() {
        // Leaves the DAO without a Configuration, so it cannot run queries until setConfiguration
        // is called.
        super(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION,
                KanbanStageQuestion.class);
    }

    /**
     * Create a new KanbanStageQuestionDao with an attached configuration
     */
    public KanbanStageQuestionDao(Configuration configuration) {
        // Every read and inherited write goes through the supplied Configuration.
        super(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION,
                KanbanStageQuestion.class, configuration);
    }

    // Inherited update, delete and exists calls use this value to find the row that belongs to a
    // POJO.
    @Override
    public Integer getId(KanbanStageQuestion object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // A null bound drops that side of the range, so (null, 50) means id <= 50, and two nulls
        // return every question.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public KanbanStageQuestion fetchOneById(Integer value) {
        // Returns null if no question has this id. A second match would throw
        // TooManyRowsException, which the primary key prevents.
        return fetchOne(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.ID,
                value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<KanbanStageQuestion> fetchOptionalById(Integer value) {
        // A missing id gives Optional.empty() in place of the null that fetchOneById returns.
        return fetchOptional(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.ID,
                value);
    }

    /**
     * Fetch records that have <code>column_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfColumnId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.COLUMN_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_id IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchByColumnId(Integer... values) {
        // Gathers the questions for one or more columns. No ORDER BY is added, so callers that
        // need the rows in position order must sort the list themselves.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.COLUMN_ID,
                values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // Bounds are inclusive: (1, 3) returns positions 1, 2 and 3 in every column, because no
        // column_id condition is applied.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.POSITION,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchByPosition(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.POSITION,
                values);
    }

    /**
     * Fetch records that have <code>question_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfQuestionType(String lowerInclusive, String upperInclusive) {
        // Compares question types as strings by the database's ordering, so the range is
        // alphabetical, not a grouping of related types.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.QUESTION_TYPE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>question_type IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchByQuestionType(String... values) {
        // Only exact question_type values match. An empty array returns an empty list.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.QUESTION_TYPE,
                values);
    }

    /**
     * Fetch records that have <code>text BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfText(String lowerInclusive, String upperInclusive) {
        // Question text is compared as a whole string. For example, ('How', 'Why') takes every
        // text that sorts between those two words.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.TEXT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>text IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchByText(String... values) {
        // Finds a question only when its full text equals one of the values. Part of a text or a
        // near match does not count.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.TEXT, values);
    }

    /**
     * Fetch records that have <code>options BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<KanbanStageQuestion> fetchRangeOfOptions(JSONB lowerInclusive, JSONB upperInclusive) {
        // JSONB bounds use the database's ordering for that type and do not look at any field
        // inside the JSON.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.OPTIONS,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>options IN (values)</code>
     */
    public List<KanbanStageQuestion> fetchByOptions(JSONB... values) {
        // The IN check compares whole JSONB documents. A stored value matches only when it equals
        // one of the given values as a complete document.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageQuestion.KANBAN_STAGE_QUESTION.OPTIONS,
                values);
    }
}
