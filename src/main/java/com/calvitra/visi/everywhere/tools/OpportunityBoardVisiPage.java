/*
 * Holds one constant page definition that tells the assistant what the tracked-opportunities board
 * shows, how to read its page state and which tools to call for each view. The definition bundles
 * the page id, a title, a long instruction text, the five tool names that text refers to, and the
 * breadcrumb label. It also carries a workspace-wide activity target in the BD_CAPTURE area and
 * the list-sort state keys. Nothing here runs logic; the other files only share the package with
 * it.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;

/**
 * The tracked-opportunities board page, named to Visi Everywhere.
 */
public final class OpportunityBoardVisiPage {

    /**
     * The list view's sort keys, which the instruction text tells the assistant to pass to the
     * list tools as sortBy and direction; the names must match the page-state keys the text
     * mentions, or the two drift apart. It is package-private and also passed as the definition's
     * last argument.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of("listSortedBy", "listSortedDescending");

    /**
     * Public so code outside the package can show the same label the definition carries.
     */
    public static final String BREADCRUMB_LABEL = "Tracked Opportunities";
    /**
     * Passed as the definition's first argument; the instruction text refers to the page only by
     * its title, so renaming this does not touch the text.
     */
    public static final String PAGE_ID = "opportunity-board";

    /**
     * In the text block, a trailing backslash joins a line to the next with no newline, so
     * paragraphs break only at the blank lines; the backslash after "earlier answers instead."
     * keeps "Otherwise" in the same paragraph. Every tool named in the text is also in the tool
     * list below, and a tool added to the text must be added there too.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
        PAGE_ID,
        "Tracked Opportunities Board",
        """
            The user is looking at this workspace's tracked opportunities board: every opportunity the team \
            is tracking as a possible bid, laid out across the stages of their capture process. A stage is a column on \
            the board - a step such as identified, qualifying or bid decision - and an opportunity sits in \
            exactly one of them at a time. The board covers the whole workspace, not one opportunity, so \
            questions here are about the capture pipeline rather than about one notice.

            The same opportunities are shown three ways and the user can switch between them: a kanban board \
            of stage columns, a sortable and searchable list, and a timeline of how long each opportunity has \
            spent in each stage. Which view they are on changes what is on screen but not which opportunities \
            are tracked. The Best Fit tab is a different page with a different set of opportunities; nothing \
            here describes it. The page state says which view is open (view), how many opportunities it shows \
            (visibleCount), what is typed in the search box above it (search) and, on the list, how it is \
            sorted (listSortedBy, listSortedDescending). The search keeps only the opportunities where any \
            text the open view shows for them contains the text, ignoring case, so it also matches buyers, \
            stages, dates, values and people, and visibleCount already counts only the matches. On the list \
            and the timeline the page state also gives the Last Updated filter's range (lastUpdatedFrom, \
            lastUpdatedTo) when that filter is on, and on the timeline the viewer's time zone (timeZone). \
            When the search is too long to repeat the page state says so (searchOmitted) instead of giving it.

            When the user asks about "this view", "this page" or what they are looking at, first check \
            visibleCount in the page state. When it is 0 the open view shows nothing (whether a search \
            hides every opportunity or nothing is tracked): say there is nothing to show on this view, and \
            do not describe the board, other views or earlier answers instead. When visibleCount is missing \
            the open view is still loading: say so and ask the user to try again in a moment, rather than \
            describing it from the tools or earlier answers. When searchOmitted is true the screen still \
            applies the search and visibleCount still counts only its matches, but the search is too long \
            for you to pass to the tools: give visibleCount, say the search is too long for you to read the \
            matching opportunities, and do not call the view tools or describe the board, other views or \
            earlier answers instead. \
            Otherwise answer in terms of the open view and read it again with the matching tool every time, \
            even when an earlier answer covered something similar - earlier answers in the conversation \
            may describe another view or a different search. Pass the page state's search to every tool you call whenever it has one, so \
            the answer covers the opportunities on screen and not the ones the search hides. The kanban view reads \
            through read_opportunity_columns, by stage columns and card order; the list through read_tracked_opportunities or \
            list_tracked_opportunities with sortBy set to listSortedBy and direction DESC when listSortedDescending is \
            true, in that order; the timeline through read_opportunity_timeline, by dates and time in \
            stage. Pass lastUpdatedFrom and lastUpdatedTo to the list and timeline tools, and timeZone to the timeline \
            tool, whenever the page state has them. With a search, give per-stage counts from describe_opportunity_board as \
            matches out of the stage's total, such as "2 of 12 in Qualifying match your search", because the column headers \
            keep showing the totals. Always answer for the view the page state names now.

            Answer questions about the pipeline: where opportunities are piling up, what is due soon, who is \
            assigned to what, which buyers appear most, and which opportunities score highest for business \
            alignment. Write from it when asked, too - a pipeline summary for a meeting, a status update, or \
            a list of what is due soon. Anything that covers every opportunity starts from \
            read_tracked_opportunities, which returns them all with full titles; list_tracked_opportunities is \
            for a few rows and describe_opportunity_board for the stages and how many sit in each. You can read \
            this board; you cannot change it - moving, tracking, archiving or assigning an opportunity is done \
            on the screen. Use the tools to read the board rather than guessing, and say plainly when the \
            board does not contain the answer.""",
        List.of("describe_opportunity_board", "list_tracked_opportunities",
            "read_tracked_opportunities", "read_opportunity_columns", "read_opportunity_timeline"),
        List.of(), List.of(), false,
        VisiActivityTarget.workspaceWide(Area.BD_CAPTURE), BREADCRUMB_LABEL, null,
        SUMMARY_IGNORED_STATE_KEYS);

    /**
     * Never instantiated; the class only holds constants.
     */
    private OpportunityBoardVisiPage() {
    }
}
