package com.calvitra.collection.exception;

import java.util.List;

import lombok.Getter;

/**
 * Refreshing the collections of a chat turn left no usable document: every document failed to
 * re-index or was skipped. Carries the files that failed.
 */
@Getter
public class CollectionRefreshFailedException extends RuntimeException {

  /** A document that could not be re-indexed, and why. */
  public record FailedFile(int ragDocumentId, String title, String reason, String source) {
  }

  private final List<FailedFile> failedFiles;

  public CollectionRefreshFailedException(List<FailedFile> failedFiles) {
    super("None of the collection documents could be refreshed");
    this.failedFiles = List.copyOf(failedFiles);
  }
}
