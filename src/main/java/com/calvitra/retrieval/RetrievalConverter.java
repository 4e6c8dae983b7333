/*
 * Converts a source file into `SourceRecord`s. `convert` is a default that forwards only each
 * record's rebuilt line to a `LineSink`.
 */
package com.calvitra.retrieval;

import java.io.File;
import java.io.IOException;

public interface RetrievalConverter {

  void convertRecords(File source, String fileName, RecordSink sink) throws IOException;

  default void convert(File source, String fileName, LineSink sink) throws IOException {
    convertRecords(source, fileName, RecordSink.lines(sink));
  }
}
