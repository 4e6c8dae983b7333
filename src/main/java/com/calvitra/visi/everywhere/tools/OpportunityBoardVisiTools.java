/*
 * Exposes Spring AI tools that read the workspace's tracked opportunities in four shapes: board
 * counts, flat rows, Kanban cards and Timeline rows. Every tool builds a VisiToolScope from the
 * tool context and loads its data through the turn memo under a key that names the read. The board
 * uses one key; the tracked list is keyed by sort, direction and range; the timeline is keyed by
 * range. The loaded data is narrowed by PipelineSearchTexts with the search, then paged by
 * VisiToolResults, either by row count or by a character budget. Any failure is logged against the
 * workspace id and answered with one fixed message, except for argument errors, which the list,
 * read and timeline tools pass through unchanged.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanColumn;
import com.calvitra.nextgen.dto.KanbanOpportunity;
import com.calvitra.nextgen.factory.OpportunityResponseFactory;
import com.calvitra.nextgen.kanban.service.OpportunityKanbanService;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.nextgen.kanbanstages.service.OpportunityTimelineService;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Everywhere tools over the tracked opportunity board the user is looking at - the Kanban view,
 * its stages, the tracked list and the timeline. The board's shape comes from
 * {@link #describeOpportunityBoard}, flat rows from {@link #listTrackedOpportunities} and
 * {@link #readTrackedOpportunities}, the cards from {@link #readOpportunityColumns} and the
 * Timeline tab from {@link #readOpportunityTimeline}.
 *
 * <p>The workspace id comes from the tool context, never from a tool argument. Each tool answers
 * a failed read with a {@link VisiToolException} carrying a safe message, and reads repeated in
 * the same Visi turn fetch their data once.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OpportunityBoardVisiTools implements VisiEverywhereTool {

    /**
     * Passed to VisiToolResults.rowLimit as the default and the ceiling for
     * listTrackedOpportunities. They apply only to that tool, since the other reads page by
     * character budget instead of by row count.
     */
    static final int DEFAULT_ROW_LIMIT = 25;
    static final int MAX_ROW_LIMIT = 50;

    /**
     * The longest title a listed row carries; a cut title is flagged in {@code titleTruncated}.
     */
    static final int MAX_TEXT_LENGTH = 200;

    /**
     * The character budget of one page of a whole-board read.
     */
    static final int MAX_BOARD_CHARS = 120000;

    /**
     * The size added to each row's text when budgeting a page, for the row's own shape.
     */
    static final int BOARD_ROW_ALLOWANCE = 64;

    /**
     * Shared by describeOpportunityBoard and readOpportunityColumns, so both tools use one board
     * load within a turn. The board read takes no sort or range, so a single fixed key is enough.
     */
    private static final String BOARD_KEY = "board.kanban";

    /**
     * Turn-memo key prefix of a tracked list, followed by its sort, direction and Last Updated range.
     */
    private static final String OPPORTUNITIES_KEY = "board.opportunities.";

    /**
     * The Timeline tab's read is keyed by its Last Updated range too, since each range is a
     * different read.
     */
    private static final String TIMELINE_KEY = "board.timeline";

    /**
     * The one description for the search argument of every tool here. Changing it changes how the
     * model is told to fill search in all four tools at once.
     */
    private static final String SEARCH_PARAM =
            "Keep only the opportunities where any text the open tab shows for them (name, buyer, "
                    + "stage, dates, value, people and the other visible fields) contains this text, "
                    + "ignoring case and matching it literally - the search box above the board. Pass "
                    + "the page state's search exactly as given, spaces included, to read what the "
                    + "open tab shows. Omit it when the page state has no search.";

    /** Dates in rows and cards are written as ISO days. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Used only by readOpportunityTimeline, whose value goes to PipelineSearchTexts.viewerZone.
     */
    private static final String TIME_ZONE_PARAM =
            "The viewer's time zone, such as America/New_York - pass the page state's timeZone. The "
                    + "Timeline tab shows each deadline's day on the viewer's own calendar, so the "
                    + "search matches that day. Omit it when the page state has none.";

    /**
     * Parsed by lastUpdated and shared by the list, read and timeline tools, so the three tools
     * state the filter in the same words.
     */
    private static final String LAST_UPDATED_FROM_PARAM =
            "The first day of the List and Timeline tabs' Last Updated filter, as yyyy-MM-dd - pass "
                    + "the page state's lastUpdatedFrom. Omit it when the filter is off.";

    /**
     * The closing end of the same range; lastUpdated refuses it when it falls before
     * lastUpdatedFrom.
     */
    private static final String LAST_UPDATED_TO_PARAM =
            "The last day of the Last Updated filter, as yyyy-MM-dd - pass the page state's "
                    + "lastUpdatedTo. Omit it when the filter is off.";

    /** Mirrors the screen: the range compares the SAM.gov posted date, so other sources do not show. */
    private static final String LAST_UPDATED_NOTE =
            " The Last Updated filter, as on screen, compares the SAM.gov posted date, so while it"
                    + " is on, opportunities from other sources are not shown at all.";

    /** The failure answer every tool here gives. */
    private static final String COULD_NOT_READ_BOARD =
            "The tracked opportunities board could not be read. Tell the user you cannot see the board right now.";

    /** The empty-field wording the two tracked-opportunity reads share. */
    private static final String OMITTED_FIELDS_NOTE =
            " Fields with nothing in them are left out: a missing proposalStarted is false, while "
                    + "businessAlignmentScore is left out only when the opportunity has none - a "
                    + "score of 0 is a real score.";

    /**
     * Injected through the Lombok constructor; only loadBoard calls it, and only inside the turn
     * memo.
     */
    private final OpportunityKanbanService opportunityKanbanService;
    /**
     * Supplies both the tracked list and the assignee enrichment, in that order, in loadTracked.
     */
    private final OpportunityService opportunityService;
    /**
     * Builds one response per tracked opportunity. loadTracked pairs these with the opportunities
     * by position.
     */
    private final OpportunityResponseFactory opportunityResponseFactory;
    /**
     * Reads the Timeline tab's rows; called only from loadTimeline with the validated range
     * strings.
     */
    private final OpportunityTimelineService opportunityTimelineService;

    /**
     * Shape of the tracked opportunities board: each stage followed by how many opportunities sit
     * in it, with the gate mode and how many opportunities are on the board. These counts are of
     * the cards actually sitting on the board, which can differ from the tracked list's total when
     * a tracked opportunity has no place on the board.
     */
    @VisiScopeParams({})
    @Tool(
            name = "describe_opportunity_board",
            description = "Read the shape of the tracked opportunities board the user is looking at: its "
                    + "stage names in board order, each followed by how many opportunities sit in it, "
                    + "how many stages there are, how many opportunities are on the board, and whether "
                    + "the board enforces stage gates. Start here for anything about how the capture "
                    + "process is laid out or where opportunities are piling up. It counts the cards on "
                    + "the board, which can differ from the tracked list's total when a tracked "
                    + "opportunity has no place on the board. "
                    + "With a search, each stage reads as how many of its opportunities match out of "
                    + "its total, such as \"Qualifying (2 of 12 match)\", and matchingTheSearch counts "
                    + "the matches on the whole board; the column headers on screen show the totals, "
                    + "the cards show the matches.")
    public BoardDescription describeOpportunityBoard(
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            ToolContext toolContext) {
        // Built before the try so that the catch can still log the workspace id.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // A second board tool in the same turn gets this same response back instead of reading
            // the database again.
            KanbanBoardResponse<KanbanOpportunity> board = scope.turnMemo().once(BOARD_KEY, this::loadBoard);
            // A board with no columns list reads as an empty board: zero stages, an empty stage
            // string and zero cards.
            List<KanbanColumn<KanbanOpportunity>> columns = nullSafe(board.columns());
            // A missing gate mode is reported as "unknown" rather than failing. The stage string
            // joins each stage with " > ", for example "Qualifying (12) > Bid (3)". The card total
            // counts every card whatever the search. matchingTheSearch stays null without a
            // search, so NON_NULL leaves it out of the answer.
            return new BoardDescription(board.gateMode() == null ? "unknown" : board.gateMode().name(),
                    columns.size(),
                    columns.stream()
                            .map(column -> stageWithCount(column, search))
                            .reduce((a, b) -> a + " > " + b).orElse(""),
                    columns.stream().mapToInt(column -> nullSafe(column.getItems()).size()).sum(),
                    StringUtils.isEmpty(search) ? null : columns.stream()
                            .mapToInt(column -> matchingCards(column, search).size()).sum());
        } catch (Exception e) {
            // The exception is passed as the final argument, so SLF4J logs its stack trace as well
            // as the message.
            log.warn("Visi Everywhere could not read the opportunity board for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            // The tool's answer never carries the underlying error text; the caught exception is
            // not chained to the new one.
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * One page of the tracked opportunities, in the order the List tab shows, read through the
     * tenant-scoped {@link OpportunityService}. With a search it is the rows the List tab is
     * showing; without one it is the whole workspace.
     */
    @VisiScopeParams({})
    @Tool(
            name = "list_tracked_opportunities",
            description = "List this workspace's tracked opportunities with their stage, source, "
                    + "notice type, buyer, business alignment score, due date, when and by whom they "
                    + "were tracked, whether a proposal has been started, and who is assigned. Use "
                    + "this for questions about a few opportunities - what is due, who owns what, "
                    + "which score highest. Returns at most 50 rows a call. Pass the search, Last "
                    + "Updated range and sort from the page state to read the rows the List tab shows, "
                    + "in its order. STAGE sorts by stage name, not by board order. Sorting by "
                    + "NOTICE_TYPE reads SAM.gov notices only and BUYER reads SAM.gov and eBuy agencies "
                    + "and manual customers, so rows without that value sort last in either direction. "
                    + "An opportunity with more than one proposal appears once per proposal, as it "
                    + "does on screen."
                    + OMITTED_FIELDS_NOTE
                    + LAST_UPDATED_NOTE
                    + " Returns the rows plus how many matched in total and whether the list was cut "
                    + "short. When more rows remain after this page it also returns nextOffset: call "
                    + "again with offset set to it, and the same other arguments, to read the next page.")
    public VisiToolResults<OpportunityRow> listTrackedOpportunities(
            @ToolParam(required = false, description = "Which column to sort on.") TrackedOpportunitySort sortBy,
            @ToolParam(required = false, description = "Sort direction.") SortDirection direction,
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            @ToolParam(required = false, description = LAST_UPDATED_FROM_PARAM) String lastUpdatedFrom,
            @ToolParam(required = false, description = LAST_UPDATED_TO_PARAM) String lastUpdatedTo,
            @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        // Built outside the try, as in the other tools, so the failure log can name the workspace.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // The limit is clamped by rowLimit, and each row's title is cut to MAX_TEXT_LENGTH.
            // This is what separates this tool from readTrackedOpportunities, which reads the same
            // sorted and searched list.
            return VisiToolResults.page(
                    trackedSortedBy(scope, sortBy, direction, search, lastUpdated(lastUpdatedFrom, lastUpdatedTo)),
                    offset,
                    VisiToolResults.rowLimit(limit, DEFAULT_ROW_LIMIT, MAX_ROW_LIMIT),
                    tracked -> toRow(tracked,
                            VisiToolText.abbreviate(titleOf(tracked), MAX_TEXT_LENGTH)));
        } catch (VisiToolException e) {
            // VisiToolException comes from argument checks such as lastUpdated. It is rethrown as
            // it is so that the model sees the message naming the bad argument rather than the
            // generic board failure.
            throw e;
        } catch (Exception e) {
            // Any other failure, including the IllegalStateException that loadTracked wraps around
            // SQL errors, ends here.
            log.warn("Visi Everywhere could not list tracked opportunities for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            // The message is the same fixed wording the other tools give.
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * The same rows as the list, paged by the approximate context they cost instead of a row
     * count, with titles kept whole.
     */
    @VisiScopeParams({})
    @Tool(
            name = "read_tracked_opportunities",
            description = "Read every tracked opportunity in this workspace in one go, with full titles "
                    + "- the same opportunities list_tracked_opportunities pages through, sorted the "
                    + "same way. Use this for the rows of anything built from the whole pipeline, such "
                    + "as a table of every opportunity or a status update covering all of them; use "
                    + "list_tracked_opportunities for a few rows and describe_opportunity_board for "
                    + "counts by stage. Without search it is the whole workspace's list; with the page "
                    + "state's search, Last Updated range and sort it is the rows the List tab shows, "
                    + "in its order. An opportunity with more than one proposal appears once per "
                    + "proposal."
                    + OMITTED_FIELDS_NOTE
                    + " Each call returns as much of the list as fits."
                    + LAST_UPDATED_NOTE
                    + " Returns the rows plus how many matched in total and whether the list was cut "
                    + "short. When more rows remain after this page it also returns nextOffset: call "
                    + "again with offset set to it, and the same other arguments, to read the next page.")
    public VisiToolResults<OpportunityRow> readTrackedOpportunities(
            @ToolParam(required = false, description = "Which column to sort on.") TrackedOpportunitySort sortBy,
            @ToolParam(required = false, description = "Sort direction.") SortDirection direction,
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            @ToolParam(required = false, description = LAST_UPDATED_FROM_PARAM) String lastUpdatedFrom,
            @ToolParam(required = false, description = LAST_UPDATED_TO_PARAM) String lastUpdatedTo,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        // Mirrors listTrackedOpportunities, except that the page size comes from a character
        // budget instead of a row limit.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Each row is charged boardSizeOf against the MAX_BOARD_CHARS page budget. A row's
            // title limit is the page budget minus that row's own metadata, so the cap differs
            // from row to row instead of being a fixed 200.
            return VisiToolResults.pageWithin(
                    trackedSortedBy(scope, sortBy, direction, search, lastUpdated(lastUpdatedFrom, lastUpdatedTo)),
                    offset, MAX_BOARD_CHARS,
                    OpportunityBoardVisiTools::boardSizeOf,
                    tracked -> toRow(tracked,
                            VisiToolText.whole(titleOf(tracked),
                                    VisiTextBudget.remainingAfter(MAX_BOARD_CHARS, boardMetadataOf(tracked)))));
        } catch (VisiToolException e) {
            // Argument errors from lastUpdated keep their own message, as in
            // listTrackedOpportunities.
            throw e;
        } catch (Exception e) {
            // Wrapped SQL failures and any other exception are logged here with the workspace id.
            log.warn("Visi Everywhere could not read tracked opportunities for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            // The answer is the same fixed wording the other tools give.
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * The whole board as the Kanban tab draws it, stage by stage and card by card within each stage
     * (positions count from the top). The card carries what the board itself shows.
     */
    @VisiScopeParams({})
    @Tool(
            name = "read_opportunity_columns",
            description = "Read the Kanban tab the way it is drawn: every card on the tracked "
                    + "opportunities board, stage by stage in board order and, within a stage, in the "
                    + "order the cards sit in the column (positionInStage counts from 1). Use this "
                    + "when the user asks about \"this view\" or what they can see on the Kanban tab. "
                    + "Each card carries the title, buyer, business alignment score, due date, who "
                    + "tracked it and who is assigned. Fields with nothing in them are left out; a "
                    + "score of 0 is a real score. With a search only the matching cards are read, "
                    + "numbered as they sit among the cards left in the column. "
                    + "Each call returns as much of the board as fits. "
                    + "Returns the rows plus how many matched in total and whether the list was cut "
                    + "short. When more rows remain after this page it also returns nextOffset: call "
                    + "again with offset set to it, and the same other arguments, to read the next page.")
    public VisiToolResults<ColumnCard> readOpportunityColumns(
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        // Unlike the three tools above, this tool has no separate catch for VisiToolException, so
        // every failure is answered with COULD_NOT_READ_BOARD.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Uses the same memo key as describeOpportunityBoard. A count followed by a card read
            // in one turn therefore reads the board once, and both see the same cards.
            List<PlacedCard> cards = placedCards(scope.turnMemo().once(BOARD_KEY, this::loadBoard), search);
            // Cards are charged by cardSizeOf, and each is converted by toColumnCard only for the
            // page being returned.
            return VisiToolResults.pageWithin(cards, offset, MAX_BOARD_CHARS,
                    OpportunityBoardVisiTools::cardSizeOf, OpportunityBoardVisiTools::toColumnCard);
        } catch (Exception e) {
            // Logs the workspace id and the full exception before the fixed failure message is
            // thrown.
            log.warn("Visi Everywhere could not read the opportunity board columns for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * The Timeline tab as it draws: one row per tracked opportunity - current stage, the date its
     * timeline starts, its deadline and its stage history - with the same Last Updated filter the
     * tab applies, in the row order the timeline carries.
     */
    @VisiScopeParams({})
    @Tool(
            name = "read_opportunity_timeline",
            description = "Read the Timeline tab the way it is drawn: one row per tracked opportunity, "
                    + "in the tab's order (by title), with its current stage, the date its timeline "
                    + "starts, its deadline, whether it is closed, and its stage history - each stage "
                    + "it has been in with the dates it entered and left, or \"since\" a date for the "
                    + "stage it is in now. Use this when the user asks about \"this view\" on the "
                    + "Timeline tab or about how long opportunities have spent in each stage. Dates "
                    + "are UTC days. Fields with nothing in them are left out. "
                    + "Each call returns as much of the timeline as fits. "
                    + "Pass the page state's search, timeZone, lastUpdatedFrom and lastUpdatedTo to "
                    + "read what the Timeline tab shows."
                    + LAST_UPDATED_NOTE
                    + " Returns the rows plus how many matched in total and whether the list was cut "
                    + "short. When more rows remain after this page it also returns nextOffset: call "
                    + "again with offset set to it, and the same other arguments, to read the next page.")
    public VisiToolResults<VisiTimelineRows.TimelineRow> readOpportunityTimeline(
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            @ToolParam(required = false, description = TIME_ZONE_PARAM) String timeZone,
            @ToolParam(required = false, description = LAST_UPDATED_FROM_PARAM) String lastUpdatedFrom,
            @ToolParam(required = false, description = LAST_UPDATED_TO_PARAM) String lastUpdatedTo,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        // Taken before the try so the catch can name the workspace.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // The zone decides which calendar day each deadline falls on in a row's search text. A
        // deadline late in the UTC day can therefore match a search for the viewer's next or
        // previous day.
        ZoneId viewerZone = PipelineSearchTexts.viewerZone(timeZone);
        try {
            // The range is validated before the memo is touched, so a bad range never creates or
            // reads a memo entry.
            LastUpdated range = lastUpdated(lastUpdatedFrom, lastUpdatedTo);
            // The memo key carries the range. With the filter off, the key is
            // "board.timeline.lastUpdated.null.null", so a later call with a real range loads
            // afresh. The search is applied after the memo, so different searches reuse one load.
            List<StageTimelineRow> rows = PipelineSearchTexts.filter(
                    scope.turnMemo().once(TIMELINE_KEY + range.key(), () -> loadTimeline(scope.workspaceId(), range)),
                    search, row -> PipelineSearchTexts.timelineRow(row, viewerZone));
            // Each row is sized by VisiTimelineRows.sizeOf for the budget, and converted with the
            // full board budget as its own limit.
            return VisiToolResults.pageWithin(rows, offset, MAX_BOARD_CHARS,
                    VisiTimelineRows::sizeOf, row -> VisiTimelineRows.toRow(row, MAX_BOARD_CHARS));
        } catch (VisiToolException e) {
            // Keeps the range validation message intact for the model.
            throw e;
        } catch (Exception e) {
            // Logs the workspace and the exception, including the IllegalStateException wrapped
            // around a timeline SQL error.
            log.warn("Visi Everywhere could not read the opportunity timeline for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            // Sends back the single fixed failure text.
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /** Every card on the board that matches the search, placed in its column with its position there. */
    private static List<PlacedCard> placedCards(KanbanBoardResponse<KanbanOpportunity> board, String search) {
        // Cards are collected column by column, so the flat list keeps board order for pageWithin
        // to slice by offset.
        List<PlacedCard> cards = new ArrayList<>();
        // A board without columns yields an empty list and therefore an empty page.
        for (KanbanColumn<KanbanOpportunity> column : nullSafe(board.columns())) {
            // Positions are counted among the matching cards only. For example, if the second and
            // fourth of five cards match, they are numbered 1 and 2.
            List<KanbanOpportunity> items = matchingCards(column, search);
            for (int i = 0; i < items.size(); i++) {
                // The stage title is trimmed, and a null title becomes "", so every card carries a
                // non-null stage.
                cards.add(new PlacedCard(StringUtils.trimToEmpty(column.getTitle()), i + 1, items.get(i)));
            }
        }
        // Returns a new mutable list each call; it is not memoized and is built again per call.
        return cards;
    }

    /** The tab's own read, in the row order the tab draws them in. */
    private List<StageTimelineRow> loadTimeline(int workspaceId, LastUpdated range) {
        // Called only inside the timeline memo, so within a turn it runs once per distinct range.
        try {
            // The range ends are the normalized yyyy-MM-dd strings from lastUpdated, or null for
            // an open end.
            StageTimelineResponse timeline = opportunityTimelineService.getTimeline(
                    workspaceId, range.from(), range.to());
            // A null response or a null rows list both read as an empty timeline rather than a
            // failure.
            return timeline == null ? List.of() : nullSafe(timeline.rows());
        } catch (SQLException e) {
            // The checked SQLException becomes unchecked. The tool's catch-all then logs it and
            // answers with the fixed message.
            throw new IllegalStateException("Could not read the opportunity timeline", e);
        }
    }

    /**
     * The Last Updated filter, validated: a range that cannot be asked for is refused by name,
     * never answered as the unfiltered board.
     */
    private static LastUpdated lastUpdated(String from, String to) {
        // Either end may be absent, which gives a one-sided range; both absent means the filter is
        // off.
        LocalDate first = dayOf(from, "lastUpdatedFrom");
        LocalDate last = dayOf(to, "lastUpdatedTo");
        // Equal days pass because isAfter is strict, so a single-day range is accepted.
        if (first != null && last != null && first.isAfter(last)) {
            // Reported as a VisiToolException so the list, read and timeline tools pass this
            // message through instead of the generic failure.
            throw new VisiToolException("lastUpdatedFrom " + first + " is after lastUpdatedTo " + last
                    + ". Pass the Last Updated range from the page state as it is.");
        }
        // The parsed days are written back with LocalDate.toString. Trimmed or otherwise
        // equivalent inputs therefore produce the same strings for the service call and for the
        // memo key.
        return new LastUpdated(first == null ? null : first.toString(), last == null ? null : last.toString());
    }

    /**
     * Null, empty or whitespace-only input means that end of the range is open.
     */
    private static LocalDate dayOf(String value, String name) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // LocalDate.parse uses the strict ISO local date format, so a month or day without its
            // leading zero is refused.
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            // The message quotes the raw input and names the argument, so the model can see which
            // value it passed wrongly.
            throw new VisiToolException(name + " must be a day as yyyy-MM-dd, not '" + value
                    + "'. Pass the Last Updated range from the page state as it is.");
        }
    }

    /**
     * Holds the normalized range ends, either of which may be null; key() turns them into memo key
     * text.
     */
    private record LastUpdated(String from, String to) {

        /**
         * String concatenation renders a null end as "null". The filter-off key
         * ".lastUpdated.null.null" therefore never collides with a key holding a real day.
         */
        String key() {
            return ".lastUpdated." + from + "." + to;
        }
    }

    /** One card as the Kanban tab draws it. */
    public record ColumnCard(String stage, int positionInStage, String title,
                             @JsonInclude(Include.NON_DEFAULT) boolean titleTruncated,
                             @JsonInclude(Include.NON_EMPTY) String buyer,
                             @JsonInclude(Include.NON_NULL) Integer businessAlignmentScore,
                             @JsonInclude(Include.NON_EMPTY) String dueDate,
                             @JsonInclude(Include.NON_EMPTY) String trackedBy,
                             @JsonInclude(Include.NON_EMPTY) String assignees) {
    }

    /**
     * Pairs a card with its trimmed stage title and its 1-based position among the matching cards
     * of that column.
     */
    private record PlacedCard(String stage, int positionInStage, KanbanOpportunity card) {
    }

    /**
     * Builds the row only for cards on the returned page, after pageWithin has chosen them.
     */
    private static ColumnCard toColumnCard(PlacedCard placed) {
        // The Kanban card supplies every field directly, unlike toRow, which reads the
        // source-specific details.
        KanbanOpportunity card = placed.card();
        // The title's limit is the board budget minus this card's stage, agency and people text.
        VisiToolText title = VisiToolText.whole(card.getTitle(),
                VisiTextBudget.remainingAfter(MAX_BOARD_CHARS, cardMetadataOf(placed)));
        // The agency is trimmed, so a blank one becomes "" and NON_EMPTY drops it. The score stays
        // an Integer, so 0 is kept and only null is left out. The due date is reduced to its ISO
        // day.
        return new ColumnCard(placed.stage(), placed.positionInStage(), title.text(), title.truncated(),
                StringUtils.trimToEmpty(card.getAgency()),
                card.getBusinessAlignmentScore(),
                asDate(card.getDueDate()),
                displayName(card.getTrackedBy()),
                assigneeNames(card.getAssignees()));
    }

    /**
     * The budget one board card costs: its title, its metadata and the row allowance.
     */
    private static long cardSizeOf(PlacedCard placed) {
        // For example, if sizeOf gives 100 for the title and 50 for the metadata, the card costs
        // 214 against the page budget.
        return VisiTextBudget.sizeOf(placed.card().getTitle())
                + VisiTextBudget.sizeOf(cardMetadataOf(placed)) + BOARD_ROW_ALLOWANCE;
    }

    /**
     * Counts the stage, agency, tracker and assignee text. The due date and score are not counted
     * here, and neither is the position.
     */
    private static String[] cardMetadataOf(PlacedCard placed) {
        KanbanOpportunity card = placed.card();
        return new String[]{placed.stage(), card.getAgency(), displayName(card.getTrackedBy()),
                assigneeNames(card.getAssignees())};
    }

    /**
     * The board through the tenant-scoped read path, shared by the two tools that read it.
     *
     * @throws IllegalStateException if the database read fails; callers log and answer the safe failure instead
     */
    private KanbanBoardResponse<KanbanOpportunity> loadBoard() {
        // The service call carries no workspace id; the Javadoc above calls this the tenant-scoped
        // read path.
        try {
            return opportunityKanbanService.getKanbanColumnsWithOpportunities();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the opportunity board", e);
        }
    }

    /**
     * Every tracked opportunity with its user-facing response already built, in the order the list
     * is sorted, narrowed by the search. The sorted list is memoized per sort, direction and Last
     * Updated range within a turn, so a search never re-reads the list it screens.
     */
    private List<TrackedOpportunity> trackedSortedBy(VisiToolScope scope, TrackedOpportunitySort sortBy,
            SortDirection direction, String search, LastUpdated range) {
        // With no sortBy given, the list is ordered by tracked date.
        TrackedOpportunitySort sort = sortBy == null ? TrackedOpportunitySort.TRACKED_DATE : sortBy;
        // With no direction given, the order is descending, so together with the default sort the
        // most recently tracked come first.
        SortDirection order = direction == null ? SortDirection.DESC : direction;
        // The key is, for example, "board.opportunities.TRACKED_DATE.DESC.lastUpdated.null.null".
        // A different sort, direction or range loads again, while the search does not change the
        // key.
        List<TrackedOpportunity> sorted = scope.turnMemo().once(
                OPPORTUNITIES_KEY + sort.name() + "." + order.name() + range.key(),
                () -> loadTracked(scope.workspaceId(), sort, order, range));
        // The search is applied to the memoized list on every call, and each row's text comes from
        // its built response.
        return PipelineSearchTexts.filter(sorted, search,
                tracked -> PipelineSearchTexts.trackedOpportunity(tracked.response()));
    }

    /**
     * Runs once per memo key within a turn and produces the list that both tracked-opportunity
     * tools page through.
     */
    private List<TrackedOpportunity> loadTracked(int workspaceId, TrackedOpportunitySort sort,
            SortDirection order, LastUpdated range) {
        // The sort column comes from the enum, and the direction is passed as its constant name,
        // ASC or DESC.
        List<OpportunityFullDTO> opportunities = opportunityService.findAllTrackedForWorkspace(workspaceId,
                new TrackedEntitiesRequest(sort.getSortColumn(), order.name(), range.from(), range.to()));
        // Copied into an indexable list so that responses.get(i) can be paired with
        // opportunities.get(i) below.
        List<BaseOpportunityResponse> responses = new ArrayList<>(
                opportunityResponseFactory.createResponsesWithScores(opportunities, workspaceId));
        try {
            // Fills in assignees on the responses before any row reads getAssignees; a failure
            // here fails the whole read.
            opportunityService.enrichWithAssignees(responses);
        } catch (SQLException e) {
            // Turned into an unchecked exception so the tool answers with its fixed failure
            // message.
            throw new IllegalStateException("Could not read who is assigned to the opportunities", e);
        }
        // Pairs by index. This requires the factory to return exactly one response per
        // opportunity, in the same order.
        return IntStream.range(0, opportunities.size())
                .mapToObj(i -> new TrackedOpportunity(opportunities.get(i), responses.get(i)))
                .toList();
    }

    /** One tracked opportunity together with its built response. */
    private record TrackedOpportunity(OpportunityFullDTO opportunity, BaseOpportunityResponse response) {
    }

    /** One tracked opportunity as a flat row; titleTruncated marks a cut title. */
    public record OpportunityRow(String title,
                                 @JsonInclude(Include.NON_DEFAULT) boolean titleTruncated,
                                 String stage,
                                 @JsonInclude(Include.NON_EMPTY) String source,
                                 @JsonInclude(Include.NON_EMPTY) String noticeType,
                                 @JsonInclude(Include.NON_EMPTY) String buyer,
                                 @JsonInclude(Include.NON_NULL) Integer businessAlignmentScore,
                                 @JsonInclude(Include.NON_EMPTY) String dueDate,
                                 @JsonInclude(Include.NON_EMPTY) String trackedDate,
                                 @JsonInclude(Include.NON_EMPTY) String trackedBy,
                                 @JsonInclude(Include.NON_DEFAULT) boolean proposalStarted,
                                 @JsonInclude(Include.NON_EMPTY) String assignees) {
    }

    /**
     * Stage and source are trimmed, and absent details give "" for buyer and notice type, so
     * NON_EMPTY drops them.
     */
    private static OpportunityRow toRow(TrackedOpportunity tracked, VisiToolText title) {
        OpportunityDTO opportunity = tracked.opportunity().getOpportunityDTO();
        OpportunityDetailsDTO details = tracked.opportunity().getOpportunityDetailsDTO();
        // A null proposalStarted becomes false, which NON_DEFAULT then leaves out, as the shared
        // note tells the model.
        return new OpportunityRow(title.text(),
                title.truncated(),
                StringUtils.trimToEmpty(opportunity.getStageName()),
                StringUtils.trimToEmpty(opportunity.getOpportunitySource()),
                noticeTypeOf(details),
                buyerOf(details),
                businessAlignmentScoreOf(opportunity),
                asDate(dueDateOf(details)),
                asDate(opportunity.getTrackedDate()),
                displayName(tracked.response().getTrackedBy()),
                Boolean.TRUE.equals(opportunity.getProposalStarted()),
                assigneeNames(tracked.response().getAssignees()));
    }

    /**
     * The raw title, which may be untrimmed or null; it is passed as it is to abbreviate, whole
     * and sizeOf.
     */
    private static String titleOf(TrackedOpportunity tracked) {
        return tracked.opportunity().getOpportunityDTO().getTitle();
    }

    /**
     * The budget one tracked opportunity's full read costs: its whole title, its row metadata
     * ({@link #boardMetadataOf}) and {@link #BOARD_ROW_ALLOWANCE} for the row's own shape.
     */
    private static long boardSizeOf(TrackedOpportunity tracked) {
        // For example, if sizeOf gives 80 for the title and 40 for the metadata, the row costs 184
        // of the 120000-character page.
        return VisiTextBudget.sizeOf(titleOf(tracked)) + VisiTextBudget.sizeOf(boardMetadataOf(tracked))
                + BOARD_ROW_ALLOWANCE;
    }

    /**
     * Counts stage, source, notice type, buyer, tracker and assignees. The stage and source are
     * measured untrimmed, while toRow trims them.
     */
    private static String[] boardMetadataOf(TrackedOpportunity tracked) {
        OpportunityDTO opportunity = tracked.opportunity().getOpportunityDTO();
        OpportunityDetailsDTO details = tracked.opportunity().getOpportunityDetailsDTO();
        return new String[]{opportunity.getStageName(), opportunity.getOpportunitySource(),
                noticeTypeOf(details), buyerOf(details),
                displayName(tracked.response().getTrackedBy()), assigneeNames(tracked.response().getAssignees())};
    }

    /**
     * A null items list filters as empty, and each card's search text comes from
     * PipelineSearchTexts.kanbanOpportunity.
     */
    private static List<KanbanOpportunity> matchingCards(KanbanColumn<KanbanOpportunity> column, String search) {
        return PipelineSearchTexts.filter(nullSafe(column.getItems()), search, PipelineSearchTexts::kanbanOpportunity);
    }

    /**
     * Gives "Qualifying (12)" without a search, and "Qualifying (2 of 12 match)" with one.
     */
    private static String stageWithCount(KanbanColumn<KanbanOpportunity> column, String search) {
        String stage = StringUtils.trimToEmpty(column.getTitle());
        int total = nullSafe(column.getItems()).size();
        return StringUtils.isEmpty(search) ? stage + " (" + total + ")"
                : stage + " (" + matchingCards(column, search).size() + " of " + total + " match)";
    }

    /**
     * A missing score object gives null, so a real total of 0 still reaches the row.
     */
    private static Integer businessAlignmentScoreOf(OpportunityDTO opportunity) {
        return opportunity.getScore() == null ? null : opportunity.getScore().getTotalScore();
    }

    /**
     * Each source keeps its buyer in a different field. A null or unrecognized details object
     * falls through every instanceof check to "".
     */
    private static String buyerOf(OpportunityDetailsDTO details) {
        if (details instanceof OpportunityDetailsSamGovDTO samGov) {
            return StringUtils.trimToEmpty(samGov.getDepartmentAgency());
        }
        if (details instanceof OpportunityDetailsManualDTO manual) {
            return StringUtils.trimToEmpty(manual.getCustomer());
        }
        if (details instanceof OpportunityDetailsOcdsDTO ocds) {
            return StringUtils.trimToEmpty(ocds.getBuyerName());
        }
        if (details instanceof OpportunityDetailsEbuyDTO ebuy) {
            return StringUtils.trimToEmpty(ebuy.getDepartmentAgency());
        }
        return "";
    }

    /**
     * Each source names its deadline differently. Any other source, or null details, has no due
     * date, which asDate turns into "".
     */
    private static LocalDateTime dueDateOf(OpportunityDetailsDTO details) {
        if (details instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getResponseDeadline();
        }
        if (details instanceof OpportunityDetailsManualDTO manual) {
            return manual.getDueDate();
        }
        if (details instanceof OpportunityDetailsOcdsDTO ocds) {
            return ocds.getSubmissionDeadline();
        }
        if (details instanceof OpportunityDetailsEbuyDTO ebuy) {
            return ebuy.getDueDate();
        }
        return null;
    }

    /**
     * Only SAM.gov and OCDS details carry a notice type; every other source gives "".
     */
    private static String noticeTypeOf(OpportunityDetailsDTO details) {
        if (details instanceof OpportunityDetailsSamGovDTO samGov) {
            return StringUtils.trimToEmpty(samGov.getType());
        }
        if (details instanceof OpportunityDetailsOcdsDTO ocds) {
            return StringUtils.trimToEmpty(ocds.getNoticeType());
        }
        return "";
    }

    /**
     * A null collection gives "". Assignees whose name resolves to blank are dropped before the
     * names are joined with ", ".
     */
    private static String assigneeNames(Collection<AssigneeDTO> assignees) {
        return nullSafe(assignees).stream()
                .map(assignee -> displayName(assignee.getFirstName(), assignee.getLastName(), assignee.getUserName()))
                .filter(StringUtils::isNotBlank)
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }

    /**
     * A missing user gives "", which NON_EMPTY leaves out of the row.
     */
    private static String displayName(UserSummary user) {
        return user == null ? "" : displayName(user.firstName(), user.lastName(), user.userName());
    }

    /**
     * The first and last names are trimmed and joined with a space. Only a last name gives just
     * that name, with no leading space.
     */
    private static String displayName(String firstName, String lastName, String userName) {
        String full = StringUtils.trimToEmpty(StringUtils.trimToEmpty(firstName) + " "
                + StringUtils.trimToEmpty(lastName));
        // The user name is used only when both name parts are blank.
        return StringUtils.isBlank(full) ? StringUtils.trimToEmpty(userName) : full;
    }

    /**
     * Keeps only the day; the time of day is dropped.
     */
    private static String asDate(LocalDateTime value) {
        return value == null ? "" : value.format(DATE);
    }

    /** The board's shape: gate mode, stages in order with their card counts, and how many cards it holds. */
    public record BoardDescription(String gateMode,
                                   int stages,
                                   String stagesInOrder,
                                   int opportunitiesOnTheBoard,
                                   @JsonInclude(Include.NON_NULL) Integer matchingTheSearch) {
    }

    /**
     * Null gives an empty list. List.copyOf throws NullPointerException on a null element, which
     * the calling tool's catch-all then answers as a failed read.
     */
    private static <T> List<T> nullSafe(Collection<T> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
