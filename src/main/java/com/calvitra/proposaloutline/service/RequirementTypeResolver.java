/*
 * Turns free-text requirement-type labels into type ids for one workspace. canonicalName is the
 * shared normaliser. resolve canonicalises the label, looks the name up, and inserts it through
 * create when absent. It then walks merge links with followMerges and unarchives a type that was
 * deleted outright. resolveAll canonicalises and de-duplicates a batch before calling resolve once
 * per name, and idFor reads a label back out of that map by canonicalising it the same way, so
 * both sides must keep going through canonicalName.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.RequirementType;
import com.calvitra.proposaloutline.repository.RequirementTypeRepository;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Resolves requirement-type labels to ids within a workspace, creating a type when the name is new and
 * following merges left behind by deleted types.
 */
@Service
@RequiredArgsConstructor
public class RequirementTypeResolver {

    /** The type a blank or explicitly-general label maps to. */
    public static final String GENERAL = "General";

    /** Longest stored name; a longer label is clipped to this. */
    static final int MAX_NAME_LENGTH = 100;

    /**
     * The colours a type may take. A type created here picks one by cycling through the list, so
     * consecutively created types get different colours.
     */
    static final List<String> PALETTE = List.of(
        "#6B7280", "#2563EB", "#16A34A", "#D97706", "#DC2626", "#7C3AED",
        "#0891B2", "#DB2777", "#65A30D", "#EA580C", "#4F46E5", "#0D9488");

    /** Caps how far a merge chain is followed, so a broken or cyclic chain cannot loop forever. */
    private static final int MAX_MERGE_HOPS = 16;

    /**
     * Every lookup, insert and unarchive goes through this repository; the class holds no other
     * state.
     */
    private final RequirementTypeRepository repository;

    /**
     * Maps a name straight to its requirement-type id, creating the type when the name is new. The name
     * is canonicalised first, so a label that differs only in case or spacing lands on the type already
     * in the library rather than adding a near-duplicate next to it.
     *
     * <p>If the name belongs to an archived type that was merged into another, resolution follows the
     * merge. A type deleted without a replacement is unarchived instead, rather than being silently
     * remapped to a substitute.
     *
     * @param workspaceId the workspace to resolve within
     * @param name        the requirement's type label, as given by the caller
     * @return the id to file the requirement under
     */
    public int resolve(int workspaceId, String name) {
        return resolve(workspaceId, name, null);
    }

    /**
     * As {@link #resolve(int, String)}, but a type created here is stamped with {@code createdBy}.
     */
    public int resolve(int workspaceId, String name, String createdBy) {
        // Canonicalising again here is harmless for names already canonical, because canonicalName
        // returns its own output unchanged: "Error Type" is not all lower case, so it is not
        // re-cased, and it is already within the length limit.
        String canonical = canonicalName(name);

        // Find the type whose name this is, or create it here, coloured from the palette. Two callers
        // racing on the same new name both settle on the row that was inserted.
        RequirementType resolved = repository.findByName(workspaceId, canonical)
            .orElseGet(() -> create(workspaceId, canonical, createdBy));
        // A type that was never archived, or was archived with no merge target, comes back exactly
        // as found.
        resolved = followMerges(workspaceId, resolved);

        // Boolean.TRUE.equals treats a null archived flag as not archived, so such a row is never
        // unarchived.
        if (Boolean.TRUE.equals(resolved.getArchived()) && resolved.getMergedIntoId() == null) {
            // Deleted, not merged: revive it rather than file the requirement under a substitute the user
            // never chose. Only the id is returned, so the stale archived row is fine to read it from.
            repository.unarchive(workspaceId, resolved.getId());
        }
        return resolved.getId();
    }

    /** The names of the workspace's active requirement types. */
    public List<String> activeTypeNames(int workspaceId) {
        // The names come back in whatever order the repository returns the active rows.
        return repository.findActiveByWorkspace(workspaceId).stream()
            .map(RequirementType::getName)
            .toList();
    }

    /**
     * Resolves a whole set of labels at once: raw labels in, type ids out, keyed case-insensitively by
     * canonical name. Distinct labels that canonicalise to the same name share the result.
     */
    public Map<String, Integer> resolveAll(int workspaceId, Collection<String> rawLabels) {
        // Case-insensitive keys let idFor find an entry even when its own canonicalisation cases a
        // label differently from the stored key: "saas" canonicalises to "Saas", yet it still
        // finds the key "SaaS".
        Map<String, Integer> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The case-insensitive set keeps the first spelling added. With "SaaS" then "saas", the
        // second label's "Saas" counts as equal to "SaaS" and is dropped, so only one resolve call
        // is made for both.
        TreeSet<String> canonicalNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        rawLabels.forEach(label -> canonicalNames.add(canonicalName(label)));
        for (String name : canonicalNames) {
            // Each name costs its own lookup and possibly an insert, and names run in
            // case-insensitive sorted order rather than input order.
            byName.put(name, resolve(workspaceId, name));
        }
        return byName;
    }

    /** The id {@code resolveAll} filed a label's canonical name under, or fails fast if it wasn't fed in. */
    public static Integer idFor(Map<String, Integer> resolved, String rawLabel) {
        // Canonicalising the raw label here is what lets "  general " or an empty label land on
        // the General entry.
        Integer id = resolved.get(canonicalName(rawLabel));
        if (id == null) {
            throw new IllegalStateException("Requirement type not resolved: " + canonicalName(rawLabel));
        }
        return id;
    }

    /**
     * The one rule every entry point shares: blank and "general" (in any case) collapse to the canonical
     * {@code General} type, so they can never litter the library as near-duplicate types. Anything else
     * has its whitespace collapsed and is clipped to {@link #MAX_NAME_LENGTH}.
     *
     * <p>A label with no case of its own ("error") is initial-cased to "Error". A label the user has
     * cased deliberately ("SaaS", "SaaS - MSP") passes through untouched.
     */
    public static String canonicalName(String raw) {
        // normalizeSpace trims the label and collapses runs of internal whitespace to one space.
        // It returns null for null input, which isEmpty then treats as empty, so null also becomes
        // General.
        String name = StringUtils.trim(StringUtils.left(StringUtils.normalizeSpace(raw), MAX_NAME_LENGTH));
        if (StringUtils.isEmpty(name) || GENERAL.equalsIgnoreCase(name)) {
            return GENERAL;
        }
        // Lower-casing uses the ROOT locale. A label with no letters, such as "123", counts as
        // having no case and goes through initcap unchanged.
        boolean hasNoCaseOfItsOwn = name.equals(name.toLowerCase(Locale.ROOT));
        // Clipping and trimming happen before casing, so a 150-character label keeps only its first
        // 100 characters and is cased by what it keeps.
        return hasNoCaseOfItsOwn ? initcap(name) : name;
    }

    /** Capitalises the first letter of each word and lower-cases the rest. */
    private static String initcap(String name) {
        StringBuilder out = new StringBuilder(name.length());
        // Starts true so the first character is always upper-cased.
        boolean startOfWord = true;
        for (char ch : name.toCharArray()) {
            out.append(startOfWord ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
            // Any character that is not a letter or digit starts a new word, so "e-mail form"
            // becomes "E-Mail Form". "2nd" stays "2nd" because a digit does not break the word.
            startOfWord = !Character.isLetterOrDigit(ch);
        }
        return out.toString();
    }

    /** Inserts the type, colouring it from the palette. A racing insert of the same name loses and settles on the winner. */
    private RequirementType create(int workspaceId, String name, String createdBy) {
        // The colour index is the workspace's type count modulo the palette size: with 13 types
        // counted, 13 % 12 = 1 selects the second palette entry.
        String colour = PALETTE.get(repository.countByWorkspace(workspaceId) % PALETTE.size());
        // insertIfAbsent leaves an existing row alone, so reading back by name returns whichever
        // row holds the name, this call's or a concurrent one's.
        repository.insertIfAbsent(workspaceId, name, colour, createdBy);
        return repository.findByName(workspaceId, name)
            .orElseThrow(() -> new IllegalStateException("Requirement type vanished after insert: " + name));
    }

    private RequirementType followMerges(int workspaceId, RequirementType found) {
        RequirementType current = found;
        int hops = 0;
        // hops++ is a post-increment, so at most MAX_MERGE_HOPS lookups run. After that, the type
        // reached so far is returned even if it is still archived and merged.
        while (Boolean.TRUE.equals(current.getArchived())
            && current.getMergedIntoId() != null
            && hops++ < MAX_MERGE_HOPS) {
            // A missing merge target leaves the current type in place rather than failing the lookup.
            current = repository.findById(workspaceId, current.getMergedIntoId()).orElse(current);
        }
        return current;
    }
}
