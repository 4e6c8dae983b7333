/*
 * Groups the fine-grained document queue statuses into three overall outcomes. Each constant holds
 * the set of granular statuses it covers. from maps one granular status to its group, and
 * granularStatesAsSqlList writes a group's members out as a quoted SQL literal list.
 */
package com.calvitra.queue.domain.enums;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DocumentQueueOverallProcessingStatusEnum {
    IN_PROGRESS(EnumSet.of(
            DocumentQueueProcessingStatusEnum.UPLOADING,
            DocumentQueueProcessingStatusEnum.DOWNLOADING,
            DocumentQueueProcessingStatusEnum.REPLACING,
            DocumentQueueProcessingStatusEnum.QUEUED,
            DocumentQueueProcessingStatusEnum.PROCESSING,
            DocumentQueueProcessingStatusEnum.NOT_INDEXED,
            DocumentQueueProcessingStatusEnum.AWAITING_SSE
    )),
    COMPLETED(EnumSet.of(
            DocumentQueueProcessingStatusEnum.COMPLETED,
            DocumentQueueProcessingStatusEnum.SKIPPED
    )),
    FAILED(EnumSet.of(
            DocumentQueueProcessingStatusEnum.FAILED,
            DocumentQueueProcessingStatusEnum.UNAVAILABLE
    ));

    /**
     * Fixed per constant at declaration and exposed through the Lombok getter; each set is built
     * with EnumSet.of.
     */
    private final Set<DocumentQueueProcessingStatusEnum> granularStates;

    /**
     * Scans the groups in declaration order and returns the first whose set holds the status.
     * Every status belongs to a set; null belongs to none and throws IllegalArgumentException.
     */
    public static DocumentQueueOverallProcessingStatusEnum from(DocumentQueueProcessingStatusEnum status) {
        return Arrays.stream(values())
                .filter(overall -> overall.granularStates.contains(status))
                .findFirst()
                .orElseThrow(() ->
                        new IllegalArgumentException("No overall status mapping for " + status)
                );
    }

    /**
     * Wraps each name in single quotes and joins them with commas, in ordinal order because
     * EnumSet iterates that way; for example, FAILED gives 'FAILED','UNAVAILABLE'.
     */
    public String granularStatesAsSqlList() {
        return granularStates.stream()
                .map(s -> "'" + s.name() + "'")
                .collect(Collectors.joining(","));
    }
}
