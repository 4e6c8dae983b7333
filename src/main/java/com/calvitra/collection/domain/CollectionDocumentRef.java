package com.calvitra.collection.domain;

/** A collection document resolved for a retrieval turn, with the collection it was found in. */
public record CollectionDocumentRef(
		int collectionId,
		String collectionName,
		int documentId,
		String documentName,
		String hash) {

	public static CollectionDocumentRef of(Collection collection, RagDocument document) {
		return new CollectionDocumentRef(collection.getId(), collection.getTitle(), document.getId(),
				document.getTitle(), document.getHash() == null ? null : document.getHash().trim());
	}
}
