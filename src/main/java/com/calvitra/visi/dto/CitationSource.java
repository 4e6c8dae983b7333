package com.calvitra.visi.dto;

import com.calvitra.collection.domain.CollectionDocumentRef;
import com.calvitra.visi.repository.VisiDocumentRepository;

/**
 * Where a cited document comes from: a document attached to the turn, or a document of a
 * collection.
 *
 * @param kind           attached or collection
 * @param documentId     the record document id (attached) or the RAG document id (collection)
 * @param documentName   its name
 * @param collectionId   the collection, for collection documents
 * @param collectionName the collection's name, for collection documents
 */
public record CitationSource(
        SourceKind kind,
        Integer documentId,
        String documentName,
        Integer collectionId,
        String collectionName) {

    public enum SourceKind {
        ATTACHED,
        COLLECTION
    }

    public static CitationSource fromAttached(VisiDocumentRepository.ReferencedDocument document) {
        return new CitationSource(SourceKind.ATTACHED, document.nextgenDocumentId(), document.name(), null, null);
    }

    public static CitationSource fromCollection(CollectionDocumentRef document) {
        return new CitationSource(SourceKind.COLLECTION, document.documentId(), document.documentName(),
                document.collectionId(), document.collectionName());
    }
}
