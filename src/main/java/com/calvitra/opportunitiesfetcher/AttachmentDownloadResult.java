package com.calvitra.opportunitiesfetcher;

/** Outcome of downloading a notice attachment to a file. */
public sealed interface AttachmentDownloadResult {

    /** The file was written; name and content type as the fetcher reported them. */
    record Ready(String name, String contentType, Long sizeBytes) implements AttachmentDownloadResult {
    }

    /** The fetcher has not cached the attachment yet (HTTP 503). */
    record NotReady(String reason, int retryAfterSeconds) implements AttachmentDownloadResult {
    }

    /** The attachment is not available (HTTP 404). */
    record NotFound(String reason) implements AttachmentDownloadResult {
    }
}
