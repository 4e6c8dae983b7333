/*
 * Reads and writes rows of the document queue status table through jOOQ, treating them as a
 * timestamped history per queue entry in which the newest row is the current status. Lookups sort
 * one entry's rows by timestamp, newest first, and keep the first row. The batch lookup repeats
 * that query once per entry. Writes take one of two paths: a conditional INSERT ... SELECT that
 * first checks the parent queue row exists, or the generated DAO with a fresh timestamp.
 */
package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.DocumentQueueStatus.DOCUMENT_QUEUE_STATUS;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.selectOne;
import static org.jooq.impl.DSL.val;

import com.calvitra.documentstore.db.tables.daos.DocumentQueueStatusDao;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class DocumentQueueStatusRepository {

    private final DSLContext dslContext;

    private final DocumentQueueStatusDao dao;

    @Autowired
    public DocumentQueueStatusRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new DocumentQueueStatusDao(this.dslContext.configuration());
    }

    /**
     * Fetches every status row for the entry and takes the first in memory. With no rows the
     * result is an empty Optional. Rows that share the newest timestamp come back in no defined
     * order.
     */
    public Optional<DocumentQueueStatus> findMostRecentByDocumentQueueId(Long documentQueueId) {
        return Optional.ofNullable(dslContext
                .selectFrom(DOCUMENT_QUEUE_STATUS)
                .where(DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID.eq(documentQueueId))
                .orderBy(DOCUMENT_QUEUE_STATUS.STATUS_TIMESTAMP.desc())
                .fetch().into(DocumentQueueStatus.class)
                .stream()
                .findFirst()
                .orElse(null));
    }


    /**
     * Runs one query per entry. Entries with no status row are dropped, so the result can be
     * shorter than the input and is not aligned with it by index.
     */
    public List<DocumentQueueStatus> getLatestStatusOfAllDocumentsFromCollection(List<DocumentQueueProcessingInfo> collection) {
        return collection.stream()
                .map(entry -> findMostRecentByDocumentQueueId(entry.getDocument().getId())
                ).flatMap(Optional::stream)
                .toList();
    }


    /**
     * When no queue row has that id, the SELECT yields zero rows and nothing is inserted, without
     * an error. The affected-row count is discarded, so the caller cannot tell whether the row was
     * written. No timestamp is set here.
     */
    public void saveDocumentQueueStatus(DocumentQueueStatus documentQueueStatus) {
        // Only inserts the status when the referenced document queue row exists
        dslContext.insertInto(
                        DOCUMENT_QUEUE_STATUS,
                        DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID,
                        DOCUMENT_QUEUE_STATUS.STATUS,
                        DOCUMENT_QUEUE_STATUS.ERROR_DESCRIPTION
                )
                .select(
                    select(
                        val(documentQueueStatus.getDocumentQueueId(), DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID),
                        val(documentQueueStatus.getStatus(), DOCUMENT_QUEUE_STATUS.STATUS),
                        val(documentQueueStatus.getErrorDescription(), DOCUMENT_QUEUE_STATUS.ERROR_DESCRIPTION)
                    ) 
                    .whereExists(
                        selectOne()
                        .from(DOCUMENT_QUEUE)
                        .where(DOCUMENT_QUEUE.ID.eq(documentQueueStatus.getDocumentQueueId()))
                    )
                    
                )
                .execute();
    }

    /**
     * Stores the enum's name() as the status and leaves the error description null. The timestamp
     * comes from the JVM clock. Unlike saveDocumentQueueStatus, this path does not check that the
     * queue row exists first.
     */
    public void createStatusForDocument(DocumentQueue document, DocumentQueueProcessingStatusEnum status) {
        DocumentQueueStatus newStatus = new DocumentQueueStatus();
        newStatus.setDocumentQueueId(document.getId());
        newStatus.setStatusTimestamp(LocalDateTime.now());
        newStatus.setStatus(status.name());
        dao.insert(newStatus);
    }
}
