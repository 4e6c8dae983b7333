/*
 * Fine-grained statuses of a queued document, grouped into outcomes by
 * DocumentQueueOverallProcessingStatusEnum.
 */
package com.calvitra.queue.domain.enums;

public enum DocumentQueueProcessingStatusEnum {
    UPLOADING,
    DOWNLOADING,
    REPLACING,
    QUEUED,
    PROCESSING,
    COMPLETED,
    FAILED,
    NOT_INDEXED,
    AWAITING_SSE,
    SKIPPED,
    UNAVAILABLE
}
