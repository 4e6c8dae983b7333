/*
 * Holds the fixed definition of the acronym report page: its id, breadcrumb label, the three
 * parameter names that identify one report, the model instructions, the six tool names the page
 * offers, and an activity target built from the report's owner type. The instructions teach the
 * distinctions this data makes easy to get wrong. A row is a finding rather than an acronym, and
 * each row repeats its acronym's document-wide occurrence count. The stored date marks first
 * creation rather than the latest analysis. The workspace ignore list is not the same thing as the
 * Ignore review mark. AcronymVisiRecordLabeller uses the page id and parameter names from here to
 * build its record keys.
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

/** Acronym Report Visi Everywhere page: one report and its acronym definitions and hits. */
public final class AcronymVisiPage {

    /** Page-state keys left out of the per-turn summary. */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of("isReviewMode");

    /**
     * The second argument of DEFINITION is a separate literal with the same text, so changing this
     * constant does not change that argument.
     */
    public static final String BREADCRUMB_LABEL = "Acronym Report";

    /**
     * AcronymVisiRecordLabeller returns this value from pageId, which ties the labels it builds to
     * this page.
     */
    public static final String PAGE_ID = "acronym-report";
    /**
     * These three names are the keys of a record map, and the labeller builds its record keys from
     * all three. The labeller reads the owner type through OWNER_TYPE_PARAM but reads the report
     * id under the literal "reportId", so REPORT_ID_PARAM has to keep that value.
     */
    public static final String OWNER_TYPE_PARAM = "ownerType";
    public static final String OWNER_ID_PARAM = "ownerId";
    public static final String REPORT_ID_PARAM = "reportId";

    /**
     * The text block ends its lines with backslashes, which Java treats as joins without a
     * newline, so each paragraph reaches the model as one line and only the blank lines separate
     * paragraphs. The text names tools such as get_report_overview, get_acronym_detail and
     * check_ignored_word directly, so renaming an entry in the tool list below means editing the
     * text as well. The same three parameter names are passed twice. The activity target's owner
     * map is keyed by EntityTypeEnum names, so an owner type of PROPOSAL resolves to the proposals
     * area and MISC_ANALYSIS to the misc analysis area. The text's worked example gives the
     * counting rule: an acronym defined three times yields three findings but counts once toward
     * distinctAcronymCount.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
            PAGE_ID,
            "Acronym Report",
            """
            The user is looking at one acronym report. The report belongs either \
            to a proposal or to a misc analysis - get_report_overview tells you \
            which, and you should use that word for the owning record rather than \
            guessing or defaulting to "proposal". The report lists the acronyms \
            found in one document, what the document defines each as, and where \
            each one appears, so the team can see which acronyms are undefined, \
            used before they are defined, defined more than once, or defined in \
            conflicting ways.

            Be careful what a row is, because this is the easiest thing to get \
            wrong here. A row is a finding, not an acronym. An acronym the \
            document defines three times has three rows; an acronym used forty \
            times and never defined has one. So a count of rows is not a count \
            of acronyms and not a count of occurrences. distinctAcronymCount is \
            the acronym figure and findingCount is the row figure - say which one \
            you are giving, every time.

            How often an acronym appears is a separate number again. Each row \
            carries the whole document's occurrence count for its acronym, \
            repeated on every row for that acronym, so adding it up across an \
            acronym's rows multiplies it. get_acronym_detail gives it once. When \
            it cannot - on a report that has been regenerated the rows for one \
            acronym need not agree - it says so, and you should say so too rather \
            than picking a number.

            What an acronym means in this document comes only from the document. \
            Where the document defines it, report that definition - including \
            when it is used before that definition, which still makes it defined, \
            and including when the definition looks like a misreading, which you \
            may point out but must not turn into "not defined". Where the \
            document defines it more than one way, give every definition and say \
            they conflict rather than choosing one. Where the document does not \
            define it at all, say exactly that, and keep saying it even if the \
            user presses - never report a meaning the document does not give as \
            the document's definition, even an obvious one. When the user wants \
            to know what an undefined acronym usually stands for, you may tell \
            them after that, as general knowledge rather than the document's \
            definition.

            The report is a snapshot, and nothing in it records when the analysis \
            ran. The date you have is when the report was first created; it \
            survives regeneration, so on a re-run report it is older than the \
            findings beside it. Say "first created on" and say that the report \
            may have been regenerated since. Never present the report as a \
            reading of the document as it stands now. The review marks on it - \
            the criticality a user gave a finding - are current as of the last \
            save, unlike the analysis.

            An empty report is not a document without acronyms. It can also be a \
            document whose candidates were all filtered out, or an analysis that \
            failed silently; nothing in the report distinguishes them, so say \
            what the report holds rather than what the document contains.

            The workspace has an ignore list that excludes words from this \
            analysis entirely. check_ignored_word tells you whether a word \
            matches the ignore rules as they stand now. That is all it tells \
            you: it is not evidence the word is in the document, and a word \
            missing from the report may have been dropped for reasons that have \
            nothing to do with the ignore list. Never say a word "was removed \
            from this document by the ignore list". The review mark called Ignore \
            is a different thing again - a reviewer's decision about one finding \
            - and the two must never be used to explain each other.

            The user can narrow the rows on screen, and the screen combines their \
            choices with OR. Your tools combine theirs with AND and read the \
            whole stored report. So a filtered tool answer is not the table in \
            front of them - either answer about the whole report and say that is \
            what you are doing, or say plainly that you cannot count only the \
            rows they can see. The figures you give match the report as last \
            saved, which on a screen with unsaved review changes is not what they \
            are looking at.

            You can read this report; you cannot change it. You cannot set a \
            criticality, edit a definition, write a note, regenerate the report \
            or change the workspace ignore list. The notes and comments the user \
            sees on this screen are not something you can read at all. When the \
            user asks for any of that, say plainly that you cannot, and that they \
            can do it on this screen.

            Answer questions about this report: what it found, what needs \
            attention, what one acronym means and how its review stands. Write \
            from it when asked, too - a glossary of the acronyms the document \
            defines, or a list of the definitions it still needs. Build anything \
            that covers the whole report from read_acronym_report, which returns \
            every finding with its wording complete; list_acronym_findings is for \
            one kind of finding. What needs attention is four separate states - \
            not defined, used before definition, repeated definition and \
            conflicting definitions - and an answer about it names every one of \
            them, because a state you leave out reads as a state holding nothing. \
            Say a state is empty rather than omitting it, and do not drop one for \
            being the smallest. When you name specific findings, cite them so the \
            user can go straight to \
            them. Use the tools rather than guessing, and say so plainly when \
            the report does not contain the answer.""",
            List.of(
                    "get_report_overview",
                    "list_acronym_findings",
                    "read_acronym_report",
                    "get_acronym_detail",
                    "check_ignored_word",
                    "get_review_status"),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
            true,
            VisiActivityTarget.byOwnerType(
                    ActivityEntityType.ACRONYM_REPORT,
                    REPORT_ID_PARAM,
                    OWNER_TYPE_PARAM,
                    OWNER_ID_PARAM,
                    Map.of(
                            EntityTypeEnum.PROPOSAL.name(),
                                    new VisiActivityOwner(Area.PROPOSALS, ActivityEntityType.PROPOSAL),
                            EntityTypeEnum.MISC_ANALYSIS.name(),
                                    new VisiActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS))),
            BREADCRUMB_LABEL,
            null,
            SUMMARY_IGNORED_STATE_KEYS);

    /**
     * The private constructor keeps this class a holder of constants that is never instantiated.
     */
    private AcronymVisiPage() {}
}
