/*
 * Receives each `SourceRecord`. `lines` adapts a `LineSink` by passing on only the rebuilt line
 * text and dropping the location data.
 */
package com.calvitra.retrieval;

import java.io.IOException;

@FunctionalInterface
public interface RecordSink {

  void accept(SourceRecord record) throws IOException;

  static RecordSink lines(LineSink sink) {
    return record -> sink.accept(record.line());
  }
}
