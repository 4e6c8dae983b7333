/*
 * Groups of noun phrases by noun, per document and per folder, kept with the folder's other term
 * data in its own schema (see NounPhraseRepository): doc_noun_groups(document_id,
 * noun_phrase_id, noun) and folder_noun_groups(noun_phrase_id, noun).
 */
package com.calvitra.document.repository;

import com.google.common.collect.HashMultimap;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Name;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * Each call first runs CREATE SCHEMA and CREATE TABLE IF NOT EXISTS through docGroups or
 * folderGroups. The folder's schema and group tables therefore exist before any read or write, at
 * the cost of extra statements per call. The tables have no key, so inserting the same group twice
 * leaves two rows.
 */
@Repository
@RequiredArgsConstructor
public class FolderNounGroupRepository {

    private final DSLContext dslContext;

    /**
     * Uses NounPhraseRepository's schema naming and column fields, so these tables sit beside
     * noun_phrases and nouns in the same folder<N> schema.
     */
    private Table<?> docGroups(int folderId) {
        Name schema = NounPhraseRepository.schema(folderId);
        dslContext.createSchemaIfNotExists(schema).execute();
        dslContext.createTableIfNotExists(DSL.name(schema.last(), "doc_noun_groups"))
                .column(NounPhraseRepository.DOCUMENT_ID, SQLDataType.INTEGER.nullable(false))
                .column(NounPhraseRepository.NOUN_PHRASE_ID, SQLDataType.INTEGER.nullable(false))
                .column(NounPhraseRepository.NOUN, SQLDataType.CLOB)
                .execute();
        return DSL.table(DSL.name(schema.last(), "doc_noun_groups"));
    }

    private Table<?> folderGroups(int folderId) {
        Name schema = NounPhraseRepository.schema(folderId);
        dslContext.createSchemaIfNotExists(schema).execute();
        dslContext.createTableIfNotExists(DSL.name(schema.last(), "folder_noun_groups"))
                .column(NounPhraseRepository.NOUN_PHRASE_ID, SQLDataType.INTEGER.nullable(false))
                .column(NounPhraseRepository.NOUN, SQLDataType.CLOB)
                .execute();
        return DSL.table(DSL.name(schema.last(), "folder_noun_groups"));
    }

    public void deleteDocNounGroups(int folderId, int documentId) {
        // Deletes every group row of the document within the folder's schema and leaves other
        // documents' rows untouched.
        dslContext.deleteFrom(docGroups(folderId)).where(NounPhraseRepository.DOCUMENT_ID.eq(documentId)).execute();
    }

    /** One document group row per noun and phrase id. */
    public void addDocNounGroups(int folderId, HashMultimap<String, Integer> groups, int documentId) {
        // An empty multimap returns before any table is created and before an INSERT with no
        // values is built.
        if (groups.isEmpty()) {
            return;
        }
        var insert = dslContext.insertInto(docGroups(folderId), NounPhraseRepository.DOCUMENT_ID,
                NounPhraseRepository.NOUN_PHRASE_ID, NounPhraseRepository.NOUN);
        // All entries go into one multi-row INSERT. For example, {"car": [3, 7]} for document 12
        // yields the rows (12, 3, car) and (12, 7, car).
        for (var entry : groups.entries()) {
            insert = insert.values(documentId, entry.getValue(), entry.getKey());
        }
        insert.execute();
    }

    /** Document group rows given as {documentId, phraseId, noun}. */
    public void addNewDocNounGroup(int folderId, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        var insert = dslContext.insertInto(docGroups(folderId), NounPhraseRepository.DOCUMENT_ID,
                NounPhraseRepository.NOUN_PHRASE_ID, NounPhraseRepository.NOUN);
        for (Object[] row : rows) {
            // Elements are cast as {documentId, phraseId, noun}; an element of another type throws
            // ClassCastException before the statement runs.
            insert = insert.values((Integer) row[0], (Integer) row[1], (String) row[2]);
        }
        insert.execute();
    }

    /** Folder group rows given as {folderId, phraseId, noun}; the folder is the schema's. */
    public void addNewFolderNounGroup(int folderId, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        var insert = dslContext.insertInto(folderGroups(folderId), NounPhraseRepository.NOUN_PHRASE_ID,
                NounPhraseRepository.NOUN);
        for (Object[] row : rows) {
            // row[0] is skipped: the folder comes from the method parameter and its schema, and
            // the table has no folder column. So {5, 9, "car"} stores only (9, car).
            insert = insert.values((Integer) row[1], (String) row[2]);
        }
        insert.execute();
    }
}
