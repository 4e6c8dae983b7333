/*
 * What is known of a document when its tracking entry is created.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocumentQueueProcessingParameters {
    private String fileName;
    private FileSourceEnum fileSource;
    private DocumentQueue documentStored;
    private String userId;
    private String userEmail;
    private boolean reindexing;
}
