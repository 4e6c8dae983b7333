/*
 * A file the client wants queued: name, size, chunk count, content hash and source, plus the ids
 * the queue assigns (file upload id, document queue id) and, for collections, the RAG document id.
 * SharePoint files also carry where they live (host, site path, path from the site).
 */
package com.calvitra.queue.domain;

import com.calvitra.queue.domain.enums.FileSourceEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadDTO {
    private Long id;
    private String fileName;
    private Long fileSize;
    private Integer totalChunks;
    private String hash;
    private FileSourceEnum fileSourceEnum;
    private Long documentQueueId;
    private Integer ragDocumentId;
    private String sharepointHost;
    private String sharepointSitePath;
    private String sharepointFilePathFromSite;
}
