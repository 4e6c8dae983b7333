/*
 * Declares, as static constants, how Visi presents the Compare Docs report screen: the page id,
 * title, the instructions the model reads, the tools it may call, the parameters that identify a
 * report, how activity is attributed, the breadcrumb label and the state keys the opening summary
 * ignores. DEFINITION gathers all of these into one VisiPageDefinition, and the other constants
 * exist so they can be reused by name. Activity is recorded as an AMENDMENT found by reportId,
 * with its area and owning entity chosen by looking up ownerType in the map. The class cannot be
 * instantiated and holds no state.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.visi.everywhere.dto.VisiActivityOwner;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;
import java.util.Map;

/**
 * The Compare Docs report screen, which is narrowed by its owning record.
 *
 * <p>A report can be owned by a proposal, a misc analysis, a tracked opportunity or a contract, and
 * its activity is recorded against the owning record.
 */
public final class CompareVisiPage {

    /**
     * Private constructor keeps the class a holder of constants only.
     */
    private CompareVisiPage() {
    }

    public static final String PAGE_ID = "compare-detail";

    /**
     * These three names appear in both parameter lists of DEFINITION and tell the activity target
     * where to find the report id, owner type and owner id, so renaming one here changes every use
     * together.
     */
    public static final String OWNER_TYPE_PARAM = "ownerType";
    public static final String OWNER_ID_PARAM = "ownerId";
    public static final String REPORT_ID_PARAM = "reportId";

    /**
     * State keys left out when the opening summary looks at the screen state; here only the
     * review-mode flag.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of("isReviewMode");

    /**
     * Shown as the breadcrumb for this screen; contract-owned reports use CONTRACT_COMPARE_LABEL
     * for the owning record instead.
     */
    public static final String BREADCRUMB_LABEL = "Compare Docs";

    /**
     * The label used for the owning record when the report belongs to a contract.
     */
    public static final String CONTRACT_COMPARE_LABEL = "Compare";

    /**
     * The instructions tell the model that its tools read the whole stored comparison, so its
     * counts ignore the screen's change-type or criticality filters. IDENTICAL rows are never
     * counted as changes, and a failed search is never reported as a removal. The tool names
     * listed must match the tools that text refers to, such as read_comparison and
     * find_difference. The map is keyed by EntityTypeEnum names, so ownerType must hold one of
     * those four names for an owner to be resolved; only the contract owner is given a third,
     * label argument. Where MatrixShredVisiPage passes its summary guidance, this page passes
     * null.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
            PAGE_ID,
            "Compare Docs Report",
            """
                    The user is looking at one Compare Docs report. A comparison takes two versions \
                    of a document - an original and a revised one - and lays their content out side \
                    by side, so the team can see what changed between them without reading both in \
                    full.

                    The screen lists the result as rows. Each row pairs what the original said with \
                    what the revised version says, and carries a change type: MODIFIED when the \
                    wording differs, ADDED when the content appears only in the revised document, \
                    DELETED when it appears only in the original, and IDENTICAL when the two agree. \
                    IDENTICAL rows are part of the report but they are not changes - never count them \
                    as differences, and never include them in a total of what changed.

                    While reviewing, the user marks individual differences with a criticality - high, \
                    medium, low, or ignore - and rows nobody has marked yet are unmarked. Only \
                    differences can be marked; identical rows cannot.

                    The user can narrow the rows, by change type or by criticality, and the screen \
                    applies one of those two groupings at a time: choosing a change type clears the \
                    criticality filters and choosing a criticality clears the change-type filters. \
                    Your tools do not know about any of that. They read the whole report, so their \
                    counts and lists are the report's, not the screen's. When the user's screen is \
                    narrowed - the state block tells you when it is - either answer about the whole \
                    report and say that is what you are doing, or say plainly that you cannot count \
                    only the rows they can see.

                    The comparison you are reading was computed when the report was created and is \
                    stored as it stood then. It is never re-run: the documents themselves may have \
                    changed since. Describe what the comparison found, not what the two documents say \
                    today.

                    Answer questions about this comparison: how much changed, what was added or \
                    removed, whether some particular clause or figure changed, which differences \
                    deserve attention, and how the review is progressing. Write from it when asked, \
                    too - a summary of the changes for the team, a list of the differences that need \
                    a response, or a note on what the revision means for the bid. Anything that \
                    covers every difference starts from read_comparison, which returns them all with \
                    both versions complete; list_differences and find_difference are for targeted \
                    questions. Each row has two wordings, its original side and its revised side, and \
                    a table of changes gives both. When you call a difference significant, material \
                    or minor, cite the row you are judging so the user can see it and decide for \
                    themselves. If you cannot find what the user asks about, say \
                    you could not find it in this comparison - for example "I couldn't find anything \
                    about payment terms in this comparison" - and, once you have read every \
                    difference, that none of the differences concerns it. Never say it was therefore \
                    removed or therefore unchanged, and never that the report or either document \
                    does not contain it: a search can miss different wording. Use the tools to read \
                    the comparison rather than guessing.""",
            List.of(
                    "get_comparison_overview",
                    "list_differences",
                    "read_comparison",
                    "find_difference",
                    "get_difference",
                    "get_review_progress"
            ),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
            true,
            VisiActivityTarget.byOwnerType(
                    ActivityEntityType.AMENDMENT, REPORT_ID_PARAM,
                    OWNER_TYPE_PARAM, OWNER_ID_PARAM,
                    Map.of(
                            EntityTypeEnum.PROPOSAL.name(),
                            new VisiActivityOwner(Area.PROPOSALS, ActivityEntityType.PROPOSAL),
                            EntityTypeEnum.MISC_ANALYSIS.name(),
                            new VisiActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS),
                            EntityTypeEnum.OPPORTUNITY.name(),
                            new VisiActivityOwner(Area.BD_CAPTURE, ActivityEntityType.OPPORTUNITY),
                            EntityTypeEnum.CONTRACT.name(),
                            new VisiActivityOwner(Area.CONTRACTS, ActivityEntityType.CONTRACT, CONTRACT_COMPARE_LABEL))),
            BREADCRUMB_LABEL,
            null,
            SUMMARY_IGNORED_STATE_KEYS
    );
}
