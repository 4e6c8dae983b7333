/*
 * Normalises a style guide's settings into a read-only snapshot when it is constructed. Enabled
 * checks become an unmodifiable enum set. Each list-reference and resolved-term collection is
 * sorted by list id through ListIdOrder.BY_ID, and null collections become empty. The query
 * methods then read these normalised fields: isEnabled and its three shortcuts test the check set,
 * effectiveReadabilityIgnoreTerms merges the readability terms through
 * ReadabilityIgnoreTerms.union, and effectiveAcronymIgnores turns each acronym term into an
 * AcronymIgnore entry. Because the constructor never leaves a field null, no accessor needs a null
 * check.
 */
package com.calvitra.styleguide.service;

import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.enums.DocumentLanguage;
import com.calvitra.styleguide.enums.ProofingCheck;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import lombok.Builder;

/**
 * Immutable view of a style guide's thresholds, enabled checks, watchword lists, and
 * ignore/exception term lists. All lists are kept in list-id order.
 */
@Builder
public record EffectiveStyleGuide(
    // Base identity
    int styleGuideId,
    String name,
    boolean isDefault,
    boolean isWorkspaceDefaultFallback,
    DocumentLanguage language,
    // Base configuration
    ReadabilityThresholdSettings thresholds,
    Set<ProofingCheck> enabledChecks,
    //Per-list configuration references
    List<ListRef> watchwordLists,
    List<ListRef> readabilityIgnoreLists,
    List<ListRef> hyphenationExceptionLists,
    List<ResolvedTermList> readabilityIgnoreTerms,
    List<ResolvedTermList> hyphenationExceptionTerms,
    List<ListRef> acronymIgnoreLists,
    List<AcronymIgnoreTerm> acronymIgnoreTerms
) {

  /**
   * The compact constructor reassigns its parameters before the fields are set, so every instance
   * holds normalised values whatever the builder passed. A null enabledChecks yields an empty set,
   * and every check then reports disabled.
   */
  public EffectiveStyleGuide {
    // Copying into a fresh EnumSet detaches the record from the caller's set, so later changes to
    // that set are not seen here.
    Set<ProofingCheck> copy = EnumSet.noneOf(ProofingCheck.class);
    if (enabledChecks != null) {
      copy.addAll(enabledChecks);
    }
    enabledChecks = Collections.unmodifiableSet(copy);
    watchwordLists = inListIdOrder(watchwordLists, ListRef::id);
    readabilityIgnoreLists = inListIdOrder(readabilityIgnoreLists, ListRef::id);
    hyphenationExceptionLists = inListIdOrder(hyphenationExceptionLists, ListRef::id);
    // Resolved term lists are sorted on their nested ListRef id; a null element would fail when
    // r.list() is called.
    readabilityIgnoreTerms = inListIdOrder(readabilityIgnoreTerms, r -> r.list().id());
    hyphenationExceptionTerms = inListIdOrder(hyphenationExceptionTerms, r -> r.list().id());
    acronymIgnoreLists = inListIdOrder(acronymIgnoreLists, ListRef::id);
    // Acronym terms are copied but not sorted, so they keep the caller's order; List.copyOf
    // rejects null elements with a NullPointerException.
    acronymIgnoreTerms =
        acronymIgnoreTerms == null ? List.of() : List.copyOf(acronymIgnoreTerms);
  }

  /**
   * Sorts the items by their list id; a null list becomes an empty list.
   */
  private static <T> List<T> inListIdOrder(List<T> items, Function<T, String> id) {
    if (items == null) {
      return List.of();
    }
    // Stream sorting is stable, so items with equal ids keep their input order; toList gives an
    // unmodifiable list.
    return items.stream()
        .sorted(Comparator.comparing(id, ListIdOrder.BY_ID))
        .toList();
  }

  /** List reference: its id and display name. */
  public record ListRef(String id, String name) {}

  /** A term list's identity together with the terms it contributed. */
  public record ResolvedTermList(ListRef list, List<String> terms) {
    public ResolvedTermList {
      // List.copyOf gives an unmodifiable snapshot of the terms, and a null term inside the given
      // list throws here.
      terms = terms == null ? List.of() : List.copyOf(terms);
    }
  }

  /**
   * One acronym-ignore term: the ignore word and whether it is a regex.
   */
  public record AcronymIgnoreTerm(String word, boolean regex) {
    /**
     * A new mutable AcronymIgnore is built on every call, so callers cannot change the record's
     * own terms through it.
     */
    AcronymIgnore toAcronymIgnore() {
      AcronymIgnore ignore = new AcronymIgnore();
      ignore.setIgnoreWord(word);
      ignore.setRegex(regex);
      return ignore;
    }
  }

  /**
   * The union of terms from all readability-ignore lists, de-duplicated but keeping encounter order
   * (list-id order, then in-list order).
   */
  public List<String> effectiveReadabilityIgnoreTerms() {
    // Example: term lists ["Foo", "bar"] then ["foo ", "baz"] give ["Foo", "bar", "baz"], because
    // "foo " matches "Foo" once trimmed and lower-cased.
    return union(readabilityIgnoreTerms);
  }

  public boolean isEnabled(ProofingCheck check) {
    return enabledChecks.contains(check);
  }

  public boolean isReadabilityIgnoreListEnabled() {
    return isEnabled(ProofingCheck.READABILITY_IGNORE_LIST);
  }

  public boolean isHyphenationExceptionListEnabled() {
    return isEnabled(ProofingCheck.HYPHENATION_EXCEPTIONS_LIST);
  }

  public boolean isAcronymIgnoreListEnabled() {
    return isEnabled(ProofingCheck.ACRONYM_IGNORE_LIST);
  }

  /** Acronym-ignore entries built from the acronym-ignore terms. */
  public List<AcronymIgnore> effectiveAcronymIgnores() {
    // Entries come out in acronymIgnoreTerms order, as new objects in a new list on each call.
    return acronymIgnoreTerms.stream().map(AcronymIgnoreTerm::toAcronymIgnore).toList();
  }

  /**
   * Only the term lists are passed on and the ListRef identities are dropped; their order is the
   * list-id order set by the constructor.
   */
  private static List<String> union(List<ResolvedTermList> lists) {
    return ReadabilityIgnoreTerms.union(
        lists.stream().map(ResolvedTermList::terms).toList());
  }
}
