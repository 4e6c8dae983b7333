/*
 * States a file upload can be in: waiting, processing, completed or failed.
 */
package com.calvitra.queue.domain.enums;

public enum FileUploadStatusEnum {
    WAITING,
    PROCESSING,
    COMPLETED,
    FAILED
}
