/*
 * Gives jOOQ DAOImpl access to the COLLECTION_DOCUMENTS link table, whose key is the pair of
 * collection id and rag document id rather than a single column. getId packs both values into a
 * Record2, so DAOImpl's update, delete and findById work on that pair. The fetch methods filter on
 * either id alone.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.CollectionDocuments;
import com.calvitra.documentstore.db.tables.records.CollectionDocumentsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

public class CollectionDocumentsDao extends DAOImpl<CollectionDocumentsRecord, CollectionDocuments, Record2<Integer, Integer>> {

    public CollectionDocumentsDao() {
        super(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS, CollectionDocuments.class);
    }

    public CollectionDocumentsDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS, CollectionDocuments.class, configuration);
    }

    @Override
    public Record2<Integer, Integer> getId(CollectionDocuments object) {
        // The value order must match the field order of the table's primary key; otherwise key
        // lookups would compare each id with the wrong column.
        return compositeKeyRecord(object.getCollectionId(), object.getRagDocumentId());
    }

    public List<CollectionDocuments> fetchRangeOfCollectionId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS.COLLECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Passing one collection id lists all of that collection's document links, and passing several
     * ids returns the links of all of them together.
     */
    public List<CollectionDocuments> fetchByCollectionId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS.COLLECTION_ID, values);
    }

    public List<CollectionDocuments> fetchRangeOfRagDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    public List<CollectionDocuments> fetchByRagDocumentId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID, values);
    }
}
