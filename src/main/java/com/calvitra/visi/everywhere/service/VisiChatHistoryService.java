/*
 * Filters, sorts and exports the current user's own Visi conversations. list fetches summaries for
 * the requested surfaces, keeps those in the chosen area, then applies the text query and the
 * sort. The page carries the in-area count next to the filtered rows, so a search can be shown
 * against the area's total. writeCsv calls list with the same arguments, so the download holds
 * exactly the rows the page shows, in the same order. displayName is shared by the name sort, the
 * text search and the CSV's first column, so all three agree on what a chat is called.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.activitylog.util.ActivityProductAreas;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FormulaSafeCSVWriter;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.everywhere.dto.VisiChatHistoryPage;
import com.calvitra.visi.writer.service.VisiConversationHistoryQueryService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads one of the signed-in user's own Visi conversation lists for the Visi Chat History
 * page, and renders the same rows into the CSV download.
 */
@Service
@RequiredArgsConstructor
public class VisiChatHistoryService {

    /**
     * Used when a chat has neither a non-blank title nor a non-blank first prompt.
     */
    static final String UNTITLED_CHAT = "Untitled Chat";

    /**
     * Area filter value that disables the area filter; it is compared case-insensitively, so "all"
     * works too.
     */
    static final String ALL_AREAS = "ALL";

    /**
     * Text for an archived row; a row that is not archived, including one with a null flag, gets
     * an empty cell.
     */
    private static final String YES = "Yes";

    /** The CSV's column names. */
    private static final String[] CSV_HEADER = {"Name", "Messages", "Area", "Page", "Item", "Last Used", "Archived"};

    /** Writer chats add the name of their document as an extra "Document" column,
     * placed before "Last Used" so the trailing columns line up with the Everywhere layout. */
    private static final String[] CSV_HEADER_WITH_DOCUMENTS = {
            "Name", "Messages", "Area", "Page", "Item", "Document", "Last Used", "Archived"};

    /** The {@code surfaces} set for an Everywhere chat-history list. */
    public static final Set<VisiConversationSurface> EVERYWHERE_ONLY = Set.of(VisiConversationSurface.EVERYWHERE);

    /**
     * Most recently updated first, with chats that have no updatedAt at the end. Equal timestamps
     * fall back to descending id, so the order is stable: two chats updated at the same moment
     * with ids 7 and 9 list 9 first.
     */
    private static final Comparator<VisiConversationSummary> NEWEST_FIRST =
            Comparator.comparing(VisiConversationSummary::updatedAt,
                            Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(VisiConversationSummary::id, Comparator.reverseOrder());

    /**
     * Case-insensitive on the display name, with ascending id as the tie-break, so "alpha" and
     * "Alpha" always come out in the same order.
     */
    private static final Comparator<VisiConversationSummary> BY_NAME =
            Comparator.comparing(VisiChatHistoryService::displayName, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(VisiConversationSummary::id);

    private final VisiConversationHistoryQueryService historyQuery;

    public VisiChatHistoryPage list(String query, String area, String sort, Set<VisiConversationSurface> surfaces) {
        // The surfaces set is passed through unchanged; EVERYWHERE_ONLY restricts the list to
        // Everywhere chats.
        List<VisiConversationSummary> allChats = historyQuery.listOwn(surfaces);
        // The area filter runs on its own first, so the count it yields does not change with the
        // search text.
        List<VisiConversationSummary> inArea = allChats.stream()
                .filter(chat -> isInArea(chat, area)).toList();
        // The query filter then narrows the area's chats, and only the survivors are sorted.
        List<VisiConversationSummary> visible = inArea.stream()
                .filter(chat -> matches(chat, query)).sorted(comparatorFor(sort)).toList();
        return new VisiChatHistoryPage(inArea.size(), visible);
    }

    /** Streams the same rows the Visi Chat History page shows, as a CSV; a Writer surface adds
     * the Document column. */
    public void writeCsv(String query, String area, String sort, Set<VisiConversationSurface> surfaces,
                         OutputStream outputStream) throws IOException {
        // The Document column is added whenever WRITER is among the surfaces, even alongside other
        // surfaces; chats without a placement then get an empty Document cell.
        boolean hasDocuments = surfaces.contains(VisiConversationSurface.WRITER);
        // The writer is flushed but never closed, so the caller keeps ownership of the output
        // stream.
        FormulaSafeCSVWriter writer =
                new FormulaSafeCSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        writer.writeNext(hasDocuments ? CSV_HEADER_WITH_DOCUMENTS : CSV_HEADER);
        for (VisiConversationSummary chat : list(query, area, sort, surfaces).conversations()) {
            writer.writeNext(csvRow(chat, hasDocuments));
        }
        // Without this flush, rows still buffered in the writer could be missing from the stream,
        // because nothing here closes the writer.
        writer.flush();
    }

    /**
     * A chat's visible name — its title, otherwise the first question asked, otherwise
     * "Untitled Chat".
     */
    static String displayName(VisiConversationSummary chat) {
        // trimToNull turns blank values into null, which are then skipped, so a title of "   "
        // falls through to the first prompt. Whichever value wins is returned trimmed.
        return Stream.of(chat.title(), chat.firstPrompt())
                .map(StringUtils::trimToNull).filter(Objects::nonNull).findFirst()
                .orElse(UNTITLED_CHAT);
    }

    /**
     * Cells are built in header order; a null text field becomes an empty string rather than a
     * null cell.
     */
    private static String[] csvRow(VisiConversationSummary chat, boolean hasDocuments) {
        List<String> cells = new ArrayList<>(List.of(displayName(chat),
                String.valueOf(chat.turnCount()),
                StringUtils.defaultString(areaLabel(chat.area())),
                StringUtils.defaultString(chat.module()),
                StringUtils.defaultString(chat.recordName())));
        // The column sits between Item and Last Used; without it the row keeps the
        // 7-column layout above.
        if (hasDocuments) {
            cells.add(StringUtils.defaultString(documentName(chat)));
        }
        cells.add(DisplayDateFormats.formatDateTime(chat.updatedAt(), ""));
        // Boolean.TRUE.equals treats a null archived flag the same as false.
        cells.add(Boolean.TRUE.equals(chat.archived()) ? YES : "");
        return cells.toArray(String[]::new);
    }

    /** The name of the document a chat is placed in, if it has a placement. */
    private static String documentName(VisiConversationSummary chat) {
        // A chat with no placement yields null, which the CSV turns into an empty cell and the
        // search skips.
        return chat.placement() == null ? null : chat.placement().documentName();
    }

    /**
     * A null area gives a null label, which csvRow then writes as an empty Area cell.
     */
    private static String areaLabel(String area) {
        // The identity operator leaves the label unescaped, as the CSV is plain text.
        return area == null ? null : ActivityProductAreas.labelFor(area, UnaryOperator.identity());
    }

    private static boolean isInArea(VisiConversationSummary chat, String area) {
        // A null, blank, or "ALL" (in any case) area keeps every chat. Otherwise the match ignores
        // case, so a chat whose area is null never matches a specific area.
        String value = StringUtils.trimToNull(area);
        return value == null || ALL_AREAS.equalsIgnoreCase(value) || value.equalsIgnoreCase(chat.area());
    }

    private static boolean matches(VisiConversationSummary chat, String query) {
        String normalizedQuery = StringUtils.trimToNull(query);
        if (normalizedQuery == null) {
            return true;
        }
        // Locale.ROOT keeps lower-casing independent of the server's locale. The match is a
        // substring test over the display name, module, record name and document name, with nulls
        // skipped; a query of " Bid " matches a record named "Big BID review".
        String lowered = normalizedQuery.toLowerCase(Locale.ROOT);
        return Stream.of(displayName(chat), chat.module(), chat.recordName(), documentName(chat))
                .filter(Objects::nonNull)
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(lowered));
    }

    /** An unrecognised value falls back to newest-first rather than erroring. */
    private static Comparator<VisiConversationSummary> comparatorFor(String sort) {
        // A null sort becomes "", and values are trimmed and lower-cased first, so " Oldest "
        // selects the oldest case. "oldest" reverses the whole of NEWEST_FIRST, which also moves
        // undated chats to the front and orders ids ascending. "messages" puts the most turns
        // first and breaks ties newest first.
        return switch (StringUtils.defaultString(sort).trim().toLowerCase(Locale.ROOT)) {
            case "oldest" -> NEWEST_FIRST.reversed();
            case "messages" -> Comparator.comparingInt(VisiConversationSummary::turnCount)
                    .reversed().thenComparing(NEWEST_FIRST);
            case "name" -> BY_NAME;
            case "namedesc" -> BY_NAME.reversed();
            default -> NEWEST_FIRST;
        };
    }
}
