/*
 * Static title rules with two entry points that share one forbidden-character pattern and one
 * blank test. validate rejects a bad user title with an error code, while sanitize quietly repairs
 * a derived name and falls back when nothing usable is left. Every cut goes through cut, which
 * respects surrogate pairs and strips any whitespace the cut exposes, so the result never exceeds
 * MAX_LENGTH.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.nextgen.exception.DocumentTitleErrorCode;
import com.calvitra.nextgen.exception.DocumentTitleValidationException;

import java.util.regex.Pattern;

/**
 * The rules for what counts as a valid document title.
 *
 * <p>There are two different rule sets:
 *
 * <ul>
 *   <li><b>Hard title edits</b> ({@link #validate}) carry an explicit name from a user
 *       and must pass strict validation.
 *   <li><b>Automatic names</b> ({@link #sanitize}) repair a possibly-dirty source base:
 *       forbidden characters are dropped instead of rejected.
 * </ul>
 *
 * <p>The length budget is uniform: every name is capped at {@link #MAX_LENGTH}, hard-edited or
 * derived.
 */
public final class DocumentTitleRules {

  /** The longest title a document may have, for hard-edited and derived names alike. */
  public static final int MAX_LENGTH = 255;

  private static final String BIDI_OVERRIDES_AND_ISOLATES = "\\u202A-\\u202E\\u2066-\\u2069";

  /**
   * Characters not allowed in a title:
   *
   * <ul>
   *   <li>{@code \ / : * ? " < > |} — path separators and Windows-illegal filename characters;
   *   <li>every control character ({@code \p{Cntrl}});
   *   <li>the bidirectional formatting range {@value #BIDI_OVERRIDES_AND_ISOLATES} — override
   *       controls and isolates, which can change how a title is displayed.
   * </ul>
   */
  private static final Pattern FORBIDDEN_CHARACTERS =
      Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}" + BIDI_OVERRIDES_AND_ISOLATES + "]");

  /** A title made only of whitespace, Unicode space separators and zero-width spaces. */
  private static final Pattern INVISIBLE_ONLY =
      Pattern.compile("[\\s\\p{Z}\\u200B]*");

  private DocumentTitleRules() {}

  /**
   * Strictly validates an explicit (hard-edited) title and returns its trimmed form.
   *
   * @throws DocumentTitleValidationException if the title is blank, too long, or contains a {@code
   *     \ / : * ? " < > |}, a control character, or a bidirectional formatting character.
   */
  public static String validate(String title) {
    // The blank test runs on the trimmed input. An empty string, or a mix of spaces and U+200B,
    // is reported as TITLE_EMPTY.
    if (title == null || looksBlank(title.trim())) {
      throw new DocumentTitleValidationException(DocumentTitleErrorCode.TITLE_EMPTY);
    }
    // trim removes only characters up to U+0020, so a leading or trailing tab is removed instead
    // of rejected. A non-breaking space at either end survives trim and counts toward the length.
    String trimmedTitle = title.trim();
    // Length is counted in UTF-16 units, so each character outside the Basic Multilingual Plane
    // uses two of the 255.
    if (trimmedTitle.length() > MAX_LENGTH) {
      throw new DocumentTitleValidationException(DocumentTitleErrorCode.TITLE_TOO_LONG);
    }
    if (FORBIDDEN_CHARACTERS.matcher(trimmedTitle).find()) {
      throw new DocumentTitleValidationException(DocumentTitleErrorCode.TITLE_INVALID_CHARACTERS);
    }
    return trimmedTitle;
  }

  /**
   * Repairs a possibly-dirty base name into a storable title: drops forbidden characters,
   * collapses whitespace, cuts to {@link #MAX_LENGTH}, and falls back to {@code fallback} if
   * nothing usable is left.
   */
  public static String sanitize(String title, String fallback) {
    if (title == null) {
      return fallback;
    }
    // Forbidden characters are dropped before whitespace is collapsed, and tabs and newlines are
    // control characters. So "a\tb" becomes "ab", while "a   b" becomes "a b".
    String sanitized =
        FORBIDDEN_CHARACTERS
            .matcher(title)
            .replaceAll("")
            .replaceAll("\\s+", " ")
            .trim();
    // Blankness is tested after removal, so a base made only of forbidden characters, such as
    // "???", returns the fallback.
    return looksBlank(sanitized) ? fallback : cut(sanitized, MAX_LENGTH);
  }

  /**
   * True when a name holds nothing visible once whitespace ({@code \s} and Unicode spaces) and a
   * zero-width space are set aside. U+200B is a format character rather than a space separator,
   * so the Unicode whitespace classes alone do not cover it.
   */
  private static boolean looksBlank(String title) {
    return INVISIBLE_ONLY.matcher(title).matches();
  }

  /**
   * Appends {@code suffix} to a base name, trimming the base as needed to stay within
   * {@link #MAX_LENGTH}.
   */
  public static String appendSuffix(String title, String suffix) {
    // With a 4-character suffix the base is cut to 251, trailing whitespace is stripped, and the
    // result is at most 255 characters.
    String base = cut(title, MAX_LENGTH - suffix.length());
    return base + suffix;
  }

  /**
   * Cuts {@code title} to {@code maxLength}, never splitting a surrogate pair, so no lone
   * surrogate is left at the end.
   */
  public static String truncate(String title, int maxLength) {
    if (title.length() <= maxLength) {
      return title;
    }
    int end = maxLength;
    // For example, with maxLength 255, if index 254 holds a high surrogate then end drops to 254
    // and the whole pair is left out.
    if (Character.isHighSurrogate(title.charAt(end - 1))) {
      end--;
    }
    return title.substring(0, end);
  }

  /** Truncates to the cap and removes the whitespace a cut can expose. */
  private static String cut(String title, int maxLength) {
    // stripTrailing can make the result shorter than maxLength when the cut lands just after
    // whitespace.
    return DocumentTitleRules.truncate(title, maxLength).stripTrailing();
  }
}
