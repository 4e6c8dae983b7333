/*
 * Persists and queries file upload rows with jOOQ, mixing DSL queries with the generated DAO,
 * which share one configuration. Uploads are looked up by user and status, document queue id, id,
 * or rag id. Inserts go through RETURNING so the caller gets generated values back, while updates
 * go through the DAO by primary key. Two methods share one stale-row predicate, non-terminal
 * status plus a creation date before a cutoff, so one can list rows and the other can fail them in
 * bulk.
 */
package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.FileUpload.FILE_UPLOAD;

import com.calvitra.documentstore.db.tables.daos.FileUploadDao;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.records.FileUploadRecord;
import com.calvitra.queue.domain.enums.FileUploadStatusEnum;
import com.calvitra.queue.domain.enums.UploadCollectionStatusEnum;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class FileUploadRepository {

    private final DSLContext dslContext;

    private final FileUploadDao dao;

    @Autowired
    public FileUploadRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new FileUploadDao(this.dslContext.configuration());
    }


    /**
     * Statuses are compared by their enum name() strings, which is how they are stored in the
     * STATUS column.
     */
    public List<FileUpload> findByUserAndStatus(String username, List<UploadCollectionStatusEnum> statuses) {
        return dslContext
                .selectFrom(FILE_UPLOAD)
                .where(FILE_UPLOAD.USER_ID.eq(username))
                .and(FILE_UPLOAD.STATUS.in(statuses.stream().map(Enum::name).toList()))
                .fetch().into(FileUpload.class);

    }

    /**
     * No ordering is applied, so if several rows share the queue id, which one is returned is not
     * defined.
     */
    public Optional<FileUpload> findByDocumentQueueId(Long documentQueueId) {
        return dslContext.selectFrom(FILE_UPLOAD)
                .where(
                        FILE_UPLOAD.DOCUMENT_QUEUE_ID.eq(documentQueueId)
                )
                .fetch()
                .into(FileUpload.class)
                .stream()
                .findFirst();
    }

    /**
     * Rows whose status is COMPLETED are excluded, so an existing but finished upload comes back
     * empty, the same as a missing one.
     */
    public Optional<FileUpload> findById(Long id) {
        return  dslContext.selectFrom(FILE_UPLOAD)
                .where(FILE_UPLOAD.ID.eq(id))
                .and(FILE_UPLOAD.STATUS.notEqual(UploadCollectionStatusEnum.COMPLETED.name()))
                .fetch().into(FileUpload.class)
                .stream()
                .findFirst();
    }

    /**
     * "Newest" means the highest id. With ids 7 and 12 on the same rag id, row 12 is returned.
     */
    public Optional<FileUpload> findByRagId(int ragId) {
        return
                dslContext.selectFrom(FILE_UPLOAD)
                .where(FILE_UPLOAD.RAG_ID.eq(ragId))
                // process newest first
                .orderBy(FILE_UPLOAD.ID.desc())
                .limit(1)
                .fetchOptionalInto(FileUpload.class);
    }

    /**
     * Always inserts, never updates. The returned object carries the generated id, while the
     * argument object is left as passed.
     */
    public FileUpload save(FileUpload upload) {
        return insertInto(upload);
    }
    /**
     * Issues one INSERT per element. The output keeps the input order, which
     * createSaveNewFileUploads depends on when it hands ids back to the DTOs.
     */
    public List<FileUpload> save(List<FileUpload> uploads) {
        return uploads.stream()
                .map(this::save)
                .collect(Collectors.toList());
    }

    /**
     * newRecord copies the POJO's fields into a record, and returning() reads back the stored row,
     * including database-generated columns such as the id.
     */
    private FileUpload insertInto(FileUpload fileUpload) {
        FileUploadRecord fileUploadRecord = dslContext
                .insertInto(FILE_UPLOAD)
                .set(dslContext.newRecord(FILE_UPLOAD, fileUpload))
                .returning()
                .fetchOne();

        return fileUploadRecord.into(FileUpload.class);
    }


    /**
     * The DAO updates the row matched by the POJO's primary key, writing all of its columns.
     */
    public void update(FileUpload upload) {
        dao.update(upload);
    }

    /**
     * Bulk-fail upload rows whose status is non-terminal and whose creation_date is older than
     * {@code cutoff}.
     */
    public int failStaleUploads(List<String> nonTerminalStatuses, LocalDateTime cutoff) {
        // Returns the number of rows changed. The creation date must be strictly before the
        // cutoff.
        return dslContext.update(FILE_UPLOAD)
                .set(FILE_UPLOAD.STATUS, FileUploadStatusEnum.FAILED.name())
                .where(FILE_UPLOAD.STATUS.in(nonTerminalStatuses))
                .and(FILE_UPLOAD.CREATION_DATE.lessThan(cutoff))
                .execute();
    }

    /**
     * Same predicate as {@link #failStaleUploads(List, LocalDateTime)} but returns the rows.
     */
    public List<FileUpload> findStaleUploads(List<String> nonTerminalStatuses, LocalDateTime cutoff) {
        // Because the predicate matches failStaleUploads, calling this first lists the rows that a
        // following bulk fail would change, assuming nothing changes in between.
        return dslContext.selectFrom(FILE_UPLOAD)
                .where(FILE_UPLOAD.STATUS.in(nonTerminalStatuses))
                .and(FILE_UPLOAD.CREATION_DATE.lessThan(cutoff))
                .fetch()
                .into(FileUpload.class);
    }
}
