/*
 * Converts group refs between their string form (a `g:` prefix with a numeric id, or a `k:` prefix
 * with a client key) and a typed record. It also builds those strings back from ids and keys.
 */
package com.calvitra.nextgen.service.shredding.review;

import java.util.Optional;

/// The typed form of one group ref. A ref names a group by its report-group id (`g:<id>`), or by a
/// clientKey (`k:<clientKey>`) when the group has no id yet. Use [#isReportGroup] to branch rather
/// than re-checking the fields.
public record ShredGroupRef(Integer groupId, String clientKey) {

    private static final String GROUP_PREFIX = "g:";
    /**
     * This is the same `k:` prefix that column refs use, so a client-key ref string alone does not
     * say whether it names a group or a column.
     */
    private static final String CLIENT_KEY_PREFIX = "k:";

    /// Parses a wire ref. Only a strictly well-formed `g:<digits>` or `k:<non-empty>` ref is accepted;
    /// anything else is empty (anchored, so a partially-numeric string never sneaks through).
    public static Optional<ShredGroupRef> parse(String ref) {
        if (ref == null) {
            return Optional.empty();
        }
        if (ref.startsWith(GROUP_PREFIX)) {
            String id = ref.substring(GROUP_PREFIX.length());
            // At most nine digits with an optional minus, so `Integer.parseInt` cannot overflow.
            // `"g:12a"` is empty, and so is a bare `"g:"`.
            return id.matches("-?\\d{1,9}")
                    ? Optional.of(new ShredGroupRef(Integer.parseInt(id), null))
                    : Optional.empty();
        }
        // A bare `k:` fails the length test, so a parsed client key is never empty.
        if (ref.startsWith(CLIENT_KEY_PREFIX) && ref.length() > CLIENT_KEY_PREFIX.length()) {
            return Optional.of(new ShredGroupRef(null, ref.substring(CLIENT_KEY_PREFIX.length())));
        }
        return Optional.empty();
    }

    public static String ofGroup(int groupId) {
        return GROUP_PREFIX + groupId;
    }

    public static String ofClientKey(String clientKey) {
        return CLIENT_KEY_PREFIX + clientKey;
    }

    public boolean isReportGroup() {
        return groupId != null;
    }

    /// This group's key in refs and maps: `g:<id>` for a report group, otherwise `k:<clientKey>`.
    public String key() {
        // For any group ref that `parse` returns, `parse(key())` gives an equal ref back.
        return isReportGroup()
                ? ofGroup(groupId)
                : ofClientKey(clientKey);
    }
}
