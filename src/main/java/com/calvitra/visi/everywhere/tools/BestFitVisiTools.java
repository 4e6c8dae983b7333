/*
 * Serves one read-only tool that lists a workspace's Best Fit opportunities as sorted, searchable
 * pages of trimmed rows. A call first resolves its scope and fills in the default sort and
 * direction. It then loads and sorts the whole list through the turn memo, keyed by that sort and
 * direction, and applies the search text to the memoised list. VisiToolResults.page cuts one page
 * from the result and maps each entity to a BestFitRow. comparatorFor keeps rows without the
 * sorted value last and breaks ties by id, so repeated reads page the same way. Any failure is
 * logged and replaced by a fixed message for the model.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Visi's read-only access to the Best Fit tab of the workspace it is being used in.
 *
 * <p>The opportunities on this tab are not the tracked opportunities and not a subset of them.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class BestFitVisiTools implements VisiEverywhereTool {

    /**
     * Cap on rows per call, passed as the maximum to VisiToolResults.rowLimit; the tool
     * description promises the same 50.
     */
    static final int MAX_ROW_LIMIT = 50;

    /**
     * Row count used when the caller gives no limit, passed to rowLimit as the default.
     */
    static final int DEFAULT_ROW_LIMIT = 25;

    /**
     * Titles are abbreviated to this length in toRow, and the row's titleTruncated flag carries
     * whether that cut happened.
     */
    static final int MAX_TEXT_LENGTH = 200;

    /**
     * Prefix of the turn-memo key; toRow-independent, the sort and direction names are appended,
     * e.g. "bestFit.OVERALL_FIT.DESC", so each ordering is held separately within a turn.
     */
    private static final String BEST_FIT_KEY = "bestFit.";

    /**
     * The only text the model receives on any failure in the tool; the exception detail stays in
     * the log.
     */
    private static final String COULD_NOT_READ_BEST_FIT =
            "The Best Fit opportunities could not be read. Tell the user you cannot see them right now.";

    /**
     * Kept as a constant because an annotation attribute must be a compile-time constant.
     */
    private static final String SEARCH_PARAM =
            "Keep only the opportunities where any text their card shows (name, agency, notice type"
                    + " and scores) contains this text, ignoring case and matching it literally - the"
                    + " search box above the cards. Pass the page state's search exactly as given,"
                    + " spaces included, to read the cards the tab shows. Omit it when the page state"
                    + " has no search.";

    /**
     * Only findEntitiesByBestFitForWorkspace is called, and only from loadSorted.
     */
    private final OpportunityService opportunityService;

    /**
     * Defaults are filled in before the memo key is built, so an omitted sortBy and an explicit
     * OVERALL_FIT with DESC share one cached list. Search is applied before paging, so offsets and
     * nextOffset count positions in the filtered list; a caller paging on must repeat the same
     * search.
     */
    @VisiScopeParams({})
    @Tool(name = "list_best_fit_opportunities", description = "List the opportunities on this"
            + " workspace's Best Fit tab with their buyer, notice type and three scores out of"
            + " 100: overallFit, businessAlignmentScore and technicalAlignmentScore."
            + " businessAlignmentScore is text - a number, N/A when the opportunity type is not"
            + " scored, or missing when there is none; it is read for SAM.gov opportunities only."
            + " technicalAlignmentScore is from the latest technical alignment analysis as last"
            + " scored. overallFit is the average of the two when both exist and half of the one"
            + " that exists otherwise. Sorted by overall fit, highest first,"
            + " unless asked otherwise; rows missing the sorted value come last in either"
            + " direction. These are not the tracked opportunities and not a subset of them."
            + " Returns at most 50 rows a call. Returns the rows plus how many matched in total"
            + " and whether the list was cut short. When more rows remain after this page it"
            + " also returns nextOffset: call again with offset set to it, and the same other"
            + " arguments, to read the next page.")
    public VisiToolResults<BestFitRow> listBestFitOpportunities(
            @ToolParam(required = false, description = "Which value to sort on.") BestFitSort sortBy,
            @ToolParam(required = false, description = "Sort direction.") SortDirection direction,
            @ToolParam(required = false, description = SEARCH_PARAM) String search,
            @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
            @ToolParam(required = false, description = "Where this page starts, counting from 0:"
                    + " pass the nextOffset a previous call returned. Omit it for the first page.")
                    Integer offset,
            ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        BestFitSort sort = sortBy == null ? BestFitSort.OVERALL_FIT : sortBy;
        // An omitted direction depends on the sort: OVERALL_FIT gives DESC, TITLE, BUYER and
        // NOTICE_TYPE give ASC.
        SortDirection order = direction == null ? defaultDirection(sort) : direction;
        try {
            // Within a turn the memo key differs only by sort and direction, so calls with
            // different search, limit or offset reuse the same sorted list.
            List<BestFitResponse> sorted = scope.turnMemo().once(BEST_FIT_KEY + sort.name() + '.' + order.name(),
                    () -> loadSorted(scope.workspaceId(), sort, order));
            // The memo holds the whole sorted list; the search is applied to it on every call.
            sorted = PipelineSearchTexts.filter(sorted, search, PipelineSearchTexts::bestFit);
            // The limit is resolved against 25 as default and 50 as cap before the page is cut;
            // toRow is handed over so the mapping happens inside page.
            return VisiToolResults.page(sorted, offset,
                    VisiToolResults.rowLimit(limit, DEFAULT_ROW_LIMIT, MAX_ROW_LIMIT),
                    BestFitVisiTools::toRow);
        } catch (Exception e) {
            // Both service failures wrapped by loadSorted and failures in filtering or paging end
            // up here.
            log.warn("Visi Everywhere could not list Best Fit opportunities for workspace {}: {}",
                    scope.workspaceId(), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_BEST_FIT);
        }
    }

    /**
     * A service failure is wrapped in IllegalStateException, which the caller's catch turns into
     * COULD_NOT_READ_BEST_FIT. A null result is treated as an empty list, so sorting and paging
     * simply run on no rows.
     */
    private List<BestFitResponse> loadSorted(int workspaceId, BestFitSort sort,
                                             SortDirection order) {
        List<BestFitResponse> bestFit;
        try {
            bestFit = opportunityService.findEntitiesByBestFitForWorkspace(workspaceId);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the Best Fit opportunities", e);
        }
        // Stream.toList returns an unmodifiable list, so the copy held in the memo cannot be
        // altered in place by later calls.
        return (bestFit == null ? List.<BestFitResponse>of() : bestFit).stream()
                .sorted(comparatorFor(sort, order))
                .toList();
    }

    /**
     * Rows missing the sorted value sit at the end whichever way the sort runs.
     */
    static Comparator<BestFitResponse> comparatorFor(BestFitSort sort, SortDirection order) {
        // A switch expression over the enum must cover every constant, so adding a BestFitSort
        // value without a case here fails to compile. Text columns are compared lower-cased, so
        // sorting ignores case.
        Comparator<BestFitResponse> byValue = switch (sort) {
            case OVERALL_FIT -> nullsLast(BestFitResponse::getOverallFit, order);
            // lowerCase turns blank titles into null, so a title of only spaces sorts with missing
            // titles at the end instead of first.
            case TITLE -> nullsLast(row -> lowerCase(row.getTitle()), order);
            case BUYER -> nullsLast(row -> lowerCase(row.getDepartmentAgency()), order);
            case NOTICE_TYPE -> nullsLast(row -> lowerCase(row.getType()), order);
        };
        // equal on the sorted value is common here - two rows with the same overall fit - so they
        // need an order of their own or the page could differ between two reads of the same data
        return byValue.thenComparing(BestFitResponse::getId,
                Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /**
     * The direction is applied inside Comparator.nullsLast, so reversing for DESC never moves
     * nulls to the front: fits 80, null, 60 sort DESC as 80, 60, null and ASC as 60, 80, null.
     */
    private static <T extends Comparable<T>> Comparator<BestFitResponse> nullsLast(
            Function<BestFitResponse, T> value, SortDirection order) {
        Comparator<T> direction = order == SortDirection.DESC
                ? Comparator.reverseOrder() : Comparator.<T>naturalOrder();
        return Comparator.comparing(value, Comparator.nullsLast(direction));
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale, so the same
     * titles always sort the same way.
     */
    private static String lowerCase(String value) {
        return StringUtils.isBlank(value) ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Overall fit reads highest first by default; text columns read A to Z.
     */
    private static SortDirection defaultDirection(BestFitSort sort) {
        return sort == BestFitSort.OVERALL_FIT ? SortDirection.DESC : SortDirection.ASC;
    }

    /**
     * Buyer and notice type are trimmed, with null becoming an empty string; the three scores pass
     * through unchanged and can be null. Only the title is shortened.
     */
    private static BestFitRow toRow(BestFitResponse row) {
        VisiToolText title = VisiToolText.abbreviate(row.getTitle(), MAX_TEXT_LENGTH);
        return new BestFitRow(title.text(), title.truncated(),
                StringUtils.trimToEmpty(row.getDepartmentAgency()),
                StringUtils.trimToEmpty(row.getType()),
                row.getOverallFit(), row.getBusinessAlignmentScore(), row.getTechnicalAlignmentScore());
    }

    /**
     * businessAlignmentScore is a String because it can hold N/A as well as a number, as the tool
     * description states.
     */
    public record BestFitRow(
            String title, boolean titleTruncated, String buyer, String noticeType,
            Integer overallFit,
            String businessAlignmentScore, Integer technicalAlignmentScore) {
    }
}
