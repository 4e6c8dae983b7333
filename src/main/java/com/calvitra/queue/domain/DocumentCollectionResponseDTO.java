/*
 * Answer to an upload request: the request as queued (with ids filled in), the names the client
 * must upload in chunks, the names fetched from SharePoint, and the flow id of the batch.
 */
package com.calvitra.queue.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentCollectionResponseDTO {
    private DocumentsDTO documents;
    private List<String> filesToBeUploadedFromLocal;
    private List<String> filesToBeDownloadedFromSharepoint;
    private String flowId;
}
