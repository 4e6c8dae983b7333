/*
 * Describes, for each list type, the link table joining lists to style guides, its style guide id
 * column and its list id column, with a parser turning a list id's string form into that column's
 * type. Watchword lists are keyed by UUID and the other three by integer, and the generic T keeps
 * the parser and the column in step. of picks the descriptor for a list type, and hasList and
 * parse let callers holding only a string id build conditions without knowing T.
 */
package com.calvitra.styleguide.repository;

import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE_ACRONYM_IGNORE_LIST;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE_HYPHENATION_LIST;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE_READABILITY_IGNORE_LIST;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE_WATCHWORD_LIST;

import com.calvitra.styleguide.enums.StyleGuideListType;

import java.util.UUID;
import java.util.function.Function;

import org.jooq.Condition;
import org.jooq.Table;
import org.jooq.TableField;

/**
 * Locates, for each list type, the link table that attaches lists to a style guide and the column
 * naming them. The id column is of different types, so its parser from the string form rides along.
 */
public record StyleGuideListLinkTable<T>(Table<?> table,
                                         TableField<?, Integer> styleGuideId,
                                         TableField<?, T> listId,
                                         Function<String, T> parser) {

    /**
     * UUID.fromString throws IllegalArgumentException for a string that isn't a UUID.
     */
    public static final StyleGuideListLinkTable<UUID> WATCHWORD =
            new StyleGuideListLinkTable<>(STYLE_GUIDE_WATCHWORD_LIST,
                                          STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID,
                                          STYLE_GUIDE_WATCHWORD_LIST.WATCH_WORD_LIST_ID,
                                          UUID::fromString);

    /**
     * Integer.valueOf throws NumberFormatException for non-numeric text, so an id such as "12a"
     * fails in parsing rather than matching no row.
     */
    public static final StyleGuideListLinkTable<Integer> READABILITY_IGNORE =
            new StyleGuideListLinkTable<>(STYLE_GUIDE_READABILITY_IGNORE_LIST,
                                          STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID,
                                          STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID,
                                          Integer::valueOf);

    public static final StyleGuideListLinkTable<Integer> HYPHENATION_EXCEPTION =
            new StyleGuideListLinkTable<>(STYLE_GUIDE_HYPHENATION_LIST,
                                          STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID,
                                          STYLE_GUIDE_HYPHENATION_LIST.LIST_ID,
                                          Integer::valueOf);

    public static final StyleGuideListLinkTable<Integer> ACRONYM_IGNORE =
            new StyleGuideListLinkTable<>(STYLE_GUIDE_ACRONYM_IGNORE_LIST,
                                          STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID,
                                          STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID,
                                          Integer::valueOf);

    /**
     * Returns a wildcard type because the id type depends on the list type; callers work through
     * hasList and parse with string ids. Every enum value is listed, so a new list type won't
     * compile until it is mapped here.
     */
    public static StyleGuideListLinkTable<?> of(final StyleGuideListType listType) {
        return switch (listType) {
            case WATCHWORD -> WATCHWORD;
            case READABILITY_IGNORE -> READABILITY_IGNORE;
            case HYPHENATION_EXCEPTION -> HYPHENATION_EXCEPTION;
            case ACRONYM_IGNORE -> ACRONYM_IGNORE;
        };
    }

    /**
     * A condition identifying one attached list, from its wire form.
     */
    public Condition hasList(final String id) {
        // The id is parsed before the condition is built, so a malformed id throws here rather
        // than producing a query that finds nothing.
        return listId.eq(parse(id));
    }

    public T parse(final String id) {
        // Exceptions from the parser reach the caller unchanged; a null id throws with either
        // parser.
        return parser.apply(id);
    }

}
