/*
 * Holds the collapsed body text with its locator removed, together with the spans of that text the
 * author wrote. The spans are copied into an unmodifiable list.
 */
package com.calvitra.retrieval;

import java.util.List;

public record WrittenText(String text, List<TextSpan> authoredSpans) {

  public WrittenText {
    authoredSpans = List.copyOf(authoredSpans);
  }

  public List<String> authoredStrings() {
    return authoredSpans.stream().map(span -> span.of(text)).toList();
  }
}
