/*
 * Loads the term lists a style guide can use, in four kinds, and turns each database row into a
 * StyleGuideListTerms with its terms. Each kind has its own select helper that picks the same six
 * columns. The public finders add joins and filters to that select and pass each row to a matching
 * mapper. Watchword rows carry a JSON document of categories that is parsed into nested terms.
 * Acronym rows carry an array of JSON objects, and the other two kinds carry plain string arrays.
 * Terms in those three flat kinds get their position as id, so ids shift when terms are reordered
 * or removed.
 */
package com.calvitra.styleguide.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.exception.JsonBuilderException;
import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.StyleGuideListTerms;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.watchwords.enums.LanguageEnum;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record6;
import org.jooq.SelectJoinStep;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Reads the list entities attached to a style guide — watchword, readability-ignore,
 * hyphenation-exception, acronym-ignore — together with their terms.
 */
@Repository
@RequiredArgsConstructor
public class StyleGuideListTermsRepository {

    /**
     * JSON field name read as the id of both watchword categories and the watchword terms nested
     * inside them.
     */
    private static final String ID = "id";

    /**
     * The type argument is the type of the list id: watchword lists key on a UUID, the other three
     * kinds on an integer id.
     */
    private static final StyleGuideListLinkTable<UUID> WATCHWORD_LINK = StyleGuideListLinkTable.WATCHWORD;
    private static final StyleGuideListLinkTable<Integer> READABILITY_IGNORE_LINK = StyleGuideListLinkTable.READABILITY_IGNORE;
    private static final StyleGuideListLinkTable<Integer> HYPHENATION_LINK = StyleGuideListLinkTable.HYPHENATION_EXCEPTION;
    private static final StyleGuideListLinkTable<Integer> ACRONYM_IGNORE_LINK = StyleGuideListLinkTable.ACRONYM_IGNORE;

    private final DSLContext dslContext;
    /**
     * Used only by readTree, to parse the JSONB payloads of watchword and acronym rows.
     */
    private final ObjectMapper objectMapper;

    /**
     * Returns the lists of the given kind that are linked to a style guide, sorted
     * case-insensitively by name. Each branch joins the list table to its link table and then to
     * STYLE_GUIDE. That join also requires the list's workspace to equal the guide's workspace, so
     * a link to a list in another workspace yields no row. An unknown guide id gives an empty
     * result.
     */
    public List<StyleGuideListTerms> findListTerms(final int styleGuideId, final StyleGuideListType type) {
        return switch (type) {
            case WATCHWORD -> selectWatchwordLists()
                    .join(WATCHWORD_LINK.table()).on(WATCHWORD_LINK.listId().eq(Tables.WATCH_WORD_LISTS.WATCH_WORD_LIST_ID))
                    .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(WATCHWORD_LINK.styleGuideId())
                            .and(Tables.WATCH_WORD_LISTS.WORKSPACE_ID.eq(Tables.STYLE_GUIDE.WORKSPACE_ID)))
                    .where(Tables.STYLE_GUIDE.ID.eq(styleGuideId))
                    .orderBy(DSL.lower(Tables.WATCH_WORD_LISTS.NAME))
                    .fetch(this::toWatchwordList);
            case READABILITY_IGNORE -> selectReadabilityIgnoreLists()
                    .join(READABILITY_IGNORE_LINK.table()).on(READABILITY_IGNORE_LINK.listId().eq(Tables.READABILITY_CONFIGURATION.ID))
                    .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(READABILITY_IGNORE_LINK.styleGuideId())
                            .and(Tables.READABILITY_CONFIGURATION.WORKSPACE_ID.eq(Tables.STYLE_GUIDE.WORKSPACE_ID)))
                    .where(Tables.STYLE_GUIDE.ID.eq(styleGuideId))
                    .orderBy(DSL.lower(Tables.READABILITY_CONFIGURATION.NAME))
                    .fetch(this::toReadabilityIgnoreList);
            case HYPHENATION_EXCEPTION -> selectHyphenationExceptionLists()
                    .join(HYPHENATION_LINK.table()).on(HYPHENATION_LINK.listId().eq(Tables.HYPHENATION_EXCEPTION_LIST.ID))
                    .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(HYPHENATION_LINK.styleGuideId())
                            .and(Tables.HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID.eq(Tables.STYLE_GUIDE.WORKSPACE_ID)))
                    .where(Tables.STYLE_GUIDE.ID.eq(styleGuideId))
                    .orderBy(DSL.lower(Tables.HYPHENATION_EXCEPTION_LIST.NAME))
                    .fetch(this::toHyphenationExceptionList);
            case ACRONYM_IGNORE -> selectAcronymIgnoreLists()
                    .join(ACRONYM_IGNORE_LINK.table()).on(ACRONYM_IGNORE_LINK.listId().eq(Tables.ACRONYM_IGNORE.ID))
                    .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(ACRONYM_IGNORE_LINK.styleGuideId())
                            .and(Tables.ACRONYM_IGNORE.WORKSPACE_ID.eq(Tables.STYLE_GUIDE.WORKSPACE_ID)))
                    .where(Tables.STYLE_GUIDE.ID.eq(styleGuideId))
                    .orderBy(DSL.lower(Tables.ACRONYM_IGNORE.NAME))
                    .fetch(this::toAcronymIgnoreList);
        };
    }

    /**
     * Returns only the terms of one list, looked up by the list's own id, with no check of which
     * workspace or guide owns it. An id with no row gives an empty list. WATCHWORD is refused with
     * IllegalArgumentException, since its terms are nested under categories.
     */
    public List<StyleGuideListTerm> findTermListTerms(final StyleGuideListType type, final int listId) {
        var list = switch (type) {
            case WATCHWORD -> throw new IllegalArgumentException("Watchword lists are not term lists");
            case READABILITY_IGNORE -> selectReadabilityIgnoreLists()
                    .where(Tables.READABILITY_CONFIGURATION.ID.eq(listId))
                    .fetchOptional(this::toReadabilityIgnoreList);
            case HYPHENATION_EXCEPTION -> selectHyphenationExceptionLists()
                    .where(Tables.HYPHENATION_EXCEPTION_LIST.ID.eq(listId))
                    .fetchOptional(this::toHyphenationExceptionList);
            case ACRONYM_IGNORE -> selectAcronymIgnoreLists()
                    .where(Tables.ACRONYM_IGNORE.ID.eq(listId))
                    .fetchOptional(this::toAcronymIgnoreList);
        };
        // For a found row, only its terms are kept; the list name and the other metadata are
        // discarded.
        return list.map(StyleGuideListTerms::getTerms).orElse(List.of());
    }

    /**
     * Returns every list of the kind owned by the workspace, whether or not any guide links to it,
     * ordered case-insensitively by name.
     */
    public List<StyleGuideListTerms> findAllListTerms(final int workspaceId, final StyleGuideListType type) {
        return switch (type) {
            case WATCHWORD -> selectWatchwordLists()
                    .where(Tables.WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                    .orderBy(DSL.lower(Tables.WATCH_WORD_LISTS.NAME))
                    .fetch(this::toWatchwordList);
            case READABILITY_IGNORE -> selectReadabilityIgnoreLists()
                    .where(Tables.READABILITY_CONFIGURATION.WORKSPACE_ID.eq(workspaceId))
                    .orderBy(DSL.lower(Tables.READABILITY_CONFIGURATION.NAME))
                    .fetch(this::toReadabilityIgnoreList);
            case HYPHENATION_EXCEPTION -> selectHyphenationExceptionLists()
                    .where(Tables.HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID.eq(workspaceId))
                    .orderBy(DSL.lower(Tables.HYPHENATION_EXCEPTION_LIST.NAME))
                    .fetch(this::toHyphenationExceptionList);
            case ACRONYM_IGNORE -> selectAcronymIgnoreLists()
                    .where(Tables.ACRONYM_IGNORE.WORKSPACE_ID.eq(workspaceId))
                    .orderBy(DSL.lower(Tables.ACRONYM_IGNORE.NAME))
                    .fetch(this::toAcronymIgnoreList);
        };
    }

    /**
     * All four select helpers return an unfiltered FROM step with the columns in the same order:
     * id, name, description, terms, update time and default flag. The mappers rely on that order
     * through value1 to value6. With no where or join added, every row of the table is read.
     */
    private SelectJoinStep<Record6<UUID, String, String, JSONB, OffsetDateTime, Boolean>> selectWatchwordLists() {
        return dslContext.select(Tables.WATCH_WORD_LISTS.WATCH_WORD_LIST_ID,
                        Tables.WATCH_WORD_LISTS.NAME,
                        Tables.WATCH_WORD_LISTS.DESCRIPTION,
                        Tables.WATCH_WORD_LISTS.CATEGORIES,
                        Tables.WATCH_WORD_LISTS.UPDATED_ON,
                        Tables.WATCH_WORD_LISTS.DEFAULT_LIST)
                .from(Tables.WATCH_WORD_LISTS);
    }

    /**
     * The whitelist column holds the readability-ignore terms. Its update time is a LocalDateTime,
     * unlike the OffsetDateTime of watchword lists.
     */
    private SelectJoinStep<Record6<Integer, String, String, String[], LocalDateTime, Boolean>> selectReadabilityIgnoreLists() {
        return dslContext.select(Tables.READABILITY_CONFIGURATION.ID,
                        Tables.READABILITY_CONFIGURATION.NAME,
                        Tables.READABILITY_CONFIGURATION.DESCRIPTION,
                        Tables.READABILITY_CONFIGURATION.WHITELIST,
                        Tables.READABILITY_CONFIGURATION.LAST_UPDATED,
                        Tables.READABILITY_CONFIGURATION.IS_DEFAULT)
                .from(Tables.READABILITY_CONFIGURATION);
    }

    private SelectJoinStep<Record6<Integer, String, String, String[], LocalDateTime, Boolean>> selectHyphenationExceptionLists() {
        return dslContext.select(Tables.HYPHENATION_EXCEPTION_LIST.ID,
                        Tables.HYPHENATION_EXCEPTION_LIST.NAME,
                        Tables.HYPHENATION_EXCEPTION_LIST.DESCRIPTION,
                        Tables.HYPHENATION_EXCEPTION_LIST.TERMS,
                        Tables.HYPHENATION_EXCEPTION_LIST.LAST_UPDATED,
                        Tables.HYPHENATION_EXCEPTION_LIST.IS_DEFAULT)
                .from(Tables.HYPHENATION_EXCEPTION_LIST);
    }

    /**
     * The ignore list is an array of JSONB values, one object per entry; toIgnoreTerms parses each
     * one separately.
     */
    private SelectJoinStep<Record6<Integer, String, String, JSONB[], LocalDateTime, Boolean>> selectAcronymIgnoreLists() {
        return dslContext.select(Tables.ACRONYM_IGNORE.ID,
                        Tables.ACRONYM_IGNORE.NAME,
                        Tables.ACRONYM_IGNORE.DESCRIPTION,
                        Tables.ACRONYM_IGNORE.IGNORE_LIST,
                        Tables.ACRONYM_IGNORE.LAST_UPDATED,
                        Tables.ACRONYM_IGNORE.IS_DEFAULT)
                .from(Tables.ACRONYM_IGNORE);
    }

    /**
     * The UUID id is rendered as a string. The terms are the parsed categories, each category
     * becoming a term whose own terms are its watchwords. A null default flag counts as false.
     */
    private StyleGuideListTerms toWatchwordList(final Record6<UUID, String, String, JSONB, OffsetDateTime, Boolean> row) {
        return StyleGuideListTerms.builder()
                .type(StyleGuideListType.WATCHWORD)
                .id(row.value1().toString())
                .name(row.value2())
                .description(row.value3())
                .terms(toCategoryTerms(row.value4()))
                .updatedOn(row.value5())
                .isDefault(Boolean.TRUE.equals(row.value6()))
                .build();
    }

    /**
     * Readability and hyphenation rows have the same shape, so both go through flatList with plain
     * string terms.
     */
    private StyleGuideListTerms toReadabilityIgnoreList(final Record6<Integer, String, String, String[], LocalDateTime, Boolean> row) {
        return flatList(StyleGuideListType.READABILITY_IGNORE, row.value1(), row.value2(), row.value3(),
                toPlainTerms(row.value4()), row.value5(), row.value6());
    }

    private StyleGuideListTerms toHyphenationExceptionList(final Record6<Integer, String, String, String[], LocalDateTime, Boolean> row) {
        return flatList(StyleGuideListType.HYPHENATION_EXCEPTION, row.value1(), row.value2(), row.value3(),
                toPlainTerms(row.value4()), row.value5(), row.value6());
    }

    private StyleGuideListTerms toAcronymIgnoreList(final Record6<Integer, String, String, JSONB[], LocalDateTime, Boolean> row) {
        return flatList(StyleGuideListType.ACRONYM_IGNORE, row.value1(), row.value2(), row.value3(),
                toIgnoreTerms(row.value4()), row.value5(), row.value6());
    }

    /**
     * Numbers the terms by position, so builders for ["a", "b"] become terms with ids "0" and "1".
     * The id argument must not be null, since toString is called on it. A null updatedOn stays
     * null, and a null isDefault becomes false.
     */
    private static StyleGuideListTerms flatList(final StyleGuideListType type, final Integer id, final String name,
                                                final String description,
                                                final List<StyleGuideListTerm.StyleGuideListTermBuilder> builders,
                                                final LocalDateTime updatedOn, final Boolean isDefault) {
        return StyleGuideListTerms.builder()
                .type(type)
                .id(id.toString())
                .name(name)
                .description(description)
                .updatedOn(toOffsetDateTime(updatedOn))
                .isDefault(Boolean.TRUE.equals(isDefault))
                .terms(IntStream.range(0, builders.size())
                        .mapToObj(index -> builders.get(index).id(String.valueOf(index)).build())
                        .toList())
                .build();
    }

    /**
     * The local time is read in the JVM's default zone, so the offset depends on server settings.
     * For example, 10:00 under a UTC+1 zone becomes 10:00+01:00.
     */
    private static OffsetDateTime toOffsetDateTime(final LocalDateTime dateTime) {
        return dateTime == null ? null : dateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /**
     * Expects an array of category objects, each with an id, a name and a terms array. A null
     * column, a non-array root or non-object entries give no categories rather than an error,
     * while malformed JSON raises JsonBuilderException from readTree.
     */
    private List<StyleGuideListTerm> toCategoryTerms(final JSONB json) {
        return objectsIn(readTree(json)).stream()
                .map(category -> StyleGuideListTerm.builder()
                        .id(textOf(category, ID))
                        .term(textOf(category, "name"))
                        .terms(objectsIn(category.get("terms")).stream()
                                .map(StyleGuideListTermsRepository::toWatchwordTerm)
                                .toList())
                        .build())
                .toList();
    }

    /**
     * Missing or non-scalar fields become null, and changeTo is an empty list unless it is an
     * array. caseSensitive defaults to false when absent. A language value that matches no
     * LanguageEnum value gives a null language.
     */
    private static StyleGuideListTerm toWatchwordTerm(final JsonNode term) {
        return StyleGuideListTerm.builder()
                .id(textOf(term, ID))
                .term(textOf(term, "term"))
                .description(textOf(term, "description"))
                .changeTo(textsIn(term.get("changeTo")))
                .caseSensitive(term.path("caseSensitive").asBoolean(false))
                .language(toLanguageName(textOf(term, "language")))
                .build();
    }

    // Maps a stored language value to the name of the matching LanguageEnum constant, with underscores as spaces.
    private static String toLanguageName(final String value) {
        return Arrays.stream(LanguageEnum.values())
                .filter(language -> language.getValue().equals(value))
                .map(language -> language.name().replace('_', ' '))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each array element is parsed on its own. A null element becomes a MissingNode and is
     * dropped, as are non-objects and entries without a scalar ignoreWord. As a result, the
     * positional ids assigned later count only the kept entries: [{"ignoreWord":"A"}, 5,
     * {"ignoreWord":"B"}] gives ids "0" and "1". regex defaults to false.
     */
    private List<StyleGuideListTerm.StyleGuideListTermBuilder> toIgnoreTerms(final JSONB[] values) {
        if (values == null) {
            return List.of();
        }
        return Arrays.stream(values)
                .map(this::readTree)
                .filter(JsonNode::isObject)
                .filter(node -> textOf(node, "ignoreWord") != null)
                .map(node -> StyleGuideListTerm.builder()
                        .term(textOf(node, "ignoreWord"))
                        .regex(node.path("regex").asBoolean(false)))
                .toList();
    }

    /**
     * A null column maps to MissingNode, so callers always get a non-null node. A parse error is
     * rethrown as JsonBuilderException with the parser's message, which aborts the whole fetch.
     */
    private JsonNode readTree(final JSONB json) {
        if (json == null) {
            return MissingNode.getInstance();
        }
        try {
            return objectMapper.readTree(json.data());
        } catch (JsonProcessingException e) {
            throw new JsonBuilderException(e.getMessage());
        }
    }

    /**
     * Keeps only the object elements of an array node. A null, missing or non-array node, such as
     * a category without terms, gives an empty list.
     */
    private static List<JsonNode> objectsIn(final JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        return StreamSupport.stream(node.spliterator(), false).filter(JsonNode::isObject).toList();
    }

    /**
     * Keeps scalar, non-null elements as text, so a changeTo of ["x", null, 3, {}] becomes ["x",
     * "3"].
     */
    private static List<String> textsIn(final JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        return StreamSupport.stream(node.spliterator(), false)
                .filter(JsonNode::isValueNode)
                .filter(value -> !value.isNull())
                .map(JsonNode::asText)
                .toList();
    }

    /**
     * Returns null for an absent field, a JSON null or a container, and the text form of any
     * scalar, so a numeric id 7 reads as "7".
     */
    private static String textOf(final JsonNode node, final String field) {
        JsonNode value = node.get(field);
        return value != null && !value.isNull() && value.isValueNode() ? value.asText() : null;
    }

    /**
     * Returns builders rather than built terms, so flatList can still set the positional ids. A
     * null array gives no terms, but a null element still yields a builder with a null term.
     */
    private static List<StyleGuideListTerm.StyleGuideListTermBuilder> toPlainTerms(final String[] values) {
        return values == null ? List.of() : Arrays.stream(values)
                .map(value -> StyleGuideListTerm.builder().term(value))
                .toList();
    }

}
