/*
 * The caller's tracked documents and their processing state.
 */
package com.calvitra.queue.domain;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DocumentsStatusResponseDTO {
    private List<DocumentQueueProcessingInfo> files;
}
