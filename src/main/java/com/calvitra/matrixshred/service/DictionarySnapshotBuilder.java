/*
 * Walks a dictionary's groups in order and turns them into snapshot categories, a de-duplicated
 * term list and one placement per distinct term in each category. A LinkedHashMap keyed by each
 * term's identity string both removes duplicates and keeps first-seen order. As a result, a term's
 * index in the list equals its position, and placements can refer to it by that position.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.enums.DictionaryTermType;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.service.dictionary.model.DictionaryGroup;
import com.calvitra.service.dictionary.model.DictionaryTerm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Component;

/**
 * Flattens a dictionary into the snapshot a Matrix Shred run owns from creation onward.
 *
 * <p>Terms are de-duplicated across categories by identity (type + case + name), so a term placed in several groups
 * is stored once and placed many times.
 */
@Component
public class DictionarySnapshotBuilder {

    public DictionarySnapshot build(Dictionary dictionary) {
        List<DictionarySnapshot.Category> categories = new ArrayList<>();
        Map<String, DictionarySnapshot.Term> termsByIdentity = new LinkedHashMap<>();
        List<DictionarySnapshot.Placement> placements = new ArrayList<>();

        for (DictionaryGroup group : groupsOf(dictionary)) {
            // Category positions run 0, 1, 2 in group order, because the position is the list size
            // before the category is added.
            int categoryPosition = categories.size();
            categories.add(new DictionarySnapshot.Category(categoryPosition, group.getName(), group.getColour()));

            Set<String> placedInCategory = new HashSet<>();
            for (DictionaryTerm term : CollectionUtils.emptyIfNull(group.getDictionaryTerms())) {
                String identity = identityOf(term);
                // The map size is read before the new entry is stored, so the first distinct term
                // gets position 0. A term seen again, in any category, reuses the earlier snapshot
                // term, including that first occurrence's name and colour.
                DictionarySnapshot.Term snapshotTerm = termsByIdentity.computeIfAbsent(
                        identity, key -> toSnapshotTerm(termsByIdentity.size(), key, term));

                // placement order = encounter order within the category, counting only distinct terms
                if (placedInCategory.add(identity)) {
                    // The position within the category is the set's size after adding, minus one.
                    // A repeat of the same identity within one category adds no placement, so that
                    // repeat's colour is not recorded.
                    placements.add(new DictionarySnapshot.Placement(
                            categoryPosition, snapshotTerm.position(), placedInCategory.size() - 1, term.getColour()));
                }
            }
        }

        return new DictionarySnapshot(dictionary.getName(), categories, new ArrayList<>(termsByIdentity.values()),
                placements);
    }

    private static List<DictionaryGroup> groupsOf(Dictionary dictionary) {
        DictionaryContent content = dictionary.getDictionaryContent();
        // A dictionary without content yields no categories, terms or placements.
        return content == null ? List.of() : ListUtils.emptyIfNull(content.getDictionaryGroups());
    }

    private static DictionarySnapshot.Term toSnapshotTerm(int position, String identity, DictionaryTerm term) {
        // This is a name-based UUID of the identity, so the same type, case flag and name always
        // map to the same id.
        String termUuid = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
        return new DictionarySnapshot.Term(position, termUuid, term.getName(), termTypeOf(term).toString(),
                term.isCaseSensitive(), term.getColour());
    }

    /**
     * Two terms are "the same term" only if type, case sensitivity and name all agree; names of case-insensitive
     * terms are compared in lower case.
     */
    private static String identityOf(DictionaryTerm term) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale. For example,
        // case-insensitive terms named Risk and RISK get the same identity, ending in |false|risk.
        String name = term.isCaseSensitive() ? term.getName() : term.getName().toLowerCase(Locale.ROOT);
        return termTypeOf(term) + "|" + term.isCaseSensitive() + "|" + name;
    }

    /** A null term type is treated as a string. */
    private static DictionaryTermType termTypeOf(DictionaryTerm term) {
        return Objects.requireNonNullElse(term.getDictionaryTermType(), DictionaryTermType.STRING);
    }
}
