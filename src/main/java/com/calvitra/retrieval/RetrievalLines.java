/*
 * Text helpers for retrieval lines. They cover whitespace collapsing, turning sentence stops into
 * semicolons with one final period, and greedy wrapping that breaks by sentence, then word, then
 * character. They also truncate without splitting surrogate pairs and pack items into budgeted
 * pieces. The `String` overloads wrap their input as generated `AuthoredText` and return plain
 * text.
 */
package com.calvitra.retrieval;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RetrievalLines {

  /**
   * Matches '.', '?' or '!' only when followed by whitespace or the end, so "Done. Next" matches
   * but "3.5" does not.
   */
  private static final Pattern SENTENCE_STOP =
      Pattern.compile("[.?!](?=\\s|$)", Pattern.UNICODE_CHARACTER_CLASS);
  private static final Pattern WHITESPACE = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);
  private static final Pattern TRAILING_SEMICOLONS = Pattern.compile(";+$");
  private static final Pattern SENTENCE_BOUNDARY =
      Pattern.compile("(?<=[.?!])\\s+", Pattern.UNICODE_CHARACTER_CLASS);

  private RetrievalLines() {}

  public static String finish(String line) {
    return finish(AuthoredText.generated(line)).text();
  }

  /**
   * Worked example: "Hello.  World!" collapses to "Hello. World!", becomes "Hello; World;", loses
   * the trailing ';', and ends as "Hello; World.".
   */
  static AuthoredText finish(AuthoredText line) {
    AuthoredText body = collapse(line).replaceAll(SENTENCE_STOP, ";");
    return body.replaceAll(TRAILING_SEMICOLONS, "").trim().append(".");
  }

  public static boolean hasInternalStop(String line) {
    return SENTENCE_STOP
        .matcher(WHITESPACE.matcher(line).replaceAll(" ").trim())
        .replaceAll(";")
        .contains(".");
  }

  public static List<String> wrap(String text, int max) {
    return texts(wrap(AuthoredText.generated(text), max));
  }

  /**
   * Packs greedily, joining units with one space and closing a chunk when the next unit would
   * exceed `max`. A sentence longer than `max` is first broken into word units. Example with max
   * 10: "Aa bb. Cc dd." gives two chunks, because 6 + 6 + 1 = 13.
   */
  public static List<AuthoredText> wrap(AuthoredText text, int max) {
    List<AuthoredText> chunks = new ArrayList<>();
    AuthoredText current = AuthoredText.empty();
    for (AuthoredText sentence : collapse(text).split(SENTENCE_BOUNDARY)) {
      for (AuthoredText unit : sentence.length() > max ? words(sentence, max) : List.of(sentence)) {
        if (!current.isEmpty() && current.length() + unit.length() + 1 > max) {
          chunks.add(current);
          current = AuthoredText.empty();
        }
        current = current.isEmpty() ? unit : current.appendJoinedBySpace(unit);
      }
    }
    if (!current.isEmpty()) {
      chunks.add(current);
    }
    return chunks;
  }

  public static String truncate(String text, int max) {
    return truncate(AuthoredText.generated(text), max).text();
  }

  public static AuthoredText truncate(AuthoredText text, int max) {
    if (text.length() <= max) {
      return text;
    }
    int end = max;
    // Steps back one char rather than cut a surrogate pair, so the result can be `max - 1` long.
    if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
      end--;
    }
    return text.substring(0, end);
  }

  public static List<String> pack(List<String> items, String separator, int budget) {
    return texts(
        packText(items.stream().map(AuthoredText::generated).toList(), separator, budget));
  }

  public static List<AuthoredText> packText(
      List<AuthoredText> items, String separator, int budget) {
    List<AuthoredText> pieces = new ArrayList<>();
    AuthoredText current = AuthoredText.empty();
    for (AuthoredText item : items) {
      // An item longer than the budget is never split. It simply ends up alone in its own piece.
      if (!current.isEmpty() && current.length() + item.length() + separator.length() > budget) {
        pieces.add(current);
        current = AuthoredText.empty();
      }
      current = current.isEmpty() ? item : current.append(separator).append(item);
    }
    if (!current.isEmpty()) {
      pieces.add(current);
    }
    return pieces;
  }

  private static List<AuthoredText> words(AuthoredText sentence, int max) {
    List<AuthoredText> units = new ArrayList<>();
    AuthoredText current = AuthoredText.empty();
    for (AuthoredText word : sentence.splitOnSpace()) {
      for (AuthoredText piece : word.length() > max ? characters(word, max) : List.of(word)) {
        if (!current.isEmpty() && current.length() + piece.length() + 1 > max) {
          units.add(current);
          current = AuthoredText.empty();
        }
        current = current.isEmpty() ? piece : current.appendJoinedBySpace(piece);
      }
    }
    if (!current.isEmpty()) {
      units.add(current);
    }
    return units;
  }

  private static List<AuthoredText> characters(AuthoredText word, int max) {
    List<AuthoredText> pieces = new ArrayList<>();
    for (int start = 0; start < word.length(); ) {
      int end = Math.min(word.length(), start + max);
      // The `end > start + 1` test guarantees each piece holds at least one char, so the loop
      // always advances.
      if (end < word.length() && end > start + 1 && Character.isHighSurrogate(word.charAt(end - 1))) {
        end--;
      }
      pieces.add(word.substring(start, end));
      start = end;
    }
    return pieces;
  }

  static AuthoredText collapse(AuthoredText text) {
    return text.replaceAll(WHITESPACE, " ").trim();
  }

  private static List<String> texts(List<AuthoredText> values) {
    return values.stream().map(AuthoredText::text).toList();
  }
}
