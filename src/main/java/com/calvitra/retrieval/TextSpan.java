package com.calvitra.retrieval;

/**
 * A half-open character range [start, end). The constructor rejects a negative start or an end
 * before the start. `of` still throws if `end` exceeds the text length.
 */
public record TextSpan(int start, int end) {

  public TextSpan {
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid span [" + start + ", " + end + ")");
    }
  }

  public String of(String text) {
    return text.substring(start, end);
  }
}
