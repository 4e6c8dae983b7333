package com.calvitra.opportunitiesfetcher;

import java.time.LocalDate;

/** Outcome of downloading a dataset's content to a file. */
public sealed interface DatasetDownloadResult {

    /** The content was written; date, checksum and size as the fetcher reported them (each may be null). */
    record Ready(LocalDate date, String sha256, Long sizeBytes) implements DatasetDownloadResult {
    }

    /** The fetcher is still preparing the content (HTTP 503); try again after retryAfterSeconds. */
    record NotReady(String reason, int retryAfterSeconds) implements DatasetDownloadResult {
    }

    /** The fetcher has no such dataset (HTTP 404). */
    record NotFound(String reason) implements DatasetDownloadResult {
    }
}
