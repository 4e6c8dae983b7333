/*
 * Distinguishes a deck overview, sheet context lines and individual row or slide records.
 */
package com.calvitra.retrieval;

public enum SourceRecordKind {
  OVERVIEW,
  CONTEXT,
  RECORD
}
