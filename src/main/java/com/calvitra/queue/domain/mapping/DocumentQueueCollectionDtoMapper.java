/*
 * Builds a response DTO from a document queue row and an optional status row. The queue row
 * decides whether any DTO is made at all; the status row only fills the status and last update
 * fields.
 */
package com.calvitra.queue.domain.mapping;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.queue.domain.DocumentQueueResponseDto;
import com.calvitra.queue.domain.enums.DocumentQueueOverallProcessingStatusEnum;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;

import java.util.Optional;

import lombok.NoArgsConstructor;

@NoArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class DocumentQueueCollectionDtoMapper {
    public static Optional<DocumentQueueResponseDto> toDocumentQueueResponseDto(Optional<DocumentQueue> documentQueue, Optional<DocumentQueueStatus> documentQueueStatus) {
        // An absent queue row gives an empty result even when a status row is present.
        if (documentQueue.isEmpty()) {
            return Optional.empty();
        }
        DocumentQueueResponseDto dto = new DocumentQueueResponseDto();
        dto.setId(documentQueue.get().getId());
        dto.setName(documentQueue.get().getName());
        dto.setCreationDate(documentQueue.get().getCreationDate());
        // Parses the stored status string with valueOf and then maps it to its overall group; for
        // example, "SKIPPED" gives COMPLETED. A string that names no constant throws
        // IllegalArgumentException.
        dto.setStatus(documentQueueStatus.isPresent() ? DocumentQueueOverallProcessingStatusEnum.from(DocumentQueueProcessingStatusEnum.valueOf(documentQueueStatus.get().getStatus())) : null);
        dto.setDocument(documentQueue.get());
        // The email field is filled from the queue row's user id.
        dto.setEmail(documentQueue.get().getUserId());
        // Without a status row, both the status and the last update date stay null; no default is
        // filled in.
        dto.setLastUpdateDate(documentQueueStatus.isPresent() ? documentQueueStatus.get().getStatusTimestamp() : null);
        return Optional.of(dto);
    }
}
