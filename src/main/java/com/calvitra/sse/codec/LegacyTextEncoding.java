/*
 * Makes text single-line by turning newlines into "<br>" and tabs into "&#9;".
 */
package com.calvitra.sse.codec;

/** Replaces newlines and tabs in text with HTML-style encodings. */
public final class LegacyTextEncoding {
  private LegacyTextEncoding() {
  }

  public static String apply(String text) {
    // A CR is left in place, so "a\r\nb" becomes "a\r<br>b".
    return text.replace("\n", "<br>").replace("\t", "&#9;");
  }
}
