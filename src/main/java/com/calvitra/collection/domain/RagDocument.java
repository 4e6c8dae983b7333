package com.calvitra.collection.domain;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A document of a collection ({@code rag_document}); its hash is the id the RAG service indexes it
 * under. {@code collectionId} is filled where a query joins the collection link, and
 * {@code fileUploadId} where a local upload was created for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RagDocument {
	private int id;
	private String title;
	private RagDocumentSource source;
	private String hash;
	private RagDocumentStatusEnum status;
	private LocalDateTime creationDate;
	private String sharepointSitePath;
	private String sharepointHost;
	private String sharepointFilePathFromSite;
	private String flowId;
	private boolean conversionFailed;
	private OffsetDateTime lastProcessed;
	private Integer collectionId;
	private Long fileUploadId;
}
