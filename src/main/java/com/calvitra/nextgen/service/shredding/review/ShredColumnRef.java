/*
 * Converts column refs between their string form (a `c:` prefix with a numeric id, or a `k:`
 * prefix with a client key) and a typed record. It also builds those strings back from ids and
 * keys.
 */
package com.calvitra.nextgen.service.shredding.review;

import java.util.Optional;

/// The typed form of one column ref. A ref names a column by its report-column id (`c:<id>`), or by
/// a clientKey (`k:<clientKey>`) when the column has no id yet. Use [#isReportColumn] to branch
/// rather than re-checking the fields.
public record ShredColumnRef(Integer columnId, String clientKey) {

    /**
     * Package-private, unlike the client-key prefix, so other classes in this package can match
     * column refs by prefix.
     */
    static final String COLUMN_PREFIX = "c:";
    private static final String CLIENT_KEY_PREFIX = "k:";

    /// Parses a wire ref. Only a strictly well-formed `c:<digits>` or `k:<non-empty>` ref is accepted;
    /// a column id of more than nine digits is treated as no ref at all rather than coerced
    /// silently to an int.
    public static Optional<ShredColumnRef> parse(String ref) {
        if (ref == null) {
            return Optional.empty();
        }
        if (ref.startsWith(COLUMN_PREFIX)) {
            // Once the `c:` prefix matches, a bad id yields empty; the ref is never retried as a
            // client key.
            return parseColumnId(ref.substring(COLUMN_PREFIX.length()));
        }
        // The length test rejects a bare `k:`, so a parsed client key is never empty.
        if (ref.startsWith(CLIENT_KEY_PREFIX) && ref.length() > CLIENT_KEY_PREFIX.length()) {
            return Optional.of(new ShredColumnRef(null, ref.substring(CLIENT_KEY_PREFIX.length())));
        }
        return Optional.empty();
    }

    public static String ofColumn(int columnId) {
        return COLUMN_PREFIX + columnId;
    }

    public static String ofClientKey(String clientKey) {
        return CLIENT_KEY_PREFIX + clientKey;
    }

    /// The trimmed clientKey with an optional `k:` prefix removed; empty for `null`.
    public static String bareClientKey(String clientKey) {
        if (clientKey == null) {
            return "";
        }
        String trimmed = clientKey.trim();
        // Example: `"  k:abc "` gives `"abc"`; `"k:"` gives `""`.
        return trimmed.startsWith(CLIENT_KEY_PREFIX)
                ? trimmed.substring(CLIENT_KEY_PREFIX.length())
                : trimmed;
    }

    public boolean isReportColumn() {
        return columnId != null;
    }

    /// This column's key in maps: the `c:<id>` string for a report column, otherwise `k:<clientKey>`.
    public String key() {
        return isReportColumn()
                ? ofColumn(columnId)
                : ofClientKey(clientKey);
    }

    private static Optional<ShredColumnRef> parseColumnId(String id) {
        // `matches` tests the whole string, and at most nine digits always fit an int. `"c:-5"`
        // parses, while `"c:1234567890"` and `"c:12a"` are empty.
        if (!id.matches("-?\\d{1,9}")) {
            return Optional.empty();
        }
        return Optional.of(new ShredColumnRef(Integer.parseInt(id), null));
    }
}
