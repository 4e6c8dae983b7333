/*
 * Unchecked exception with a fixed message, for a collection request that has no files list.
 */
package com.calvitra.collection.exception;

public class MissingCollectionFilesException extends RuntimeException {

  public MissingCollectionFilesException() {
    super("A collection request must include a files list");
  }
}
