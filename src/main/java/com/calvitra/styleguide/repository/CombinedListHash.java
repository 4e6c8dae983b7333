/*
 * Collapses the hashes of a style guide's lists into one order-independent value, hashing with
 * SHA-256 only when there are two or more.
 */
package com.calvitra.styleguide.repository;

import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Derives the combined list hash of a style guide from the hash of each of its lists.
 */
public final class CombinedListHash {

    private CombinedListHash() {
    }

    /**
     * A single list's hash stands alone. With several lists they are sorted before combining, so
     * the order of the lists doesn't change the hash. A missing hash counts as empty.
     */
    public static String of(final List<String> listHashes) {
        if (listHashes.isEmpty()) {
            // A style guide with no lists gets null, not the hash of an empty string.
            return null;
        }
        if (listHashes.size() == 1) {
            // Returned unhashed, so it is null when that one hash is missing.
            return listHashes.get(0);
        }

        // Nulls become empty strings before sorting, so ["b", null] and [null, "b"] both join to
        // "\nb" and give the same SHA-256.
        final List<String> sorted = listHashes.stream()
                                              .map(hash -> Objects.requireNonNullElse(hash, ""))
                                              .sorted()
                                              .toList();
        return DigestUtils.sha256Hex(String.join("\n", sorted));
    }

}
