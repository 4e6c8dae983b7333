/*
 * jOOQ repository over file_upload_chunk: the chunks received for one FileUpload. save inserts a
 * chunk and writes the generated id back onto the given object, so a later update finds its row.
 */
package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.FileUploadChunk.FILE_UPLOAD_CHUNK;

import com.calvitra.documentstore.db.tables.daos.FileUploadChunkDao;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;

import java.util.List;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
public class FileUploadChunkRepository {

    private final DSLContext dslContext;
    private final FileUploadChunkDao dao;

    public FileUploadChunkRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new FileUploadChunkDao(dslContext.configuration());
    }

    public FileUploadChunk save(FileUploadChunk chunk) {
        Long id = dslContext.insertInto(FILE_UPLOAD_CHUNK)
                .set(FILE_UPLOAD_CHUNK.FILE_UPLOAD_ID, chunk.getFileUploadId())
                .set(FILE_UPLOAD_CHUNK.CHUNK_INDEX, chunk.getChunkIndex())
                .set(FILE_UPLOAD_CHUNK.CHUNK_DATA_PATH, chunk.getChunkDataPath())
                .set(FILE_UPLOAD_CHUNK.STATUS, chunk.getStatus())
                .returning(FILE_UPLOAD_CHUNK.ID)
                .fetchOne(FILE_UPLOAD_CHUNK.ID);
        chunk.setId(id);
        return chunk;
    }

    public void update(FileUploadChunk chunk) {
        dao.update(chunk);
    }

    /** The upload's chunks in chunk order. */
    public List<FileUploadChunk> findByFileUploadId(Long fileUploadId) {
        return dslContext.selectFrom(FILE_UPLOAD_CHUNK)
                .where(FILE_UPLOAD_CHUNK.FILE_UPLOAD_ID.eq(fileUploadId))
                .orderBy(FILE_UPLOAD_CHUNK.CHUNK_INDEX, FILE_UPLOAD_CHUNK.ID)
                .fetchInto(FileUploadChunk.class);
    }
}
