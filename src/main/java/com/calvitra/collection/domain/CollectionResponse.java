package com.calvitra.collection.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a collection create or re-index: the collection, the local files the client must now
 * upload, the files the server will fetch itself, and the flow whose events report progress.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectionResponse {
	private Collection collection;
	private List<String> filesToBeUploadedFromLocal;
	private List<String> filesToBeProcessed;
	private String flowId;
}
