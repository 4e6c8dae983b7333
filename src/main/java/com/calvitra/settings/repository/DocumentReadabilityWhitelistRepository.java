/*
 * Per-document counts of the readability-whitelist words found by analysis (table
 * DOCUMENT_READABILITY_WHITELIST: document id, term, occurrences).
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_READABILITY_WHITELIST;

import com.calvitra.documentstore.db.tables.records.DocumentReadabilityWhitelistRecord;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Stores, deletes and reads the whitelist term counts of one document at a time, each method keyed
 * by document id. Inserting adds one row per call with no conflict handling, so replacing a
 * document's counts means deleting them first and then inserting each term. Every failure is
 * logged at error level and rethrown as an SQLException that names the document and keeps the
 * cause.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class DocumentReadabilityWhitelistRepository {

    private final DSLContext dslContext;

    public void deleteDocumentReadabilityWhitelist(int documentId) throws SQLException {
        try {
            // Deleting for a document that has no rows affects nothing and is not an error.
            dslContext.deleteFrom(DOCUMENT_READABILITY_WHITELIST)
                    .where(DOCUMENT_READABILITY_WHITELIST.DOCUMENT_ID.eq(documentId))
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("There was a problem deleting the readability whitelist hits of document " + documentId, e);
        }
    }

    public void insertDocumentReadabilityWhitelist(int documentId, String term, Integer occurrences) throws SQLException {
        try {
            // Writes a single term; a null occurrences is stored as 0, so (7, term, null) writes a
            // row for document 7 with 0 occurrences.
            dslContext.insertInto(DOCUMENT_READABILITY_WHITELIST)
                    .set(DOCUMENT_READABILITY_WHITELIST.DOCUMENT_ID, documentId)
                    .set(DOCUMENT_READABILITY_WHITELIST.TERM, term)
                    .set(DOCUMENT_READABILITY_WHITELIST.OCCURRENCES, occurrences == null ? 0 : occurrences)
                    .execute();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("There was a problem saving the readability whitelist hits of document " + documentId, e);
        }
    }

    public List<DocumentReadabilityWhitelistRecord> getDocumentReadabilityWhitelist(int documentId) throws SQLException {
        try {
            // Returns the document's rows sorted by term, or an empty list when it has none.
            return dslContext.selectFrom(DOCUMENT_READABILITY_WHITELIST)
                    .where(DOCUMENT_READABILITY_WHITELIST.DOCUMENT_ID.eq(documentId))
                    .orderBy(DOCUMENT_READABILITY_WHITELIST.TERM)
                    .fetch();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SQLException("There was a problem reading the readability whitelist hits of document " + documentId, e);
        }
    }
}
