/*
 * Lifecycle states of one uploaded chunk: initialized, completed or failed.
 */
package com.calvitra.queue.domain.enums;

public enum FileUploadChunkStatusEnum {
    INITIALIZED,
    COMPLETED,
    FAILED
}
