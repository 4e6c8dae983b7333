/*
 * The noun phrases found in the documents of a folder and the nouns each phrase is grouped under.
 * Like the rest of a folder's term data they live in the folder's own schema (folder<N>, the
 * schema the folder data source points at), whose tables are created on first use:
 * noun_phrases(id, document_id, noun_phrase, frequency) and nouns(noun_phrase_id, noun).
 */
package com.calvitra.document.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NounPhraseRepository {

    static final Field<Integer> ID = DSL.field(DSL.name("id"), SQLDataType.INTEGER);
    static final Field<Integer> DOCUMENT_ID = DSL.field(DSL.name("document_id"), SQLDataType.INTEGER);
    static final Field<String> NOUN_PHRASE = DSL.field(DSL.name("noun_phrase"), SQLDataType.CLOB);
    static final Field<Integer> FREQUENCY = DSL.field(DSL.name("frequency"), SQLDataType.INTEGER);
    static final Field<Integer> NOUN_PHRASE_ID = DSL.field(DSL.name("noun_phrase_id"), SQLDataType.INTEGER);
    static final Field<String> NOUN = DSL.field(DSL.name("noun"), SQLDataType.CLOB);

    private final DSLContext dslContext;

    /** The schema holding a folder's term data. */
    static Name schema(int folderId) {
        return DSL.name("folder" + folderId);
    }

    private Table<?> phrases(int folderId) {
        ensureTables(folderId);
        return DSL.table(DSL.name(schema(folderId).last(), "noun_phrases"));
    }

    private Table<?> nouns(int folderId) {
        ensureTables(folderId);
        return DSL.table(DSL.name(schema(folderId).last(), "nouns"));
    }

    void ensureTables(int folderId) {
        Name schema = schema(folderId);
        dslContext.createSchemaIfNotExists(schema).execute();
        dslContext.createTableIfNotExists(DSL.name(schema.last(), "noun_phrases"))
                .column(ID, SQLDataType.INTEGER.identity(true))
                .column(DOCUMENT_ID, SQLDataType.INTEGER.nullable(false))
                .column(NOUN_PHRASE, SQLDataType.CLOB)
                .column(FREQUENCY, SQLDataType.INTEGER)
                .primaryKey(ID)
                .execute();
        dslContext.createTableIfNotExists(DSL.name(schema.last(), "nouns"))
                .column(NOUN_PHRASE_ID, SQLDataType.INTEGER.nullable(false))
                .column(NOUN, SQLDataType.CLOB)
                .execute();
    }

    /** Removes a document's phrases and their nouns. */
    public void deleteNounPhrases(int folderId, int documentId) {
        Table<?> phrases = phrases(folderId);
        dslContext.deleteFrom(nouns(folderId))
                .where(NOUN_PHRASE_ID.in(DSL.select(ID).from(phrases).where(DOCUMENT_ID.eq(documentId))))
                .execute();
        dslContext.deleteFrom(phrases).where(DOCUMENT_ID.eq(documentId)).execute();
    }

    /**
     * Inserts phrases given as rows {documentId, phrase, frequency, ...} and returns their ids in
     * the same order.
     */
    public List<Integer> addNounPhrasesBatch(int folderId, List<Object[]> rows) {
        Table<?> phrases = phrases(folderId);
        List<Integer> ids = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            ids.add(dslContext.insertInto(phrases, DOCUMENT_ID, NOUN_PHRASE, FREQUENCY)
                    .values((Integer) row[0], (String) row[1], (Integer) row[2])
                    .returningResult(ID)
                    .fetchOne(ID));
        }
        return ids;
    }

    /** Inserts the nouns of phrases, given as rows {phraseId, noun}. */
    public void addNouns(int folderId, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        var insert = dslContext.insertInto(nouns(folderId), NOUN_PHRASE_ID, NOUN);
        for (Object[] row : rows) {
            insert = insert.values((Integer) row[0], (String) row[1]);
        }
        insert.execute();
    }

    /** Adds the logical-grouping nouns of phrases, given as rows {phraseId, noun}. */
    public void addNewNoun(int folderId, List<Object[]> rows) {
        addNouns(folderId, rows);
    }

    /** The document's phrases that have no noun yet, by id (as text). */
    public Map<String, String> getNounPhrasesWithoutNounsMap(int folderId, int documentId) {
        Table<?> phrases = phrases(folderId);
        Table<?> nouns = nouns(folderId);
        Map<String, String> result = new LinkedHashMap<>();
        dslContext.select(ID, NOUN_PHRASE)
                .from(phrases)
                .where(DOCUMENT_ID.eq(documentId))
                .andNotExists(DSL.selectOne().from(nouns).where(NOUN_PHRASE_ID.eq(ID)))
                .orderBy(ID)
                .forEach(r -> result.put(String.valueOf(r.value1()), r.value2()));
        return result;
    }

    /** Those of the given words that are already nouns in the folder (case-insensitive match). */
    public List<String> getAllFolderNounsInList(int folderId, List<String> words) {
        if (words.isEmpty()) {
            return List.of();
        }
        List<String> lower = words.stream().map(String::toLowerCase).distinct().toList();
        List<String> known = dslContext.selectDistinct(DSL.lower(NOUN))
                .from(nouns(folderId))
                .where(DSL.lower(NOUN).in(lower))
                .fetch(0, String.class);
        return words.stream().filter(w -> known.contains(w.toLowerCase())).distinct().toList();
    }
}
