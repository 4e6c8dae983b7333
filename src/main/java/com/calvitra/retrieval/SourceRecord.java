/*
 * Finished output of one line: the optional locator, the body text, where it came from, its part
 * position, and the spans of that text the author wrote. It also carries a `WrittenText` built
 * from the collapsed line before finishing.
 */
package com.calvitra.retrieval;

import java.util.List;

public record SourceRecord(
    SourceRecordKind kind,
    String locator,
    boolean spacedLocator,
    String text,
    String sheet,
    String table,
    Integer row,
    Integer slide,
    Integer part,
    Integer partCount,
    List<TextSpan> authoredSpans,
    boolean placeholderTitle,
    WrittenText written) {

  public SourceRecord {
    // `List.copyOf` makes the spans unmodifiable and throws on a null list or null element.
    authoredSpans = List.copyOf(authoredSpans);
  }

  public String line() {
    if (locator == null) {
      return text;
    }
    // Rebuilds the finished line from the locator and body, inserting the separating space only if
    // one was there.
    return spacedLocator ? locator + " " + text : locator + text;
  }

  public List<String> authoredStrings() {
    return authoredSpans.stream().map(span -> span.of(text)).toList();
  }

  public boolean hasAuthoredText() {
    return authoredStrings().stream().anyMatch(value -> !value.isBlank());
  }
}
