/*
 * Exposes one stored document-comparison report to a chat model as six tools, each naming its
 * report by the turn's owner type, owner id and report id. Every tool builds a scope from the
 * ToolContext and loads the report once per turn through the scope's memo. The first tool to run
 * picks the owner kind's amendment service and the later ones reuse that report. The tools then
 * either sum the per-sheet summaries or flatten the per-sheet result lists into SheetRow values
 * that keep each row's sheet name and slot index. Row-returning tools map those into response
 * records, registering each row in the turn's citation registry and paging or capping them through
 * VisiToolResults; the rowId built from sheet and index is the shared key that names the citation
 * and that get_difference matches to fetch a row again. Every failure to load or read the report
 * reaches the model as one fixed message.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.AmendmentReportChangeSummary;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.service.amendment.AmendmentContractService;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityService;
import com.calvitra.nextgen.service.amendment.AmendmentProposalService;
import com.calvitra.nextgen.service.amendment.MiscAnalysisAmendmentService;
import com.calvitra.terms.CompareContent;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.RowStatus;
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

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * The Compare Docs report as a Visi Everywhere tool source. The request turn names the report through
 * {@code ownerType}, {@code ownerId} and {@code reportId}; each tool loads that report through its
 * owner's amendment service and reads it:
 * <ul>
 *   <li>{@code get_comparison_overview} - the comparison's own figures: which are the two documents,
 *       how many rows changed and how, how many rows the two agree on (recorded but never a
 *       difference), the report's review status, and when the comparison was computed;
 *   <li>{@code list_differences}, {@code read_comparison} and {@code find_difference} - rows the
 *       answer is quotable from, derived on read from the stored results;
 *   <li>{@code get_difference} - one row, with a wider text allowance, by the id a list call returned;
 *   <li>{@code get_review_progress} - how much of the report the user has marked.
 * </ul>
 * The report loads at most once per turn through the turn memo, and a report that cannot be read is
 * named the same way every time.
 */
@Component
@RequiredArgsConstructor
public class CompareVisiTools implements VisiEverywhereTool {

    /**
     * Used only by loadReport, to keep the real cause of a failed read before the fixed message
     * replaces it.
     */
    private static final Logger log = LoggerFactory.getLogger(CompareVisiTools.class);

    /// Where the turn's Compare Docs report lives: who owns it (a
    /// {@link com.calvitra.nextgen.domain.enums.EntityTypeEnum} constant name) and the two
    /// record ids of the owner's per-report key.
    static final String OWNER_TYPE = "ownerType";
    static final String OWNER_ID = "ownerId";
    static final String REPORT_ID = "reportId";

    /**
     * Applied by resolveLimit when a caller omits limit or passes less than 1: a null or 0 limit
     * becomes 25 rows per page.
     */
    static final int DEFAULT_ROW_LIMIT = 25;
    /**
     * The bound resolveLimit clamps to, so a requested limit of 80 yields 50 rows; the limit
     * parameter descriptions quote it too.
     */
    static final int MAX_ROW_LIMIT = 50;

    /// The most text one cell of a returned row is allowed before it is flagged as cut short; the cap
    /// says so in the row.
    static final int MAX_TEXT_LENGTH = 400;

    /// The wider allowance a single-row fetch returns: one row, not many, so each side can run long.
    static final int MAX_FULL_TEXT_LENGTH = 4000;

    /// The most rows get_difference returns for one id.
    static final int MAX_DRILL_DOWN_ROWS = 5;

    /// [readComparison]'s ceiling on how many characters it returns: measured by size rather
    /// than row count because a comparison's rows range from a one-cell note to a page on each side.
    static final int MAX_COMPARISON_CHARS = 120_000;

    /// What a row costs beyond its text. It is charged against the budget too, so a page of empty rows
    /// cannot pass for free.
    static final int COMPARISON_ROW_ALLOWANCE = 48;

    /// The labels under which a row's two versions are recorded as quotes: the original document's
    /// wording and the revised one's.
    static final String ORIGINAL_PART = "original";
    /**
     * Both labels are passed to recordQuote in citeQuotable, alongside a third, unlabelled quote
     * holding the changed side.
     */
    static final String REVISED_PART = "revised";

    /// How many characters of a row's wording back the citation's snippet.
    static final int MAX_CITATION_SNIPPET = 160;

    /**
     * Formats the report's creation time for comparisonRunAt as year, month and day, then 24-hour
     * hours and minutes, with no seconds or zone; a null creation time gives null instead.
     */
    private static final DateTimeFormatter RUN_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /// Appended to the description of every tool that returns rows.
    private static final String CITATION_NOTE = " Each row carries a citationId - cite a row by writing"
            + " that number between section signs right after the claim it supports.";

    /**
     * The memo key every tool uses, so whichever tool runs first in a turn performs the load and
     * the rest receive that same report object.
     */
    private static final String REPORT_KEY = "compare.report";
    /**
     * The one message every read failure becomes. An unserved owner kind, any exception while
     * reading the scope parameters or calling a service, and a report lacking results or summaries
     * all reach the model as exactly this text.
     */
    private static final String COULD_NOT_READ_REPORT =
            "The comparison could not be read. Tell the user you cannot see the comparison right now.";

    /// The owner kinds these tools serve, keyed by constant name: proposals, miscellaneous analyses,
    /// opportunities and contracts. Any other name is an unknown owner.
    private static final Map<String, EntityTypeEnum> OWNER_TYPES_SERVED = Map.of(
            EntityTypeEnum.PROPOSAL.name(), EntityTypeEnum.PROPOSAL,
            EntityTypeEnum.MISC_ANALYSIS.name(), EntityTypeEnum.MISC_ANALYSIS,
            EntityTypeEnum.OPPORTUNITY.name(), EntityTypeEnum.OPPORTUNITY,
            EntityTypeEnum.CONTRACT.name(), EntityTypeEnum.CONTRACT);

    /// The plain words for the owners' record types, so a reply names the record the way the rest of
    /// the product does instead of leaking a constant.
    private static final Map<EntityTypeEnum, String> OWNER_WORDS = Map.of(
            EntityTypeEnum.PROPOSAL, "proposal",
            EntityTypeEnum.MISC_ANALYSIS, "misc analysis",
            EntityTypeEnum.OPPORTUNITY, "tracked opportunity",
            EntityTypeEnum.CONTRACT, "contract");

    /**
     * The four owners' report services; loadReport picks one by the turn's owner kind and calls
     * its getReport with the owner id and report id.
     */
    private final AmendmentProposalService amendmentProposalService;
    private final MiscAnalysisAmendmentService miscAnalysisAmendmentService;
    private final AmendmentOpportunityService amendmentOpportunityService;
    private final AmendmentContractService amendmentContractService;

    /// Overall figures for the comparison the user is looking at right now. The counts are totalled
    /// from the stored per-sheet figures; the model must quote them as they are and must not add,
    /// subtract or otherwise combine them into anything else - including combining the change counts
    /// with identicalRows.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_comparison_overview", description =
            "Read the Compare Docs report the user is looking at: which kind of record owns it, the"
            + " report's own name, which two documents were compared, and the scale of the change between"
            + " them. Start here before answering anything about how much changed. ownerType is the kind"
            + " of record this comparison belongs to - use the word it gives you for the owning record,"
            + " and never call it the other kind. reportName names the report itself, not its owning"
            + " record: this tool does not return the owning record's name, so never present reportName"
            + " as that name, and if asked for it say this report does not give it. originalDocument is"
            + " the version compared against and revisedDocument is the newer one: added content appears"
            + " only in the revised document and deleted content only in the original, so always name"
            + " which is which. totalDifferences is modified plus added plus deleted. It deliberately"
            + " excludes identicalRows, which count the rows where the two documents agree: identical"
            + " content is not a change, so never add it into a total of what changed and never describe"
            + " it as a difference. totalRows is every row the report holds, differences and identical"
            + " rows alike. Every count here is already totalled for you - quote them as they"
            + " are, and do not add, subtract or otherwise derive further figures from them."
            + " someRowsAreCountedInNoCategory is true when the four counts do not add up to totalRows,"
            + " which means the report holds rows the stored figures classify as neither a change nor"
            + " identical: when it is true, say the totals do not account for every row rather than"
            + " presenting totalDifferences as the whole picture. status is the report's review status,"
            + " not a processing state: CREATED means no reviewer has started it (the screen shows Needs"
            + " Review), IN_PROGRESS means a review has been started, and COMPLETE means a reviewer marked"
            + " the review complete. The comparison is computed before the report exists, so never"
            + " describe any status as the comparison still being built or its counts as incomplete."
            + " comparisonRunAt is when this comparison was computed. The comparison is stored as it"
            + " stood then and is never re-run, so these figures describe the two documents as they were"
            + " at that moment, not as they stand now.")
    public ComparisonOverview getComparisonOverview(ToolContext toolContext) {
        // Built first in every tool: it carries the turn's parameters, its memo and its citation
        // registry.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Loading before ownerWordOf runs means the owner type has already passed servedOwner, so
        // the word lookup below finds an entry.
        CompareReport report = readReport(scope);
        List<ComparedParagraphInfo> rows = rowsOf(report);
        // Summed from every sheet's stored change counts rather than from counting rows, which is
        // why the two can disagree.
        AmendmentReportChangeSummary changes = totalChangeSummary(report);
        // Identical rows are left out: with 3 modified, 2 added and 1 deleted, totalDifferences is
        // 6 whatever the identical count is.
        int differences = changes.getModified() + changes.getAdded() + changes.getDeleted();
        // Rows the summary accounts for. Continuing the example with 10 identical rows, classified
        // is 16; if rowsOf finds 17 non-null rows, the last field below is true.
        int classified = differences + changes.getIdentical();
        // A missing status or creation time becomes null rather than failing the call. rows.size()
        // counts only non-null rows, since allRowsOf skips null slots.
        return new ComparisonOverview(
                ownerWordOf(scope),
                report.getName(),
                report.getOldFilename(),
                report.getNewFilename(),
                report.getStatus() == null ? null : report.getStatus().name(),
                report.getCreatedAt() == null ? null : report.getCreatedAt().format(RUN_AT),
                differences,
                changes.getModified(),
                changes.getAdded(),
                changes.getDeleted(),
                changes.getIdentical(),
                rows.size(),
                classified != rows.size());
    }

    /// Rows where the two documents differ - MODIFIED, ADDED or DELETED - in stored order, optionally
    /// of one change type. Rows where the two documents agree are never returned: those are the
    /// report's identicalRows count.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_differences", description =
            "List the differences this comparison found, so you can quote or summarize what changed. Rows"
            + " where the two documents agree are never returned by this tool: it lists differences only."
            + " Each row pairs originalText with revisedText - for an added row the original side is"
            + " empty, and for a deleted row the revised side is - so read both before describing what"
            + " happened to it. changeType is MODIFIED, ADDED or DELETED, and criticality is the review"
            + " mark the user has given the row, or UNMARKED when nobody has marked it yet. Returns rows"
            + " in the order the report stores them, which is document order in practice. Returns the rows"
            + " plus how many matched in total and whether the list was cut short. When more rows remain"
            + " after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page. An empty result means no"
            + " rows came back, which is not the same as the document containing none - say so that way"
            + " rather than stating the document has none." + CITATION_NOTE)
    public VisiToolResults<ComparisonRow> listDifferences(
            @ToolParam(required = false, description = "MODIFIED, ADDED or DELETED. Omit to list differences of every kind.") String changeType,
            @ToolParam(required = false, description = "How many rows to return, at most " + MAX_ROW_LIMIT + ".") Integer limit,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Parsed before the report loads, so a bad change type is named back without any service
        // call; null means no filter.
        RowStatus wanted = parseChangeType(changeType);
        // Starts from differencesOf, so identical rows never reach the filter. With wanted null,
        // every MODIFIED, ADDED and DELETED row stays, in stored order.
        List<SheetRow> matched = differencesOf(readReport(scope)).stream()
                .filter(row -> wanted == null || wanted == row.row().getStatus())
                .toList();
        // Each row is converted with the 400-character cell allowance and registered in the turn's
        // citation registry as it is mapped; offset is passed through as given, null included.
        return VisiToolResults.page(matched, offset, resolveLimit(limit),
                row -> toRow(row, MAX_TEXT_LENGTH, scope.citations()));
    }

    /// Every difference in stored order, paged by size rather than row count, each row's versions
    /// fitted to the page budget.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "read_comparison", description =
            "Read every difference this comparison found, in the order the report stores them (document"
            + " order in practice), with both versions of each row complete rather than cut short. Use this"
            + " for the rows of anything built from the whole comparison, such as a table of every change"
            + " or a summary of all of them; use list_differences or find_difference for targeted"
            + " questions. It does not replace get_comparison_overview, whose totals and caveats still"
            + " apply. Like list_differences it returns differences only: rows where the two documents"
            + " agree are not here, so having read every row is not having read the whole report, and"
            + " wording that appears in no difference is not evidence that it was removed or that it is"
            + " unchanged. original is the original document's wording and revised the revised one's; an"
            + " ADDED row has no original and a DELETED row no revised. criticality appears only on rows a"
            + " reviewer has marked, and empty fields are left out. The ...Truncated flags appear only on a"
            + " row so long it had to be cut - say so if you rely on it; rowId is what get_difference"
            + " takes. Each call returns as much of the comparison as fits. Returns the rows plus how many"
            + " matched in total and whether the list was cut short. When more rows remain after this page"
            + " it also returns nextOffset: call again with offset set to it, and the same other arguments,"
            + " to read the next page. An empty result means no rows came back, which is not the same as"
            + " the document containing none - say so that way rather than stating the document has none."
            + CITATION_NOTE)
    public VisiToolResults<ComparisonEntry> readComparison(
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // There is no row limit here. pageWithin gets the 120,000-character ceiling and
        // entrySizeOf as each row's cost, so a page of short rows holds far more entries than a
        // page of long ones.
        return VisiToolResults.pageWithin(differencesOf(readReport(scope)), offset, MAX_COMPARISON_CHARS,
                CompareVisiTools::entrySizeOf, row -> toEntry(row, scope.citations()));
    }

    /// Searches both versions of every row - the differences and the identical ones alike, because the
    /// clause the user points at may be either. The matching and ordering are VisiTextSearch's.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "find_difference", description =
            "Search this comparison for wording the user asks about - a clause, a date, a figure, a term"
            + " - in either version of a row. Use this to answer whether some particular thing changed,"
            + " rather than listing everything. Rows holding the whole query in either version come back"
            + " in document order when any row does; otherwise candidate rows where one version shares"
            + " enough of its words come back, and failing those, rows sharing any one of them - word forms"
            + " such as respond and response count as the same word, synonyms do not - with the rows"
            + " sharing the most words first. Searches differences and identical rows alike: once a row"
            + " is confirmed to be the clause the user asked about, its changeType is the answer, and IDENTICAL means that wording is present in both documents"
            + " and did not change. A candidate row that does not address what the user asked answers"
            + " nothing. Nothing coming back is not evidence that the content was removed, and not"
            + " evidence that it was left unchanged. When nothing comes back, or none of the candidate"
            + " rows answers the question, say you could not find it in this report - for example"
            + " \"I couldn't find anything about that in this report\" - and never say"
            + " that the report or the document does not contain it: a search can miss different"
            + " wording, it does not try synonyms, and rows can fail to load. Returns"
            + " the rows plus how many matched in total and whether the list was cut short. When more rows"
            + " remain after this page it also returns nextOffset: call again with offset set to it, and"
            + " the same other arguments, to read the next page. An empty result means no rows came back, which is not the same as"
            + " the document containing none - say so that way rather than stating the document has none."
            + CITATION_NOTE)
    public VisiToolResults<ComparisonRow> findDifference(
            @ToolParam(description = "The words to look for. Matched case-insensitively.") String query,
            @ToolParam(required = false, description = "How many rows to return, at most " + MAX_ROW_LIMIT + ".") Integer limit,
            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned. Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Checked before the report loads, so an empty or whitespace-only query makes no service
        // call and gets its own message rather than the read-failure one.
        if (StringUtils.isBlank(query)) {
            throw new VisiToolException("No search words were given. Ask the user what to look for.");
        }
        // Searches allRowsOf rather than differencesOf, so identical rows can match. versionsOf
        // hands the search each side's raw text separately, and the order of matched is whatever
        // find returns.
        List<SheetRow> matched = VisiTextSearch.find(allRowsOf(readReport(scope)), query, CompareVisiTools::versionsOf);
        // Pages exactly as list_differences does, with the same 400-character cell allowance.
        return VisiToolResults.page(matched, offset, resolveLimit(limit),
                row -> toRow(row, MAX_TEXT_LENGTH, scope.citations()));
    }

    /// One row by its rowId, with the wider text allowance: the way to drill into a single row whose
    /// text was cut short. The id comes from another tool's row.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_difference", description =
            "Read one row of this comparison in full, using the rowId from a row a previous tool returned."
            + " Use this when a row's text was cut short, or when the user asks what a specific row says on"
            + " each side. Returns the rows plus how many matched in total"
            + " and whether the list was cut short. Nothing coming back means the row could not be"
            + " recovered, which can be a stale id or a failed read - the two are indistinguishable here,"
            + " so do not tell the user the row does not exist. An empty result means"
            + " no rows came back, which is not the same as the document"
            + " containing none - say so that way rather than stating the document has none." + CITATION_NOTE)
    public VisiToolResults<ComparisonRow> getDifference(
            @ToolParam(description = "The rowId of a row returned by another tool. Copy it exactly.") String rowId,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Validated before loading, like the query in findDifference.
        if (StringUtils.isBlank(rowId)) {
            throw new VisiToolException("No row id was given. Ask the user which row they mean, or list the differences first.");
        }
        // Trimmed because the model copies the id back by hand, so an id such as "Terms:4" with
        // stray spaces around it still matches.
        String wanted = rowId.trim();
        // Compares against every row, identical ones included, because find_difference can return
        // identical rows and their ids must resolve here too. An id naming a null slot, or one
        // from another report, matches nothing.
        List<SheetRow> matched = allRowsOf(readReport(scope)).stream()
                .filter(row -> wanted.equals(rowIdOf(row)))
                .toList();
        // Capped rather than paged, so the call takes no offset. At most five rows are mapped,
        // each with the 4,000-character allowance.
        return VisiToolResults.capped(matched, MAX_DRILL_DOWN_ROWS,
                row -> toRow(row, MAX_FULL_TEXT_LENGTH, scope.citations()));
    }

    /// How much of the report the user has marked: the report's own review summary, summed here the same
    /// way the overview sums the change counts.
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_review_progress", description =
            "Read how far the user's review of this comparison has got: how many differences sit at each"
            + " criticality and how many are still unmarked. These are the report's own figures and are"
            + " the same ones shown on the user's screen. They count differences only - rows where the"
            + " two documents agree cannot be marked and are not in any of these counts, so totalMarkable"
            + " is the number of differences rather than the number of rows. unmarked is how many differences nobody has reviewed"
            + " yet. Every count here is already totalled for you - quote them as they are and derive no"
            + " further figures from them.")
    public ReviewProgress getReviewProgress(ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Uses the stored criticality summaries rather than each row's own criticality field, so
        // these are the report's figures, not a recount.
        AmendmentReportCriticalitySummary marks = totalCriticalitySummary(readReport(scope));
        // totalMarkable is the sum of the five counts: 2 high, 1 medium, 0 low, 1 ignored and 6
        // unmarked give 10. The getIgnore figure fills the field named ignored.
        return new ReviewProgress(
                marks.getHigh(),
                marks.getMedium(),
                marks.getLow(),
                marks.getIgnore(),
                marks.getUnmarked(),
                marks.getHigh() + marks.getMedium() + marks.getLow()
                        + marks.getIgnore() + marks.getUnmarked());
    }

    /// The turn's report, read at most once: every tool of a turn renders the same stored results.
    private CompareReport readReport(VisiToolScope scope) {
        // The memo is keyed on REPORT_KEY alone, so within one turn every tool receives the report
        // first loaded, whichever tool triggered the load.
        return scope.turnMemo().once(REPORT_KEY, () -> loadReport(scope));
    }

    /**
     * Dispatches to the owner kind's service. It turns every failure into the same fixed-message
     * exception, including the VisiToolExceptions thrown inside the try itself.
     */
    private CompareReport loadReport(VisiToolScope scope) {
        try {
            // Throws for an unserved kind; that exception is caught below and replaced like any
            // other.
            EntityTypeEnum owner = servedOwner(scope);
            // Both ids are required. A failure reading either one is caught below and becomes the
            // read-failure message.
            int ownerId = scope.requiredIntParam(OWNER_ID);
            int reportId = scope.requiredIntParam(REPORT_ID);
            return switch (owner) {
                case PROPOSAL -> amendmentProposalService.getReport(ownerId, reportId);
                case MISC_ANALYSIS -> miscAnalysisAmendmentService.getReport(ownerId, reportId);
                case OPPORTUNITY -> amendmentOpportunityService.getReport(ownerId, reportId);
                case CONTRACT -> amendmentContractService.getReport(ownerId, reportId);
                // Covers any other constant so the switch expression is exhaustive; servedOwner
                // only ever returns the four kinds handled above.
                default -> throw new VisiToolException(COULD_NOT_READ_REPORT);
            };
        } catch (Exception e) {
            // Passing e after the two placeholder arguments makes SLF4J log its stack trace as
            // well as the message.
            log.warn("Visi Everywhere could not read compare report {}: {}",
                    scope.intParam(REPORT_ID), e.getMessage(), e);
            // The cause is not attached, so the model sees the same fixed message whatever
            // actually failed.
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
    }

    /// The turn's owner kind, refused when it is one no compare-report tool serves.
    private static EntityTypeEnum servedOwner(VisiToolScope scope) {
        // Trimmed and upper-cased with the root locale, so " proposal " resolves to PROPOSAL
        // regardless of the server's default locale.
        String declared = scope.requiredStringParam(OWNER_TYPE).trim().toUpperCase(Locale.ROOT);
        EntityTypeEnum served = OWNER_TYPES_SERVED.get(declared);
        // A constant outside the four served kinds, or unrecognised text, gets the read-failure
        // message rather than one naming the bad value.
        if (served == null) {
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        return served;
    }

    /// The plain word for the turn's owner kind, for overviews to name the record the comparison
    /// belongs to.
    private static String ownerWordOf(VisiToolScope scope) {
        // Uses the same normalisation as servedOwner, so the two agree on which kind was declared.
        String declared = scope.requiredStringParam(OWNER_TYPE).trim().toUpperCase(Locale.ROOT);
        // In getComparisonOverview this runs after readReport succeeded, so servedOwner has
        // accepted the declared name and both map lookups find an entry.
        return OWNER_WORDS.get(OWNER_TYPES_SERVED.get(declared));
    }

    private static Map<String, List<ComparedParagraphInfo>> resultsOf(CompareReport report) {
        // A report without results cannot be listed or searched, so it is named unreadable rather
        // than yielding an empty list that would look like a report with no rows.
        if (report.getCompareResults() == null) {
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        return report.getCompareResults();
    }

    private static AmendmentReportChangeSummary totalChangeSummary(CompareReport report) {
        // Missing summaries are treated as unreadable rather than as zero, so the overview never
        // reports counts the report does not hold.
        if (report.getChangeSummary() == null) {
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        // Adds each sheet's four counts into a fresh summary: two sheets with 2 and 3 modified
        // rows give 5.
        AmendmentReportChangeSummary total = new AmendmentReportChangeSummary();
        for (AmendmentReportChangeSummary sheet : report.getChangeSummary().values()) {
            total.setModified(total.getModified() + sheet.getModified());
            total.setAdded(total.getAdded() + sheet.getAdded());
            total.setDeleted(total.getDeleted() + sheet.getDeleted());
            total.setIdentical(total.getIdentical() + sheet.getIdentical());
        }
        return total;
    }

    private static AmendmentReportCriticalitySummary totalCriticalitySummary(CompareReport report) {
        // Same rule as the change summary: missing figures fail the call instead of reading as
        // zero.
        if (report.getCriticalitySummary() == null) {
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        // Each of the five counts is summed over the sheets on its own; the map's keys play no
        // part.
        AmendmentReportCriticalitySummary total = new AmendmentReportCriticalitySummary();
        for (AmendmentReportCriticalitySummary sheet : report.getCriticalitySummary().values()) {
            total.setHigh(total.getHigh() + sheet.getHigh());
            total.setMedium(total.getMedium() + sheet.getMedium());
            total.setLow(total.getLow() + sheet.getLow());
            total.setIgnore(total.getIgnore() + sheet.getIgnore());
            total.setUnmarked(total.getUnmarked() + sheet.getUnmarked());
        }
        return total;
    }

    /// Every stored row of the report, in stored order, identical rows included.
    private static List<ComparedParagraphInfo> rowsOf(CompareReport report) {
        // Drops the sheet and index. The size of this list becomes totalRows in the overview.
        return allRowsOf(report).stream().map(SheetRow::row).toList();
    }

    /// Every stored row of the report with the sheet it sits on and its index within that sheet, in
    /// stored order. The index counts every slot the sheet holds, null slots included.
    private static List<SheetRow> allRowsOf(CompareReport report) {
        List<SheetRow> flattened = new ArrayList<>();
        // Sheets come in the results map's iteration order, which sets the order that every
        // listing and every search starts from.
        for (Map.Entry<String, List<ComparedParagraphInfo>> sheet : resultsOf(report).entrySet()) {
            List<ComparedParagraphInfo> rows = sheet.getValue();
            // A sheet with no list contributes nothing rather than failing the whole read.
            if (rows == null) {
                continue;
            }
            // The index advances over null slots too, so a row's index, and so its rowId, counts
            // every slot before it: with slot 2 null, the next row is still index 3.
            for (int index = 0; index < rows.size(); index++) {
                if (rows.get(index) != null) {
                    flattened.add(new SheetRow(sheet.getKey(), index, rows.get(index)));
                }
            }
        }
        return flattened;
    }

    /// Only the MODIFIED, ADDED and DELETED rows; identical rows belong to the overview's count.
    private static List<SheetRow> differencesOf(CompareReport report) {
        // Rows with a null status fall out here as well, since isDifference matches only the three
        // change statuses.
        return allRowsOf(report).stream().filter(row -> isDifference(row.row())).toList();
    }

    /**
     * Accepts exactly the same three statuses as isChangeType, so the rows listed and the types a
     * filter may name stay in step.
     */
    private static boolean isDifference(ComparedParagraphInfo row) {
        return row.getStatus() == RowStatus.MODIFIED
                || row.getStatus() == RowStatus.ADDED
                || row.getStatus() == RowStatus.DELETED;
    }

    /// Both wordings a row carries, for the search: each document's side on its own.
    private static List<String> versionsOf(SheetRow sheetRow) {
        // Arrays.asList accepts the null that a missing side yields, so a one-sided row still
        // passes two entries to the search, one of them null.
        return Arrays.asList(
                contentOf(sheetRow.row().getOldContent()),
                contentOf(sheetRow.row().getNewContent()));
    }

    /**
     * A missing side, as on an added or deleted row, reads as null rather than throwing.
     */
    private static String contentOf(CompareContent content) {
        return content == null ? null : content.getContent();
    }

    /// The id a drill-down accepts back: the row's sheet name and its index within the sheet, joined
    /// by a colon.
    private static String rowIdOf(SheetRow row) {
        // The anchor's insertion order puts the sheet first, so sheet "Terms" with index 4 gives
        // "Terms:4". This string is both the citation key and the id getDifference matches.
        return String.join(":", anchorOf(row).values());
    }

    /// The row's positional anchor: the sheet and the row's index within it.
    private static Map<String, String> anchorOf(SheetRow row) {
        // A LinkedHashMap, so rowIdOf joins the values in put order; the citation receives this
        // same map as its anchor.
        Map<String, String> anchor = new LinkedHashMap<>();
        anchor.put("sheetName", row.sheet());
        anchor.put("rawStartIndex", String.valueOf(row.index()));
        return anchor;
    }

    /// Registers the row as a citation and records its wording as quotes: each version under its own
    /// label, plus the side that carries the change (the original for a deleted row, otherwise the
    /// revised).
    private static int citeQuotable(SheetRow sheetRow, VisiCitationRegistry citations) {
        ComparedParagraphInfo row = sheetRow.row();
        // Registered under the rowId, with citationFor supplying the citation when one has to be
        // built.
        int citationId = VisiCitations.cite(citations, rowIdOf(sheetRow),
                id -> citationFor(id, sheetRow));
        // An added row records no original and a deleted row no revised, even when the stored row
        // holds text on that side.
        String original = row.getStatus() == RowStatus.ADDED ? null : contentOf(row.getOldContent());
        String revised = row.getStatus() == RowStatus.DELETED ? null : contentOf(row.getNewContent());
        citations.recordQuote(citationId, ORIGINAL_PART, original);
        citations.recordQuote(citationId, REVISED_PART, revised);
        // The unlabelled quote is the changed side: the original for a deleted row, and the
        // revised for every other status, null included.
        citations.recordQuote(citationId, row.getStatus() == RowStatus.DELETED ? original : revised);
        return citationId;
    }

    /// The citation for a row: the sheet and change kind as its label, a snippet of the revised wording
    /// (or of the original when the revised is blank), and the row's anchor.
    private static VisiCitation citationFor(String id, SheetRow sheetRow) {
        ComparedParagraphInfo row = sheetRow.row();
        // A null status leaves the label as the sheet name alone; otherwise a modified row on
        // sheet "Terms" is labelled "Terms, modified".
        String label = row.getStatus() == null ? sheetRow.sheet()
                : sheetRow.sheet() + ", " + row.getStatus().name().toLowerCase(Locale.ROOT);
        // defaultIfBlank falls back to the original side when the revised is null, empty or
        // whitespace, so a deleted row's snippet shows what was removed.
        String snippet = StringUtils.defaultIfBlank(contentOf(row.getNewContent()),
                contentOf(row.getOldContent()));
        // Trimmed to null first, so an all-blank row gives no snippet rather than whitespace; the
        // snippet is then cut to 160 characters.
        return new VisiCitation(id, label,
                VisiToolText.abbreviate(StringUtils.trimToNull(snippet), MAX_CITATION_SNIPPET).text(),
                anchorOf(sheetRow));
    }

    /**
     * Converts one row, with each text cell cut to maxTextLength: 400 for listing and search,
     * 4,000 for get_difference. It registers the row's citation as part of building the result.
     */
    private static ComparisonRow toRow(SheetRow sheetRow, int maxTextLength, VisiCitationRegistry citations) {
        ComparedParagraphInfo row = sheetRow.row();
        // Unlike originalOf, this keeps whatever original text an added row stores. Each side is
        // trimmed to null before the cap is applied.
        VisiToolText original = VisiToolText.abbreviate(StringUtils.trimToNull(contentOf(row.getOldContent())), maxTextLength);
        VisiToolText revised = VisiToolText.abbreviate(StringUtils.trimToNull(contentOf(row.getNewContent())), maxTextLength);
        VisiToolText notes = VisiToolText.abbreviate(StringUtils.trimToNull(row.getNotes()), maxTextLength);
        // criticality is always named here, UNMARKED included, whereas read_comparison entries
        // leave it out for unmarked rows.
        return new ComparisonRow(
                rowIdOf(sheetRow),
                citeQuotable(sheetRow, citations),
                row.getStatus() == null ? null : row.getStatus().name(),
                criticalityOf(row).name(),
                original.text(),
                original.truncated(),
                revised.text(),
                revised.truncated(),
                row.getOldLocation(),
                row.getNewLocation(),
                sheetRow.sheet(),
                notes.text(),
                notes.truncated());
    }

    /// One read_comparison entry: the row's versions and notes fitted into what the page budget leaves
    /// after its identifiers, each flagged when it had to be cut.
    private static ComparisonEntry toEntry(SheetRow sheetRow, VisiCitationRegistry citations) {
        ComparedParagraphInfo row = sheetRow.row();
        // One location per entry: the revised location unless it is blank, otherwise the
        // original's, trimmed to null so whitespace counts as absent.
        String location = StringUtils.trimToNull(StringUtils.defaultIfBlank(
                row.getNewLocation(), row.getOldLocation()));
        // The three texts share what remains of the 120,000-character budget after the row's id,
        // sheet and location. The entry below reads them back by position: 0 is original, 1
        // revised, 2 notes.
        List<VisiToolText> fitted = VisiTextBudget.fit(
                VisiTextBudget.remainingAfter(MAX_COMPARISON_CHARS, rowIdOf(sheetRow), sheetRow.sheet(), location),
                originalOf(row), revisedOf(row), StringUtils.trimToNull(row.getNotes()));
        // The criticality is never cut: a reviewer's mark is part of the answer, and every entry
        // carries rowId to get the rest back through get_difference.
        AmendmentReportCriticality criticality = criticalityOf(row);
        // An unmarked row's criticality becomes null here, which the record's NON_NULL rule then
        // leaves out of the JSON.
        return new ComparisonEntry(
                rowIdOf(sheetRow),
                citeQuotable(sheetRow, citations),
                row.getStatus() == null ? null : row.getStatus().name(),
                criticality == AmendmentReportCriticality.UNMARKED ? null : criticality.name(),
                sheetRow.sheet(),
                location,
                fitted.get(0).text(), fitted.get(1).text(), fitted.get(2).text(),
                fitted.get(0).truncated(), fitted.get(1).truncated(), fitted.get(2).truncated());
    }

    /**
     * The cost pageWithin charges for one row: its two sides, notes, both locations, sheet and
     * rowId as sizeOf measures them, plus the fixed 48. Fields that measure 300 cost 348.
     */
    private static long entrySizeOf(SheetRow sheetRow) {
        ComparedParagraphInfo row = sheetRow.row();
        return VisiTextBudget.sizeOf(originalOf(row), revisedOf(row), row.getNotes(),
                row.getNewLocation(), row.getOldLocation(), sheetRow.sheet(), rowIdOf(sheetRow))
                + COMPARISON_ROW_ALLOWANCE;
    }

    /// The two sides as the entry shape carries them: absent where the row has none, never a table's
    /// blank padding.
    private static String originalOf(ComparedParagraphInfo row) {
        // Added rows carry no original, and a whitespace-only side becomes null, so an absent
        // field in an entry means the row has none.
        return row.getStatus() == RowStatus.ADDED ? null : StringUtils.trimToNull(contentOf(row.getOldContent()));
    }

    /**
     * The mirror rule for deleted rows, which carry no revised text.
     */
    private static String revisedOf(ComparedParagraphInfo row) {
        return row.getStatus() == RowStatus.DELETED ? null : StringUtils.trimToNull(contentOf(row.getNewContent()));
    }

    /// UNMARKED when the row carries no criticality yet.
    private static AmendmentReportCriticality criticalityOf(ComparedParagraphInfo row) {
        // Gives every caller a non-null value: toRow names it, and toEntry turns UNMARKED into an
        // omitted field.
        return row.getCriticality() == null ? AmendmentReportCriticality.UNMARKED : row.getCriticality();
    }

    /// A blank type filters nothing; a name that is not one of the three types is a question the tool
    /// cannot answer, named back to the model rather than silently treated as no filter.
    private static RowStatus parseChangeType(String changeType) {
        // Null, empty or whitespace-only means no filter.
        if (StringUtils.isBlank(changeType)) {
            return null;
        }
        // Two checks give one message: text that names no RowStatus fails in parseRowStatus, and a
        // real status other than the three changes fails the check below.
        RowStatus parsed = parseRowStatus(changeType);
        if (!isChangeType(parsed)) {
            throw new VisiToolException("'" + changeType + "' is not a kind of change. Use MODIFIED, ADDED or DELETED.");
        }
        return parsed;
    }

    private static RowStatus parseRowStatus(String changeType) {
        try {
            // Case and surrounding spaces are forgiven, so " added " parses as ADDED; Locale.ROOT
            // keeps the upper-casing independent of the server's locale.
            return RowStatus.valueOf(changeType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            // valueOf's exception is replaced, so the model sees the allowed values instead of an
            // enum error.
            throw new VisiToolException("'" + changeType + "' is not a kind of change. Use MODIFIED, ADDED or DELETED.");
        }
    }

    private static boolean isChangeType(RowStatus status) {
        return status == RowStatus.MODIFIED || status == RowStatus.ADDED || status == RowStatus.DELETED;
    }

    private static int resolveLimit(Integer limit) {
        // Zero and negative values fall back to the default rather than raising an error: -3 gives
        // 25.
        if (limit == null || limit < 1) {
            return DEFAULT_ROW_LIMIT;
        }
        // A limit of 30 stays 30; anything above 50 is clamped to 50.
        return Math.min(limit, MAX_ROW_LIMIT);
    }

    /// The comparison's own figures. The four change counts are the report's stored per-sheet figures
    /// summed without combination; identicalRows stands apart from the three that make up
    /// totalDifferences - it is a count of rows that agree, never added into what changed. totalRows
    /// is every stored row, so totalDifferences plus identicalRows equals it for a fully classified
    /// report, and someRowsAreCountedInNoCategory flags the reports where it does not. reportName is
    /// the report's own display name, not the name of the record that owns it. status is the stored
    /// review status, not a processing state.
    public record ComparisonOverview(
            String ownerType,
            String reportName,
            String originalDocument,
            String revisedDocument,
            String status,
            String comparisonRunAt,
            int totalDifferences,
            int modified,
            int added,
            int deleted,
            int identicalRows,
            int totalRows,
            boolean someRowsAreCountedInNoCategory) {
    }

    /// One row as list_differences, find_difference and get_difference return it: both sides, the
    /// change kind, the reviewer's mark, the row's location in each document, its sheet, the id a
    /// drill-down accepts back, and citationId, its citation marker.
    public record ComparisonRow(
            String rowId,
            int citationId,
            String changeType,
            String criticality,
            String originalText,
            boolean originalTextTruncated,
            String revisedText,
            boolean revisedTextTruncated,
            String originalLocation,
            String revisedLocation,
            String sheet,
            String notes,
            boolean notesTruncated) {
    }

    /// One read_comparison entry: empty fields and false truncation flags are left out of the JSON, so
    /// an absent side means the row has none, and an unmarked row carries no criticality.
    public record ComparisonEntry(
            String rowId,
            int citationId,
            String changeType,
            @JsonInclude(JsonInclude.Include.NON_NULL) String criticality,
            String sheet,
            @JsonInclude(JsonInclude.Include.NON_NULL) String location,
            @JsonInclude(JsonInclude.Include.NON_NULL) String original,
            @JsonInclude(JsonInclude.Include.NON_NULL) String revised,
            @JsonInclude(JsonInclude.Include.NON_NULL) String notes,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean originalTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean revisedTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean notesTruncated) {
    }

    /// The five review counts the user's screen shows, summed over every sheet of the report, plus
    /// their total.
    public record ReviewProgress(int high, int medium, int low, int ignored, int unmarked, int totalMarkable) {
    }

    /**
     * Keeps the sheet name and slot index alongside the row, because rowIdOf, anchorOf and the
     * citation label are built from them rather than from the row itself.
     */
    private record SheetRow(String sheet, int index, ComparedParagraphInfo row) {
    }
}
