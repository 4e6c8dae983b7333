/*
 * Merges several term lists into one list with no repeats, comparing terms by their trimmed,
 * lower-cased form and keeping the first spelling seen. The helper holds no state, and callers
 * must pass the lists already in the order they want kept.
 */
package com.calvitra.styleguide.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Pure merge helper for readability ignore terms across multiple ignore lists. The union
 * is de-duplicated but keeps encounter order (list-id order, then in-list order).
 */
public final class ReadabilityIgnoreTerms {

  /**
   * The private constructor prevents instantiation, so the class is used only through its static
   * method.
   */
  private ReadabilityIgnoreTerms() {
  }

  /**
   * De-duplicates terms across the lists (already in list-id order) while preserving
   * encounter order. Null terms are dropped; terms are compared trimmed and
   * case-insensitively, and the first occurrence is kept as written.
   */
  public static List<String> union(List<List<String>> termsInListIdOrder) {
    // seen holds the normalised keys and result the original spellings; Set.add returns false for
    // a repeat, which filters it out. Locale.ROOT keeps case folding the same whatever the default
    // locale. Example: "  Foo" then "foo" keeps "  Foo" untrimmed.
    Set<String> seen = new HashSet<>();
    List<String> result = new ArrayList<>();
    termsInListIdOrder.stream()
        .flatMap(Collection::stream)
        .filter(Objects::nonNull)
        .filter(term -> seen.add(term.trim().toLowerCase(Locale.ROOT)))
        .forEach(result::add);
    // The result is a new mutable ArrayList, and empty input gives an empty list.
    return result;
  }
}
