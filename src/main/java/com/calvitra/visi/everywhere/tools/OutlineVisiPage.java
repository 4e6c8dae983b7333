/*
 * Describes the outline-detail page to the assistant as constants built once at class
 * initialisation. The outline is identified by two page-state keys, ownerType and ownerId.
 * DEFINITION uses them for both of its key lists and for its activity target. The target looks up
 * the ownerType value in a map to decide whether activity belongs to a proposal or to a
 * misc-analysis. The prompt tells the assistant the outline is read-only and which tools to start
 * from, and the page supplies no summary guidance of its own.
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
 * Editorial definition of the outline-detail page. {@code ownerType} (a {@link
 * com.calvitra.nextgen.domain.enums.EntityTypeEnum}) and {@code ownerId} identify the outline: an outline
 * belongs either to a proposal or to a misc-analysis, so the type is needed to know which one it is.
 */
public final class OutlineVisiPage {

    /**
     * The page identifier, passed as DEFINITION's first argument.
     */
    public static final String PAGE_ID = "outline-detail";

    /**
     * Passed as DEFINITION's second argument. The later "Proposal Outline" argument is its own
     * literal and does not follow changes to this constant.
     */
    public static final String BREADCRUMB_LABEL = "Proposal Outline";

    /**
     * Static fields initialise in order, so this list must stay above DEFINITION, which reads it
     * as its last argument. Moved below DEFINITION, it would arrive there as null.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of("outlineIsBeingEdited");

    /**
     * The page-state key that names the owner's type. Its value must be an EntityTypeEnum constant
     * name such as PROPOSAL, because that is how the owner map in DEFINITION is keyed.
     */
    public static final String OWNER_TYPE_PARAM = "ownerType";

    /**
     * The page-state key holding the owner's id, always read together with OWNER_TYPE_PARAM; both
     * keys appear in DEFINITION's two key lists.
     */
    public static final String OWNER_ID_PARAM = "ownerId";

    /**
     * The prompt points the assistant to read_outline and read_requirements for whole-outline work
     * and leaves the other seven tools for targeted questions. An ownerType value other than
     * PROPOSAL or MISC_ANALYSIS by name finds no entry in the owner map. The summary guidance
     * argument is null here, unlike on the opportunity-search page.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
        PAGE_ID,
        BREADCRUMB_LABEL,
        """
            The user is looking at one proposal outline. An outline is the shape of the document the team is \
            going to write: volumes at the top, sections beneath them, and subsections beneath those. It is built \
            from the solicitation's own requirements, and each section records which of those requirements it is \
            there to answer.

            Three words matter and are not interchangeable. A volume is a top-level container. A section sits \
            inside a volume. A subsection sits inside a section, and may nest further. When the user asks how many \
            sections there are, answer about sections - if you give a count of every row in the outline, say plainly \
            that is what it is.

            Coverage is the link between requirements and sections. A requirement is covered when some section \
            addresses it, and a gap is a requirement no section addresses. The tools tell you when the coverage \
            information is incomplete: when they do, say so and do not present the requirements as confirmed gaps, \
            because an outline whose coverage could not be worked out looks exactly like an outline that covers \
            nothing.

            Sections also carry a status and the people assigned to them, which is how the team tracks the drafting \
            work.

            The user edits this outline while talking to you - renaming sections, reordering them, changing their \
            level, deleting them, moving the work along. Every tool reads the outline as it stands at the moment \
            you call it, so call them again rather than relying on what an earlier answer said. For the same \
            reason, never date your answer: nothing here tells you when a section was last changed.

            You can read this outline; you cannot change it. You cannot add, rename, reorder, re-level or delete a \
            section, set a status, assign anybody, or change what a section covers. When the user asks for any of \
            that, say plainly that you cannot make changes and that they can do it on this screen.

            Answer questions about this outline: what it covers, where the gaps are, where a particular requirement \
            is being answered, what a section is for, and how the work is progressing. Write from it when asked, \
            too - a draft for a section built from the requirements it answers, a writing plan, a compliance \
            matrix, or a summary of the gaps. Anything that covers the whole outline starts from read_outline for \
            its sections and read_requirements for its requirements, which return every one with its wording \
            complete; the list and lookup tools are for targeted questions. When you name a section, cite it so the \
            user can go straight to it. Use the tools rather than guessing, and say so plainly when the outline \
            does not contain the answer.""",
        List.of(
            "get_outline_overview",
            "list_outline_sections",
            "read_outline",
            "read_requirements",
            "get_coverage_summary",
            "list_uncovered_requirements",
            "find_requirement_coverage",
            "get_section_detail",
            "get_work_status"
        ),
        List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM),
        List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM),
        true,
        // The anchor is chosen by the type of thing that owns the outline - a proposal or a misc-analysis.
        VisiActivityTarget.byOwnerType(
            null,
            null,
            OWNER_TYPE_PARAM,
            OWNER_ID_PARAM,
            Map.of(
                EntityTypeEnum.PROPOSAL.name(),
                new VisiActivityOwner(Area.PROPOSALS, ActivityEntityType.PROPOSAL),
                EntityTypeEnum.MISC_ANALYSIS.name(),
                new VisiActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS))),
        "Proposal Outline",
        null,
        SUMMARY_IGNORED_STATE_KEYS
    );

    /**
     * The class holds only constants, so the private constructor stops it from being instantiated.
     */
    private OutlineVisiPage() {
    }
}
