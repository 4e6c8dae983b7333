/*
 * Name and content type the source reported for a downloaded file; EMPTY when it reported none.
 */
package com.calvitra.queue.domain;

public record DownloadedFileMetadata(String sourceFileName, String contentType) {

    public static final DownloadedFileMetadata EMPTY = new DownloadedFileMetadata(null, null);
}
