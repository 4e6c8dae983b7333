/*
 * Unchecked failure raised when a source file cannot be turned into searchable lines, optionally
 * carrying the underlying cause.
 */
package com.calvitra.retrieval;

public class RetrievalConversionException extends RuntimeException {

  public RetrievalConversionException(String message) {
    super(message);
  }

  public RetrievalConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
