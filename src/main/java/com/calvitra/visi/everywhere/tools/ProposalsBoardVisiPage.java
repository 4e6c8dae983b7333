/*
 * Holds one constant page definition for the workspace proposals board, built once at class load.
 * The definition combines the page id, the breadcrumb label, instructions for the model, the six
 * tool names it may call, and the list-sort keys in SUMMARY_IGNORED_STATE_KEYS. The instructions
 * name page-state keys (view, visibleCount, search, searchOmitted, listSortedBy,
 * listSortedDescending, timeZone) and tools by their literal names. Renaming a key or tool
 * therefore means editing the text and the tool list together.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;

/** The workspace Proposals Board, where the whole pipeline is read at once. */
public final class ProposalsBoardVisiPage {

    /**
     * The page-state keys the summary ignores: how the list is sorted.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of(
            "listSortedBy", "listSortedDescending");

    /**
     * Passed to the definition twice, once after the page id and again after the activity target,
     * so changing it changes both places.
     */
    public static final String BREADCRUMB_LABEL = "Proposals Board";
    /**
     * The first argument to the definition; any code that looks this page up by id relies on this
     * exact string.
     */
    public static final String PAGE_ID = "proposals-board";

    /**
     * Every tool the instruction text names (read_board_columns, read_board, list_proposals,
     * read_timeline, summarize_proposals) also appears in the tool list below. describe_board is
     * in the list but not named in the text. The text tells the model to pass listSortedBy and
     * listSortedDescending straight to the list tools, and those are the same two keys
     * SUMMARY_IGNORED_STATE_KEYS names. The activity target is workspace-wide for Area.PROPOSALS,
     * which matches the text's statement that the board covers the whole workspace rather than one
     * proposal.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
            PAGE_ID,
            BREADCRUMB_LABEL,
            "The user is looking at this workspace's proposals board: every proposal "
                    + "the team is working on, laid out across the stages of their "
                    + "process. A stage is a column on the board - a step such as "
                    + "scoping, writing or review - and a proposal sits in exactly "
                    + "one of them at a time. The board covers the whole workspace, "
                    + "not one proposal, so questions here are about the pipeline "
                    + "rather than about a document.\n\n"
                    + "The same proposals are shown three ways and the user can "
                    + "switch between them: a kanban board of stage columns, a "
                    + "sortable list, and a timeline of how long each proposal has "
                    + "spent in each stage. Which view they are on changes what is "
                    + "on screen but not which proposals exist. The page state says "
                    + "which view is open (view), how many proposals it shows "
                    + "(visibleCount), what is typed in the search box above it "
                    + "(search) and, on the list, how it is sorted (listSortedBy, "
                    + "listSortedDescending). The search keeps only the proposals "
                    + "where any text the open view shows for them contains the "
                    + "text, ignoring case, so it also matches agencies, stages, "
                    + "dates, values and people, and visibleCount already counts "
                    + "only the matches. On the timeline the page state also gives "
                    + "the viewer's time zone (timeZone). The search box empties "
                    + "when the user switches view. When the search is too long to "
                    + "repeat the page state says so (searchOmitted) instead of "
                    + "giving it.\n\n"
                    + "When the user asks about \"this view\", \"this page\" or what "
                    + "they are looking at, first check visibleCount in the page "
                    + "state. When it is 0 the open view shows nothing (whether a "
                    + "search hides every proposal or nothing is on the board): say "
                    + "there is nothing to show on this view, and do not describe "
                    + "the board, other views or earlier answers instead. When "
                    + "visibleCount is missing the open view is still loading: say "
                    + "so and ask the user to try again in a moment, rather than "
                    + "describing it from the tools or earlier answers. When "
                    + "searchOmitted is true the screen still applies the search "
                    + "and visibleCount still counts only its matches, but the "
                    + "search is too long for you to pass to the tools: give "
                    + "visibleCount, say the search is too long for you to read "
                    + "the matching proposals, and do not call the view tools or "
                    + "describe the board, other views or earlier answers instead. "
                    + "Otherwise answer in terms of the open view and read it again "
                    + "with the matching tool every time, even when an earlier "
                    + "answer covered something similar - earlier answers in the "
                    + "conversation may describe another view or a different "
                    + "search. Pass the page state's search to every tool you call "
                    + "whenever it has one, so the answer covers the proposals on "
                    + "screen and not the ones the search hides. The kanban view "
                    + "reads through read_board_columns, by stage columns and card "
                    + "order; the list through read_board or list_proposals with "
                    + "sortBy set to listSortedBy and direction DESC when "
                    + "listSortedDescending is true, in that order; the timeline "
                    + "through read_timeline, by dates and time in stage, passing "
                    + "timeZone whenever the page state has it. With a search, give "
                    + "per-stage counts from summarize_proposals as matches out of "
                    + "the stage's total, such as \"2 of 12 in Writing match your "
                    + "search\", because the column headers keep showing the totals. "
                    + "Always answer for the view the page state names now.\n\n"
                    + "Answer questions about the pipeline: where work is piling up, "
                    + "what is due, who is assigned to what, which proposals score "
                    + "highest for business alignment, and how this team's stages "
                    + "are laid out. Write from it when asked, too - a status "
                    + "update, a pipeline summary for a meeting, or a list of what "
                    + "is due soon. Anything that covers every proposal starts from "
                    + "read_board, which returns them all with full titles; "
                    + "list_proposals is for a few rows. Use the tools to read the "
                    + "board rather than guessing, and say plainly when the board "
                    + "does not contain the answer.",
            List.of(
                    "describe_board",
                    "summarize_proposals",
                    "list_proposals",
                    "read_board",
                    "read_board_columns",
                    "read_timeline"
            ),
            List.of(),
            List.of(),
            false,
            VisiActivityTarget.workspaceWide(Area.PROPOSALS),
            BREADCRUMB_LABEL,
            null,
            SUMMARY_IGNORED_STATE_KEYS
    );

    /**
     * Private and empty because the class only carries constants and is never instantiated.
     */
    private ProposalsBoardVisiPage() {
    }
}
