/*
 * Exposes a completed proposal outline to the Visi assistant as a set of read-only tools, each
 * taking the owner type and owner id from the tool scope. Every tool reads the outline record, and
 * where document order matters also the nested item tree, through readOutline and readTree, which
 * memoise both per turn so several tool calls share one fetch. Apart from the overview, each tool
 * first passes requireDescribable and then derives a Coverage, built from stored required points
 * when the outline has no link map and from resolved section-requirement links otherwise. Result
 * builders cut text to fixed caps, register citations with the turn's registry, and page rows
 * either by count or by an approximate character budget.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.OutlineRequirementDto;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemTreeDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemsResponseDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RequirementStatus;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.visi.everywhere.dto.VisiCitation;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiCitations;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Tools Visi can use to answer about the proposal outline the user is looking at on Everywhere:
 * what sections make it up, what the team wrote into those sections, and which of its
 * requirements are covered.
 *
 * <h2>Reading the figures</h2>
 * <p>The coverage totals here are the figures the outline's own Requirements Traceability tab
 * shows: covered = distinct requirements with at least one covering section, total = the
 * outline's own requirements. Removed requirements are excluded.
 *
 * <h2>Naming conventions kept here</h2>
 * <ul>
 *   <li><b>Outline item level</b>: 1 is a volume, 2 a section, 3 and deeper a subsection. Every
 *       tool states the level as both a number and a word, because answering "how many sections"
 *       with a row count is a routine mistake.</li>
 *   <li><b>Owner types</b>: only {@code PROPOSAL} and {@code MISC_ANALYSIS} are served; any other
 *       owner type is reported as an outline that cannot be read. Each overview also carries the
 *       owning record's name.</li>
 *   <li><b>Processing states</b>: only a completed outline is described. The others are reported
 *       as still generating, waiting on the user, or failed.</li>
 *   <li><b>The drafting statuses</b>: NOT_STARTED, DRAFTING, IN_REVIEW and COMPLETE; a section
 *       with no status counts as NOT_STARTED.</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class OutlineVisiTools implements VisiEverywhereTool {

    // -- the scope parameters --

    /** The outline's owner type. */
    static final String OWNER_TYPE = "ownerType";

    /** The owning record's id. */
    static final String OWNER_ID = "ownerId";

    // -- limits on what one result carries --

    /** Rows a listing shows when no limit is asked for. */
    static final int DEFAULT_ROW_LIMIT = 25;

    /** The most rows one call may return; asking for more gets this many. */
    static final int MAX_ROW_LIMIT = 50;

    /** Longest a title reaches a tool result; longer is cut and flagged as truncated. */
    static final int MAX_TITLE_LENGTH = 200;

    /** Longest a requirement's text reaches a listing or placement result. */
    static final int MAX_TEXT_LENGTH = 400;

    /** Most characters of section notes one result carries. */
    static final int MAX_FULL_TEXT_LENGTH = 4000;

    /** Most requirement lines one section result carries. */
    static final int MAX_SECTION_REQUIREMENTS = 25;

    /** Most addressing sections one requirement result carries. */
    static final int MAX_ADDRESSING_SECTIONS = 25;

    /** Longest snippet a citation carries. */
    static final int MAX_CITATION_SNIPPET = 160;

    /** Approximately how large one page of a whole-outline or whole-requirements read may grow. */
    static final int MAX_READ_CHARS = 120_000;

    /** Budget charged per row for the fields whose size is not in its text. */
    static final int READ_ROW_ALLOWANCE = 48;

    /** Budget charged per addressing section's citationId in a requirement row. */
    static final int CITATION_ID_ALLOWANCE = 9;

    /**
     * Placement values. UNKNOWN is used when the coverage could not be worked out, and is never
     * a gap.
     */
    static final String ADDRESSED = "ADDRESSED";
    /**
     * Chosen only under FIGURES, when no section's resolved keys include the requirement's key.
     * toRequirementEntry picks between this and ADDRESSED.
     */
    static final String NOT_ADDRESSED = "NOT_ADDRESSED";
    static final String PLACEMENT_UNKNOWN = "UNKNOWN";

    /** Level 1 is a volume and level 2 a section; deeper levels are subsections. */
    static final int VOLUME_LEVEL = 1;
    /**
     * Every level deeper than this is a subsection. levelNameOf gives 3, 4 and beyond the same
     * SUBSECTION word, so a caller must read the number to tell a subsection from its own
     * children.
     */
    static final int SECTION_LEVEL = 2;

    /** Turn-memo keys: the outline and its tree are each read once per turn, however many tools use them. */
    private static final String OUTLINE_KEY = "outline.byOwner";
    /**
     * The keys are fixed strings, so within one turn every tool asks the memo for the same entry
     * and shares whichever outline or tree was fetched first, whatever tool asked first.
     */
    private static final String TREE_KEY = "outline.tree";

    /**
     * Used both when an upstream read throws and when the declared owner type is not one this
     * surface serves, so the caller sees the same wording in either case.
     */
    private static final String COULD_NOT_READ_OUTLINE =
            "The outline could not be read. Tell the user you cannot see the outline right now.";

    /** Tool-description wording shared by several tools. */
    private static final String CITATION_NOTE =
            " Each section carries a citationId - cite a section by writing that number between section signs right after the claim it supports.";
    private static final String COVERAGE_NOTE =
            " coverageState says what the figures mean and must be read before quoting them."
            + " FIGURES means covered and total are real. NO_REQUIREMENTS means this outline records none,"
            + " which is neither full coverage nor a set of gaps. COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and"
            + " LINKS_STALE all mean the coverage information could not be worked out: say so plainly and do not"
            + " report any requirement as a confirmed gap in those three states, because an outline whose coverage"
            + " failed looks exactly like one that covers nothing.";

    /** The wording for an outline whose sections are readable but whose requirements are not. */
    private static final String REQUIREMENTS_UNREADABLE =
            "This outline's requirements could not be read, so they cannot be listed. Tell the user"
            + " the requirement information is incomplete - never that the outline has no requirements,"
            + " and report none of them as a gap. The outline's own sections are still readable: when"
            + " the question can be answered from section titles or compliance notes, call"
            + " read_outline before answering.";

    /** The owner types this surface serves; anything else is refused. */
    private static final Map<String, EntityTypeEnum> OWNER_TYPES_SERVED = Map.of(
            EntityTypeEnum.PROPOSAL.name(), EntityTypeEnum.PROPOSAL,
            EntityTypeEnum.MISC_ANALYSIS.name(), EntityTypeEnum.MISC_ANALYSIS);

    /** The word a tool result uses for each owner type it serves. */
    private static final Map<EntityTypeEnum, String> OWNER_WORDS = Map.of(
            EntityTypeEnum.PROPOSAL, "proposal",
            EntityTypeEnum.MISC_ANALYSIS, "misc analysis");

    /** Processing states in which the outline is still being generated. */
    private static final Set<String> STILL_GENERATING = Set.of(
            ProcessingStatus.PENDING.name(),
            ProcessingStatus.IN_PROGRESS.name(),
            ProcessingStatus.CLASSIFYING.name(),
            ProcessingStatus.EXTRACTING.name(),
            ProcessingStatus.GENERATING.name());

    /** Processing states where the user owes the service an answer before the outline can exist. */
    private static final Set<String> WAITING_ON_USER = Set.of(
            ProcessingStatus.AWAITING_CLARIFICATION.name(),
            ProcessingStatus.AWAITING_TYPE_REVIEW.name(),
            ProcessingStatus.AWAITING_REQ_REVIEW.name());

    /**
     * The only upstream source. Both getOutlineByOwner and getOutlineItemsTree are called on it,
     * and each call is wrapped so that any exception becomes COULD_NOT_READ_OUTLINE.
     */
    private final ProposalOutlineService proposalOutlineService;

    // -- tools --

    /**
     * The outline's owner, state and shape as counts, with nothing per section. Counts are given
     * only once generation has completed.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "get_outline_overview",
            description = "Read the proposal outline the user is looking at: which kind of record owns it,"
                    + " whether it has been generated, and its shape. Start here before answering anything"
                    + " else about this outline."
                    + " ownerType is the kind of record this outline belongs to - use the word it gives you"
                    + " for the owning record, and never call it the other kind. outlineExists is false when"
                    + " nothing has been generated for this record yet: say there is no outline to describe,"
                    + " and invent no structure. describable is true only when generation finished. When it is"
                    + " false, read stillGenerating, waitingOnUser and generationFailed to say which it is, and"
                    + " describe no structure or coverage: the counts are null and whatever exists is partial."
                    + " volumes, sections and subsections count the three levels separately - a volume contains"
                    + " sections and a section contains subsections - and itemsInTotal is every row at every"
                    + " level. When the user asks how many sections there are, answer with sections; if you"
                    + " quote itemsInTotal, say it is a count of every row rather than of sections."
                    + " deepestLevel is how far the nesting goes. Every count here is already totalled for you"
                    + " - quote them as they are and derive no further figures from them. The outline is edited"
                    + " while the user works, so these figures describe it as it stands at this moment and"
                    + " nothing here dates them.")
    public OutlineOverview getOutlineOverview(ToolContext toolContext) {
        // Unlike every other tool, this one never calls requireDescribable. Unfinished outlines
        // are reported through the state flags instead of being refused, which is why the other
        // tools' refusals point the caller here.
        var scope = VisiToolScope.from(toolContext);
        var outline = readOutline(scope);
        String status = outline.getProcessingStatus();
        // A null processing status means nothing has been generated for the owner. outlineExists
        // is then false, and every state flag below also stays false because each one is guarded
        // by exists.
        boolean exists = status != null;
        // Compared against the database form of COMPLETED. Any other status leaves the outline
        // undescribable, including a status that neither the generating set nor the waiting set
        // lists; such an outline gets all three state flags false.
        boolean describable = exists && ProcessingStatus.COMPLETED.toDbString().equals(status);

        // An undescribable outline never reaches the tree read, so an outline that is generating
        // or has failed costs one upstream call and cannot fail on the tree. The five counts are
        // left null. Example: a status equal to FAILED's database form gives exists true,
        // generationFailed true and describable false, together with the outline's error message.
        if (!describable) {
            return new OutlineOverview(ownerWordOf(scope), outline.getOwnerName(), exists, status,
                    exists && STILL_GENERATING.contains(status),
                    exists && WAITING_ON_USER.contains(status),
                    exists && ProcessingStatus.FAILED.toDbString().equals(status),
                    false, outline.getErrorMessage(), null, null, null, null, null);
        }
        // Only reached for a completed outline. The tree read here is the one the turn memo hands
        // to any later tool called in the same turn.
        var tree = readTree(scope);

        // The counts work on the flattened tree, so every nested item at every depth is visited
        // exactly once.
        var all = flatten(tree.getItems());
        // Levels are read through levelOf, where a null level counts as 1, so an item without a
        // level is tallied as a volume.
        long volumes = all.stream().filter(item -> levelOf(item) == VOLUME_LEVEL).count();
        long numbered  = all.stream().filter(item -> levelOf(item) == SECTION_LEVEL).count();
        // Everything deeper than level 2 counts as a subsection. Example: levels 1, 2, 2, 3, 4
        // give volumes 1, sections 2, subsections 2, itemsInTotal 5 and deepestLevel 4.
        long subsections = all.stream().filter(item -> levelOf(item) > SECTION_LEVEL).count();
        // An empty tree has no maximum, so deepestLevel falls back to 0 alongside all-zero counts.
        int deepest = all.stream().mapToInt(OutlineVisiTools::levelOf).max().orElse(0);
        // The long counts are narrowed to int. itemsInTotal is the flattened list's size, so it
        // equals volumes plus sections plus subsections only while every level is at least 1; an
        // item at level 0 is counted in the total alone.
        return new OutlineOverview(ownerWordOf(scope), outline.getOwnerName(), true, status, false, false, false, true, null,
                (int) volumes, (int) numbered, (int) subsections, all.size(), deepest);
    }

    /** Every volume, section and subsection of the outline in document order, paged by row count. */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "list_outline_sections",
            description = "List the outline's volumes, sections and subsections in the order they appear on"
                    + " the page, so you can describe its shape or point the user at a particular part of it."
                    + " levelName is VOLUME, SECTION or SUBSECTION and level is the depth - read levelName"
                    + " rather than counting rows, because a count of every row is not a count of sections."
                    + " status is the drafting status the user has set, or NOT_STARTED when none has been"
                    + " set, and assignees is how many people are assigned to that item. requirementsAddressed"
                    + " is how many requirements that item covers according to the outline's own coverage"
                    + " information; call get_coverage_summary before reading anything into a zero, because"
                    + " coverage that could not be worked out also shows as zero here. Returns the rows plus"
                    + " how many matched in total and whether the list was cut short. When more rows remain"
                    + " after this page it also returns nextOffset: call again with offset set to it, and the"
                    + " same other arguments, to read the next page."
                    + CITATION_NOTE)
    public VisiToolResults<OutlineSection> listOutlineSections(
            @ToolParam(required = false,
                    description = "How many items to return, at most " + MAX_ROW_LIMIT + ".")
            Integer limit,
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a "
                            + "previous call returned. Omit it for the first page.")
            Integer offset,
            ToolContext toolContext) {
        // The describable check runs before any coverage or tree work, so an unfinished outline is
        // refused with guidance rather than listed as an empty one.
        var scope = VisiToolScope.from(toolContext);
        requireDescribable(readOutline(scope));
        // readOutline is called a second time here, but the memo's once returns the outline stored
        // under OUTLINE_KEY rather than fetching again.
        var coverage = coverageOf(readOutline(scope));
        // Rows come from the tree, not from the outline's flat sections, so they follow the tree's
        // depth-first document order.
        var sections = flatten(readTree(scope).getItems());
        // Paged by row count. The offset is passed through as given, and the limit is resolved
        // first: null or anything below 1 means 25, and anything above 50 means 50. The
        // requirement count on each row comes from the same coverage for every row.
        return VisiToolResults.page(sections, offset, resolveLimit(limit),
                item -> toSection(item, coverage, scope.citations()));
    }

    /**
     * The whole outline as the user sees it: every row in document order with its drafting status,
     * assignees, the notes recorded against it and, under FIGURES, the requirements it answers.
     * Tree rows are joined to their section details by id, and each page is filled up to
     * {@link #MAX_READ_CHARS}.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "read_outline",
            description = "Read every volume, section and subsection of this outline in the order they appear"
                    + " on the page, each with its full title, status, assignee count and the notes recorded"
                    + " against it. Use this for the rows of anything built from the whole outline, such as a"
                    + " writing plan or a table of every section; use list_outline_sections or get_section_detail"
                    + " for targeted questions, and get_work_status for drafting totals, which count sections"
                    + " and subsections but never volumes. level is the depth and levelName is VOLUME, SECTION"
                    + " or SUBSECTION - every level below a section is a SUBSECTION, so read level to tell a"
                    + " subsection from its own children. status is NOT_STARTED when none has been set."
                    + " Notes the outline does not record are left out; notesCouldBeUnreadable is true when an"
                    + " item carries no readable notes at all, which can mean it has none or that they could not"
                    + " be read - the two cannot be told apart, so never say such an item has no notes."
                    + " detailsUnavailable is true when an item's notes and coverage could not be matched to it"
                    + " in this read: say they are unavailable for that item rather than that it has none."
                    + " addresses lists the references of the requirements an item answers, and is present"
                    + " only when coverageState is FIGURES - present but empty then means the item answers"
                    + " none. Call get_coverage_summary first: when it says NO_REQUIREMENTS, addresses is"
                    + " missing because there are no requirements to answer; in the three states where coverage"
                    + " could not be worked out it is missing because what an item answers is unknown, which is"
                    + " never the same as answering nothing. The ...Truncated flags appear only on an item so"
                    + " long it had to be cut. Each call returns as much of the outline as fits. coverageState says what the figures"
                    + " mean and must be read before quoting them. FIGURES means covered and total are real."
                    + " NO_REQUIREMENTS means this outline records none, which is neither full coverage nor a"
                    + " set of gaps. COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and LINKS_STALE all mean the"
                    + " coverage information could not be worked out: say so plainly and do not report any"
                    + " requirement as a confirmed gap in those three states, because an outline whose coverage"
                    + " failed looks exactly like one that covers nothing. Returns the rows plus"
                    + " how many matched in total and whether the list was cut short. When more rows remain"
                    + " after this page it also returns nextOffset: call again with offset set to it, and the"
                    + " same other arguments, to read the next page."
                    + CITATION_NOTE)
    public VisiToolResults<OutlineEntry> readWholeOutline(
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a "
                            + "previous call returned. Omit it for the first page.")
            Integer offset,
            ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        var outline = readOutline(scope);
        // Unfinished outlines are refused before the join, because their partial tree and derived
        // coverage are not described.
        requireDescribable(outline);
        var coverage = coverageOf(outline);
        // Keyed by section id from the flat section list so that each tree row can find its notes.
        // Lookups only need the key, but the LinkedHashMap keeps the upstream order.
        var detailsById = new LinkedHashMap<Integer, FlatOutlineSectionDto>();
        // putIfAbsent keeps the first section seen for a repeated id, so a later duplicate never
        // replaces it. A tree row whose id has no entry gets null details, and toEntry then flags
        // it detailsUnavailable.
        sectionsOf(outline).forEach(section -> detailsById.putIfAbsent(section.getId(), section));

        // Paged by an approximate character budget of MAX_READ_CHARS rather than by a row count.
        // entrySizeOf gives each row's expected cost and toEntry builds the row, and both read the
        // same joined detail and the same coverage, so the estimate and the emitted row describe
        // the same content.
        return VisiToolResults.pageWithin(flatten(readTree(scope).getItems()), offset, MAX_READ_CHARS,
                item -> entrySizeOf(item, detailsById.get(item.getId()), coverage),
                item -> toEntry(item, detailsById.get(item.getId()), coverage, scope.citations()));
    }

    /**
     * The outline's requirements in outline order: what each requirement says, where in the source
     * document it came from, and which sections answer it. Refuses when the requirements could not
     * be read.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "read_requirements",
            description = "Read every requirement this outline tracks, in the outline's own order, each with"
                    + " its full wording, where in the source document it came from, and which sections"
                    + " answer it. Use this for the rows of anything built from all the requirements, such"
                    + " as a compliance matrix; use find_requirement_coverage for one requirement and"
                    + " list_uncovered_requirements for the gaps alone. Call get_coverage_summary"
                    + " first: its coverageState decides what placement means. placement is ADDRESSED when some section answers the requirement - addressedBy then holds those"
                    + " sections' citationIds, which read_outline gives with their titles - NOT_ADDRESSED"
                    + " when the coverage is known and no section answers it, and UNKNOWN when the coverage"
                    + " could not be worked out, which is never a gap. A requirement has no citationId of its"
                    + " own: name it by its reference, and never put a section-sign marker on the requirement"
                    + " itself - the only markers here are the section citationIds in addressedBy, placed after"
                    + " the section they name. Requirements taken out of the outline are not listed. Nothing coming back"
                    + " with coverageState NO_REQUIREMENTS means this outline records none."
                    + " The ...Truncated flags appear only on a requirement so long it had to be cut. Each call"
                    + " returns as much as fits. coverageState says what the figures mean and must be read"
                    + " before quoting them. FIGURES means covered and total are real. NO_REQUIREMENTS means"
                    + " this outline records none, which is neither full coverage nor a set of gaps."
                    + " COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and LINKS_STALE all mean the coverage"
                    + " information could not be worked out: say so plainly and do not report any requirement"
                    + " as a confirmed gap in those three states, because an outline whose coverage failed"
                    + " looks exactly like one that covers nothing. Returns the rows plus how many matched in total and whether the list was cut short."
                    + " When more rows remain after this page it also returns nextOffset: call again with"
                    + " offset set to it, and the same other arguments, to read the next page."
                    + CITATION_NOTE)
    public VisiToolResults<RequirementEntry> readRequirements(
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a "
                            + "previous call returned. Omit it for the first page.")
            Integer offset,
            ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        var outline = readOutline(scope);
        requireDescribable(outline);
        var coverage = coverageOf(outline);
        // Only COVERAGE_UNAVAILABLE is refused, because its point list is empty and would read as
        // an outline with no requirements. LINKS_STALE and COVERAGE_UNRESOLVED still carry their
        // points, so they are listed with an UNKNOWN placement.
        if (coverage.state() == CoverageState.COVERAGE_UNAVAILABLE) {
            throw new VisiToolException(REQUIREMENTS_UNREADABLE);
        }

        // Rows are the coverage's points in upstream order, paged within MAX_READ_CHARS.
        // requirementSizeOf estimates each row and toRequirementEntry builds it.
        return VisiToolResults.pageWithin(coverage.points(), offset, MAX_READ_CHARS,
                point -> requirementSizeOf(point, coverage),
                point -> toRequirementEntry(point, coverage, scope.citations()));
    }

    /**
     * The coverage figures together with the state that says whether they are real, and whether
     * they were read from the stored required points of an older outline.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "get_coverage_summary",
            description = "Read how much of this outline's requirements are covered by a section, and how"
                    + " many are not. Call this before describing gaps, and before reading anything into a zero"
                    + " returned by another tool. requirementsCovered and requirementsInTotal are the figures"
                    + " the outline's own Requirements Traceability tab shows. requirementsNotCovered is the"
                    + " gap count. readFromStoredRequiredPoints is true for older outlines whose coverage comes"
                    + " from a stored list rather than from live links; the figures are still the ones the page"
                    + " shows. coverageState says what the figures mean and must be read before quoting them."
                    + " FIGURES means covered and total are real. NO_REQUIREMENTS means this outline records"
                    + " none, which is neither full coverage nor a set of gaps. COVERAGE_UNAVAILABLE and"
                    + " COVERAGE_UNRESOLVED and LINKS_STALE all mean the coverage information could not be"
                    + " worked out: say so plainly and do not report any requirement as a confirmed gap in those"
                    + " three states, because an outline whose coverage failed looks exactly like one that"
                    + " covers nothing. Every count here is already totalled for you - quote them as they are"
                    + " and derive no further figures from them.")
    public CoverageSummary getCoverageSummary(ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        requireDescribable(readOutline(scope));
        // Coverage returns 0 for covered and total, and an empty gap list, unless the state is
        // FIGURES or NO_REQUIREMENTS. The three unresolved states therefore report zeros next to
        // figuresAreReal false.
        var coverage = coverageOf(readOutline(scope));
        // requirementsNotCovered is the size of the uncovered list, not total minus covered.
        // Example: with five points and sections covering R1, R2 and R2 again, covered is 2, total
        // is 5 and not covered is 3.
        return new CoverageSummary(
                coverage.state().name(),
                coverage.figuresAreReal(),
                coverage.covered(),
                coverage.total(),
                coverage.uncovered().size(),
                coverage.legacy());
    }

    /**
     * Requirements no section of this outline addresses - the coverage gaps - paged by
     * {@code limit} and {@code offset}. Empty unless the coverage was actually measured.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "list_uncovered_requirements",
            description = "List the requirements no section of this outline addresses - the gaps. Read"
                    + " coverageState first: this list is only a list of gaps when it is FIGURES, and nothing"
                    + " comes back in the three states where the coverage information could not be worked out."
                    + " In those states say the coverage information is incomplete rather than saying there are"
                    + " no gaps. reference is how"
                    + " the outline names the requirement, and origin is where in the source document it came"
                    + " from. coverageState says what the figures mean and must be read before quoting them. FIGURES means covered and total are real. NO_REQUIREMENTS means"
                    + " this outline records none, which is neither full coverage nor a set of gaps."
                    + " COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and LINKS_STALE all mean the coverage"
                    + " information could not be worked out: say so plainly and do not report any requirement"
                    + " as a confirmed gap in those three states, because an outline whose coverage failed"
                    + " looks exactly like one that covers nothing. Returns the rows plus how many matched in total and whether"
                    + " the list was cut short. When more rows remain after this page it also returns nextOffset:"
                    + " call again with offset set to it, and the same other arguments, to read the next"
                    + " page.")
    public VisiToolResults<UncoveredRequirement> listUncoveredRequirements(
            @ToolParam(required = false,
                    description = "How many requirements to return, at most " + MAX_ROW_LIMIT + ".")
            Integer limit,
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a "
                            + "previous call returned. Omit it for the first page.")
            Integer offset,
            ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        requireDescribable(readOutline(scope));
        // uncovered() is empty unless the figures are real. Outside FIGURES and NO_REQUIREMENTS
        // this tool returns no rows rather than listing every requirement as a gap.
        var coverage = coverageOf(readOutline(scope));
        // Uses the same limit rules as list_outline_sections. toUncovered cuts each point's text
        // to 400 characters and passes its origin through.
        return VisiToolResults.page(coverage.uncovered(), offset, resolveLimit(limit),
                point -> toUncovered(point));
    }

    /**
     * One requirement's placement, found by its reference regardless of case. A miss tells a
     * requirement taken out of the outline ({@code REMOVED}) apart from a reference no requirement
     * carries ({@code NOT_FOUND}).
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "find_requirement_coverage",
            description = "Find where one requirement is answered in this outline, using the reference the"
                    + " outline gives it. Use this when the user asks about a particular requirement rather"
                    + " than about the outline as a whole. lookupResult is FOUND when the outline carries"
                    + " that requirement, REMOVED when it carried it and it has since been taken out of the"
                    + " outline, and NOT_FOUND when no requirement carries that reference - NOT_FOUND means"
                    + " the reference was not recognised, never that the requirement is uncovered. When"
                    + " lookupResult is FOUND, addressedBy holds the sections that answer it, and an empty"
                    + " list means no section does - but only when coverageState is FIGURES. In the three"
                    + " states where coverage could not be worked out, an empty list means it is not known,"
                    + " so say that instead. coverageState says what the figures mean and must be read"
                    + " before quoting them. FIGURES means covered and total are real. NO_REQUIREMENTS means"
                    + " this outline records none, which is neither full coverage nor a set of gaps."
                    + " COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and LINKS_STALE all mean the coverage"
                    + " information could not be worked out: say so plainly and do not report any requirement"
                    + " as a confirmed gap in those three states, because an outline whose coverage failed"
                    + " looks exactly like one that covers nothing."
                    + CITATION_NOTE)
    public RequirementPlacement findRequirementCoverage(
            @ToolParam(description = "The requirement's reference, exactly as another tool gave it.")
            String reference,
            ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        requireDescribable(readOutline(scope));
        // The describable check runs first, so an unfinished outline is reported before a blank
        // reference is.
        if (StringUtils.isBlank(reference)) {
            throw new VisiToolException(
                    "No requirement reference was given. Ask the user which requirement they mean.");
        }
        // Surrounding whitespace is dropped before matching, and a miss echoes back this trimmed
        // form.
        String wanted = reference.trim();
        var outline = readOutline(scope);
        var coverage = coverageOf(outline);

        // Matching ignores case and takes the first point with that key. Points are searched in
        // every state, so a requirement can be FOUND under LINKS_STALE with an empty addressedBy;
        // under COVERAGE_UNAVAILABLE there are no points, so every lookup misses.
        var point = coverage.points().stream()
                .filter(candidate -> wanted.equalsIgnoreCase(candidate.key()))
                .findFirst().orElse(null);
        // A miss still reports the coverage state and an empty capped list, with text null and
        // textTruncated false. lookupMiss decides between REMOVED and NOT_FOUND.
        if (point == null) {
            return new RequirementPlacement(wanted, lookupMiss(outline, coverage, wanted),
                    coverage.state().name(), null, false,
                    VisiToolResults.capped(List.of(), MAX_ADDRESSING_SECTIONS, section -> null));
        }
        // The requirement's text is cut to 400 characters, and the truncated flag travels with it.
        var text = VisiToolText.abbreviate(point.text(), MAX_TEXT_LENGTH);
        // sectionsAddressing walks the flat sections in upstream order, so addressedBy lists them
        // in outline order, capped at 25. It is empty in every state but FIGURES, because the
        // other states carry no section map.
        var addressing = coverage.sectionsAddressing(point.key());
        return new RequirementPlacement(
                point.key(), "FOUND", coverage.state().name(), text.text(), text.truncated(),
                VisiToolResults.capped(addressing, MAX_ADDRESSING_SECTIONS,
                        section -> toAddressingSection(section, scope.citations())));
    }

    /** One section in full: the notes recorded against it and the requirements it answers. */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "get_section_detail",
            description = "Read one section of this outline in full: what it is for, the notes recorded"
                    + " against it, and the requirements it addresses. Use the sectionId from a section"
                    + " another tool returned. complianceNotes, sowRequirements and evaluationFactor are what"
                    + " the team recorded about this section; any of them may be absent. notesCouldBeUnreadable"
                    + " is true when this section carries no readable notes at all - that can mean it has none"
                    + " or that they could not be read, and the two cannot be told apart, so do not state the"
                    + " section has no notes when it is true. addresses"
                    + " holds the requirements this section answers, and an empty list means it answers none"
                    + " - but only when coverageState is FIGURES."
                    + " coverageState says what the figures mean and must be read before quoting them. FIGURES means covered and total are real. NO_REQUIREMENTS means"
                    + " this outline records none, which is neither full coverage nor a set of gaps."
                    + " COVERAGE_UNAVAILABLE and COVERAGE_UNRESOLVED and LINKS_STALE all mean the coverage"
                    + " information could not be worked out: say so plainly and do not report any requirement"
                    + " as a confirmed gap in those three states, because an outline whose coverage failed"
                    + " looks exactly like one that covers nothing."
                    + CITATION_NOTE)
    public SectionDetail getSectionDetail(
            @ToolParam(description = "The sectionId of a section another tool returned. Copy it exactly.")
            Integer sectionId,
            ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        var outline = readOutline(scope);
        requireDescribable(outline);
        // Checked after requireDescribable, so an unfinished outline is reported first even when
        // no id was given.
        if (sectionId == null) {
            throw new VisiToolException(
                    "No section id was given. Ask the user which section they mean, "
                            + "or list the outline's sections first.");
        }

        // Looked up in the outline's flat sections, not in the tree. A section missing from them
        // is refused with wording that makes no claim about whether it ever existed.
        var section = sectionsOf(outline).stream()
                .filter(candidate -> sectionId.equals(candidate.getId()))
                .findFirst()
                .orElseThrow(() -> new VisiToolException(
                        "Section " + sectionId + " is not in the current outline. Tell the user "
                                + "it is not there now, without claiming it ever was."));
        var coverage = coverageOf(outline);

        // The title is cut at 200 characters and the compliance notes at 4000. sowRequirements,
        // evaluationFactor and pageLimit are passed through uncut.
        var title = VisiToolText.abbreviate(section.getTitle(), MAX_TITLE_LENGTH);
        final var compliance = VisiToolText.abbreviate(
                section.getComplianceNotes(), MAX_FULL_TEXT_LENGTH);
        // pointsAddressedBy keeps the points' upstream order, not the order of the links. It is
        // empty in every state but FIGURES, because only FIGURES can carry a section map.
        var addressed = coverage.pointsAddressedBy(section.getId());
        // The citation is registered with the section's id as its target. levelOf is applied to
        // the same section for both the number and the word, so the two always agree.
        return new SectionDetail(section.getId(),
                VisiCitations.cite(scope.citations(), String.valueOf(section.getId()),
                        targetId -> citationFor(targetId, section)),
                title.text(), title.truncated(), levelOf(section), levelNameOf(levelOf(section)),
                statusOf(section.getSectionStatus()), assigneeCountOf(section),
                compliance.text(), compliance.truncated(),
                section.getSowRequirements(), section.getEvaluationFactor(), section.getPageLimit(),
                carriesNoReadableNotes(section),
                coverage.state().name(),
                VisiToolResults.capped(addressed, MAX_SECTION_REQUIREMENTS,
                        OutlineVisiTools::toSectionRequirement));
    }

    /**
     * Drafting progress, totalled here from the sections themselves. Volumes are excluded because
     * they are containers, not work.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID})
    @Tool(name = "get_work_status",
            description = "Read how the drafting work on this outline is progressing: how many sections sit at"
                    + " each status, how many have nobody assigned, and how many are not finished. sectionsCounted"
                    + " is what every other figure here is out of. It counts sections and subsections and deliberately"
                    + " excludes volumes, which are containers rather than work. A section nobody has given a status"
                    + " counts as NOT_STARTED, which is what the screen shows for it. unassigned counts sections with"
                    + " nobody assigned, not the number of assignments. outstanding is everything not yet complete."
                    + " These figures are totalled from the sections themselves. The page shows no totals of its own,"
                    + " so do not tell the user these match a figure on their screen. Quote them as they are and"
                    + " derive no further figures from them.")
    public WorkStatus getWorkStatus(ToolContext toolContext) {
        var scope = VisiToolScope.from(toolContext);
        var outline = readOutline(scope);
        // A generating outline would tally as empty, so only a completed one is counted.
        requireDescribable(outline);
        // Counted from the flat sections. levelOf treats a missing level as 1, so sections without
        // a level drop out along with the volumes.
        var numbered = sectionsOf(outline).stream()
                .filter(section -> levelOf(section) >= SECTION_LEVEL)
                .toList();
        // Statuses pass through statusOf before counting, so null and blank count as NOT_STARTED.
        // A status outside the four named ones lands in no bucket but still counts toward
        // sectionsCounted and outstanding. Example: null, DRAFTING, COMPLETE and one other status
        // give 4 counted, notStarted 1, drafting 1, inReview 0, complete 1 and outstanding 3.
        return new WorkStatus(
                numbered.size(),
                countAt(numbered, "NOT_STARTED"),
                countAt(numbered, "DRAFTING"),
                countAt(numbered, "IN_REVIEW"),
                countAt(numbered, "COMPLETE"),
                (int) numbered.stream().filter(section -> assigneeCountOf(section) == 0).count(),
                (int) numbered.stream().filter(section -> !"COMPLETE".equals(statusOf(section.getSectionStatus()))).count());
    }

    // -- reads shared across the tools --

    /**
     * Both upstream reads go through the turn memo, so the outline and its tree are each fetched
     * once for the turn they serve. A failed read is reported with the could-not-read message.
     */
    private ProposalOutlineResponseDto readOutline(VisiToolScope scope) {
        // The memo key is fixed, so the first tool in a turn fetches the outline and every later
        // call reuses it. loadOutline runs only when the memo holds nothing under OUTLINE_KEY.
        return scope.turnMemo().once(OUTLINE_KEY, () -> loadOutline(scope));
    }

    private ProposalOutlineResponseDto loadOutline(VisiToolScope scope) {
        try {
            // The owner type is resolved and checked inside the try, so an unserved type also ends
            // up in this catch and is rethrown with the same wording. The owner id must be
            // present, and the workspace comes from the scope.
            return proposalOutlineService.getOutlineByOwner(
                    ownerTypeOf(scope), scope.requiredIntParam(OWNER_ID), scope.workspaceId());
        } catch (OutlineNotFoundException none) {
            // The owner exists but has no outline yet: an outline with no processing status,
            // which the tools report as nothing generated.
            return ProposalOutlineResponseDto.builder().build();
        } catch (Exception readFailure) {
            log.warn("Visi Everywhere could not read the outline for owner {}: {}",
                    scope.intParam(OWNER_ID), readFailure.getMessage(), readFailure);
            throw new VisiToolException(COULD_NOT_READ_OUTLINE);
        }
    }

    private ProposalOutlineItemsResponseDto readTree(VisiToolScope scope) {
        // Uses the same memo scheme as readOutline under its own key. The tree and the outline are
        // cached independently, so a tool that needs only the outline never triggers the tree
        // read.
        return scope.turnMemo().once(TREE_KEY, () -> loadTree(scope));
    }

    private ProposalOutlineItemsResponseDto loadTree(VisiToolScope scope) {
        try {
            // Mirrors loadOutline with the same owner resolution and the same failure handling,
            // but fetches the nested item tree that gives document order.
            return proposalOutlineService.getOutlineItemsTree(
                    ownerTypeOf(scope), scope.requiredIntParam(OWNER_ID), scope.workspaceId());
        } catch (Exception readFailure) {
            log.warn("Visi Everywhere could not read the outline tree for owner {}: {}",
                    scope.intParam(OWNER_ID), readFailure.getMessage(), readFailure);
            throw new VisiToolException(COULD_NOT_READ_OUTLINE);
        }
    }

    /**
     * Only a completed outline is described: until then the tree is partial and the coverage
     * derived from it would be wrong. No status at all means nothing has been generated.
     */
    private static void requireDescribable(ProposalOutlineResponseDto outline) {
        String status = outline.getProcessingStatus();
        // Checked before the completion test so that a never-generated outline gets its own
        // wording instead of the generic unfinished message.
        if (status == null) {
            throw new VisiToolException("No outline has been generated for this record yet. "
                    + "Tell the user there is nothing to describe, and describe no structure or coverage.");
        }
        // The current status is quoted in the message, and the caller is pointed at
        // get_outline_overview, the one tool that describes unfinished states.
        if (!ProcessingStatus.COMPLETED.toDbString().equals(status)) {
            throw new VisiToolException("This outline is not finished - it is at " + status
                    + ". Call get_outline_overview to say which state it is in, and describe no "
                    + "structure or coverage until it has completed.");
        }
    }

    private static OutlineOwnerType ownerTypeOf(VisiToolScope scope) {
        // Only two owner types pass servedOwnerType, so any type that is not MISC_ANALYSIS is
        // PROPOSAL by the time it reaches here.
        return servedOwnerType(scope) == EntityTypeEnum.MISC_ANALYSIS
                ? OutlineOwnerType.MISC_ANALYSIS : OutlineOwnerType.PROPOSAL;
    }

    /** The owning record's word, as a tool result names it; see the note on OWNER_TYPES_SERVED. */
    private static String ownerWordOf(VisiToolScope scope) {
        // servedOwnerType throws for any type outside the map, and both served types have a word,
        // so this lookup never returns null.
        return OWNER_WORDS.get(servedOwnerType(scope));
    }

    /**
     * The declared owner type, if this surface serves it; any other is reported as an outline
     * that cannot be read.
     */
    private static EntityTypeEnum servedOwnerType(VisiToolScope scope) {
        // Normalised before the lookup, so " misc_analysis " matches MISC_ANALYSIS. Upper-casing
        // under Locale.ROOT keeps the match independent of the server's default locale.
        String declared = scope.requiredStringParam(OWNER_TYPE).trim().toUpperCase(Locale.ROOT);
        var served = OWNER_TYPES_SERVED.get(declared);
        // An unserved type is reported as an outline that cannot be read, not as a bad argument.
        if (served == null) {
            throw new VisiToolException(COULD_NOT_READ_OUTLINE);
        }
        return served;
    }

    /**
     * Outlines without section-requirement links are read from their stored required points;
     * the others from the links, resolved against the outline's current requirements.
     */
    private static Coverage coverageOf(ProposalOutlineResponseDto outline) {
        var sections = sectionsOf(outline);
        // The sections are read once and shared with the chosen builder. A null link map selects
        // the stored-points path, while a map that is present but empty goes through
        // linkedCoverage.
        return outline.getSectionRequirementIds() == null
                ? legacyCoverage(outline, sections)
                : linkedCoverage(outline, sections);
    }

    /**
     * Coverage from the stored required points and each section's coveredPointIds. A missing
     * stored list means the coverage is unavailable, not zero.
     */
    private static Coverage legacyCoverage(ProposalOutlineResponseDto outline,
                                            List<FlatOutlineSectionDto> sections) {
        // Missing outline data and a missing stored list both give COVERAGE_UNAVAILABLE with
        // legacy true, so the gap list stays empty instead of claiming everything is uncovered.
        List<RequiredPoint> required = outline.getOutlineData() == null
                ? null : outline.getOutlineData().getRequiredPoints();
        if (required == null) {
            return new Coverage(CoverageState.COVERAGE_UNAVAILABLE, true, List.of(), Map.of(), sections);
        }
        // Null entries are skipped, and each stored point becomes a Point keyed by its id, in
        // upstream order.
        var points = required.stream()
                .filter(Objects::nonNull)
                .map(point -> new Point(point.id(), point.text(), point.origin()))
                .toList();
        // A stored list that is present but empty means the outline records no requirements. That
        // is a real state whose zero figures can be quoted.
        if (points.isEmpty()) {
            return new Coverage(CoverageState.NO_REQUIREMENTS, true, List.of(), Map.of(), sections);
        }
        // Only claims naming a known point count.
        var known = points.stream().map(Point::key)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        // Maps each section id to the claimed point ids that exist in the stored list. Claims
        // naming unknown ids are dropped, and a section left with none gets no entry. Example:
        // stored points P1 and P2, and one section claiming P2 and P9, give {that section: [P2]}.
        var addressedBySection = new LinkedHashMap<Integer, List<String>>();
        for (var section : sections) {
            var claimed = section.getCoveredPointIds() == null ? List.<String>of()
                    : section.getCoveredPointIds().stream().filter(known::contains).toList();
            if (!claimed.isEmpty()) {
                addressedBySection.put(section.getId(), claimed);
            }
        }
        // Always FIGURES once points exist, even when no section claims any; every point is then
        // uncovered.
        return new Coverage(CoverageState.FIGURES, true, points, addressedBySection, sections);
    }

    private static Coverage linkedCoverage(ProposalOutlineResponseDto outline,
                                            List<FlatOutlineSectionDto> sections) {
        // Only requirements with a reference that have not been removed take part, so removed ones
        // drop out of the total and of every link.
        var eligible = eligibleRequirements(outline);
        // With no eligible requirements the state is NO_REQUIREMENTS even if links exist, since
        // those links could only point at removed or unreferenced requirements.
        if (eligible.isEmpty()) {
            return new Coverage(CoverageState.NO_REQUIREMENTS, false, List.of(), Map.of(), sections);
        }
        // A point's key is the requirement's refLabel, its text is the restated text and its
        // origin is the section reference, so lookups by reference match against refLabel.
        var points = eligible.stream()
                .map(r -> new Point(r.refLabel(), r.restatedText(), r.sectionRef()))
                .toList();
        // Links are resolved by requirement id; links to ineligible requirements drop out.
        var keyById = new LinkedHashMap<Integer, String>();
        // If two eligible requirements share an id, the later one's refLabel wins.
        eligible.forEach(requirement -> keyById.put(requirement.id(), requirement.refLabel()));
        // Never null here, because coverageOf calls this builder only when the link map exists.
        // The map goes from section id to a list of requirement ids.
        var rawLinkIds = outline.getSectionRequirementIds();
        var addressedBySection = new LinkedHashMap<Integer, List<String>>();
        int resolvedLinks = 0;
        for (var section : sections) {
            // Each section's raw requirement ids become reference keys. Ids of removed,
            // unreferenced or unknown requirements map to null and are dropped. Example: with
            // requirement 7 as R1, requirement 8 removed, and links {10: [7, 8], 11: [8]}, section
            // 10 gets [R1], section 11 gets no entry, and one link resolves.
            var keys = rawLinkIds.getOrDefault(section.getId(), List.<Integer>of()).stream()
                    .map(keyById::get)
                    .filter(Objects::nonNull)
                    .toList();
            if (!keys.isEmpty()) {
                addressedBySection.put(section.getId(), keys);
                resolvedLinks += keys.size();
            }
        }
        // Any resolved link settles the state as FIGURES, even when other links did not resolve.
        if (resolvedLinks > 0) {
            return new Coverage(CoverageState.FIGURES, false, points, addressedBySection, sections);
        }
        // No link resolved: links that exist yet resolve to no current requirement are stale.
        boolean linkerRanButResolutionFailed =
                rawLinkIds.values().stream().anyMatch(ids -> ids != null && !ids.isEmpty());
        if (linkerRanButResolutionFailed) {
            return new Coverage(CoverageState.LINKS_STALE, false, points, Map.of(), sections);
        }
        // Nothing is linked: sections that still claim covered points leave the coverage unsettled.
        boolean hasClaims = sections.stream().anyMatch(OutlineVisiTools::claimsCoveredPoints);
        // With no link ids at all, sections still carrying coveredPointIds leave the coverage
        // unresolved. Otherwise the state is FIGURES with an empty section map, and every point is
        // reported as uncovered.
        return hasClaims
                ? new Coverage(CoverageState.COVERAGE_UNRESOLVED, false, points, Map.of(), sections)
                : new Coverage(CoverageState.FIGURES, false, points, Map.of(), sections);
    }

    private static List<OutlineRequirementDto> eligibleRequirements(
            ProposalOutlineResponseDto outline) {
        // Requirements that carry a reference and have not been removed.
        if (outline.getRequirements() == null) {
            // A null requirement list is treated as empty, which linkedCoverage turns into
            // NO_REQUIREMENTS.
            return List.of();
        }
        // Status is compared as a string with REMOVED's enum name. Any other status, including
        // null, keeps the requirement.
        return outline.getRequirements().stream()
                .filter(requirement -> requirement.refLabel() != null)
                .filter(requirement -> !RequirementStatus.REMOVED.name().equals(requirement.status()))
                .toList();
    }

    private static boolean claimsCoveredPoints(FlatOutlineSectionDto section) {
        // Consulted only when no link resolved and no section has link ids, to choose between
        // COVERAGE_UNRESOLVED and FIGURES.
        return section.getCoveredPointIds() != null && !section.getCoveredPointIds().isEmpty();
    }

    private static List<FlatOutlineSectionDto> sectionsOf(ProposalOutlineResponseDto outline) {
        // Missing outline data or a missing section list gives an empty list, and null entries are
        // skipped, so callers can stream the result without null checks.
        if (outline.getOutlineData() == null || outline.getOutlineData().getSections() == null) {
            return List.of();
        }
        return outline.getOutlineData().getSections().stream().filter(Objects::nonNull).toList();
    }

    /**
     * REMOVED when the outline once carried the reference and it has been taken out; legacy
     * outlines carry no requirement statuses, so a miss there is NOT_FOUND.
     */
    private static String lookupMiss(ProposalOutlineResponseDto outline, Coverage coverage,
                                      String reference) {
        // Legacy outlines carry no requirement statuses, and without a requirement list there is
        // nothing to search, so both cases answer NOT_FOUND.
        if (coverage.legacy() || outline.getRequirements() == null) {
            return "NOT_FOUND";
        }
        // A reference counts as removed only when a requirement with that refLabel, compared
        // ignoring case, has status REMOVED. Example: R3 marked REMOVED and asked for as r3 gives
        // REMOVED.
        boolean removed = outline.getRequirements().stream()
                .anyMatch(requirement -> reference.equalsIgnoreCase(requirement.refLabel())
                        && RequirementStatus.REMOVED.name().equals(requirement.status()));
        return removed ? "REMOVED" : "NOT_FOUND";
    }

    /** Depth first, each item before its children, in the order the tree gives them. */
    private static List<ProposalOutlineItemTreeDto> flatten(List<ProposalOutlineItemTreeDto> roots) {
        var flattened = new ArrayList<ProposalOutlineItemTreeDto>();
        // Pre-order and depth first: a parent, then its whole subtree, then the next sibling.
        // Example: A with children A1 and A2, where A1 has A1a, followed by B, gives A, A1, A1a,
        // A2, B.
        collect(roots, flattened);
        return flattened;
    }

    private static void collect(List<ProposalOutlineItemTreeDto> items,
                                 List<ProposalOutlineItemTreeDto> into) {
        // A null child list marks a leaf, and null entries are skipped, so a partly populated tree
        // still flattens.
        if (items == null) {
            return;
        }
        for (var item : items) {
            if (item == null) {
                continue;
            }
            into.add(item);
            collect(item.getChildren(), into);
        }
    }

    // -- result builders --

    private static OutlineSection toSection(ProposalOutlineItemTreeDto item, Coverage coverage,
                                             VisiCitationRegistry citations) {
        // The requirement count is read from the resolved section map, so it is 0 in every state
        // but FIGURES. That is why the tool description sends the caller to get_coverage_summary
        // before reading anything into a zero.
        int id = item.getId();
        var title = VisiToolText.abbreviate(item.getTitle(), MAX_TITLE_LENGTH);
        // The title is cut at 200 characters and keeps its truncated flag. The assignee count is
        // the list size, with a null list counting as 0.
        return new OutlineSection(id,
                VisiCitations.cite(citations, String.valueOf(id),
                        targetId -> citationFor(targetId, item)),
                levelOf(item), levelNameOf(levelOf(item)),
                title.text(), title.truncated(), statusOf(item.getSectionStatus()),
                item.getAssignees() == null ? 0 : item.getAssignees().size(),
                coverage.addressedBySection().getOrDefault(id, List.<String>of()).size());
    }

    private static OutlineEntry toEntry(ProposalOutlineItemTreeDto item,
                                         FlatOutlineSectionDto detail, Coverage coverage,
                                         VisiCitationRegistry citations) {
        // A tree row with no matching flat section still produces a row. Its note fields are null,
        // so only its title is fitted, and blank notes on matched rows also become null through
        // trimToNull and are left out.
        boolean missing = detail == null;
        // Addresses are worked out first because their length is taken off the budget before the
        // five text fields share what remains.
        var addresses = addressesOf(item, missing, coverage);
        // The row's text fields are fitted together within what the addresses leave of the budget.
        var fields = VisiTextBudget.fit(
                VisiTextBudget.remainingAfter(MAX_READ_CHARS, addresses),
                item.getTitle(),
                missing ? null : StringUtils.trimToNull(detail.getComplianceNotes()),
                missing ? null : StringUtils.trimToNull(detail.getSowRequirements()),
                missing ? null : StringUtils.trimToNull(detail.getEvaluationFactor()),
                missing ? null : StringUtils.trimToNull(detail.getPageLimit()));
        // fit returns the fields in the order they were passed: index 0 is the title, and 1 to 4
        // are compliance notes, SOW requirements, evaluation factor and page limit. Reordering the
        // arguments above means reordering every get here.
        return new OutlineEntry(item.getId(),
                VisiCitations.cite(citations, String.valueOf(item.getId()),
                        targetId -> citationFor(targetId, item)),
                levelOf(item), levelNameOf(levelOf(item)),
                fields.get(0).text(), statusOf(item.getSectionStatus()),
                item.getAssignees() == null ? 0 : item.getAssignees().size(),
                fields.get(1).text(), fields.get(2).text(),
                fields.get(3).text(), fields.get(4).text(),
                addresses,
                !missing && carriesNoReadableNotes(detail),
                missing,
                fields.get(0).truncated(), fields.get(1).truncated(), fields.get(2).truncated(),
                fields.get(3).truncated(), fields.get(4).truncated());
    }

    /** Null unless the row was matched to its section details and the coverage state is FIGURES. */
    private static String addressesOf(ProposalOutlineItemTreeDto item, boolean missing, Coverage coverage) {
        // Example: a matched row under FIGURES whose section covers R1 and R4 gives "R1, R4". A
        // matched row covering nothing gives the empty string, which is still emitted. Any other
        // state, or an unmatched row, gives null, and the field is left out.
        return missing || coverage.state() != CoverageState.FIGURES ? null
                : String.join(", ", coverage.addressedBySection().getOrDefault(item.getId(), List.of()));
    }

    /** What a tree row is expected to cost before {@link #toEntry} fits it. */
    private static long entrySizeOf(ProposalOutlineItemTreeDto item, FlatOutlineSectionDto detail,
                                     Coverage coverage) {
        // Counts the title and the addresses, then adds the flat 48-character allowance for fields
        // whose size is not in their text. A matched row also adds its four note fields, measured
        // before the trimming toEntry applies.
        long size = VisiTextBudget.sizeOf(item.getTitle(), addressesOf(item, detail == null, coverage));
        return detail == null ? size + READ_ROW_ALLOWANCE
                : size + READ_ROW_ALLOWANCE + VisiTextBudget.sizeOf(
                        detail.getComplianceNotes(), detail.getSowRequirements(),
                        detail.getEvaluationFactor(), detail.getPageLimit());
    }

    private static RequirementEntry toRequirementEntry(Point point, Coverage coverage,
                                                        VisiCitationRegistry citations) {
        // Outside FIGURES the coverage was not measured, so the placement is UNKNOWN, never a gap.
        final String placement;
        final String addressedReferences;
        // Every state but FIGURES gives UNKNOWN and no addressedBy. NO_REQUIREMENTS also falls
        // here, though it has no points to reach this builder.
        if (coverage.state() != CoverageState.FIGURES) {
            placement = "UNKNOWN";
            addressedReferences = null;
        } else {
            // Each addressing section is registered as a citation, and only its citationId is
            // kept, joined with commas in outline order. Example: sections cited as 3 and 7 give
            // "3, 7". An unaddressed requirement gets null, so the field is left out.
            var addressing = coverage.sectionsAddressing(point.key());
            placement = addressing.isEmpty() ? NOT_ADDRESSED : ADDRESSED;
            // The citationIds of the sections answering the requirement.
            addressedReferences = addressing.isEmpty() ? null
                    : addressing.stream()
                            .map(section -> String.valueOf(VisiCitations.cite(citations,
                                    String.valueOf(section.getId()),
                                    targetId -> citationFor(targetId, section))))
                            .collect(Collectors.joining(", "));
        }
        // Reference and addressedBy are not cut, so the text fields are fitted within what they leave.
        var fields = VisiTextBudget.fit(
                VisiTextBudget.remainingAfter(MAX_READ_CHARS, point.key(), addressedReferences),
                point.text(), StringUtils.trimToNull(point.origin()));
        // The reference and addressedBy go out uncut. Text is fitted field 0 and origin is field
        // 1, and a blank origin becomes null and is left out.
        return new RequirementEntry(point.key(), fields.get(0).text(), fields.get(1).text(),
                placement, addressedReferences,
                fields.get(0).truncated(), fields.get(1).truncated());
    }

    /**
     * What a requirement row is expected to cost before {@link #toRequirementEntry} fits it,
     * with an allowance for each addressing section's citationId.
     */
    private static long requirementSizeOf(Point point, Coverage coverage) {
        // Only FIGURES has addressing sections, charged at 9 characters each for their
        // citationIds. Example: if sizeOf gives 300 for key, text and origin, three addressing
        // sections make 300 + 27 + 48 = 375.
        long addressedBytes = coverage.state() == CoverageState.FIGURES
                ? coverage.sectionsAddressing(point.key()).size() * (long) CITATION_ID_ALLOWANCE : 0;
        return VisiTextBudget.sizeOf(point.key(), point.text(), point.origin())
                + addressedBytes + READ_ROW_ALLOWANCE;
    }

    private static AddressingSection toAddressingSection(FlatOutlineSectionDto section,
                                                          VisiCitationRegistry citations) {
        // Used only by find_requirement_coverage. The title is cut at 200 characters, and the
        // citation is registered under the section's id.
        var title = VisiToolText.abbreviate(section.getTitle(), MAX_TITLE_LENGTH);
        return new AddressingSection(section.getId(),
                VisiCitations.cite(citations, String.valueOf(section.getId()),
                        targetId -> citationFor(targetId, section)),
                title.text(), title.truncated(), levelOf(section), levelNameOf(levelOf(section)));
    }

    private static UncoveredRequirement toUncovered(Point point) {
        // The text is cut at 400 characters, and the origin is passed through uncut and may be
        // null.
        var text = VisiToolText.abbreviate(point.text(), MAX_TEXT_LENGTH);
        return new UncoveredRequirement(point.key(), text.text(), text.truncated(), point.origin());
    }

    private static SectionRequirement toSectionRequirement(Point point) {
        // Carries only the reference and the text cut at 400 characters. Origin and citation are
        // not included.
        var text = VisiToolText.abbreviate(point.text(), MAX_TEXT_LENGTH);
        return new SectionRequirement(point.key(), text.text(), text.truncated());
    }

    // -- citation builders: the one place a snippet is cut, so the cap cannot be forgotten --

    private static VisiCitation citationFor(String targetId, FlatOutlineSectionDto section) {
        // Builds the citation from a flat section: the level word as its type, the title cut at
        // 160 characters as its snippet, and the target id under outlineItemId. Cutting snippets
        // only here means no caller can pass an uncut title.
        return new VisiCitation(targetId, levelNameOf(levelOf(section)),
                VisiToolText.abbreviate(section.getTitle(), MAX_CITATION_SNIPPET).text(),
                Map.of("outlineItemId", targetId));
    }

    private static VisiCitation citationFor(String targetId, ProposalOutlineItemTreeDto item) {
        // Same shape as the flat-section overload, for rows that come from the tree.
        return new VisiCitation(targetId, levelNameOf(levelOf(item)),
                VisiToolText.abbreviate(item.getTitle(), MAX_CITATION_SNIPPET).text(),
                Map.of("outlineItemId", targetId));
    }

    /** True when a section carries none of its notes fields and no covered points. */
    private static boolean carriesNoReadableNotes(FlatOutlineSectionDto section) {
        // pageLimit is not considered, and blank strings count as present. A section whose only
        // content is a page limit still reports true.
        return section.getComplianceNotes() == null
                && section.getSowRequirements() == null
                && section.getEvaluationFactor() == null
                && (section.getCoveredPointIds() == null || section.getCoveredPointIds().isEmpty());
    }

    private static int countAt(List<FlatOutlineSectionDto> sections, String status) {
        // Compares normalised statuses, so counting NOT_STARTED includes sections whose status is
        // null or blank.
        return (int) sections.stream().filter(section -> status.equals(statusOf(section.getSectionStatus()))).count();
    }

    /** Null and blank collapse to NOT_STARTED - the status the screen shows for a section nobody set. */
    private static String statusOf(String sectionStatus) {
        // Any non-blank status is returned as stored, without trimming or case folding, so only an
        // exact upper-case match lands in one of the four work-status buckets.
        return StringUtils.isBlank(sectionStatus) ? "NOT_STARTED" : sectionStatus;
    }

    private static int assigneeCountOf(FlatOutlineSectionDto section) {
        // A null assignee list counts as nobody assigned, which is what the unassigned figure in
        // get_work_status tallies.
        return section.getAssignees() == null ? 0 : section.getAssignees().size();
    }

    private static int levelOf(FlatOutlineSectionDto section) {
        // An absent level counts as a volume.
        return section.getLevel() == null ? VOLUME_LEVEL : section.getLevel();
    }

    private static int levelOf(ProposalOutlineItemTreeDto item) {
        // Same rule as the flat-section overload: a missing level is a volume.
        return item.getLevel() == null ? VOLUME_LEVEL : item.getLevel();
    }

    /** The word for a level, given beside the number. */
    private static String levelNameOf(int level) {
        // Anything at 1 or below, including 0 or a negative level, is named VOLUME. Example: 1
        // gives VOLUME, 2 gives SECTION, and 3 or 7 give SUBSECTION.
        if (level <= VOLUME_LEVEL) {
            return "VOLUME";
        }
        return level == SECTION_LEVEL ? "SECTION" : "SUBSECTION";
    }

    private static int resolveLimit(Integer requested) {
        // Example: null, 0 or -5 give 25, 10 gives 10, and 80 is clamped to 50.
        if (requested == null || requested < 1) {
            return DEFAULT_ROW_LIMIT;
        }
        return Math.min(requested, MAX_ROW_LIMIT);
    }

    // -- result types --

    /**
     * The outline's owner and state. Counts are null unless the outline is describable, and
     * {@code failureMessage} is given only then too.
     */
    public record OutlineOverview(
            String ownerType,
            String ownerName,
            boolean outlineExists,
            String status,
            boolean stillGenerating,
            boolean waitingOnUser,
            boolean generationFailed,
            boolean describable,
            String failureMessage,
            Integer volumes,
            Integer sections,
            Integer subsections,
            Integer itemsInTotal,
            Integer deepestLevel
    ) {}

    /**
     * One row of list_outline_sections. requirementsAddressed is the number of resolved keys for
     * that section, and it is 0 outside FIGURES.
     */
    public record OutlineSection(
            int sectionId,
            int citationId,
            int level,
            String levelName,
            String title,
            boolean titleTruncated,
            String status,
            int assignees,
            int requirementsAddressed
    ) {}

    /** coverageState says what the three figures mean. */
    public record CoverageSummary(
            String coverageState,
            boolean figuresAreReal,
            int requirementsCovered,
            int requirementsInTotal,
            int requirementsNotCovered,
            boolean readFromStoredRequiredPoints
    ) {}

    /**
     * One gap row of list_uncovered_requirements. The text is cut at 400 characters, and the
     * origin is uncut and may be null.
     */
    public record UncoveredRequirement(
            String reference,
            String text,
            boolean textTruncated,
            String origin
    ) {}

    /** A section that addresses the requirement - a citation to open, not just a number. */
    public record AddressingSection(
            int sectionId,
            int citationId,
            String title,
            boolean titleTruncated,
            int level,
            String levelName
    ) {}

    /** One requirement's placement; text is null when the lookup missed. */
    public record RequirementPlacement(
            String reference,
            String lookupResult,
            String coverageState,
            String text,
            boolean textTruncated,
            VisiToolResults<AddressingSection> addressedBy
    ) {}

    /**
     * A requirement answered by the section in get_section_detail. It carries no origin and no
     * citation.
     */
    public record SectionRequirement(
            String reference,
            String text,
            boolean textTruncated
    ) {}

    /**
     * The result of get_section_detail. Only the title and compliance notes can be truncated, and
     * addresses is capped at 25 and empty outside FIGURES.
     */
    public record SectionDetail(
            int sectionId,
            int citationId,
            String title,
            boolean titleTruncated,
            int level,
            String levelName,
            String status,
            int assignees,
            String complianceNotes,
            boolean complianceNotesTruncated,
            String sowRequirements,
            String evaluationFactor,
            String pageLimit,
            boolean notesCouldBeUnreadable,
            String coverageState,
            VisiToolResults<SectionRequirement> addresses
    ) {}

    /** One row of the whole-outline read; empty fields and false flags are left out. */
    public record OutlineEntry(
            int sectionId,
            int citationId,
            int level,
            String levelName,
            String title,
            String status,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) int assignees,
            @JsonInclude(JsonInclude.Include.NON_NULL) String complianceNotes,
            @JsonInclude(JsonInclude.Include.NON_NULL) String sowRequirements,
            @JsonInclude(JsonInclude.Include.NON_NULL) String evaluationFactor,
            @JsonInclude(JsonInclude.Include.NON_NULL) String pageLimit,
            /** References of the requirements this row covers, when FIGURES coverage was read. */
            @JsonInclude(JsonInclude.Include.NON_NULL) String addresses,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean notesCouldBeUnreadable,
            /** True when the row could not be matched to its section details. */
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean detailsUnavailable,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean titleTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean complianceNotesTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean sowRequirementsTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean evaluationFactorTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean pageLimitTruncated
    ) {}

    /**
     * One row of read_requirements. The reference is never cut, origin and addressedBy are left
     * out when null, and false truncation flags are omitted.
     */
    public record RequirementEntry(
            String reference,
            String text,
            @JsonInclude(JsonInclude.Include.NON_NULL) String origin,
            /** ADDRESSED or NOT_ADDRESSED under FIGURES, UNKNOWN otherwise. */
            String placement,
            /** The citationIds of the sections answering the requirement, under FIGURES. */
            @JsonInclude(JsonInclude.Include.NON_NULL) String addressedBy,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean textTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean originTruncated
    ) {}

    /** Counts over sections and subsections; volumes are excluded because they are containers. */
    public record WorkStatus(
            int sectionsCounted,
            int notStarted,
            int drafting,
            int inReview,
            int complete,
            int unassigned,
            int outstanding
    ) {}

    /** What the coverage figures mean. */
    public enum CoverageState {
        /** The coverage was worked out; the figures are real. */
        FIGURES,
        /** The outline records no requirements. */
        NO_REQUIREMENTS,
        /** The stored requirement list is missing, so the coverage is unknowable, not zero. */
        COVERAGE_UNAVAILABLE,
        /** Nothing is linked, yet sections still claim covered points. */
        COVERAGE_UNRESOLVED,
        /** Links exist but none resolves to a current requirement. */
        LINKS_STALE
    }

    /** A requirement as this module reads it: its reference, its text and where it came from. */
    private record Point(String key, String text, String origin) {}

    /**
     * @param legacy true when coverage was read from the stored required points and the sections'
     *               coveredPointIds.
     * @param points the outline's requirements, in upstream order.
     * @param addressedBySection reference keys per section id.
     */
    private record Coverage(
            CoverageState state,
            boolean legacy,
            List<Point> points,
            Map<Integer, List<String>> addressedBySection,
            List<FlatOutlineSectionDto> sections
    ) {
        /** Whether the covered and total figures can be quoted. */
        boolean figuresAreReal() {
            // NO_REQUIREMENTS counts as real because its zeros are true figures. The three
            // unresolved states do not, so their figures come back as zero.
            return state == CoverageState.FIGURES || state == CoverageState.NO_REQUIREMENTS;
        }

        /** The distinct keys some section covers. */
        Set<String> coveredKeys() {
            // The LinkedHashSet removes duplicates across sections. Example: sections covering
            // [R1, R2] and [R2] give {R1, R2}, so covered is 2.
            var covered = new LinkedHashSet<String>();
            addressedBySection.values().forEach(covered::addAll);
            return covered;
        }

        /** Zero unless the figures are real. */
        int covered() { return figuresAreReal() ? coveredKeys().size() : 0; }

        /**
         * The total is the number of points, either eligible requirements or stored points, and it
         * is 0 outside the real states.
         */
        int total() { return figuresAreReal() ? points.size() : 0; }

        /** Empty unless coverage was actually measured - an unknown gap is not an absent one. */
        List<Point> uncovered() {
            // The unresolved states return nothing, so an unknown gap is never reported as a
            // confirmed one.
            if (!figuresAreReal()) {
                return List.of();
            }
            var covered = coveredKeys();
            // Keeps upstream point order, the same order read_requirements uses.
            return points.stream().filter(point -> !covered.contains(point.key())).toList();
        }

        List<FlatOutlineSectionDto> sectionsAddressing(String key) {
            // Scans every section and keeps those whose resolved keys contain the key, in upstream
            // section order. Matching is exact, unlike the case-insensitive reference lookup.
            return sections.stream()
                    .filter(section -> addressedBySection.getOrDefault(section.getId(),
                            List.<String>of()).contains(key))
                    .toList();
        }

        List<Point> pointsAddressedBy(Integer sectionId) {
            // A section without an entry gets no points. Keys are compared exactly, and the result
            // follows point order, not link order.
            var keys = addressedBySection.getOrDefault(sectionId, List.<String>of());
            return points.stream().filter(point -> keys.contains(point.key())).toList();
        }
    }
}
