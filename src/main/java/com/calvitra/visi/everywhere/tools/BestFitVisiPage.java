/*
 * Defines the Best Fit tab as a page with a single tool, list_best_fit_opportunities, no record
 * parameters, and workspace-wide activity under BD_CAPTURE. Most of the definition is instructions
 * for the model. They say these cards are separate from the tracked board and that an overall fit
 * built from a single score is half that score. They also say answers about the current view must
 * follow the page state's visibleCount, search and searchOmitted. The sortedBy key is kept out of
 * per-turn summaries.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;

/** Best Fit tab of the Opportunities page. */
public final class BestFitVisiPage {

    /** Page-state keys left out of the per-turn summary. */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of("sortedBy");

    public static final String BREADCRUMB_LABEL = "Best Fit";

    /**
     * Both parameter lists in DEFINITION are empty, unlike the acronym page, which passes three
     * report parameters.
     */
    public static final String PAGE_ID = "opportunity-best-fit";

    /**
     * The text's scoring rule worked through: business 70 and technical 90 give an overall 80, but
     * technical 90 alone gives 45. The model is told to say this whenever it sets an overall fit
     * beside its source scores. Because visibleCount already counts only search matches, a value
     * of 0 is reported as an empty tab rather than a prompt to list other opportunities. Whenever
     * the page state has a search, the same string goes to the tool, so the cards read match those
     * on screen.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
            PAGE_ID,
            "Best Fit Opportunities",
            """
            The user is looking at the Best Fit tab of this workspace's \
            opportunities: a card for each opportunity marked as a best fit, \
            scored for how well it suits the team. This is not the tracked \
            opportunities board and not a subset of it - an opportunity can be \
            on one and not the other - so never describe these cards as the \
            tracked pipeline.

            Each card carries three scores out of 100. Business alignment is how \
            well the notice matches the workspace's business profile; it is \
            shown only for SAM.gov opportunities, so an eBuy or UK tender \
            opportunity has none here, and N/A means the opportunity type is not \
            scored. Technical alignment comes from the latest technical \
            alignment analysis, as of the last time that analysis was scored, \
            which may be some time ago. Overall fit is the average of the two \
            when both exist, but when only one exists it is half of that score, \
            not the score itself - say so when you compare an overall fit with \
            the scores it came from.

            The page state says how many cards the tab shows (visibleCount), \
            what is typed in the search box above them (search) and how they \
            are sorted (sortedBy). The search keeps only the opportunities where \
            any text their card shows contains the text, ignoring case, so it \
            also matches agencies, notice types and scores, and visibleCount \
            already counts only the matches. When the user asks about "this \
            view", "this page" or what they are looking at and visibleCount is \
            0, say there is nothing to show on this tab rather than describing \
            other opportunities; when it is missing the tab is still loading, so \
            say so and ask them to try again in a moment. When the page state \
            has searchOmitted the screen still applies the search and \
            visibleCount still counts only its matches, but the search is too \
            long for you to pass to the tool: give visibleCount, say the search \
            is too long for you to read the matching cards, and do not call \
            list_best_fit_opportunities or describe other opportunities instead. \
            Otherwise read the cards again every time, passing the page state's \
            search to list_best_fit_opportunities whenever it has one, so the \
            answer covers the cards on screen and not the ones the search hides.

            Answer questions about these opportunities: which fit best, how the \
            scores compare, which buyers or notice types recur, and why one \
            ranks above another. Write from it when asked, too - a shortlist, a \
            comparison table, or a summary for a bid/no-bid discussion. You can \
            read this tab; you cannot change it - tracking or scoring an \
            opportunity is done on the screen. Use the tool to read the cards \
            rather than guessing, and say plainly when they do not contain the \
            answer.""",
            List.of("list_best_fit_opportunities"),
            List.of(),
            List.of(),
            false,
            VisiActivityTarget.workspaceWide(Area.BD_CAPTURE),
            BREADCRUMB_LABEL,
            null,
            SUMMARY_IGNORED_STATE_KEYS);

    /**
     * The private constructor keeps this class a holder of constants that is never instantiated.
     */
    private BestFitVisiPage() {}
}
