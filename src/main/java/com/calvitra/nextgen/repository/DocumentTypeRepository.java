/*
 * Reads the DOCUMENT_TYPE catalogue of document type names.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_TYPE;

import com.calvitra.documentstore.db.tables.pojos.DocumentType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Looks up rows of the DOCUMENT_TYPE table through jOOQ and maps each into the generated
 * DocumentType pojo. It either fetches the single row whose name matches exactly, raising an
 * exception when none does, or fetches the whole table ordered by id.
 */
@Repository
@RequiredArgsConstructor
public class DocumentTypeRepository {

    private final DSLContext dslContext;

    /** The type with this exact name; an unknown name is an error. */
    public DocumentType fetchByName(String name) {
        // fetchOneInto yields null when no row matches and throws if more than one does, so a name
        // held by two rows fails here instead of picking one.
        DocumentType type = dslContext.selectFrom(DOCUMENT_TYPE)
                .where(DOCUMENT_TYPE.NAME.eq(name))
                .fetchOneInto(DocumentType.class);
        if (type == null) {
            throw new IllegalArgumentException("Unknown document type: " + name);
        }
        return type;
    }

    /**
     * Ordering by id keeps the list order the same between calls; an empty table gives an empty
     * list, not null.
     */
    public List<DocumentType> findAll() {
        return dslContext.selectFrom(DOCUMENT_TYPE)
                .orderBy(DOCUMENT_TYPE.ID)
                .fetchInto(DocumentType.class);
    }
}
