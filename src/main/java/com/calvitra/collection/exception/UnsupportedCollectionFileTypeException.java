/*
 * Unchecked exception for files rejected for an unsupported type. The names appear comma-separated
 * in the message and are also kept as an unmodifiable list for the getter.
 */
package com.calvitra.collection.exception;

import java.util.List;

import lombok.Getter;

@Getter
public class UnsupportedCollectionFileTypeException extends RuntimeException {

  private final List<String> rejectedFileNames;

  public UnsupportedCollectionFileTypeException(List<String> rejectedFileNames) {
    super("Unsupported file types for a collection: " + String.join(", ", rejectedFileNames));
    // List.copyOf takes a snapshot, so later changes to the caller's list don't show through the
    // getter. A null name here throws NullPointerException.
    this.rejectedFileNames = List.copyOf(rejectedFileNames);
  }
}
