/*
 * Reads and writes the documents of the legacy document library (table DOCUMENTS). Lookups are
 * scoped by workspace, so a document of another workspace reads as not found (404). The stored
 * content (CONTENT) is written by the file store and only its size is read here; the document
 * analysis JSON (ANALYSIS) can be streamed without loading the whole row. Status values mark
 * documents that are being re-analysed.
 */
package com.calvitra.document.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;
import static com.calvitra.documentstore.db.Tables.FOLDERS;

import com.calvitra.documentstore.VTDocument;
import com.calvitra.exception.GenericNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Single-document reads scoped by workspace throw GenericNotFoundException rather than return
 * null. Several methods match only by id or by folder and name, without a workspace check:
 * getDocumentsInFolder(int), getDocIdForFolderIdAndDocRef, getDocDetectedLanguage, the stream and
 * update methods, moveDocuments and deleteDocument. Write methods that catch Exception rethrow it
 * as SQLException with the original as cause; the others let jOOQ exceptions through unchanged.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class DocumentRepository {

    /** Status of a document or folder while it is being re-analysed. */
    public static final String REANALYSING = "Reanalysing";
    /**
     * The settled status: resetAllDocumentStatuses writes it over any other non-null status at
     * start-up.
     */
    public static final String COMPLETE = "Complete";

    /**
     * Shared message for every not-found case in this class, whether the row is missing or belongs
     * to another workspace or folder.
     */
    private static final String DOCUMENT_NOT_FOUND = "Document not found";

    private final DSLContext dslContext;

    /** The language of a document none has been detected for (report writers read it as English). */
    public static final String UNKNOWN_LANGUAGE = "UNKNOWN";

    /**
     * Adds a document at the end of its folder and returns its id; a duplicate name fails with
     * SQLException. Its language is UNKNOWN until one is detected.
     */
    public int createDocument(VTDocument document) throws SQLException {
        try {
            // The next position is one past the folder's highest; coalesce makes an empty folder
            // start at 1. For example, positions 1, 2 and 5 give 6. The read and the insert are
            // separate statements.
            Integer position = dslContext.select(DSL.coalesce(DSL.max(DOCUMENTS.POSITION), 0).plus(1))
                    .from(DOCUMENTS)
                    .where(DOCUMENTS.FOLDER_ID.eq(document.getFolderId()))
                    .fetchOne(0, Integer.class);
            // Upload date and last-modified each take their own LocalDateTime.now(). The generated
            // id comes back through RETURNING.
            return dslContext.insertInto(DOCUMENTS)
                    .set(DOCUMENTS.FOLDER_ID, document.getFolderId())
                    .set(DOCUMENTS.WORKSPACE_ID, document.getWorkspaceId())
                    .set(DOCUMENTS.NAME, document.getName())
                    .set(DOCUMENTS.POSITION, position)
                    .set(DOCUMENTS.DICTIONARY_ID, document.getDictionaryId())
                    .set(DOCUMENTS.UPLOADED_BY, document.getUploadedBy())
                    .set(DOCUMENTS.LANGUAGE_DETECTED, document.getLanguageDetected() != null ? document.getLanguageDetected() : UNKNOWN_LANGUAGE)
                    .set(DOCUMENTS.UPLOAD_DATE, LocalDateTime.now())
                    .set(DOCUMENTS.LAST_MODIFIED, LocalDateTime.now())
                    .returning(DOCUMENTS.ID)
                    .fetchOne(DOCUMENTS.ID);
        } catch (Exception e) {
            // Any exception from either statement, not only database errors, is wrapped here with
            // the document name.
            throw new SQLException("Could not create document " + document.getName(), e);
        }
    }

    /**
     * Both the id and the workspace must match, so a foreign document looks the same as a missing
     * one.
     */
    public VTDocument getDocument(int workspaceId, int documentId) throws SQLException {
        return dslContext.selectFrom(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(VTDocument.class)
                .orElseThrow(() -> new GenericNotFoundException(DOCUMENT_NOT_FOUND));
    }

    /**
     * jOOQ's fetchOptional throws if more than one row matches, so two documents with the same
     * name in one folder fail here instead of picking one.
     */
    public VTDocument getDocument(int workspaceId, int folderId, String name) throws SQLException {
        return dslContext.selectFrom(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENTS.NAME.eq(name))
                .fetchOptionalInto(VTDocument.class)
                .orElseThrow(() -> new GenericNotFoundException(DOCUMENT_NOT_FOUND));
    }

    /**
     * Goes through getDocument, so the workspace check and the not-found exception apply here too.
     */
    public String getDocumentName(int workspaceId, int documentId) throws SQLException {
        return getDocument(workspaceId, documentId).getName();
    }

    public boolean documentExistsInFolder(int workspaceId, int folderId, int documentId) {
        return dslContext.fetchExists(dslContext.selectOne().from(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .and(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The folder's documents in their folder order. */
    public List<VTDocument> getDocumentsInFolder(int folderId) {
        // Ordering by id after position keeps the order stable when two documents share a
        // position. This overload has no workspace filter.
        return dslContext.selectFrom(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID)
                .fetchInto(VTDocument.class);
    }

    public List<VTDocument> getDocumentsInFolder(Integer workspaceId, Integer folderId) {
        return dslContext.selectFrom(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID)
                .fetchInto(VTDocument.class);
    }

    /**
     * Unlike getDocument(workspaceId, folderId, name), this lookup has no workspace filter and
     * fetches only the id.
     */
    public Integer getDocIdForFolderIdAndDocRef(int folderId, String name) {
        return dslContext.select(DOCUMENTS.ID).from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.NAME.eq(name))
                .fetchOptional(DOCUMENTS.ID)
                .orElseThrow(() -> new GenericNotFoundException(DOCUMENT_NOT_FOUND));
    }

    /**
     * The one lookup here that returns null instead of throwing when the document does not exist.
     */
    public String getDocDetectedLanguage(int documentId) {
        return dslContext.select(DOCUMENTS.LANGUAGE_DETECTED).from(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .fetchOptional(DOCUMENTS.LANGUAGE_DETECTED)
                .orElse(null);
    }

    /** The stored document analysis JSON of a document of the folder. */
    public String getDocumentAnalysisString(int workspaceId, int folderId, int documentId) {
        return dslContext.select(DOCUMENTS.ANALYSIS).from(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .and(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(DOCUMENTS.ANALYSIS)
                .orElseThrow(() -> new GenericNotFoundException(DOCUMENT_NOT_FOUND));
    }

    /**
     * Only the ANALYSIS column is selected. The whole JSON text is still loaded and encoded into
     * an in-memory byte stream. The result is empty when no row matches.
     */
    public Optional<InputStream> streamDocumentAnalysisById(int documentId) {
        return dslContext.select(DOCUMENTS.ANALYSIS).from(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .fetchOptional(DOCUMENTS.ANALYSIS)
                .filter(Objects::nonNull)
                .map(DocumentRepository::stream);
    }

    /**
     * Same as streamDocumentAnalysisById, but found by folder and name, with no workspace check.
     */
    public Optional<InputStream> streamDocumentAnalysisByFolderIdAndName(int folderId, String name) {
        return dslContext.select(DOCUMENTS.ANALYSIS).from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.NAME.eq(name))
                .fetchOptional(DOCUMENTS.ANALYSIS)
                .filter(Objects::nonNull)
                .map(DocumentRepository::stream);
    }

    /**
     * Encodes as UTF-8, so the stream length is in bytes: "é" becomes 2 bytes.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes back the analysis results and counters of a document. */
    public void updateDocument(VTDocument document) throws SQLException {
        try {
            // Copies every listed field from the object, nulls included, so a document object
            // without analysis clears the stored one. Folder, workspace, position, status and
            // upload fields are left unchanged. An unknown id updates nothing, and no error is
            // raised.
            dslContext.update(DOCUMENTS)
                    .set(DOCUMENTS.NAME, document.getName())
                    .set(DOCUMENTS.DICTIONARY_ID, document.getDictionaryId())
                    .set(DOCUMENTS.ANALYSIS, document.getAnalysis())
                    .set(DOCUMENTS.ANALYSIS_VERSION, document.getAnalysisVersion())
                    .set(DOCUMENTS.WORD_COUNT, document.getWordCount())
                    .set(DOCUMENTS.PARAGRAPH_COUNT, document.getParagraphCount())
                    .set(DOCUMENTS.READABILITY_HASH, document.getReadabilityHash())
                    .set(DOCUMENTS.BAD_LANG_DICT_HASH, document.getBadLangDictHash())
                    .set(DOCUMENTS.GOOD_LANG_DICT_HASH, document.getGoodLangDictHash())
                    .set(DOCUMENTS.MAX_WORD_TABLE_COLUMN, document.getMaxWordTableColumn())
                    .set(DOCUMENTS.LANGUAGE_DETECTED, document.getLanguageDetected())
                    .set(DOCUMENTS.LAST_MODIFIED, LocalDateTime.now())
                    .where(DOCUMENTS.ID.eq(document.getId()))
                    .execute();
        } catch (Exception e) {
            throw new SQLException("Could not update document " + document.getId(), e);
        }
    }

    /**
     * Unlike updateDocument, this leaves LAST_MODIFIED unchanged and lets database errors through
     * unwrapped.
     */
    public void updateDocumentAnalysis(int documentId, String analysis, int wordCount) {
        dslContext.update(DOCUMENTS)
                .set(DOCUMENTS.ANALYSIS, analysis)
                .set(DOCUMENTS.WORD_COUNT, wordCount)
                .where(DOCUMENTS.ID.eq(documentId))
                .execute();
    }

    /**
     * Changes only this one column and leaves LAST_MODIFIED as it was; updateDocBadDictionaryHash
     * below does the same for the other hash.
     */
    public void updateDocGoodDictionaryHash(int documentId, String hash) {
        dslContext.update(DOCUMENTS).set(DOCUMENTS.GOOD_LANG_DICT_HASH, hash).where(DOCUMENTS.ID.eq(documentId)).execute();
    }

    public void updateDocBadDictionaryHash(int documentId, String hash) {
        dslContext.update(DOCUMENTS).set(DOCUMENTS.BAD_LANG_DICT_HASH, hash).where(DOCUMENTS.ID.eq(documentId)).execute();
    }

    /**
     * Any string is stored; this class itself uses only REANALYSING and COMPLETE.
     */
    public void updateDocumentStatus(int documentId, String status) throws SQLException {
        try {
            dslContext.update(DOCUMENTS).set(DOCUMENTS.STATUS, status).where(DOCUMENTS.ID.eq(documentId)).execute();
        } catch (Exception e) {
            throw new SQLException("Could not update the status of document " + documentId, e);
        }
    }

    /** Start-up: no re-analysis survives a restart. */
    public void resetAllDocumentStatuses() throws SQLException {
        try {
            // Rows with a NULL status are left NULL; only statuses that are set and differ from
            // COMPLETE are reset.
            dslContext.update(DOCUMENTS).set(DOCUMENTS.STATUS, COMPLETE)
                    .where(DOCUMENTS.STATUS.isNotNull())
                    .and(DOCUMENTS.STATUS.ne(COMPLETE))
                    .execute();
        } catch (Exception e) {
            throw new SQLException("There was a problem resetting document statuses", e);
        }
    }

    /** Whether the folder (or one of its documents) is being re-analysed. */
    public boolean isFolderReanalysing(int workspaceId, int folderId) {
        // The two existence checks are joined with ||, so the documents query runs only when the
        // folder row itself is not marked REANALYSING.
        return dslContext.fetchExists(dslContext.selectOne().from(FOLDERS)
                .where(FOLDERS.ID.eq(folderId))
                .and(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                .and(FOLDERS.STATUS.eq(REANALYSING)))
                || dslContext.fetchExists(dslContext.selectOne().from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENTS.STATUS.eq(REANALYSING)));
    }

    /**
     * Whether the folder's documents (or just the given one) were analysed against other
     * readability settings than the current ones, that is with another readability hash.
     */
    public boolean needsReanalysis(int workspaceId, int folderId, Integer documentId, String readabilityHash) {
        // With a current hash, a document needs re-analysis when its stored hash is NULL or
        // different. The isNull branch is needed because SQL's <> is never true against NULL. With
        // current hash "h1", stored values "h1" and NULL give true because of the NULL row. With
        // no current hash, any document that has a hash counts.
        var condition = DOCUMENTS.FOLDER_ID.eq(folderId)
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .and(readabilityHash == null ? DOCUMENTS.READABILITY_HASH.isNotNull()
                        : DOCUMENTS.READABILITY_HASH.isNull().or(DOCUMENTS.READABILITY_HASH.ne(readabilityHash)));
        // Narrows the check to one document. An id outside the folder or workspace yields false,
        // not an error.
        if (documentId != null) {
            condition = condition.and(DOCUMENTS.ID.eq(documentId));
        }
        return dslContext.fetchExists(dslContext.selectOne().from(DOCUMENTS).where(condition));
    }

    /** Stored content size of each given document of the folder, by id. */
    public Map<Integer, Integer> queryDocumentsContentSizes(Integer folderId, List<Integer> documentIds) {
        // An empty id list returns an empty map before any query is built, so no IN () is ever
        // sent.
        if (documentIds == null || documentIds.isEmpty()) {
            return Map.of();
        }
        // octet_length counts stored bytes, and coalesce turns missing content into 0. Ids that
        // are not in the folder are left out of the map, not mapped to 0.
        return dslContext.select(DOCUMENTS.ID, DSL.coalesce(DSL.field("octet_length({0})", Integer.class, DOCUMENTS.FILE_CONTENT), 0))
                .from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.ID.in(documentIds))
                .fetchMap(r -> r.value1(), r -> r.value2());
    }

    /**
     * Moves a document before (or after) another document of the same folder and renumbers the
     * folder's positions; returns the folder's documents in their new order.
     */
    @Transactional(rollbackFor = SQLException.class)
    public List<VTDocument> moveDocumentPosition(int folderId, int documentId, int targetDocumentId, boolean moveBefore)
            throws SQLException {
        // The document list is copied so the moving document can be removed and re-inserted.
        List<VTDocument> documents = new ArrayList<>(getDocumentsInFolder(folderId));
        VTDocument moving = documents.stream().filter(d -> d.getId() == documentId).findFirst()
                .orElseThrow(() -> new GenericNotFoundException(DOCUMENT_NOT_FOUND));
        // The moving document is removed before the target is looked up, so the target index
        // refers to the shortened list. From A B C D, moving A before C gives B C D, target 1,
        // then B A C D; moving A after C inserts at 2, giving B C A D.
        documents.remove(moving);
        int target = -1;
        // If the target id equals the moving id, the target was just removed, so the search finds
        // nothing and the move fails as not found.
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getId() == targetDocumentId) {
                target = i;
            }
        }
        // Both not-found cases are thrown before any update, so nothing is written for a bad id.
        if (target < 0) {
            throw new GenericNotFoundException(DOCUMENT_NOT_FOUND);
        }
        documents.add(moveBefore ? target : target + 1, moving);
        try {
            // Every document in the folder is renumbered 1..n with one update each. Inside the
            // transaction, a failure rolls back positions already written.
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).setPosition(i + 1);
                dslContext.update(DOCUMENTS).set(DOCUMENTS.POSITION, i + 1)
                        .where(DOCUMENTS.ID.eq(documents.get(i).getId()))
                        .execute();
            }
        } catch (Exception e) {
            throw new SQLException("Could not reorder the documents of folder " + folderId, e);
        }
        // The positions on the returned objects were set to match the rows just written.
        return documents;
    }

    /** Moves documents of one folder to another, at the end of the destination folder. */
    public int moveDocuments(int sourceFolderId, int destinationFolderId, Collection<Integer> documentIds) {
        // The next free position is read again for each document, so moved documents are appended
        // in collection order. If the destination's highest position is 4, moving x then y gives
        // them 5 and 6.
        int moved = 0;
        for (Integer documentId : documentIds) {
            Integer position = dslContext.select(DSL.coalesce(DSL.max(DOCUMENTS.POSITION), 0).plus(1))
                    .from(DOCUMENTS)
                    .where(DOCUMENTS.FOLDER_ID.eq(destinationFolderId))
                    .fetchOne(0, Integer.class);
            // The source-folder condition makes ids that are not in the source folder update
            // nothing, and they are not counted in the result.
            moved += dslContext.update(DOCUMENTS)
                    .set(DOCUMENTS.FOLDER_ID, destinationFolderId)
                    .set(DOCUMENTS.POSITION, position)
                    .where(DOCUMENTS.ID.eq(documentId))
                    .and(DOCUMENTS.FOLDER_ID.eq(sourceFolderId))
                    .execute();
        }
        return moved;
    }

    public int deleteDocument(int folderId, int documentId) {
        // Removes only the document row and returns 0 when the document is not in that folder.
        // DocumentDeletionService clears paragraphs, cells, whitelist hits and noun data before
        // calling this.
        return dslContext.deleteFrom(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(documentId))
                .and(DOCUMENTS.FOLDER_ID.eq(folderId))
                .execute();
    }

    /**
     * Kept for the folder statistics refresh: document term groups are computed on read, so
     * nothing is materialised here.
     */
    public void refreshDocGroupView(int folderId) {
        // Performs no database work and only logs at debug level.
        log.debug("Document group view of folder {} is computed on read", folderId);
    }
}
