/*
 * Processing type for file uploads; QUEUE is the only value.
 */
package com.calvitra.queue.domain.enums;

public enum FileUploadProcessTypeEnum {
    QUEUE;
}
