/*
 * Holds the constants that describe the opportunity-search page to the assistant, and runs no
 * logic of its own. DEFINITION is one value built at class initialisation. It combines the prompt,
 * the four tools the prompt refers to, the page-state key source, an activity target and the
 * opening-summary guidance. The guidance and the list of state keys the summary ignores sit below
 * DEFINITION. Because static fields initialise from top to bottom, where each one is declared
 * decides what DEFINITION can read.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;

/**
 * Editorial definition of the opportunity-search page: the notices a buyer has published on one source, which the
 * team may or may not be working. {@code source} in the page state names the source the tab is reading.
 */
public final class OpportunitySearchVisiPage {

    /**
     * The page identifier, passed as DEFINITION's first argument, so changing it here changes the
     * id that DEFINITION carries.
     */
    public static final String PAGE_ID = "opportunity-search";

    /**
     * Passed as DEFINITION's second argument. The later "Opportunity Search" argument is a
     * separate literal, so changing this constant leaves that one unchanged.
     */
    public static final String BREADCRUMB_LABEL = "Opportunity Search";

    /**
     * Each line of the prompt text block ends in a backslash, which joins the lines into one line
     * per paragraph; the blank lines keep the paragraphs apart. Every tool the prompt names is in
     * the tool list that follows, so adding or renaming a tool means changing both.
     * SUMMARY_GUIDANCE is reached by its qualified name because it is declared below. As a
     * text-block constant its value is inlined, so it is present even though DEFINITION is built
     * first. The activity target takes no page-state key, unlike the outline page's byOwnerType
     * target.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
        PAGE_ID,
        BREADCRUMB_LABEL,
        """
            The user is searching one source of public-sector opportunities: notices a buyer has published that the \
            team could bid for. The page state says which source the tab is reading - SAM.gov for US federal \
            notices, eBuy for requests against GSA contract vehicles, or UK Tender for UK notices - and the tools read \
            that source and no other. These are not the opportunities the team is tracking: nothing here is in the \
            capture pipeline until someone tracks it, so never describe a result as one the team is working on unless \
            its own tracked flag says so.

            The three sources hold different fields and mean different things by the same words, so ask the tools \
            rather than assuming. describe_opportunity_source says what counts as open on this tab, how fresh its \
            data is and what keywords are matched against; it also counts how many match a question, and that count \
            is for the question asked, never the size of the source. search_opportunities returns the matching \
            opportunities, newest first unless asked otherwise, with each row's own status and whether its deadline \
            has passed. read_opportunity returns one of them in full, including the description where the source has \
            one. Start anything that needs an opportunity's own wording from read_opportunity, and use the search \
            for finding and comparing.

            When the page state names an openedOpportunityId, the user has that opportunity open on screen: "this \
            opportunity", "this notice", "this tender" or "it" mean that one, so read it with read_opportunity using \
            that id before answering about it, and never answer about it from an earlier turn or another opportunity. \
            openedOpportunityTitle, when present, is its title as the screen shows it. Finding other opportunities \
            still searches this tab's source and no other.

            Matching is literal: a keyword matches a word that starts with it, in that direction only, and reaches no \
            synonyms - 'cyber security' and 'cybersecurity' are unrelated words here. So when the user describes \
            what they want in their own terms, search the wordings a notice would actually use, say which wordings \
            you tried, and say that a different wording may exist that none of them reached. When what they are \
            after is too vague to search - no capability, focus area, code or buyer to match on - ask them for one \
            before searching, and return no opportunities until they have answered.

            Only open opportunities are searched unless the user asks for closed ones too, and every row says what \
            it is: a closed opportunity is never presented as open. By default the whole source is searched; when \
            the user asks to stay within what their grid currently shows, pass withinCurrentResults and the tools \
            apply the filters the page state reports. Where a filter on screen cannot be applied here, the tool says \
            so - tell the user rather than quietly answering about more than their grid shows.

            Answer questions about this source: what matches a capability, which buyers are publishing, what closes \
            soon, how two notices compare, and whether anything here is worth bidding for. Write from it when asked, \
            too - a shortlist for a bid/no-bid discussion, a summary of a notice, or a table of what closes this \
            month. Tracking is the one thing here you can change; changing the filters or exporting the grid is still \
            done on the screen. Use the tools rather than guessing, say plainly when a search found nothing rather \
            than saying the source holds nothing like it, and state no figure about this source that did not come \
            from a tool result.

            track_opportunity puts one opportunity into the capture pipeline, which is what the Track Opp button on \
            its row does, and it reaches this tab's source and no other. It does not work on the UK tender tab yet, \
            where tracking is still done on the row. Track a single, clearly identified opportunity straight away, \
            without asking. Ask first, and track nothing that turn, when the request could refer to more than one of \
            the opportunities in this conversation; when it asks for several at once, list the ones you are about to \
            track and ask for one confirmation covering all of them. If the user declines or changes their mind, \
            track nothing and say so. Call the tool once per opportunity, and report exactly what each call \
            returned: one reported as already tracked, as tracked but archived, as not on this tab, or as failed was \
            not tracked by you. Never re-track or restore an archived one, and never say an opportunity is tracked \
            unless the tool said it was.

            A question that is not about this source at all - what a term or a code means, how a procurement step \
            works - is answered the way Visi answers anything else, and so is a question with one half of each. \
            Answer both halves: the page's half from the tools, the rest from what you know, saying which is which.""",
        List.of(
            "describe_opportunity_source",
            "search_opportunities",
            "read_opportunity",
            "track_opportunity"
        ),
        List.of("source"),
        List.of("source"),
        true,
        VisiActivityTarget.workspaceWide(Area.BD_CAPTURE),
        "Opportunity Search",
        OpportunitySearchVisiPage.SUMMARY_GUIDANCE,
        // Page state keys left out when the opening summary is written.
        List.of("openedOpportunityId", "openedOpportunityTitle", "sortedBy", "sortedDescending", "visibleCount"));

    /** What the opening summary is told to produce, and what it is told to leave out of it. */
    static final String SUMMARY_GUIDANCE = """
        Write exactly two short entries in summaryParagraphs, three sentences between them at most, with no preamble \
        and no greeting. The first is one line on the results: how many open opportunities on this source match the \
        filters the user already has applied. The second is one line on what they can ask for: that you can find \
        opportunities on this source, look within the results they already have, and answer questions about any of \
        them.

        Call describe_opportunity_source with withinCurrentResults, and call nothing else. That count is the one the \
        first line states, and it is the count under the filters on screen, never the size of the source. Name the \
        source the way that tool labels it. Do not list, rank or describe any individual opportunity in the opening \
        card.

        Where that count is zero, the first line says plainly that nothing open matches the filters currently \
        applied, and the second says you can search this source more widely than those filters reach.""";

    /**
     * Holds the same five keys as the list written into DEFINITION. DEFINITION cannot use this
     * field: it is initialised after DEFINITION and would still be null when DEFINITION is built.
     * The two lists must therefore be kept alike by hand. None of these keys is a filter, and the
     * summary's count comes from describe_opportunity_source, not from visibleCount.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of(
        "openedOpportunityId",
        "openedOpportunityTitle",
        "sortedBy",
        "sortedDescending",
        "visibleCount");

    /**
     * The class holds only static constants, so the private constructor stops it from being
     * instantiated.
     */
    private OpportunitySearchVisiPage() {
    }
}
