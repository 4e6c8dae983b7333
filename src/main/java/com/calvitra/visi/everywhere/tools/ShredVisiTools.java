/*
 * Exposes one shred report to a chat model as a set of Spring AI tools: an overview, severity and
 * column listings, text search, a whole-document read, a single-row drill-down, column summaries
 * and dictionary term counts. Every tool builds a VisiToolScope from its ToolContext, checks the
 * declared owner kind against the four served kinds, and asks the matching shredding service for
 * the report. The report header, the rows with their template columns, and the dictionary
 * categories are each memoised under a turn-scoped key, so several tool calls in one turn share
 * one read of each. Rows are then filtered, sorted and paged, cut to character budgets, and
 * registered as citations. Any failed read is logged and surfaces as the one shared failure
 * message.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.dictionarysearch.dto.DictionaryResponse;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShredReportWithTermInstances;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.service.shredding.ContractShreddingService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingService;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.GroupResponse;
import com.calvitra.response.TermResponse;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Lets Visi Everywhere read the shred report the user is looking at: the rows it produced, how severe each requirement is, and
 * which dictionary terms the document used.
 *
 * <p>A shred report is owned by a proposal, a misc analysis, an opportunity or a contract, and those are the only owners
 * served here.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ShredVisiTools implements VisiEverywhereTool {

    static final String OWNER_TYPE = "ownerType";
    static final String OWNER_ID = "ownerId";
    static final String REPORT_ID = "reportId";

    /**
     * Only the listing tools pass through resolveLimit and so use these two. get_shred_row is
     * bounded by MAX_DRILL_DOWN_ROWS instead, and the column listing uses MAX_COLUMNS as a fixed
     * page size that the caller cannot change.
     */
    static final int DEFAULT_ROW_LIMIT = 25;
    static final int MAX_ROW_LIMIT = 50;

    /** How much of one row's text the listing tools return. A reviewer's long sentence must not flood the context. */
    static final int MAX_TEXT_LENGTH = 400;

    /** Cap for the dictionary summary: the fifty most frequent terms. */
    static final int MAX_TERMS = 50;

    /** The ceiling for one drill-down result, which exists precisely so the model gets the whole text of the thing it asked after. */
    static final int MAX_FULL_TEXT_LENGTH = 4_000;

    /** How many rows a single drill-down can return. One id matches one row, but several rows can share an id. */
    static final int MAX_DRILL_DOWN_ROWS = 5;

    /** How many matched terms one listing row names. A sentence can match several; ten answers the question. */
    static final int MAX_ROW_TERMS = 10;

    /** How much of a quoted row's own text a citation holds - enough to show where it sits, not the whole row. */
    static final int MAX_CITATION_SNIPPET = 160;

    /** The most of the document one read-document call carries. */
    static final int MAX_DOCUMENT_CHARS = 120_000;

    /** What a document row costs on top of its own text: its citation and its location. */
    static final int DOCUMENT_ROW_ALLOWANCE = 48;

    /** How much of one template column's saved value the listing tools return. */
    static final int MAX_CELL_LENGTH = 400;

    /**
     * The most column-value text any one shred row may carry across all its columns, so a wide template cannot inflate a
     * row past its budget.
     */
    static final int MAX_ROW_CELL_CHARS = 2_000;

    /** How much of one column value a drill-down row may return. */
    static final int MAX_FULL_CELL_LENGTH = 10_000;

    /** Column-value text one drill-down row may return in all. */
    static final int MAX_FULL_ROW_CELL_CHARS = 20_000;

    /** How many columns one page of the column listing carries. */
    static final int MAX_COLUMNS = 50;

    /** The two allowances the column-value text is handed to curb it. */
    private static final CellBudget LIST_CELLS = new CellBudget(MAX_CELL_LENGTH, MAX_ROW_CELL_CHARS, false);
    /**
     * LIST_CELLS cuts each value at 400 characters and a row's values at 2,000, with no
     * exemptions. DRILL_DOWN_CELLS raises those ceilings to 10,000 and 20,000, and its true flag
     * lets the column that get_shred_row names skip the row allowance entirely.
     */
    private static final CellBudget DRILL_DOWN_CELLS = new CellBudget(MAX_FULL_CELL_LENGTH, MAX_FULL_ROW_CELL_CHARS, true);

    /**
     * Thrown by readReadableShred, which only the column tools call. It stops an unread shred from
     * being reported as columns with no values.
     */
    private static final String ROWS_NOT_READ_FOR_COLUMNS =
            "The shred's rows could not be read, so its column values cannot be listed or counted. Tell the user you cannot read"
                    + " the shred's rows right now, and do not say any column is empty.";

    /**
     * The most of a column's offered options one column line carries, and the most value counts a summary carries;
     * {@code optionsTruncated} says there was more.
     */
    static final int MAX_VALUE_COUNTS = 50;

    /** The narrowest a cut column value may be; below this the row stops adding columns. */
    private static final int MIN_CELL_ALLOWANCE = 20;

    /** What a column value costs on top of its name and text once it is framed as JSON. */
    private static final int CELL_JSON_OVERHEAD = 50;

    /**
     * widthWithin subtracts this marker's length from both the per-cell ceiling and the encoded
     * room before it counts the characters it keeps, then adds the length back into the width it
     * returns.
     */
    private static final String ELLIPSIS = "...";

    /**
     * Appended to the description of every tool whose rows carry a citationId. It begins with a
     * space because it is concatenated straight after the preceding sentence.
     */
    private static final String CITATION_NOTE =
            " Each row carries a citationId - cite a row by writing that number between section signs right after"
                    + " the claim it supports.";

    /**
     * Appended only by listRowsByColumn and summariseColumn, the two tools that take onScreenOnly.
     * Both also use ON_SCREEN_PARAM as that parameter's description.
     */
    private static final String ON_SCREEN_NOTE =
            " Set onScreenOnly to read only the rows on the user's screen, worked out from the filters they have on: use it"
                    + " whenever the user asks about the rows they can see. When the screen cannot be worked out the call"
                    + " refuses and says why.";

    private static final String ON_SCREEN_PARAM =
            "true to read only the rows on the user's screen instead of the whole shred.";

    /**
     * Appended wherever the result carries a notice built by ShredScreenNotice, which is every
     * tool except list_dictionary_terms.
     */
    private static final String NOTICE_NOTE =
            " A notice, when the result carries one, describes the user's screen: follow it exactly.";

    /** Turn-scoped memo keys. */
    private static final String REPORT_KEY = "shred.report";
    /**
     * Rows and template columns are memoised together as one LoadedShred. readRows, readColumns
     * and readReadableShred therefore share a single service call within a turn, while REPORT_KEY
     * holds the separately fetched header.
     */
    private static final String SHRED_KEY = "shred.reportWithRows";

    /**
     * Kept under its own key because the categories come from a different service call than the
     * report header or the rows.
     */
    private static final String CATEGORIES_KEY = "shred.documentCategories";

    /** The one failure message for a report that could not be read, shared by every tool so they cannot contradict each other. */
    private static final String COULD_NOT_READ_REPORT =
            "The shred report could not be read. Tell the user you cannot see the shred right now.";

    /** The record types that own a shred report and are served here. */
    private static final Map<String, EntityTypeEnum> OWNER_TYPES_SERVED = Map.of(
            EntityTypeEnum.PROPOSAL.name(), EntityTypeEnum.PROPOSAL,
            EntityTypeEnum.MISC_ANALYSIS.name(), EntityTypeEnum.MISC_ANALYSIS,
            EntityTypeEnum.OPPORTUNITY.name(), EntityTypeEnum.OPPORTUNITY,
            EntityTypeEnum.CONTRACT.name(), EntityTypeEnum.CONTRACT);

    /**
     * The word Visi says for the owner, keyed off what it reads the owner record to be. Deliberately not what the tool call
     * declared: a misrouted call must not make the model repeat a wrong label.
     */
    private static final Map<EntityTypeEnum, String> OWNER_WORDS = Map.of(
            EntityTypeEnum.PROPOSAL, "proposal",
            EntityTypeEnum.MISC_ANALYSIS, "misc analysis",
            EntityTypeEnum.OPPORTUNITY, "tracked opportunity",
            EntityTypeEnum.CONTRACT, "contract");

    /**
     * One service for each served owner kind. Every loader switches on servedOwner to choose one,
     * so adding an owner kind needs an entry in OWNER_TYPES_SERVED and OWNER_WORDS and a case in
     * each of the three switches.
     */
    private final ProposalShreddingService proposalShreddingService;
    private final MiscAnalysisShreddingService miscAnalysisShreddingService;
    private final OpportunityShreddingService opportunityShreddingService;
    private final ContractShreddingService contractShreddingService;

    /**
     * This is the only tool that reads the report header through readReport. It combines that
     * header (names, status, creation time, term hits) with the memoised rows and template
     * columns, and computes the severity breakdown only when the template has a Review column.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_shred_overview", description = "Read the shred report the user is looking at: which kind of record owns it,"
            + " the report's own name, the document, dictionary and template it was built from, how many rows it lists,"
            + " and how those rows break down by review severity when it has a Review column."
            + " Start here before answering anything about the size or shape of the shred."
            + " ownerType is the kind of record this report belongs to - use the word it gives you for the owning record,"
            + " and never call it the other kind."
            + " reportName names the report itself, not its owning record: this tool does not return the owning record's name,"
            + " so never present reportName as that name, and if asked for it say this report does not give it."
            + " totalRows is every row the shred lists, which is every paragraph or sentence of the document apart from blank"
            + " table cells - rows that matched a dictionary term and rows that matched nothing alike."
            + " It is NOT a count of how many rows matched: never describe it as a number of matches, requirements or findings."
            + " hasReviewSeverity says whether the shred has a Review column holding the review marks"
            + " (High, Medium, Low, Ignore, Unmarked). When it is false the shred has no review severity at all -"
            + " a column that happens to be called Review but holds other options is an ordinary column:"
            + " the severity counts are left out, and you must not mention severity, criticality or High/Medium/Low review marks"
            + " when describing this shred or suggesting questions about it - its own columns, from list_shred_columns,"
            + " are what it records. When it is true,"
            + " high, medium, low, ignored and unmarked count those same rows and add up to totalRows,"
            + " where unmarked means no review severity has been recorded against the row - it does not mean the row matched"
            + " a term, and a row that matched nothing keeps whatever severity a reviewer gave it."
            + " So a shred nobody has started reviewing has every row unmarked and none marked."
            + " templateName is the shredding template the shred was built from, and templateColumns how many columns"
            + " that template added - list_shred_columns names them."
            + " dictionaryTermHits is the match figure: it counts term matches rather than rows, and is larger than totalRows"
            + " when a row matched more than one term: never describe it as a number of rows, requirements or sentences."
            + " Every count here is already totalled for you - quote them as they are, and do not add, subtract or otherwise"
            + " derive further figures from them."
            + " status is the report's review status, not an analysis state:"
            + " CREATED means no reviewer has started it (the screen shows Needs Review), IN_PROGRESS means a review has been"
            + " started, and COMPLETE means a reviewer marked the review complete."
            + " A report only exists once its analysis has run, so never describe any status as the shred still being built"
            + " or its counts as incomplete."
            + " rowsCouldNotBeRead is true when the shred reports term hits but no rows came back at all: that combination"
            + " means the rows could not be read, so say exactly that and give no breakdown,"
            + " rather than reporting an empty shred or a document with no matches."
            + " It does not catch every failed read - a read that returned some rows but not all looks normal here -"
            + " so it being false is not a guarantee that the rows are complete."
            + " analysisRunAt is when this report was created. It is NOT updated when the shred is re-run,"
            + " so on a refreshed report it predates the counts beside it: quote it as when the report was created,"
            + " never as when these findings were produced."
            + " dictionaryTermHits is read from the analysis stored when the shred last ran and is not re-checked against the"
            + " dictionary as it stands now, so it can be out of date with no error raised."
            + " Never present any of these counts as a reading of the source document as it stands now."
            + NOTICE_NOTE)
    public ShredOverview getShredOverview(ToolContext toolContext) {
        // Every tool starts by building a scope from the tool context. Its parameters, workspace,
        // username, citation registry, page state and turn memo all come from this object.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // The header and the rows are fetched by separate service calls. If either fails, the
        // shared failure exception propagates and no partial overview is returned.
        ShredReport report = readReport(scope);
        List<ShreddingTermInstancesResponse> rows = readRows(scope);
        ShredTemplateColumns columns = readColumns(scope);
        // Without a Review column the empty map makes every get below return null. The five
        // severity fields then drop out of the JSON through NON_NULL, rather than reading as
        // zeros.
        Map<AmendmentReportCriticality, Integer> bySeverity = columns.hasSeverity() ? countBySeverity(rows, columns) : Map.of();
        int totalRows = rows.size();
        // A null total is treated as zero hits. That also keeps rowsCouldNotBeRead false for a
        // report that never recorded a total.
        long termHits = report.getTotalHits() == null ? 0L : report.getTotalHits();
        // The flag below is worked out here from this call's two figures. For example, 0 rows with
        // 12 hits gives true, and 0 rows with 0 hits is an ordinary empty shred.
        // groupedByParagraph is true only when the report's flag is exactly TRUE, so null counts
        // as grouped by sentence.
        return new ShredOverview(
                ShredScreenNotice.of(scope.pageState()).forWholeShred(),
                ownerWordOf(report),
                report.getName(),
                report.getDocumentName(),
                report.getDictionaryName(),
                columns.templateName(),
                report.getStatus() == null ? null : report.getStatus().name(),
                report.getCreatedAt(),
                totalRows,
                termHits,
                // Term hits with no rows at all means the rows could not be read.
                totalRows == 0 && termHits > 0,
                columns.hasSeverity(),
                bySeverity.get(AmendmentReportCriticality.HIGH),
                bySeverity.get(AmendmentReportCriticality.MEDIUM),
                bySeverity.get(AmendmentReportCriticality.LOW),
                bySeverity.get(AmendmentReportCriticality.IGNORE),
                bySeverity.get(AmendmentReportCriticality.UNMARKED),
                columns.columns().size(),
                Boolean.TRUE.equals(report.getIsByParagraph()));
    }

    /**
     * The report's rows broken down by their Review severity. Every severity starts at zero, so the counts always add up to
     * the number of rows.
     *
     * <p>Counted only over a shred that has a Review column at all.
     */
    private static Map<AmendmentReportCriticality, Integer> countBySeverity(
            List<ShreddingTermInstancesResponse> rows,
            ShredTemplateColumns columns) {
        // The map is filled in the enum's declaration order. The overview reads it back by key, so
        // that order only matters to anything that iterates the result.
        Map<AmendmentReportCriticality, Integer> counts = new LinkedHashMap<>();
        for (AmendmentReportCriticality severity : AmendmentReportCriticality.values()) {
            counts.put(severity, 0);
        }
        // Each row adds one under whatever severityOf reports for it. For example, rows marked
        // High, High and Unmarked give HIGH 2 and UNMARKED 1, leave MEDIUM, LOW and IGNORE at 0,
        // and total 3 rows.
        rows.forEach(row -> counts.merge(columns.severityOf(row), 1, Integer::sum));
        return counts;
    }

    /**
     * Refuses outright when the template has no Review column, naming the columns it does have so
     * the model can answer from those. Otherwise it filters the memoised rows by severity, orders
     * them by severity, and pages the result.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_requirements_by_severity", description = "List the rows of this shred at one review severity,"
            + " so you can quote or summarize what the document says."
            + " The rows are every paragraph or sentence of the document apart from blank table cells, whether or not they"
            + " matched a dictionary term, so a row coming back is not evidence that it matched one - read its terms field to"
            + " see what it matched, and say so when it matched nothing."
            + " Severity is one of HIGH, MEDIUM, LOW, IGNORE or UNMARKED, where UNMARKED means no review severity has been"
            + " recorded against the row. Severity is the value of the shred's Review column; a shred without one has no"
            + " severity and this tool says so."
            + " Returns the highest-severity rows first when no severity is given, and leaving severity out returns rows at"
            + " every severity rather than none."
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " When more rows remain after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page."
            + " An empty result means no rows came back, which is not the same as the document containing none - say so that"
            + " way rather than stating the document has none."
            + CITATION_NOTE
            + NOTICE_NOTE)
    public VisiToolResults<ShredRow> listRequirementsBySeverity(
            @ToolParam(required = false,
                    description = "HIGH, MEDIUM, LOW, IGNORE or UNMARKED (no review severity recorded, whether or not the row"
                            + " matched a term). Omit to list rows at every severity, unmarked ones included.") String severity,
            @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                            + " Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // The severity text is parsed before any service read, so an unknown severity is rejected
        // without fetching the shred.
        AmendmentReportCriticality wanted = parseSeverity(severity);
        ShredTemplateColumns columns = readColumns(scope);
        if (!columns.hasSeverity()) {
            throw new VisiToolException("This shred has no Review column holding review marks (High, Medium, Low, Ignore,"
                    + " Unmarked), so its rows carry no review severity. Tell the user so rather than answering about"
                    + " severity, and name the columns it does have: " + columns.columnNames() + ".");
        }
        // A null wanted keeps every row. The comparator subtracts left's ordinal from right's, so
        // rows whose severity has the larger ordinal come first. Stream.sorted is stable on an
        // ordered stream, so rows of equal severity keep their document order, and the ordinals
        // are too small for the subtraction to overflow.
        List<ShreddingTermInstancesResponse> matched = readRows(scope).stream()
                .filter(row -> wanted == null || wanted == columns.severityOf(row))
                .sorted((left, right) -> columns.severityOf(right).ordinal() - columns.severityOf(left).ordinal())
                .toList();
        // Paging happens after filtering and sorting, so offset counts positions in that sorted
        // list rather than in the document. Each returned row gets the listing text cap,
        // LIST_CELLS, and no column pulled to the front.
        return VisiToolResults
                .page(matched, offset, resolveLimit(limit), row -> toRow(row, MAX_TEXT_LENGTH, LIST_CELLS, null, columns, scope.citations()))
                .withNotice(ShredScreenNotice.of(scope.pageState()).forWholeShred());
    }

    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "find_sentences", description = "Search the rows of this shred for wording the user asks about."
            + " Use this to find a specific requirement, obligation or phrase rather than listing everything."
            + " Rows holding the whole query come back in document order when any row does; otherwise candidate rows sharing"
            + " enough of its words come back, and failing those, rows sharing any one of them - word forms such as respond"
            + " and response count as the same word, synonyms do not - with the rows sharing the most words first,"
            + " so check that a row says what the user asked before quoting it."
            + " Searches every paragraph or sentence of the document apart from blank table cells, matched or not,"
            + " so a hit is not evidence that the row matched a dictionary term."
            + " When nothing comes back, or none of the candidate rows answers the question, say you could not find it in this"
            + " report - for example \"I couldn't find anything about that in this report\" - and never say that the report or"
            + " the document does not contain it: a search can miss different wording, it does not try synonyms,"
            + " and rows can fail to load."
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " When more rows remain after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page."
            + " An empty result means no rows came back, which is not the same as the document containing none - say so that"
            + " way rather than stating the document has none."
            + CITATION_NOTE
            + NOTICE_NOTE)
    public VisiToolResults<ShredRow> findSentences(
            @ToolParam(description = "The words to look for. Matched case-insensitively.") String query,
            @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                            + " Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // A blank query is refused before any rows are read, so an empty search never costs a
        // service call.
        if (StringUtils.isBlank(query)) {
            throw new VisiToolException("No search words were given. Ask the user what to look for.");
        }
        // The row's own text, never the whole document.
        List<ShreddingTermInstancesResponse> matched = VisiTextSearch.find(
                readRows(scope), query, row -> Arrays.asList(row.getPlainText(), row.getText()));
        // The columns are read after the search, but they come from the same memoised LoadedShred
        // as the rows, so this adds no second fetch.
        ShredTemplateColumns columns = readColumns(scope);
        // Offset here counts positions in the relevance order VisiTextSearch.find returned, not in
        // the document. The same query must therefore be repeated when reading a later page.
        return VisiToolResults
                .page(matched, offset, resolveLimit(limit), row -> toRow(row, MAX_TEXT_LENGTH, LIST_CELLS, null, columns, scope.citations()))
                .withNotice(ShredScreenNotice.of(scope.pageState()).forWholeShred());
    }

    /**
     * Pages by size rather than by row count. VisiToolResults.pageWithin receives the
     * 120,000-character ceiling and a per-row size function in place of a limit, so the caller
     * cannot choose a page length.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "read_document", description = "Read the whole document behind this shred in document order,"
            + " with each row's complete wording - every paragraph or sentence, headings and short fragments included,"
            + " whether or not it matched a dictionary term."
            + " Use this when the user wants something built from the whole document: a work breakdown structure,"
            + " a full table, a summary of everything. For a targeted question use find_sentences or"
            + " list_requirements_by_severity instead."
            + " Each call returns as much of the document as fits. severity appears only on rows a reviewer has marked,"
            + " section only where the document numbers one, and textTruncated only on a row so long it had to be cut -"
            + " say so if you rely on that row."
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " When more rows remain after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page."
            + " An empty result means no rows came back, which is not the same as the document containing none - say so that"
            + " way rather than stating the document has none."
            + CITATION_NOTE
            + NOTICE_NOTE)
    public VisiToolResults<DocumentRow> readDocument(
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                            + " Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        ShredTemplateColumns columns = readColumns(scope);
        // Each row is sized by its full text, before any shortening.
        return VisiToolResults.pageWithin(readRows(scope), offset, MAX_DOCUMENT_CHARS, ShredVisiTools::documentSizeOf,
                row -> toDocumentRow(row, columns, scope.citations()))
                .withNotice(ShredScreenNotice.of(scope.pageState()).forSavedValues());
    }

    /**
     * Looks rows up by the id that rowIdOf builds, rather than by position, so an id stays valid
     * across pages and across tools within the same shred.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_shred_row", description = "Read a row of this shred in full, using the rowId from a row a previous"
            + " tool returned."
            + " Use this when a row's text was cut short, or when the user asks what a specific row says."
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " More than one row can come back: several rows can share an id, so if returned is greater than 1 say the"
            + " id is ambiguous and quote each row rather than choosing one. A cut-short result means even more rows"
            + " share it - it does not mean the question was too broad."
            + " Nothing coming back means the row could not be recovered, which can be a stale id or a failed read of the"
            + " rows - the two are indistinguishable here, so do not tell the user the row does not exist."
            + " The row's template column values come back too, each up to 10000 characters and 20000 in all;"
            + " give column to put that column's value first, so it always comes back whole, when another tool cut it short."
            + " An empty result means no rows came back, which is not the same as the document containing none - say so that"
            + " way rather than stating the document has none."
            + CITATION_NOTE
            + NOTICE_NOTE)
    public VisiToolResults<ShredRow> getShredRow(
            @ToolParam(description = "The rowId of a row returned by another tool. Copy it exactly.") String rowId,
            @ToolParam(required = false,
                    description = "A column's name, exactly as list_shred_columns returns it, to read in full first.") String column,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        if (StringUtils.isBlank(rowId)) {
            throw new VisiToolException("No row id was given. Ask the user which row they mean, or list the rows first.");
        }
        // The given id is trimmed and then compared exactly with rowIdOf. For example, docId 7,
        // paragraphIndex 3, paraNo 4, paragraphId 91 and sentenceIndex 0 with no cell id must be
        // sent as 7:3:4:91:0, and any absent field appears as the text null.
        String wanted = rowId.trim();
        // Every row that produces the id is kept, not just the first. capped below returns at most
        // five of them and reports the full count.
        List<ShreddingTermInstancesResponse> matched =
                readRows(scope).stream().filter(row -> wanted.equals(rowIdOf(row))).toList();
        ShredTemplateColumns columns = readColumns(scope);
        // The column name is resolved only when one is given, so leaving it out can never fail the
        // call on the column.
        ShredReportTemplate.Column first = StringUtils.isBlank(column) ? null : columns.resolve(column);
        // The drill-down uses the 4,000-character text cap and DRILL_DOWN_CELLS, and puts the
        // named column first so it is measured before any other column spends the row's allowance.
        return VisiToolResults
                .capped(matched, MAX_DRILL_DOWN_ROWS, row -> toRow(row, MAX_FULL_TEXT_LENGTH, DRILL_DOWN_CELLS, first, columns, scope.citations()))
                .withNotice(ShredScreenNotice.of(scope.pageState()).forSavedValues());
    }

    /**
     * Goes through readReadableShred, so a shred whose rows failed to load is refused instead of
     * reporting every column as having no values.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_shred_columns", description = "List the columns this shred's template put on it, beyond the core"
            + " document, page, paragraph and content columns, in the order the screen shows them. Use this before answering"
            + " about any column, and use each column's name exactly as it is returned here - it is the name the user sees on"
            + " the shred, including a column a reviewer renamed or duplicated. Two columns are always two different columns,"
            + " even when one is a copy of the other: never merge their values."
            + " type is one of Text, Long Text, Link, Number, Single Select, Multi Select, Person, Date or Yes/No."
            + " options lists the choices of a select column. isReviewColumn marks the Review column, the one that holds the"
            + " review severity; when no column carries it the shred has no review severity at all."
            + " rowsWithValue and rowsWithoutValue count the shred's rows that have and have not got a saved value in that"
            + " column: a column whose rowsWithValue is 0 exists but has no values recorded yet, which is not the same as"
            + " the column not existing. Values are the ones saved on the shred - changes a reviewer has not saved yet"
            + " are not visible to you. A user asking about a column that is not listed here is asking about a column this"
            + " shred does not have: say so, name the columns it does have, and never invent values for it"
            + " - but a column is only missing when no page of this list names it."
            + " options lists at most 50 choices; optionsTruncated says there are more."
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " When more rows remain after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page."
            + NOTICE_NOTE)
    public VisiToolResults<ShredColumn> listShredColumns(
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                            + " Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        LoadedShred shred = readReadableShred(scope);
        ShredTemplateColumns columns = shred.columns();
        List<ShreddingTermInstancesResponse> rows = shred.rows();
        // The group names are fetched once here, outside the per-column mapper that looks up each
        // column's group id.
        Map<Integer, String> groupNames = columns.groupNames();
        // The fixed page size of 50 columns ignores any limit. The mapper scans every row for the
        // column it builds, so its cost grows with rows times columns on the page.
        return VisiToolResults.page(columns.columns(), offset, MAX_COLUMNS, column -> {
                    // The stream count is a long and is narrowed to int. That holds as long as a
                    // shred has fewer than about two billion rows.
                    int withValue = (int) rows.stream()
                            .filter(row -> ShredTemplateColumns.hasValue(ShredTemplateColumns.cellOf(row, column)))
                            .count();
                    // rowsWithoutValue is derived by subtraction, so the two counts always add up
                    // to the row count. For example, 120 rows with 45 filled give 45 and 75. The
                    // number format and unit are filled only for numeric columns, and a blank unit
                    // becomes null so it is left out.
                    return new ShredColumn(
                            column.getName(),
                            ShredTemplateColumns.typeLabel(column),
                            column.getGroupId() == null ? null : groupNames.get(column.getGroupId()),
                            columns.isReviewColumn(column),
                            // Only the first fifty options are listed; optionsTruncated says there were more.
                            ShredTemplateColumns.optionNames(column).stream().limit(MAX_VALUE_COUNTS).toList(),
                            ShredTemplateColumns.optionNames(column).size() > MAX_VALUE_COUNTS,
                            ShredTemplateColumns.isNumeric(column) ? column.getNumberFormat() : null,
                            ShredTemplateColumns.isNumeric(column) ? StringUtils.trimToNull(column.getNumberUnit()) : null,
                            withValue,
                            rows.size() - withValue);
                })
                .withNotice(ShredScreenNotice.of(scope.pageState()).forWholeShred());
    }

    /**
     * Filters the memoised rows on the saved value of one template column, optionally limited to
     * the rows on the user's screen, and pages the matches in the order the row list holds them.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_rows_by_column", description = "List the rows of this shred by the value saved in one of its template columns,"
            + " in document order - for example the rows whose Confidence is Low, the rows assigned to the user,"
            + " or the rows with a Basis / Assumptions recorded so you can summarise them."
            + " Name the column exactly as list_shred_columns returns it."
            + " Give value to keep only rows holding it: a select column takes one of its options, a Yes/No column takes Yes"
            + " or No, a Number column takes a number, a Date column takes a date written YYYY-MM-DD,"
            + " a Person column takes a person's name, and a text or link column keeps rows whose value contains the words"
            + " given. A row holding several values in a Multi Select or Person column matches when any one of them does,"
            + " so a row shared between several people is returned for each of them."
            + " Set assignedToMe instead of value to keep the rows a Person column assigns to the user asking."
            + " Set notSet to list the rows with no value in the column."
            + " Leave all three out to list every row that has a value."
            + " Every row returned carries its saved template column values in columnValues; a person who has left the"
            + " workspace is shown with (inactive) after their name - say they are inactive when you name them;"
            + " two people sharing a name are told apart by their username in brackets."
            + " The asked column comes first in columnValues."
            + " Each value is cut at 400 characters and a row's values at 2000 in all:"
            + " valueTruncated or columnValuesTruncated says so, and get_shred_row with this column returns that value in"
            + " full - use it before summarising a value that was cut short."
            + " Only saved values are read, never a reviewer's unsaved changes."
            + ON_SCREEN_NOTE
            + " Returns the rows plus how many matched in total and whether the list was cut short."
            + " When more rows remain after this page it also returns nextOffset: call again with offset set to it, and the"
            + " same other arguments, to read the next page."
            + CITATION_NOTE
            + NOTICE_NOTE)
    public VisiToolResults<ShredRow> listRowsByColumn(
            @ToolParam(description = "The column's name, exactly as list_shred_columns returns it.") String column,
            @ToolParam(required = false, description = "Keep only rows holding this value in the column.") String value,
            @ToolParam(required = false,
                    description = "For a Person column only: true to keep the rows assigned to the user asking.") Boolean assignedToMe,
            @ToolParam(required = false,
                    description = "true to list the rows with no value in the column.") Boolean notSet,
            @ToolParam(required = false, description = ON_SCREEN_PARAM) Boolean onScreenOnly,
            @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
            @ToolParam(required = false,
                    description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                            + " Omit it for the first page.") Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        LoadedShred shred = readReadableShred(scope);
        ShredTemplateColumns columns = shred.columns();
        // The column is resolved before anything else uses it. An unknown name therefore stops the
        // call before the filter is built or any row is tested.
        ShredReportTemplate.Column wanted = columns.resolve(column);
        List<ShreddingTermInstancesResponse> rows = shred.rows();
        // The filter is built before the empty-column check, so assignedToMe on a column that is
        // not a Person column is rejected even when the column holds no values.
        Predicate<JsonNode> keep = cellFilter(columns, wanted, value, assignedToMe, notSet, scope.username());

        // Distinguish "the column has no values anywhere" from "no row matched", because the answer to the reviewer differs.
        if (!Boolean.TRUE.equals(notSet)
                && rows.stream().noneMatch(row -> ShredTemplateColumns.hasValue(ShredTemplateColumns.cellOf(row, wanted)))) {
            throw new VisiToolException("No values have been recorded in the column \"" + wanted.getName()
                    + "\" yet. Tell the user that - the column exists on this shred, it is just empty.");
        }
        // The empty-column check above scans every row of the shred, not the screen subset. An
        // on-screen request for a column with no values anywhere is therefore refused the same way
        // as a whole-shred one.
        boolean screenOnly = Boolean.TRUE.equals(onScreenOnly);
        // ShredScreenRows.of derives the screen subset from the page state and the template.
        // Without onScreenOnly the whole row list is read.
        List<ShreddingTermInstancesResponse> read = screenOnly
                ? ShredScreenRows.of(scope.pageState(), rows, columns.template()) : rows;
        // Only the asked column's cell decides whether a row matches. The other columns are shown
        // but never tested.
        List<ShreddingTermInstancesResponse> matched = read.stream()
                .filter(row -> keep.test(ShredTemplateColumns.cellOf(row, wanted)))
                .toList();

        // A screen-only read reports both the match count and the size of the screen subset, so
        // the notice can state how many of the visible rows matched.
        ShredScreenNotice notice = ShredScreenNotice.of(scope.pageState());
        // The asked column goes into toRow as the first column, so it is measured first and the
        // row allowance reaches it before any other column.
        return VisiToolResults
                .page(matched, offset, resolveLimit(limit), row -> toRow(row, MAX_TEXT_LENGTH, LIST_CELLS, wanted, columns, scope.citations()))
                .withNotice(screenOnly ? notice.forScreenRows(matched.size(), read.size()) : notice.forWholeShred());
    }

    /**
     * The options are checked in a fixed order: notSet wins over assignedToMe, which wins over
     * value. For example, notSet true with value Low ignores Low and keeps only rows with an empty
     * cell.
     */
    private static Predicate<JsonNode> cellFilter(ShredTemplateColumns columns, ShredReportTemplate.Column column,
            String value, Boolean assignedToMe, Boolean notSet, String username) {
        if (Boolean.TRUE.equals(notSet)) {
            return cell -> !ShredTemplateColumns.hasValue(cell);
        }
        if (Boolean.TRUE.equals(assignedToMe)) {
            // The check compares the column's raw type string with person. Any other type refuses
            // assignedToMe rather than matching nothing.
            if (!"person".equals(column.getType())) {
                throw new VisiToolException("\"" + column.getName() + "\" is a " + ShredTemplateColumns.typeLabel(column)
                        + " column, not a Person column, so it assigns rows to nobody. Use a Person column for assignedToMe.");
            }
            return cell -> columns.holdsPerson(cell, username);
        }
        // A blank or missing value keeps every row that has a value, which is what the tool
        // description promises when all three filters are left out.
        if (StringUtils.isBlank(value)) {
            // No filter: every row that has a value.
            return ShredTemplateColumns::hasValue;
        }
        // The value is trimmed before the matcher is built, so stray spaces around an option name
        // do not stop it from matching.
        return columns.matcher(column, value.trim());
    }

    /**
     * Summarises one column over the whole shred or the screen subset. Counts, numeric total,
     * minimum and maximum, date range and per-value counts are all computed from the same list of
     * cells.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "summarise_column", description = "Summarise the saved values of one of this shred's template columns."
            + " Name the column exactly as list_shred_columns returns it."
            + " Returns how many rows have and have not got a value; for a Number column the total, minimum and maximum of"
            + " the saved values; for a Date column the earliest and latest date; and for every column but Number and"
            + " Long Text how many rows hold each value, with a select column's options listed in their own order even"
            + " when no row holds them. A row holding several values in a Multi Select or Person column is counted once"
            + " for each, so those counts can add up to more than rowsWithValue. Every figure is already worked out for you"
            + " - quote it as it is, and when you give a total say how many rows have no value,"
            + " since those rows are not in it."
            + " A person who has left the workspace is shown with (inactive) after their name,"
            + " and two people sharing a name are told apart by their username in brackets."
            + " rowsWithValue of 0 means no values have been recorded in the column yet, not that the column is missing."
            + " Only saved values are read, never a reviewer's unsaved changes."
            + " These figures cover the whole shred, whatever the user has filtered on screen, unless onScreenOnly is set."
            + ON_SCREEN_NOTE
            + NOTICE_NOTE)
    public ShredColumnSummary summariseColumn(
            @ToolParam(description = "The column's name, exactly as list_shred_columns returns it.") String column,
            @ToolParam(required = false, description = ON_SCREEN_PARAM) Boolean onScreenOnly,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        LoadedShred shred = readReadableShred(scope);
        ShredTemplateColumns columns = shred.columns();
        // The column is resolved after the readable check, so an unread shred is refused before a
        // column name is even looked at.
        ShredReportTemplate.Column wanted = columns.resolve(column);
        boolean screenOnly = Boolean.TRUE.equals(onScreenOnly);
        // The screen subset, when asked for, defines every figure below, including totalRows.
        List<ShreddingTermInstancesResponse> read = screenOnly
                ? ShredScreenRows.of(scope.pageState(), shred.rows(), columns.template()) : shred.rows();
        ShredScreenNotice notice = ShredScreenNotice.of(scope.pageState());

        // There is one cell for each row read, empty ones included. saved.size() is therefore the
        // totalRows the summary reports, and the filled and empty counts add up to it.
        List<JsonNode> saved = read.stream()
                .map(row -> ShredTemplateColumns.cellOf(row, wanted))
                .toList();
        List<JsonNode> filled = saved.stream().filter(ShredTemplateColumns::hasValue).toList();
        // Only the values that read as numbers are summed and compared.
        List<BigDecimal> numbers = filled.stream().map(columns::numberOf).filter(Objects::nonNull).toList();
        // Lexicographic order is chronological for ISO dates.
        List<String> dates = "date".equals(wanted.getType())
            ? filled.stream().map(JsonNode::asText).sorted().toList()
            : List.of();
        // The numbers and dates are gathered before the type is known to need them, but the
        // numbers are only reported for numeric columns. For example, if numberOf yields 5 and
        // 12.5 and null for a third filled cell, the total is 17.5, the minimum 5 and the maximum
        // 12.5, and the third cell counts as filled but adds nothing.
        boolean isNumber = ShredTemplateColumns.isNumeric(wanted);
        // Because the total starts from BigDecimal.ZERO, a numeric column with no readable numbers
        // reports a total of 0 while its minimum and maximum are null. The earliest and latest
        // dates are the first and last after the text sort, and null when there are none. The
        // value counts are capped at 50 by VisiToolResults.capped.
        return new ShredColumnSummary(
                screenOnly ? notice.forScreenRows(read.size()) : notice.forWholeShred(),
                wanted.getName(),
                ShredTemplateColumns.typeLabel(wanted),
                saved.size(),
                filled.size(),
                saved.size() - filled.size(),
                isNumber ? numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add) : null,
                isNumber ? numbers.stream().min(Comparator.naturalOrder()).orElse(null) : null,
                isNumber ? numbers.stream().max(Comparator.naturalOrder()).orElse(null) : null,
                dates.isEmpty() ? null : dates.get(0),
                dates.isEmpty() ? null : dates.get(dates.size() - 1),
                VisiToolResults.capped(valueCounts(columns, wanted, filled), MAX_VALUE_COUNTS, Function.identity()));
    }

    /**
     * Counts how many filled cells hold each label, keeping a select column's options in template
     * order and ordering free-form labels by frequency.
     */
    private static List<ShredValueCount> valueCounts(ShredTemplateColumns columns, ShredReportTemplate.Column column,
            List<JsonNode> filled) {
        // A count of every number and every piece of free text is not a summary, and a Long Text cell is arbitrary
        // prose - its first line is not a label. Neither earns a line.
        if (ShredTemplateColumns.isNumeric(column) || "longtext".equals(column.getType())) {
            // Numeric and Long Text columns return an empty list, so their summary carries no
            // per-value counts at all.
            return List.of();
        }

        // The LinkedHashMap keeps the template's option order first, then appends labels in the
        // order they first appear, including any saved label that is not one of the options.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // A select column lists its options even when no row holds them: "nobody has answered this" is information,
        // and leaving the option out would make the column look like it does not offer it.
        ShredTemplateColumns.optionNames(column).forEach(option -> counts.put(option, 0));
        // A cell can yield several labels, as in a Multi Select or Person column, and each one is
        // counted. For example, a cell holding two people adds one to each person, so the counts
        // can exceed rowsWithValue.
        filled.forEach(cell -> columns.labelsOf(column, cell)
                .forEach(label -> counts.merge(label, 1, Integer::sum)));
        Stream<Map.Entry<String, Integer>> entries = counts.entrySet().stream();
        // Only a column without options is re-sorted by descending count. Stream.sorted is stable
        // on an ordered stream, so labels with equal counts stay in first-seen order.
        if (ShredTemplateColumns.optionNames(column).isEmpty()) {
            entries = entries.sorted(Map.Entry.<String, Integer>comparingByValue().reversed());
        }
        // Each label is shortened only after counting. Two long labels that share their first 400
        // characters therefore stay separate lines with separate counts, even though their shown
        // text is the same.
        return entries.map(entry -> {
            VisiToolText label = VisiToolText.abbreviate(entry.getKey(), MAX_CELL_LENGTH);
            return new ShredValueCount(label.text(), entry.getValue(), label.truncated());
        }).toList();
    }

    /**
     * Takes no arguments: it reads the categories the analysis stored, merges them into term and
     * category pairs, drops terms that never occur, and returns the fifty most frequent.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_dictionary_terms", description = "List the dictionary terms this shred matched and how often each"
            + " one occurs (for example how many times \"shall\" appears). Use this for questions about which obligation"
            + " words the document uses and how heavily."
            + " Returns up to 50 of the terms that actually occur, most frequent first."
            + " That cap is fixed: this tool takes no arguments, so a cut-short list here cannot be narrowed or asked for"
            + " again - report the total and move on."
            + " The occurrence counts come from the analysis stored when the shred last ran, not from reading the document now."
            + " An empty list means no terms were returned, which is not the same as the document using none of the"
            + " dictionary's words - say the former and never the latter."
            + " Returns the rows plus how many matched in total and whether the list was cut short.")
    public VisiToolResults<ShredDictionaryTerm> listDictionaryTerms(ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Only terms the document used: a term that appears nowhere is not an answer to any question about the document.
        List<ShredDictionaryTerm> all = termsOf(readDocumentCategories(scope)).stream()
                .filter(term -> term.occurrences() > 0)
                .sorted((left, right) -> Long.compare(right.occurrences(), left.occurrences()))
                .toList();
        // The sort runs before the cap, so the fifty kept are the most frequent. Long.compare with
        // right before left gives descending order, and ties keep the order termsOf produced.
        return VisiToolResults.capped(all, MAX_TERMS, Function.identity());
    }

    /**
     * The categories the shred analysis matched, with their occurrence counts; nothing is recounted here. Read once per
     * turn.
     */
    private List<DocumentResponse> readDocumentCategories(VisiToolScope scope) {
        // Memoised under its own key, so several calls in one turn share one service request for
        // the categories.
        return scope.turnMemo().once(CATEGORIES_KEY, () -> loadDocumentCategories(scope));
    }

    /**
     * Uses the same owner switch as loadReport but a different service method, which takes the
     * report id first and is passed a fixed true flag and a new Categories object.
     */
    private List<DocumentResponse> loadDocumentCategories(VisiToolScope scope) {
        // The try also covers servedOwner and the parameter reads. A missing or unserved owner
        // kind is therefore logged and answered with the same shared message as a failed service
        // call.
        try {
            EntityTypeEnum owner = servedOwner(scope);
            int reportId = scope.requiredIntParam(REPORT_ID);
            int ownerId = scope.requiredIntParam(OWNER_ID);
            int workspaceId = scope.workspaceId();
            return switch (owner) {
                case PROPOSAL -> proposalShreddingService.getShredDocumentCategories(
                        reportId, workspaceId, ownerId, true, new Categories());
                case MISC_ANALYSIS -> miscAnalysisShreddingService.getShredDocumentCategories(
                        reportId, workspaceId, ownerId, true, new Categories());
                case OPPORTUNITY -> opportunityShreddingService.getShredDocumentCategories(
                        reportId, workspaceId, ownerId, true, new Categories());
                case CONTRACT -> contractShreddingService.getShredDocumentCategories(
                        reportId, workspaceId, ownerId, true, new Categories());
                // The switch expression needs this branch because it does not cover every
                // EntityTypeEnum constant. servedOwner only ever returns the four kinds handled
                // above.
                default -> throw new VisiToolException(COULD_NOT_READ_REPORT);
            };
        } catch (Exception e) {
            // The log records the report id and the cause, while the model only ever sees the
            // shared message thrown below.
            log.warn("Visi Everywhere could not read dictionary terms for report {}: {}",
                    scope.intParam(REPORT_ID), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
    }

    /**
     * Builds one entry for each distinct pair of trimmed term and trimmed category, summing
     * occurrences across every document in the response.
     */
    private static List<ShredDictionaryTerm> termsOf(Collection<DocumentResponse> documents) {
        // A term can be in several categories; keep one line per term and category rather than collapsing them, because
        // "shall is an obligation" and "shall is design wording" are both true and the user may mean either.
        Map<List<String>, Long> byTerm = new LinkedHashMap<>();
        // Null collections are skipped at every level, and a document without a dictionary
        // contributes nothing.
        for (DocumentResponse document : nullSafe(documents)) {
            DictionaryResponse dictionary = document.getDictionaryResponse();
            if (dictionary == null) {
                continue;
            }
            for (GroupResponse category : nullSafe(dictionary.getCategories())) {
                for (TermResponse term : nullSafe(category.getItems())) {
                    // The key is a two-element list, so equal terms in different categories stay
                    // apart. For example, shall in Obligation counted 4 in one document and 3 in
                    // another becomes one entry of 7, while shall in Design stays a separate
                    // entry.
                    byTerm.merge(List.of(StringUtils.trimToEmpty(term.getItemName()),
                                    StringUtils.trimToEmpty(category.getCategoryName())),
                            term.getOccurrences(), Long::sum);
                }
            }
        }
        // Entries with a blank term are dropped only after merging. A blank category is kept as an
        // empty string.
        return byTerm.entrySet().stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getKey().get(0)))
                .map(entry -> new ShredDictionaryTerm(entry.getKey().get(0), entry.getKey().get(1), entry.getValue()))
                .toList();
    }

    /**
     * Returns an immutable empty list for null, so callers can always iterate the result.
     */
    private static <T> Collection<T> nullSafe(Collection<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * The declared owner kind is trimmed and upper-cased with Locale.ROOT, so proposal written
     * with trailing spaces still matches PROPOSAL, and locale-specific case rules cannot change
     * the letters.
     */
    private static EntityTypeEnum servedOwner(VisiToolScope scope) {
        String declared = scope.requiredStringParam(OWNER_TYPE).trim().toUpperCase(Locale.ROOT);
        EntityTypeEnum served = OWNER_TYPES_SERVED.get(declared);
        // An unserved or misspelled owner kind gets the same generic message as a failed read, so
        // the model is never told which parameter was wrong.
        if (served == null) {
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        return served;
    }

    /** The word for the owner according to the record itself, so a call that declared the wrong kind cannot garble it. */
    private static String ownerWordOf(ShredReport report) {
        // A report with no entity type, or one outside the four mapped kinds, yields a null
        // ownerType rather than a guessed word.
        EntityTypeEnum owner = report.getEntityType();
        return owner == null ? null : OWNER_WORDS.get(owner);
    }

    /**
     * The header is read only by getShredOverview. It is memoised like everything else, so a
     * repeated overview call in the same turn reuses it.
     */
    private ShredReport readReport(VisiToolScope scope) {
        // One report serves every tool in the turn.
        return scope.turnMemo().once(REPORT_KEY, () -> loadReport(scope));
    }

    /**
     * The report header, asked of the service for the owner kind the call declared.
     */
    private ShredReport loadReport(VisiToolScope scope) {
        // Each service is called with the workspace id, then the owner id, then the report id,
        // which is a different argument order from the categories call.
        try {
            EntityTypeEnum owner = servedOwner(scope);
            int ownerId = scope.requiredIntParam(OWNER_ID);
            int reportId = scope.requiredIntParam(REPORT_ID);
            int workspaceId = scope.workspaceId();
            return switch (owner) {
                case PROPOSAL -> proposalShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case MISC_ANALYSIS -> miscAnalysisShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case OPPORTUNITY -> opportunityShreddingService.getShredReport(workspaceId, ownerId, reportId);
                case CONTRACT -> contractShreddingService.getShredReport(workspaceId, ownerId, reportId);
                default -> throw new VisiToolException(COULD_NOT_READ_REPORT);
            };
        } catch (Exception e) {
            // The detail goes to the log, never into the reply: Visi must answer about the shred, not about a stack trace.
            log.warn("Visi Everywhere could not read shred report {}: {}", scope.intParam(REPORT_ID), e.getMessage(), e);
            // Every exception, including a VisiToolException raised inside the try, is turned into
            // the one shared message so the tools cannot contradict each other.
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
    }

    private List<ShreddingTermInstancesResponse> readRows(VisiToolScope scope) {
        // Both helpers read the same memoised LoadedShred. The first of them in a turn triggers
        // the fetch and the rest reuse it.
        return readShred(scope).rows();
    }

    private ShredTemplateColumns readColumns(VisiToolScope scope) {
        return readShred(scope).columns();
    }

    /**
     * The shred, for the tools that read values out of its cells. Refuses when the rows could not be read, so an unread
     * shred is never answered as a column with no values.
     */
    private LoadedShred readReadableShred(VisiToolScope scope) {
        // The flag is computed once in loadShred and checked here only by the column tools. The
        // other tools treat an empty row list as a normal result.
        LoadedShred shred = readShred(scope);
        if (shred.rowsCouldNotBeRead()) {
            throw new VisiToolException(ROWS_NOT_READ_FOR_COLUMNS);
        }
        return shred;
    }

    /**
     * The shred's rows together with the column structure of the template it was produced from. One turn reads the shred
     * once.
     */
    private LoadedShred readShred(VisiToolScope scope) {
        // Rows and columns are fetched together, so the template a row is read with always comes
        // from the same response as the row.
        return scope.turnMemo().once(SHRED_KEY, () -> loadShred(scope));
    }

    /**
     * Reads the report with its rows, by paragraph or by sentence as the report is grouped.
     *
     * <p>A failure here is reported, never swallowed into "no rows": finding nothing and failing to look both come
     * back as an empty shred, and only one of them is true.
     */
    private LoadedShred loadShred(VisiToolScope scope) {
        // Any failure, including a null report or a bad parameter, leaves this method as the
        // shared exception, never as an empty LoadedShred.
        try {
            ShredReportWithTermInstances reportWithRows = loadReportWithRows(scope);
            // A null report or a null flag selects the sentence rows, so only a report explicitly
            // grouped by paragraph returns paragraph rows.
            boolean byParagraph = reportWithRows.getReport() != null
                    && Boolean.TRUE.equals(reportWithRows.getReport().getIsByParagraph());
            List<ShreddingTermInstancesResponse> rows =
                    byParagraph ? reportWithRows.getParagraphTermInstances() : reportWithRows.getSentenceTermInstances();
            // A null row list becomes an empty list, so every caller can stream the rows without a
            // null check.
            List<ShreddingTermInstancesResponse> safeRows = rows == null ? List.of() : rows;
            // The flag is set only when no rows came back and the report records a positive hit
            // count. For example, 0 rows with 5 hits is flagged, while 0 rows with a null or zero
            // total is not.
            return new LoadedShred(safeRows, ShredTemplateColumns.of(reportWithRows.getReport()),
                    safeRows.isEmpty() && reportsTermHits(reportWithRows.getReport()));
        } catch (Exception e) {
            // The detail goes to the log, never into the reply: Visi must answer about the shred, not about a stack trace.
            log.warn("Visi Everywhere could not read shred rows for report {}: {}", scope.intParam(REPORT_ID), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
    }

    /** A report that was analysed and found term hits returns rows, so none coming back while it reports hits is a failed read. */
    private static boolean reportsTermHits(ShredReport report) {
        // A null total counts as no hits, so a report without one is never flagged as a failed
        // read.
        return report != null && report.getTotalHits() != null && report.getTotalHits() > 0;
    }

    /**
     * Every owner is asked by the kind the call declared.
     */
    private ShredReportWithTermInstances loadReportWithRows(VisiToolScope scope) throws Exception {
        // This is the only loader that also passes the username to its service.
        EntityTypeEnum owner = servedOwner(scope);
        int ownerId = scope.requiredIntParam(OWNER_ID);
        int reportId = scope.requiredIntParam(REPORT_ID);
        int workspaceId = scope.workspaceId();
        String username = scope.username();
        return switch (owner) {
            case PROPOSAL -> proposalShreddingService.getShredReportWithTermInstances(
                    workspaceId, username, ownerId, reportId, new TermInstances());
            case MISC_ANALYSIS -> miscAnalysisShreddingService.getShredReportWithTermInstances(
                    workspaceId, username, ownerId, reportId, new TermInstances());
            case OPPORTUNITY -> opportunityShreddingService.getShredReportWithTermInstances(
                    workspaceId, username, ownerId, reportId, new TermInstances());
            case CONTRACT -> contractShreddingService.getShredReportWithTermInstances(
                    workspaceId, username, ownerId, reportId, new TermInstances());
            default -> throw new VisiToolException(COULD_NOT_READ_REPORT);
        };
    }

    /**
     * The row's anchor fields joined into one id.
     */
    private static String rowIdOf(ShreddingTermInstancesResponse row) {
        // The anchor values are joined in their insertion order with colons. A null field becomes
        // the text null through String.valueOf, so ids built from the same row always match.
        return String.join(":", anchorOf(row).values());
    }

    /** The fields that locate a row, in a fixed order; the citation carries them too. */
    private static Map<String, String> anchorOf(ShreddingTermInstancesResponse row) {
        // A LinkedHashMap fixes the field order, and both the row id and the citation anchor
        // depend on it. Reordering these lines would change every id and break ids the model
        // already holds.
        Map<String, String> anchor = new LinkedHashMap<>();
        anchor.put("docId", String.valueOf(row.getDocId()));
        anchor.put("paragraphIndex", String.valueOf(row.getParagraphIndex()));
        anchor.put("paraNo", String.valueOf(row.getParaNo()));
        anchor.put("paragraphId", String.valueOf(row.getParagraphId()));
        anchor.put("sentenceIndex", String.valueOf(row.getSentenceIndex()));
        // Added only when the row has a cell id.
        if (row.getCellId() != null) {
            // The cell id is appended last and only when present, so rows outside table cells get
            // five-part ids and rows inside cells get six-part ids.
            anchor.put("cellId", String.valueOf(row.getCellId()));
        }
        return anchor;
    }

    /**
     * Builds one listing or drill-down row: text and notes capped at the given length, template
     * values cut by the budget, the row registered as a citation, and its matched term names.
     */
    private static ShredRow toRow(ShreddingTermInstancesResponse row, int maxTextLength, CellBudget cellBudget,
            ShredReportTemplate.Column firstColumn, ShredTemplateColumns columns, VisiCitationRegistry citations) {
        // Notes are capped too: a reviewer's notes are free text and must not flood the context any more than the row can.
        VisiToolText text = VisiToolText.abbreviate(
                StringUtils.defaultIfBlank(row.getPlainText(), row.getText()), maxTextLength);
        // Blank notes become null before abbreviation, so a row with only whitespace in its notes
        // reports no notes.
        VisiToolText notes = VisiToolText.abbreviate(StringUtils.trimToNull(row.getNotes()), maxTextLength);
        // A null legend is treated as no matched terms, giving an empty terms list and a
        // totalTerms of zero.
        Collection<String> termNames = nullSafe(row.getLegend());
        AmendmentReportCriticality severity = columns.severityOf(row);
        RowCells cells = cellsOf(row, columns, cellBudget, firstColumn);
        // totalTerms counts the whole legend, not the ten names kept. For example, a row with 30
        // matches shows 10 names and a totalTerms of 30.
        return new ShredRow(
                rowIdOf(row),
                citeQuotable(row, citations),
                severity == null ? null : severity.name(),
                text.text(),
                text.truncated(),
                row.getDocName(),
                row.getLocation(),
                row.getSection(),
                // Alphabetical, so repeating the same tool cannot reshuffle an unchanged answer.
                termNames.stream()
                        .sorted()
                        .limit(MAX_ROW_TERMS)
                        .toList(),
                termNames.size(),
                notes.text(),
                notes.truncated(),
                cells.cells(),
                cells.truncated());
    }

    /**
     * The row's saved template column values, the asked column first so the budget reaches it before any other. Columns
     * with no saved value are left out.
     */
    private static RowCells cellsOf(ShreddingTermInstancesResponse row, ShredTemplateColumns columns,
                                    CellBudget budget, ShredReportTemplate.Column firstColumn) {
        // Walks the columns, asked column first, spending a per-row allowance measured in
        // JSON-encoded characters, and stops adding columns once too little room is left to be
        // useful.
        List<ShredCell> cells = new ArrayList<>();
        // A long is used so the allowance can drop below zero after an exempt column without
        // overflowing. A later column then gets negative room and stops the loop.
        long remaining = budget.perRow();
        for (ShredReportTemplate.Column column : columnsStartingWith(columns, firstColumn)) {
            // A column with nothing to display is skipped without spending any of the allowance.
            String shown = columns.display(column, ShredTemplateColumns.cellOf(row, column));
            if (shown == null) {
                continue;
            }
            // Each column is charged its JSON-encoded name plus a fixed framing cost of 50 on top
            // of its value's encoded length.
            long overhead = jsonLength(column.getName()) + CELL_JSON_OVERHEAD;
            // The drill-down's asked column is exempt from the row budget.
            boolean whole = budget.firstColumnWhole() && column == firstColumn;
            // JSON-encoded length, not raw: escaping is how a value's measured size and its serialised size differ.
            long encodedRoom = whole ? Long.MAX_VALUE : remaining - overhead;
            // A value fits only if its raw length is within the per-cell ceiling and its encoded
            // length is within the room left. For example, with LIST_CELLS and 1,884 room left, a
            // 1,000-character value fails the 400 ceiling and is cut.
            boolean fits = shown.length() <= budget.perCell() && jsonLength(shown) <= encodedRoom;
            // A cut value gets the widest prefix that fits both limits. For that 1,000-character
            // value the width comes out as 400, the per-cell ceiling.
            int width = fits ? shown.length() : widthWithin(shown, budget.perCell(), encodedRoom);
            // Below 20 characters the row stops rather than adding a stub value, and the returned
            // RowCells is marked truncated so the model knows columns were left out.
            if (!fits && width < MIN_CELL_ALLOWANCE) {
                // The budget is gone; say so rather than appending a column of bare ellipses.
                return new RowCells(cells, true);
            }
            // A value that fits is wrapped unchanged and flagged as not truncated. Only a value
            // that does not fit goes through abbreviate.
            VisiToolText value = fits ? new VisiToolText(shown, false) : VisiToolText.abbreviate(shown, width);
            cells.add(new ShredCell(column.getName(), value.text(), value.truncated()));
            // The charge uses the encoded length of the text actually kept. For example, a column
            // named Owner with the value Team A costs 55 plus 6, leaving 1,939 of 2,000.
            remaining -= overhead + jsonLength(value.text());
        }
        return new RowCells(cells, false);
    }

    /** The widest prefix of the text that fits both the per-cell ceiling and the encoded room left on the row. */
    private static int widthWithin(String text, int maxChars, long maxEncoded) {
        // The room for kept characters is the encoded room minus the marker's length. A negative
        // room keeps nothing and returns just the marker width of 3.
        long room = maxEncoded - ELLIPSIS.length();
        int kept = 0;
        long used = 0;
        // The loop stops at whichever limit comes first, the per-cell ceiling minus the marker or
        // the encoded room. For example, text made entirely of double quotes, which cost 2 each,
        // with a ceiling of 400 and encoded room of 103 keeps 50 characters and returns 53.
        while (kept < text.length() && kept < maxChars - ELLIPSIS.length()) {
            int next = jsonLength(text.charAt(kept));
            if (used + next > room) {
                break;
            }
            used += next;
            kept++;
        }
        return kept + ELLIPSIS.length();
    }

    /** The length a text serialises to as a JSON string, escaping included. */
    private static long jsonLength(String text) {
        // Sums the per-character cost, so a 10-character value holding one newline measures 11.
        long length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += jsonLength(text.charAt(i));
        }
        return length;
    }

    private static int jsonLength(char c) {
        return switch (c) {
            case '"', '\\', '\b', '\f', '\n', '\r', '\t' -> 2;
            default -> c < ' ' ? 6 : 1;
        };
    }

    /** The asked column first, then every other column in template order, the Review column left out. */
    private static List<ShredReportTemplate.Column> columnsStartingWith(
            ShredTemplateColumns columns, ShredReportTemplate.Column first) {
        // The asked column is placed first unless it is the Review column, which is never carried
        // as a column value.
        List<ShredReportTemplate.Column> ordered = new ArrayList<>();
        if (first != null && !columns.isReviewColumn(first)) {
            ordered.add(first);
        }
        // The Review column is the severity already shown beside every row - carrying it again only spends the budget.
        columns.columns().stream().filter(column -> column != first && !columns.isReviewColumn(column)).forEach(ordered::add);
        return ordered;
    }

    /**
     * Builds a document row with only its location, section, a marked severity and its whole text,
     * without terms, notes or column values.
     */
    private static DocumentRow toDocumentRow(ShreddingTermInstancesResponse row, ShredTemplateColumns columns,
                                             VisiCitationRegistry citations) {
        // A blank section becomes null, so NON_NULL leaves it out of the row.
        String section = StringUtils.trimToNull(row.getSection());
        // The text budget is what remains of the page ceiling after the location and section. Only
        // a row that alone exceeds that remainder is cut.
        VisiToolText text = VisiToolText.whole(fullTextOf(row),
                VisiTextBudget.remainingAfter(MAX_DOCUMENT_CHARS, row.getLocation(), section));
        AmendmentReportCriticality severity = columns.severityOf(row);
        return new DocumentRow(
                citeQuotable(row, citations),
                row.getLocation(),
                section,
                // UNMARKED is left out, the same as no severity at all.
                severity == null || severity == AmendmentReportCriticality.UNMARKED ? null : severity.name(),
                text.text(),
                text.truncated());
    }

    /** The modelled size of one document row, row framing included. */
    private static long documentSizeOf(ShreddingTermInstancesResponse row) {
        // The fixed allowance of 48 is added to every row, so a page of many short rows fills the
        // ceiling sooner than their text alone would suggest.
        return VisiTextBudget.sizeOf(fullTextOf(row), row.getLocation(), row.getSection()) + DOCUMENT_ROW_ALLOWANCE;
    }

    /**
     * Registers a row the page returned, handing back its citation number, and records its whole text as the quote.
     */
    private static int citeQuotable(ShreddingTermInstancesResponse row, VisiCitationRegistry citations) {
        // The citation is keyed by the row id, so a row returned by several tools, or several
        // times in one turn, is expected to keep one number. citationFor is given the target id to
        // build the citation when one is needed.
        int citationId = VisiCitations.cite(citations, rowIdOf(row),
                targetId -> citationFor(targetId, row));
        // The quote recorded is the row's whole text, not the capped text shown, so a quote is
        // checked against the complete row even after the listing cut it.
        citations.recordQuote(citationId, fullTextOf(row));
        return citationId;
    }

    /** A row's whole text, never null. */
    private static String fullTextOf(ShreddingTermInstancesResponse row) {
        /*
         * The row's own words only - plainText where the service flattened it, else text, neither of them the document around
         * the row. This is what a quote is checked against.
         */
        return StringUtils.defaultString(StringUtils.defaultIfBlank(row.getPlainText(), row.getText()));
    }

    /**
     * Builds the citation a reply links to: a label, a short snippet of the row's text, and the
     * same anchor fields the row id is built from.
     */
    private static VisiCitation citationFor(String targetId, ShreddingTermInstancesResponse row) {
        String label = StringUtils.trimToEmpty(row.getDocName());
        String location = StringUtils.trimToEmpty(row.getLocation());
        // The label is the document name, followed by a comma and the location when the location
        // is not blank. For example, a document name with the location Page 3 becomes the name
        // followed by , Page 3, and a blank location leaves the name alone.
        return new VisiCitation(targetId, StringUtils.isBlank(location) ? label : label + ", " + location,
                // Enough text to show where the row sits, however long the row is: the full row is one get_shred_row away.
                VisiToolText.abbreviate(
                        StringUtils.defaultIfBlank(row.getPlainText(), row.getText()), MAX_CITATION_SNIPPET).text(),
                anchorOf(row));
    }

    private static AmendmentReportCriticality parseSeverity(String severity) {
        // A blank severity means every severity, which the caller reads as no filter.
        if (StringUtils.isBlank(severity)) {
            return null;
        }
        try {
            // Matching ignores case and surrounding spaces, so high and HIGH both select the same
            // severity.
            return AmendmentReportCriticality.valueOf(severity.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The message repeats the caller's raw text so the model can see exactly what it sent.
            throw new VisiToolException("'" + severity + "' is not a review severity. Use HIGH, MEDIUM, LOW, IGNORE or UNMARKED.");
        }
    }

    private static int resolveLimit(Integer limit) {
        // A missing, zero or negative limit falls back to 25. Anything above 50 is lowered to 50,
        // so 80 becomes 50 and 30 stays 30.
        if (limit == null || limit < 1) {
            return DEFAULT_ROW_LIMIT;
        }
        return Math.min(limit, MAX_ROW_LIMIT);
    }

    /**
     * The shred report summarised, so the model answers about the whole report instead of the page the screen happens to
     * be showing.
     *
     * <p>{@code totalRows} counts every row the shred lists - the matched and the unmatched together - so it is not the
     * number of paragraphs or sentences that matched a dictionary term. {@code dictionaryTermHits} is the count of matches
     * (a row that matched two terms counts twice), which is why it can be larger.
     */
    public record ShredOverview(
            @JsonInclude(JsonInclude.Include.NON_NULL) String notice,
            String ownerType,
            String reportName,
            String documentName,
            String dictionaryName,
            @JsonInclude(JsonInclude.Include.NON_NULL) String templateName,
            String status,
            String analysisRunAt,
            int totalRows,
            long dictionaryTermHits,
            boolean rowsCouldNotBeRead,
            boolean hasReviewSeverity,
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer high,
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer medium,
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer low,
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer ignored,
            /*
             * Every row with no severity recorded in the Review column - which is not every row that matched nothing. A row
             * keeps whatever severity a reviewer gave it, and a shred nobody has begun reviewing has every row here.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer unmarked,
            int templateColumns,
            boolean groupedByParagraph) {}

    /**
     * A row of the shred, with its text capped - the listing tools use {@link #MAX_TEXT_LENGTH}, the drill-down uses the larger
     * {@link #MAX_FULL_TEXT_LENGTH}. {@code rowId} reaches a row again; the fields after it say where it is.
     */
    public record ShredRow(
            String rowId,
            /*
             * The number a reply writes beside a claim this row supports, so the reader can open the row.
             */
            int citationId,
            @JsonInclude(JsonInclude.Include.NON_NULL) String severity,
            String text,
            boolean textTruncated,
            String documentName,
            String location,
            String section,
            /*
             * The dictionary terms this sentence matched, alphabetically, capped at ten.
             */
            List<String> terms,
            /*
             * The number of matches whether or not every name made it into terms. Without it a row naming ten of thirty
             * matches looks exhaustively tagged.
             */
            int totalTerms,
            String notes,
            boolean notesTruncated,
            /*
             * The row's saved template column values - excluding the core columns and the Review severity, which already has its
             * own field. Omitted when the row has none.
             */
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<ShredCell> columnValues,
            /**
             * True when the row holds more column text than the row budget allows, so some columns were left out.
             * {@code get_shred_row} with a column name returns that one column whole.
             */
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean columnValuesTruncated) {}

    /**
     * How much column-value text a tool allows, and whether its chosen column is exempt from the row budget.
     */
    private record CellBudget(int perCell, int perRow, boolean firstColumnWhole) {}

    /**
     * truncated is true only when cellsOf stopped adding columns for lack of room. A value that
     * was merely cut is flagged on its own ShredCell instead.
     */
    private record RowCells(List<ShredCell> cells, boolean truncated) {}

    /**
     * One template column's saved value on a row, flagged when cut; {@code get_shred_row} with the column name returns
     * that one value in full.
     */
    public record ShredCell(String column, String value,
                            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean valueTruncated) {}

    /**
     * One template column the shred carries: its name and type, the choices a select column offers, and how many of the
     * shred's rows have a value in it.
     *
     * <p>{@code rowsWithValue} of zero is information, not an absence: the column exists on the shred and nobody has filled
     * it in yet.
     */
    public record ShredColumn(
            String name,
            String type,
            @JsonInclude(JsonInclude.Include.NON_NULL) String group,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean isReviewColumn,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<String> options,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean optionsTruncated,
            /*
             * How a Number column renders its values. Absent on every other type.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL) String numberFormat,
            @JsonInclude(JsonInclude.Include.NON_NULL) String numberUnit,
            int rowsWithValue,
            int rowsWithoutValue) {}

    /**
     * A column summarised over the rows read. The aggregates are present only for the types they are defined for.
     */
    public record ShredColumnSummary(
            @JsonInclude(JsonInclude.Include.NON_NULL) String notice,
            String column,
            String type,
            int totalRows,
            int rowsWithValue,
            int rowsWithoutValue,
            @JsonInclude(JsonInclude.Include.NON_NULL) BigDecimal total,
            @JsonInclude(JsonInclude.Include.NON_NULL) BigDecimal minimum,
            @JsonInclude(JsonInclude.Include.NON_NULL) BigDecimal maximum,
            @JsonInclude(JsonInclude.Include.NON_NULL) String earliest,
            @JsonInclude(JsonInclude.Include.NON_NULL) String latest,
            /**
             * How often each value occurs, in the column's own order for a select and most-frequent-first otherwise.
             * Empty for numbers and long text.
             */
            VisiToolResults<ShredValueCount> valueCounts) {}

    /** One distinct value of a summarised column and the number of rows holding it. */
    public record ShredValueCount(String value, int rows,
                                  @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean valueTruncated) {}

    /**
     * One paragraph or sentence of the document, complete. Every row of the shred, matched or not.
     */
    public record DocumentRow(
            int citationId,
            String location,
            @JsonInclude(JsonInclude.Include.NON_NULL) String section,
            @JsonInclude(JsonInclude.Include.NON_NULL) String severity,
            String text,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean textTruncated) {}

    /** One dictionary term in one category the shred matched, with the occurrence count behind it. */
    public record ShredDictionaryTerm(String term, String category, long occurrences) {}

    /** The shred's rows, its template columns, and whether the rows failed to read. */
    private record LoadedShred(List<ShreddingTermInstancesResponse> rows, ShredTemplateColumns columns,
                               boolean rowsCouldNotBeRead) {}
}
