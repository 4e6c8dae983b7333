/*
 * Progress of one queued document kept in memory by DocumentQueueStatusManager: its queue row,
 * name, source, owner, hash, status and times, and whether it was analysed.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentQueueProcessingInfo {
    private DocumentQueue document;
    private String fileName;
    private FileSourceEnum fileSourceEnum;
    private String userEmail;
    private String hash;
    private DocumentQueueProcessingStatusEnum status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private boolean isReindexing;
    private boolean nextGenDocument;
    private boolean analysed;
    private String initiatorUserId;
}
