/*
 * Looks up one document row by id without loading its content, returning the fields the conversion
 * pipeline checks before it streams anything.
 */
package com.calvitra.proposaloutline.source;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static org.jooq.impl.DSL.field;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Content-free lookups against {@code nextgen_document}: row details for the pipeline, never bytes. */
@Repository
@AllArgsConstructor
public class ConvertedSourceDocumentRepository {

    private final DSLContext dslContext;

    /**
     * Format, name, and size — the size via {@code octet_length} in SQL, so the lookup never moves the content bytes.
     */
    public Optional<ConvertedSourceDocument> findDocument(Integer documentId) {
        return dslContext.select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        NEXTGEN_DOCUMENT.FILE_TYPE,
                        NEXTGEN_DOCUMENT.SOURCE,
                        field("octet_length({0})", Long.class, NEXTGEN_DOCUMENT.CONTENT))
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .fetchOptional(row -> new ConvertedSourceDocument(
                        row.value1(), row.value2(), row.value3(), row.value4(), row.value5()));
    }
}
