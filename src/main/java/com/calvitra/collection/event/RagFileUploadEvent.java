package com.calvitra.collection.event;

import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.workers.AsyncJobStore;

import java.util.List;

/** All chunks of a local collection file have arrived: assemble it and index it. */
public record RagFileUploadEvent(
		String username,
		Integer workspaceUserId,
		String documentFileName,
		AsyncJobStore asyncJobStore,
		FileUpload fileUpload,
		List<FileUploadChunk> chunks,
		Integer ragDocumentId,
		String collectionName,
		Integer collectionId,
		String flowId) {
}
