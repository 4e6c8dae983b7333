/*
 * Ranks rows against a free-text question in two tiers. find first looks for the trimmed query as
 * a literal, case-insensitive phrase in any of a row's texts, and returns the matching rows in
 * input order if there are any. Otherwise the query is reduced to keywords, and each row is scored
 * by its best text's count of keywords matched through a loose stem and prefix comparison. A
 * stricter threshold is tried before a threshold of one. The class keeps no state; every method is
 * static.
 */
package com.calvitra.visi.everywhere.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/** Locates the rows a question is about by the words they contain. */
public final class VisiTextSearch {

  /** Guidance on what to say when a search finds nothing. */
  public static final String NOTHING_FOUND_NOTE =
      "When nothing comes back, or none of the candidate rows answers the question, say you could" +
      " not find it in this report - for example \"I couldn't find anything about that in this"
      + " report\" - and never say that the report or the document does not contain it: a search"
      + " can miss different wording, it does not try synonyms, and rows can fail to load.";

  /**
   * Words are runs of Unicode letters and digits, so "covid-19" splits into "covid" and "19".
   */
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
  /**
   * All-digit tokens are compared exactly, never by stem.
   */
  private static final Pattern NUMBER = Pattern.compile("\\p{N}+");

  /** Shorter words than this carry no meaning of their own ("of", "a", "is"). */
  private static final int MIN_KEYWORD_LENGTH = 3;

  /** The fewest leading letters two differing stems must share to count as the same word. */
  private static final int MIN_SHARED_PREFIX = 4;

  /** How many letters of the longer stem may lie beyond the prefix two stems share. */
  private static final int PREFIX_SLACK = 2;

  /** Common words too frequent to tell rows apart. */
  private static final Set<String> STOP_WORDS = Set.of(
      "the", "and", "for", "with", "that", "this", "these", "those", "what", "which", "does",
      "about", "from", "into", "are", "was", "were", "has", "have", "its", "how", "who", "when",
      "where", "why", "any", "our", "your", "there", "their");

  private VisiTextSearch() {}

  /**
   * The rows worth showing for a question: every row containing {@code query} as a whole phrase,
   * in the rows' own order, when any does; otherwise the rows sharing enough of its keywords, or
   * failing that any of them, best scoring first. A query without keywords that no row contains
   * as a phrase matches nothing.
   *
   * @param textsOf the texts of a row a question might be about.
   */
  public static <T> List<T> find(
      List<T> rows, String query, Function<T, List<String>> textsOf) {
    // An empty or null query quotes to an empty pattern, which finds a match in every non-null
    // text, so then every row with any non-null text is returned as a phrase hit.
    String phrase = StringUtils.trimToEmpty(query);
    Pattern phrasePattern = phrasePatternOf(phrase);
    // A row whose texts are all null can never be a phrase hit.
    List<T> phraseHits = rows.stream()
        .filter(row -> textsOf.apply(row).stream()
            .anyMatch(text -> text != null && phrasePattern.matcher(text).find()))
        .toList();
    if (!phraseHits.isEmpty()) {
      return phraseHits;
    }

    List<String> keywords = keywordsOf(phrase);
    // A query made only of short words and stop words, with no phrase hit, ends here with nothing.
    if (keywords.isEmpty()) {
      return List.of();
    }
    // Each row keeps its input position so that equal scores can be ordered as the input was.
    List<Candidate<T>> scored = IntStream.range(0, rows.size())
        .mapToObj(position -> new Candidate<>(
            rows.get(position), position, bestScore(keywords, textsOf.apply(rows.get(position)))))
        .toList();

    // Prefer rows sharing enough keywords; when none does, fall back to rows sharing any.
    List<T> enoughKeywords = rowsScoringAtLeast(scored, keywordsNeeded(keywords.size()));
    // Example: five keywords need three; a row matching only two is returned only if no row
    // reaches three.
    return enoughKeywords.isEmpty() ? rowsScoringAtLeast(scored, 1) : enoughKeywords;
  }

  /** Rows meeting the score, highest score first - the rows' own order among the equals. */
  private static <T> List<T> rowsScoringAtLeast(List<Candidate<T>> scored, int needed) {
    // Rows scoring zero never pass, since needed is at least one for any non-empty keyword list.
    return scored.stream()
        .filter(candidate -> candidate.score() >= needed)
        .sorted(Comparator.comparingInt(Candidate<T>::score).reversed()
            .thenComparingInt(Candidate::position))
        .map(Candidate::row)
        .toList();
  }

  private static Pattern phrasePatternOf(String phrase) {
    // A phrase starting or ending in a digit must not match part of a longer number.
    String leadingBoundary = startsWithDigit(phrase) ? "(?<!\\p{N})" : "";
    String trailingBoundary = endsWithDigit(phrase) ? "(?!\\p{N})" : "";
    // Example: the phrase "12" skips "2012" and "123" but matches "item 12"; quoting makes
    // characters such as "." or "(" in the query match literally.
    return Pattern.compile(
        leadingBoundary + Pattern.quote(phrase) + trailingBoundary,
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  private static boolean startsWithDigit(String phrase) {
    return !phrase.isEmpty() && isNumber(phrase.substring(0, 1));
  }

  private static boolean endsWithDigit(String phrase) {
    return !phrase.isEmpty() && isNumber(phrase.substring(phrase.length() - 1));
  }

  /** The distinct words of a query that can discriminate between rows, in order of appearance. */
  static List<String> keywordsOf(String query) {
    Set<String> keywords = new LinkedHashSet<>();
    for (String word : wordsOf(query)) {
      // Numbers are kept at any length, so "5" survives while "of" does not; words arrive
      // lower-cased, which the stop-word check relies on.
      if (isNumber(word) || (word.length() >= MIN_KEYWORD_LENGTH && !STOP_WORDS.contains(word))) {
        keywords.add(word);
      }
    }
    return List.copyOf(keywords);
  }

  /** Half the keywords, rounded up, but at least two wherever there are two. */
  static int keywordsNeeded(int keywordCount) {
    // Examples: 1 keyword needs 1; 2, 3 or 4 need 2; 5 needs 3; 7 needs 4.
    return Math.min(keywordCount, Math.max(2, (keywordCount + 1) / 2));
  }

  /**
   * Whether two words count as the same: numbers must be equal; other words must share a stem, or
   * a long enough common prefix of their stems.
   */
  static boolean sameWord(String keyword, String word) {
    if (isNumber(keyword) || isNumber(word)) {
      return keyword.equals(word);
    }
    String keywordStem = stemOf(keyword);
    String wordStem = stemOf(word);
    if (keywordStem.equals(wordStem)) {
      return true;
    }
    // Example: "report" and "reporter" share 6 letters, the longer has 8, and 6 is at least max(4,
    // 6), so they match; "state" and "statement" share 5 of 9, short of 7, so they do not.
    int longer = Math.max(keywordStem.length(), wordStem.length());
    return StringUtils.getCommonPrefix(keywordStem, wordStem).length()
        >= Math.max(MIN_SHARED_PREFIX, longer - PREFIX_SLACK);
  }

  private static int bestScore(List<String> keywords, List<String> texts) {
    return texts.stream()
        .filter(Objects::nonNull)
        .mapToInt(text -> score(keywords, Set.copyOf(wordsOf(text))))
        .max()
        .orElse(0);
  }

  /** How many of the keywords appear among the words of one text; repeats are one point. */
  private static int score(List<String> keywords, Set<String> words) {
    return (int) keywords.stream()
        .filter(keyword -> words.stream().anyMatch(word -> sameWord(keyword, word)))
        .count();
  }

  private static List<String> wordsOf(String text) {
    // Lower-cased with the root locale, so keywords and row words compare without regard to case.
    Matcher matcher = WORD.matcher(text.toLowerCase(Locale.ROOT));
    List<String> words = new ArrayList<>();
    while (matcher.find()) {
      words.add(matcher.group());
    }
    return words;
  }

  /** A crude stem that drops an "-ing", "-ed" or plural "-s" ending. */
  private static String stemOf(String word) {
    // Example: "pricing" and "priced" both become "pric" and "prices" becomes "price", which then
    // match by shared prefix; "class" keeps its double s.
    if (word.length() > 5 && word.endsWith("ing")) {
      return word.substring(0, word.length() - 3);
    }
    if (word.length() > 4 && word.endsWith("ed")) {
      return word.substring(0, word.length() - 2);
    }
    if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
      return word.substring(0, word.length() - 1);
    }
    return word;
  }

  private static boolean isNumber(String word) {
    return NUMBER.matcher(word).matches();
  }

  /**
   * Position is the row's index in the input list and serves only as the tie-breaker.
   */
  private record Candidate<T>(T row, int position, int score) {}
}
