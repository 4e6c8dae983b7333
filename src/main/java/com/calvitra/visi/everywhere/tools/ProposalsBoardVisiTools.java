/*
 * Exposes the proposals board to a chat model as six Spring AI tools, each reading the board in a
 * different shape: the stage layout, counts per stage, paged list rows, a size-budgeted whole
 * list, the Kanban columns card by card, and the stage timeline. Each tool builds a VisiToolScope
 * from the ToolContext and loads its data through the scope's turn memo, under either a fixed key
 * or a key for the chosen sort. It then applies the search through PipelineSearchTexts and hands
 * the rows to VisiToolResults to cap or page them. Loaders turn SQLException into
 * IllegalStateException, and every tool logs the failure and throws VisiToolException with one
 * fixed message. Private helpers map service DTOs to flat records of trimmed strings, ISO day
 * strings and joined assignee names, and measure each row against MAX_BOARD_CHARS.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanColumn;
import com.calvitra.nextgen.dto.KanbanProposal;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.kanban.service.ProposalKanbanService;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.nextgen.kanbanstages.service.ProposalTimelineService;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Kanban proposals-board tools for Visi Everywhere: the board's shape, per-stage
 * counts, a capped list of proposals with the fields a process question
 * needs (stage, customer, due date, who is assigned), and the board, its
 * columns and its timeline as the open tab shows them.
 *
 * @see VisiEverywhereTool
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ProposalsBoardVisiTools implements VisiEverywhereTool {

    /** Default and hard caps for {@code list_proposals} output rows. */
    static final int DEFAULT_ROW_LIMIT = 25;
    static final int MAX_ROW_LIMIT = 50;

    /** Cap on stages echoed by {@code summarize_proposals}. */
    static final int MAX_STAGES = 50;

    /** Title text cap for {@code list_proposals} rows. */
    static final int MAX_TEXT_LENGTH = 200;

    /**
     * Size budget for each call of {@code read_board}, {@code read_board_columns}
     * and {@code read_timeline}.
     */
    static final int MAX_BOARD_CHARS = 120_000;

    /**
     * Prefix for list-view memo keys. proposalsSortedBy appends the sort and direction names, so
     * each sort order gets its own entry. Enum names hold no dots, so a composed key always has
     * two dot-separated parts after the prefix and never equals BOARD_KEY or TIMELINE_KEY.
     */
    private static final String PROPOSALS_KEY = "board.proposals.";
    /**
     * Memo key for the Kanban board, shared by describe_board, summarize_proposals and
     * read_board_columns, so within one turn memo they all read the same board value.
     */
    private static final String BOARD_KEY = "board.proposals.kanban";
    /**
     * Memo key for the unfiltered timeline rows; only read_timeline uses it.
     */
    private static final String TIMELINE_KEY = "board.proposals.timeline";
    /**
     * The only message a failing tool passes back. The cause goes to the log, not to the model.
     */
    private static final String COULD_NOT_READ_BOARD = "The proposals board could not be read. "
            + "Tell the user you cannot see the board right now.";
    /**
     * Description of read_timeline's timeZone parameter; the value it asks for is passed to
     * PipelineSearchTexts.viewerZone.
     */
    private static final String TIME_ZONE_PARAM =
            "The viewer's time zone, such as America/New_York - pass the page state's timeZone. "
                    + "The Timeline tab shows each deadline's day on the viewer's own calendar, so the search "
                    + "matches that day. Omit it when the page state has none.";
    /**
     * One search description shared by every tool that takes a search, so all of them give the
     * model the same matching rule.
     */
    private static final String SEARCH_PARAM =
            "Keep only the proposals where any text the open tab shows for them"
                    + " (name, agency, stage, dates, value, people and the other visible fields) contains this"
                    + " text, ignoring case and matching it literally - the search box above the board."
                    + " Pass the page state's search exactly as given, spaces included, to read what the open"
                    + " tab shows. Omit it when the page state has no search.";

    /** Overhead added to each row's size on top of its text. */
    static final int BOARD_ROW_ALLOWANCE = 48;

    /**
     * ISO_LOCAL_DATE prints only the day part of a LocalDateTime, as yyyy-MM-dd, and drops the
     * time.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Supplies the Kanban columns, the sorted list-view rows and the assignee enrichment for those
     * rows.
     */
    private final ProposalKanbanService proposalKanbanService;
    /**
     * Supplies the stage timeline for a workspace id.
     */
    private final ProposalTimelineService proposalTimelineService;

    /** Shape of the board plus how many cards match the search. */
    @VisiScopeParams({})
    @Tool(name = "describe_board",
            description = "Read the shape of the proposals board the user is looking at: its stage "
                    + "names in board order, how many stages there are, how many proposals sit on the "
                    + "board, and whether the board enforces stage gates. Start here before answering "
                    + "anything about how this team's process is laid out. With a search, "
                    + "matchingTheSearch counts the proposals on the board whose cards match it.")
    public BoardDescription describeBoard(
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            final ToolContext toolContext) {
        // Built before the try, so the catch block can still log the workspace id.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Read through the turn memo under BOARD_KEY, the same entry summarize_proposals and
            // read_board_columns use.
            KanbanBoardResponse<KanbanProposal> board =
                    scope.turnMemo().once(BOARD_KEY, this::loadBoard);
            // A null columns list is read as an empty board, which gives zero stages and zero
            // proposals rather than an error.
            List<KanbanColumn<KanbanProposal>> columns = nullSafe(board.columns());
            // A null gate mode is reported as "unknown". Titles are trimmed, and blank ones are
            // left out of stagesInOrder but still counted in stages: titles "Draft", " " and
            // "Review" give 3 stages and "Draft > Review". The proposal total ignores the search.
            // matchingTheSearch is null, and so left out of the JSON, only for a null or empty
            // search; a search of spaces is not empty and is still applied.
            return new BoardDescription(
                    board.gateMode() == null ? "unknown" : board.gateMode().name(),
                    columns.size(),
                    columns.stream()
                            .map(KanbanColumn::getTitle)
                            .map(StringUtils::trimToEmpty)
                            .filter(StringUtils::isNotBlank)
                            .reduce((a, b) -> a + " > " + b)
                            .orElse(""),
                    columns.stream().mapToInt(c -> nullSafe(c.getItems()).size()).sum(),
                    StringUtils.isEmpty(search) ? null
                            : columns.stream()
                                    .mapToInt(c -> matchingCards(c, search).size())
                                    .sum());
        } catch (Exception e) {
            // Any failure, including the IllegalStateException from loadBoard, is logged with its
            // stack trace and replaced by the fixed message.
            log.warn("Visi Everywhere could not read the proposals board for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /** Per-stage proposal counts for the whole workspace's board. */
    @VisiScopeParams({})
    @Tool(name = "summarize_proposals",
            description = "Count how many proposals sit in each stage of this workspace's proposals "
                    + "board, in board order. Use this for questions about where the work is piling "
                    + "up or how the pipeline is distributed. The board total is the sum of these "
                    + "counts. With a search, matchingTheSearch gives how many of a stage's proposals "
                    + "match it next to the stage's total - say both, such as \"2 of 12 in Writing "
                    + "match your search\": the column headers on screen show the totals, the cards "
                    + "show the matches. Returns the rows plus how many matched in total and whether "
                    + "the list was cut short.")
    public VisiToolResults<StageCount> summarizeProposals(
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            final ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Same BOARD_KEY memo entry as describe_board.
            KanbanBoardResponse<KanbanProposal> board =
                    scope.turnMemo().once(BOARD_KEY, this::loadBoard);
            // One StageCount per column, in board order. Unlike describe_board, blank titles stay
            // as empty stage names, so each count still lines up with its column. proposals is the
            // unfiltered column size and matchingTheSearch the filtered one, null when there is no
            // search. A column of 12 cards with 2 matches gives 12 and 2.
            List<StageCount> byStage = nullSafe(board.columns()).stream()
                    .map(column -> new StageCount(
                            StringUtils.trimToEmpty(column.getTitle()),
                            nullSafe(column.getItems()).size(),
                            StringUtils.isEmpty(search) ? null
                                    : matchingCards(column, search).size()))
                    .toList();
            // The rows are already StageCount, hence the identity mapper. A board with more than
            // MAX_STAGES columns is capped here.
            return VisiToolResults.capped(byStage, MAX_STAGES, Function.identity());
        } catch (Exception e) {
            log.warn("Visi Everywhere could not summarize proposals for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /** Paged proposal rows: at most 50 per call, more behind nextOffset. */
    @VisiScopeParams({})
    @Tool(name = "list_proposals",
            description = "List this workspace's proposals with their stage, customer, agency, "
                    + "business alignment score, dates, document counts and who is assigned. "
                    + "Use this for questions about individual proposals - what is due, who owns "
                    + "what, which are scored highest. Returns at most 50 rows a call. Pass the "
                    + "search and sort from the page state to read the rows the List tab shows, "
                    + "in its order. Returns the rows plus how many matched in total and whether "
                    + "the list was cut short. When more rows remain after this page it also "
                    + "returns nextOffset: call again with offset set to it, and the same other "
                    + "arguments, to read the next page.")
    public VisiToolResults<ProposalRow> listProposals(
            @ToolParam(description = "Which column to sort on.", required = false)
            final ProposalSort sortBy,
            @ToolParam(description = "Sort direction.", required = false)
            final SortDirection direction,
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            @ToolParam(description = "How many rows to return, at most 50.", required = false)
            final Integer limit,
            @ToolParam(description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.",
                    required = false)
            final Integer offset,
            final ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // proposalsSortedBy loads, sorts and filters the rows. page then starts at offset, and
            // rowLimit resolves the page size against the default of 25 and the ceiling of 50,
            // converting rows through toRow.
            return VisiToolResults.page(
                    proposalsSortedBy(scope, sortBy, direction, search),
                    offset,
                    VisiToolResults.rowLimit(limit, DEFAULT_ROW_LIMIT, MAX_ROW_LIMIT),
                    ProposalsBoardVisiTools::toRow);
        } catch (Exception e) {
            log.warn("Visi Everywhere could not list proposals for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * The full proposal set, unbounded by row count, fitted to the
     * {@value #MAX_BOARD_CHARS} budget per call - whatever does not fit comes
     * back behind {@code nextOffset}.
     */
    @VisiScopeParams({})
    @Tool(name = "read_board",
            description = "Read every proposal in this workspace in one go, with full titles - the "
                    + "same proposals list_proposals pages through, sorted the same way. Use this for the "
                    + "rows of anything built from the whole board, such as a table of every "
                    + "proposal or a status update covering all of them; use list_proposals for a "
                    + "few rows and summarize_proposals for counts by stage. Without search it is "
                    + "the whole workspace's list; "
                    + "with the page state's search and sort it is the rows the List tab shows, in "
                    + "its order. Sorting by STAGE follows the board's column order, not the stage names. Fields "
                    + "with nothing in them are left out: a missing documents or shredReports count "
                    + "is zero, while businessAlignmentScore is left out only when the proposal has "
                    + "none - a score of 0 is a real score. Each call returns as much of the board as fits. "
                    + "Returns the rows plus how many matched in total and whether the list was cut short. "
                    + "When more rows remain after this page it also returns nextOffset: call again with "
                    + "offset set to it, and the same other arguments, to read the next page.")
    public VisiToolResults<BoardProposal> readBoard(
            @ToolParam(description = "Which column to sort on.", required = false)
            final ProposalSort sortBy,
            @ToolParam(description = "Sort direction.", required = false)
            final SortDirection direction,
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            @ToolParam(description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.",
                    required = false)
            final Integer offset,
            final ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Reads the same sorted, filtered list as list_proposals for equal arguments.
            // pageWithin gets a character budget and boardSizeOf instead of a row count, so the
            // page length depends on how large the rows are.
            return VisiToolResults.pageWithin(
                    proposalsSortedBy(scope, sortBy, direction, search),
                    offset,
                    MAX_BOARD_CHARS,
                    ProposalsBoardVisiTools::boardSizeOf,
                    ProposalsBoardVisiTools::toBoardProposal);
        } catch (VisiToolException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Visi Everywhere could not read the proposals board for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * The Kanban tab as drawn: the board's columns in order, each column's
     * cards in the order they sit in it, so {@code positionInStage} 3 means
     * the 3rd card down that column on screen.
     */
    @VisiScopeParams({})
    @Tool(name = "read_board_columns",
            description = "Read the Kanban tab the way it is drawn: every card on the proposals "
                    + "board, stage by stage in board order and, within a stage, in the order the "
                    + "cards sit in the column (positionInStage counts from 1). Use this when the "
                    + "user asks about \"this view\" or what they can see on the Kanban tab. Each card "
                    + "carries the title, department or agency, due date, who started it and who is "
                    + "assigned. Fields with nothing in them are left out. With a search only the "
                    + "matching cards are read, numbered as they sit among the cards left in the "
                    + "column. Each call returns as much of the board as fits. Returns the rows plus "
                    + "how many matched in total and whether the list was cut short. When more rows remain "
                    + "after this page it also returns nextOffset: call again with offset set to it, "
                    + "and the same other arguments, to read the next page.")
    public VisiToolResults<ColumnCard> readBoardColumns(
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            @ToolParam(description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.",
                    required = false)
            final Integer offset,
            final ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        try {
            // Positions are numbered over the whole filtered board before paging, so a card keeps
            // the same positionInStage whichever page it lands on.
            List<PlacedCard> cards = placedCards(
                    scope.turnMemo().once(BOARD_KEY, this::loadBoard), search);
            // Paged against MAX_BOARD_CHARS with cardSizeOf measuring each card, in the same way
            // read_board measures rows.
            return VisiToolResults.pageWithin(
                    cards, offset, MAX_BOARD_CHARS, ProposalsBoardVisiTools::cardSizeOf,
                    ProposalsBoardVisiTools::toColumnCard);
        } catch (Exception e) {
            log.warn("Visi Everywhere could not read the proposals board columns for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /** The Timeline tab as drawn, for the whole workspace. */
    @VisiScopeParams({})
    @Tool(name = "read_timeline",
            description = "Read the Timeline tab the way it is drawn: one row per live proposal, in "
                    + "the tab's order (by title), with its current stage, the date its timeline "
                    + "starts, its deadline, whether it is closed, and its stage history - each "
                    + "stage it has been in with the dates it entered and left, or \"since\" a "
                    + "date for the stage it is in now. Use this when the user asks about \"this "
                    + "view\" on the Timeline tab or about how long proposals have spent in each "
                    + "stage. Dates are UTC days. Fields with nothing in them are left out. "
                    + "Each call returns as much of the timeline as fits. Pass the page state's search and "
                    + "timeZone to read what the Timeline tab shows. Returns the rows plus how "
                    + "many matched in total and whether the list was cut short. When more rows "
                    + "remain after this page it also returns nextOffset: call again with offset set "
                    + "to it, and the same other arguments, to read the next page.")
    public VisiToolResults<VisiTimelineRows.TimelineRow> readTimeline(
            @ToolParam(description = SEARCH_PARAM, required = false) final String search,
            @ToolParam(description = TIME_ZONE_PARAM, required = false) final String timeZone,
            @ToolParam(description = "Where this page starts, counting from 0: pass the "
                    + "nextOffset a previous call returned. Omit it for the first page.",
                    required = false)
            final Integer offset,
            final ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Resolved outside the try, so anything viewerZone throws leaves the method unchanged
        // instead of becoming COULD_NOT_READ_BOARD.
        ZoneId viewerZone = PipelineSearchTexts.viewerZone(timeZone);
        try {
            // The memo holds the unfiltered rows, and the search is matched against each row's
            // text as rendered in the viewer's zone. A deadline therefore matches on the day the
            // viewer's own calendar shows.
            List<StageTimelineRow> rows = PipelineSearchTexts
                    .filter(scope.turnMemo().once(TIMELINE_KEY,
                                    () -> loadTimeline(scope.workspaceId())), search,
                            row -> PipelineSearchTexts.timelineRow(row, viewerZone));
            // Each row is measured with VisiTimelineRows.sizeOf and converted with MAX_BOARD_CHARS
            // as its text limit.
            return VisiToolResults.pageWithin(
                    rows, offset, MAX_BOARD_CHARS, VisiTimelineRows::sizeOf,
                    row -> VisiTimelineRows.toRow(row, MAX_BOARD_CHARS));
        } catch (Exception e) {
            log.warn("Visi Everywhere could not read the proposals timeline for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BOARD);
        }
    }

    /**
     * Turns the checked SQLException into an IllegalStateException so the method can be passed as
     * a memo loader. The calling tool's catch block then reports it with the fixed message.
     */
    private KanbanBoardResponse<KanbanProposal> loadBoard() {
        try {
            return proposalKanbanService.getKanbanColumnsWithProposals();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the proposals board", e);
        }
    }

    /**
     * The cards of a column that a search keeps - one rule, shared by
     * {@code describe_board}, {@code summarize_proposals} and
     * {@code read_board_columns}.
     */
    private static List<KanbanProposal> matchingCards(
            final KanbanColumn<KanbanProposal> column, final String search) {
        // A null item list is filtered as empty. PipelineSearchTexts.kanbanProposal supplies the
        // text of each card that the search is matched against.
        return PipelineSearchTexts.filter(
                nullSafe(column.getItems()), search,
                PipelineSearchTexts::kanbanProposal);
    }

    /**
     * Every card on the board, tagged with its stage and its 1-based position
     * within that stage AFTER the search - the numbering the column shows.
     */
    private static List<PlacedCard> placedCards(
            final KanbanBoardResponse<KanbanProposal> board, final String search) {
        List<PlacedCard> cards = new ArrayList<>();
        // Columns are walked in board order, so the result runs stage by stage, the way the tab
        // draws it.
        for (KanbanColumn<KanbanProposal> column : nullSafe(board.columns())) {
            List<KanbanProposal> items = matchingCards(column, search);
            // i + 1 makes positions 1-based and counts only the cards the search kept: if a
            // column's 2nd and 4th cards match, they become positions 1 and 2.
            for (int i = 0; i < items.size(); i++) {
                cards.add(new PlacedCard(
                        StringUtils.trimToEmpty(column.getTitle()), i + 1, items.get(i)));
            }
        }
        return cards;
    }

    /**
     * A null response and null rows both become an empty list, so read_timeline pages over nothing
     * instead of failing.
     */
    private List<StageTimelineRow> loadTimeline(final int workspaceId) {
        try {
            StageTimelineResponse timeline = proposalTimelineService.getTimeline(workspaceId);
            return timeline == null ? List.of() : nullSafe(timeline.rows());
        } catch (SQLException e) {
            // Wrapped in the same way as in loadBoard, so the tool's catch block reports it with
            // the fixed message.
            throw new IllegalStateException("Could not read the proposals timeline", e);
        }
    }

    private static ColumnCard toColumnCard(final PlacedCard placed) {
        KanbanProposal card = placed.card();
        // The title may use whatever MAX_BOARD_CHARS leaves after this card's other fields.
        // truncated records whether it had to be cut to fit.
        VisiToolText title = VisiToolText.whole(card.getTitle(),
                VisiTextBudget.remainingAfter(MAX_BOARD_CHARS, cardMetadataOf(placed)));
        // Missing department, due date, starter or assignees become empty strings, which NON_EMPTY
        // leaves out of the JSON. A false titleTruncated is left out by NON_DEFAULT.
        return new ColumnCard(placed.stage(), placed.positionInStage(),
                title.text(), title.truncated(),
                StringUtils.trimToEmpty(card.getDepartmentAgency()),
                asDate(card.getDueDate()),
                displayName(card.getStartedBy()),
                assigneeNames(card.getAssignees()));
    }

    /** Size one card takes of the budget, title included. */
    private static long cardSizeOf(final PlacedCard placed) {
        // Adds the title size, the metadata sizes and BOARD_ROW_ALLOWANCE: sizes of 30 and 70 give
        // 148. The due date and positionInStage are not measured.
        return VisiTextBudget.sizeOf(placed.card().getTitle())
                + VisiTextBudget.sizeOf(cardMetadataOf(placed))
                + BOARD_ROW_ALLOWANCE;
    }

    /**
     * The same fields toColumnCard subtracts from the title budget, so sizing and truncation agree
     * on what surrounds the title.
     */
    private static String[] cardMetadataOf(final PlacedCard placed) {
        KanbanProposal card = placed.card();
        return new String[]{placed.stage(), card.getDepartmentAgency(),
                displayName(card.getStartedBy()), assigneeNames(card.getAssignees())};
    }

    /** The list view's rows in the requested sort, search already applied. */
    private List<ProposalListItem> proposalsSortedBy(
            final VisiToolScope scope, final ProposalSort sortBy, final SortDirection direction,
            final String search) {
        // With no sort or direction given, the list uses STARTED_DATE in DESC order.
        ProposalSort sort = sortBy == null ? ProposalSort.STARTED_DATE : sortBy;
        SortDirection order = direction == null ? SortDirection.DESC : direction;
        // The memo key carries the sort and the direction, for example
        // "board.proposals.STARTED_DATE.DESC". The search is applied after the memo, so one load
        // per sort order serves every search.
        return PipelineSearchTexts.filter(
                scope.turnMemo().once(PROPOSALS_KEY + sort.name() + "." + order.name(),
                        () -> loadProposals(sort, order)),
                search,
                PipelineSearchTexts::proposalListItem);
    }

    private List<ProposalListItem> loadProposals(
            final ProposalSort sort, final SortDirection order) {
        // The service does the sorting, given the sort's column through getSortColumn and the
        // direction's enum name. Nothing is re-sorted here.
        List<ProposalListItem> proposals = proposalKanbanService.getProposalsForListView(
                sort.getSortColumn(), order.name());
        try {
            // The same list is returned after this call, so assignee names come from whatever
            // enrichWithAssignees sets on these items. Only this call throws SQLException here.
            proposalKanbanService.enrichWithAssignees(proposals);
            return proposals;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read who is assigned to the proposals", e);
        }
    }

    private static ProposalRow toRow(final ProposalListItem item) {
        // Titles longer than MAX_TEXT_LENGTH are abbreviated to 200, and titleTruncated tells the
        // model the title was cut.
        VisiToolText title = VisiToolText.abbreviate(item.getTitle(), MAX_TEXT_LENGTH);
        // Null document and shred-report counts become 0, while a null score stays null, so a
        // score of 0 is kept apart from having no score.
        return new ProposalRow(
                title.text(),
                title.truncated(),
                StringUtils.trimToEmpty(item.getStageName()),
                StringUtils.trimToEmpty(item.getCustomer()),
                StringUtils.trimToEmpty(item.getDepartmentAgency()),
                item.getBusinessAlignmentScore(),
                displayName(item.getStartedBy()),
                asDate(item.getStartedDate()),
                asDate(item.getDueDate()),
                item.getDocumentCount() == null ? 0 : item.getDocumentCount().intValue(),
                item.getShreddingReportCount() == null ? 0 : item.getShreddingReportCount().intValue(),
                assigneeNames(item.getAssignees()));
    }

    private static BoardProposal toBoardProposal(final ProposalListItem item) {
        // Unlike toRow, the title is not capped at 200 but at whatever MAX_BOARD_CHARS leaves
        // after the row's other fields.
        VisiToolText title = VisiToolText.whole(item.getTitle(),
                VisiTextBudget.remainingAfter(MAX_BOARD_CHARS, boardMetadataOf(item)));
        // Holds the same values as ProposalRow. BoardProposal's JSON annotations then drop empty
        // strings, zero counts and a false titleTruncated, which is why a missing count reads as
        // zero.
        return new BoardProposal(
                title.text(),
                title.truncated(),
                StringUtils.trimToEmpty(item.getStageName()),
                StringUtils.trimToEmpty(item.getCustomer()),
                StringUtils.trimToEmpty(item.getDepartmentAgency()),
                item.getBusinessAlignmentScore(),
                displayName(item.getStartedBy()),
                asDate(item.getStartedDate()),
                asDate(item.getDueDate()),
                item.getDocumentCount() == null ? 0 : item.getDocumentCount().intValue(),
                item.getShreddingReportCount() == null ? 0 : item.getShreddingReportCount().intValue(),
                assigneeNames(item.getAssignees()));
    }

    /** Size one row takes of the budget, title included. */
    private static long boardSizeOf(final ProposalListItem item) {
        // Mirrors cardSizeOf: the title, the metadata and the allowance of 48. The dates, the
        // score and the counts are not measured.
        return VisiTextBudget.sizeOf(item.getTitle())
                + VisiTextBudget.sizeOf(boardMetadataOf(item))
                + BOARD_ROW_ALLOWANCE;
    }

    /**
     * Raw values, untrimmed, matching exactly what toBoardProposal subtracts from the title
     * budget.
     */
    private static String[] boardMetadataOf(final ProposalListItem item) {
        return new String[]{item.getStageName(), item.getCustomer(),
                item.getDepartmentAgency(), displayName(item.getStartedBy()),
                assigneeNames(item.getAssignees())};
    }

    /**
     * Joins the non-blank display names with ", ", and a null or empty collection gives "". An
     * assignee with no names and no user name is dropped rather than leaving an empty slot between
     * commas.
     */
    private static String assigneeNames(final Collection<AssigneeDTO> assignees) {
        return nullSafe(assignees).stream()
                .map(ProposalsBoardVisiTools::displayName)
                .filter(StringUtils::isNotBlank)
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }

    /**
     * Passes the assignee's first, last and user names to the shared naming rule.
     */
    private static String displayName(final AssigneeDTO assignee) {
        return displayName(assignee.getFirstName(), assignee.getLastName(), assignee.getUserName());
    }

    /**
     * A missing user, such as a proposal with no starter, gives "".
     */
    private static String displayName(final UserSummary user) {
        return user == null ? ""
                : displayName(user.firstName(), user.lastName(), user.userName());
    }

    private static String displayName(
            final String firstName, final String lastName, final String userName) {
        // Trims each part, then trims the joined result again, so a missing first or last name
        // leaves no stray space: null and " Doe " give "Doe".
        String full = StringUtils.trimToEmpty(
                StringUtils.trimToEmpty(firstName) + " " + StringUtils.trimToEmpty(lastName));
        // Falls back to the trimmed user name only when both name parts are blank.
        return StringUtils.isBlank(full) ? StringUtils.trimToEmpty(userName) : full;
    }

    private static String asDate(final LocalDateTime dateTime) {
        // Null becomes "", which the NON_EMPTY fields on the JSON records then leave out.
        return dateTime == null ? "" : dateTime.format(DATE);
    }

    private static <T> List<T> nullSafe(final Collection<T> items) {
        // List.copyOf makes an unmodifiable copy and rejects null elements. A null card or
        // assignee therefore throws, and the calling tool reports its fixed message.
        return items == null ? List.of() : List.copyOf(items);
    }

    /** Board shape plus how many cards match the search. */
    public record BoardDescription(String gateMode,
                                   int stages,
                                   String stagesInOrder,
                                   int proposalsOnTheBoard,
                                   @JsonInclude(JsonInclude.Include.NON_NULL)
                                   Integer matchingTheSearch) {
    }

    /** Proposals in one stage; the counts sum to the board total. */
    public record StageCount(String stage,
                             int proposals,
                             @JsonInclude(JsonInclude.Include.NON_NULL)
                             Integer matchingTheSearch) {
    }

    /** A proposal's board-relevant fields, titles capped. */
    public record ProposalRow(String title,
                              boolean titleTruncated,
                              String stage,
                              String customer,
                              String departmentAgency,
                              Integer businessAlignmentScore,
                              String startedBy,
                              String startedDate,
                              String dueDate,
                              int documents,
                              int shredReports,
                              String assignees) {
    }

    /** A card with its stage and its 1-based position within that stage. */
    private record PlacedCard(String stage, int positionInStage, KanbanProposal card) {
    }

    /** One Kanban card in its column: stage, position in that column, and the tile's fields. */
    public record ColumnCard(String stage,
                             int positionInStage,
                             String title,
                             @JsonInclude(JsonInclude.Include.NON_DEFAULT)
                             boolean titleTruncated,
                             @JsonInclude(JsonInclude.Include.NON_EMPTY)
                             String departmentAgency,
                             @JsonInclude(JsonInclude.Include.NON_EMPTY)
                             String dueDate,
                             @JsonInclude(JsonInclude.Include.NON_EMPTY)
                             String startedBy,
                             @JsonInclude(JsonInclude.Include.NON_EMPTY)
                             String assignees) {
    }

    /** A proposal's board fields uncapped for {@code read_board}; blanks omitted. */
    public record BoardProposal(String title,
                                @JsonInclude(JsonInclude.Include.NON_DEFAULT)
                                boolean titleTruncated,
                                String stage,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String customer,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String departmentAgency,
                                @JsonInclude(JsonInclude.Include.NON_NULL)
                                Integer businessAlignmentScore,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String startedBy,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String startedDate,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String dueDate,
                                @JsonInclude(JsonInclude.Include.NON_DEFAULT)
                                int documents,
                                @JsonInclude(JsonInclude.Include.NON_DEFAULT)
                                int shredReports,
                                @JsonInclude(JsonInclude.Include.NON_EMPTY)
                                String assignees) {
    }
}
