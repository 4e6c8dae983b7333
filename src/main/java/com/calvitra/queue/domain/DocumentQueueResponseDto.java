/*
 * One queued document as the client sees it: id, name, owner, overall status and dates, with the
 * queue row.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.enums.DocumentQueueOverallProcessingStatusEnum;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentQueueResponseDto {
    private Long id;
    private String name;
    private String email;
    private DocumentQueueOverallProcessingStatusEnum status;
    private LocalDateTime creationDate;
    private LocalDateTime lastUpdateDate;
    private DocumentQueue document;
}
