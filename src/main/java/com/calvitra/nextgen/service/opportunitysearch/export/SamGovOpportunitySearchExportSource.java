/*
 * Supplies SAM.gov rows, column definitions and a filter check to the shared opportunity export
 * through the OpportunitySearchExportSource contract. The exporter pages through results with
 * fetchPage, which writes the page number and size into the same request before each call to
 * OpportunitySearchSamGovService. countResults uses that same request for the total. Each row is
 * turned into cells by the static COLUMNS table, and rowId keys a row by its external id. The
 * Other Fields cell comes from otherFields, which cleans up the row's matched column labels.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.enums.OpportunitySearchSourceScope;
import com.calvitra.nextgen.service.OpportunitySearchSamGovService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * SAM.gov contribution to the cross-source opportunity export.
 *
 * {@code headerLabel -> fields}: each column key maps to the fields exported under it. Some columns
 * group several fields, so Solicitation Number joins Title under "title" and PSC joins NAICS under
 * "naics".
 */
@Component
@RequiredArgsConstructor
public class SamGovOpportunitySearchExportSource
        implements OpportunitySearchExportSource<OpportunitySearchRequest, OpportunitySearch> {

    /**
     * Matched-column labels left out of the "Other Fields" cell.
     */
    private static final Set<String> IGNORED_OTHER_FIELD_LABELS = Set.of(
            "name", "agency", "naics", "psc", "naics / psc", "set aside");

    /** Any label starting with this is merged into a single Place-of-Performance label. */
    private static final Pattern PLACE_OF_PERFORMANCE_LABEL =
            Pattern.compile("^Place of Performance\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Every Place-of-Performance variant is rewritten to this single label in otherFields. So
     * "Place of Performance City" and "place of performance state" both become this one entry,
     * then collapse under distinct().
     */
    private static final String PLACE_OF_PERFORMANCE = "Place of Performance";

    private final OpportunitySearchSamGovService opportunitySearchSamGovService;

    /**
     * Built once at class load and shared by every export. Map.ofEntries gives an immutable map
     * and fails at initialization if two entries share a key. In each list the first field is made
     * with asOnScreen and any extra field with titled and its own label, so "title" yields the
     * title and then the Solicitation Number.
     */
    private static final Map<String, List<ExportField<OpportunitySearch>>> COLUMNS = Map.ofEntries(
            Map.entry("title", List.of(
                    ExportField.asOnScreen(OpportunitySearch::getTitle),
                    ExportField.titled("Solicitation Number", OpportunitySearch::getExternalId))),
            Map.entry("departmentAgency", List.of(ExportField.asOnScreen(OpportunitySearch::getDepartmentAgency))),
            Map.entry("naics", List.of(
                    ExportField.titled("NAICS", OpportunitySearch::getNaics),
                    ExportField.titled("PSC", OpportunitySearch::getClassificationCode))),
            Map.entry("businessAlignmentScore", List.of(
                    ExportField.asOnScreen(row -> ExportValues.businessAlignment(row.isProfileDefined(), row.getScore())))),
            Map.entry("createdDate", List.of(ExportField.asOnScreen(row -> ExportValues.isoDate(row.getCreatedDate())))),
            Map.entry("postedDate", List.of(ExportField.asOnScreen(row -> ExportValues.isoDate(row.getPostedDate())))),
            Map.entry("responseDeadline", List.of(ExportField.asOnScreen(row -> ExportValues.isoDate(row.getResponseDeadline())))),
            Map.entry("setAside", List.of(ExportField.asOnScreen(OpportunitySearch::getSetAside))),
            Map.entry("noticeType", List.of(ExportField.asOnScreen(OpportunitySearch::getNoticeType))),
            Map.entry("active", List.of(ExportField.asOnScreen(row -> row.isActive() ? "Active" : "Not Active"))),
            Map.entry("otherFields", List.of(ExportField.asOnScreen(row -> ExportValues.joined(otherFields(row))))));

    @Override
    public String displayName() {
        return "SAM.gov";
    }

    @Override
    public List<OpportunitySearch> fetchPage(OpportunitySearchRequest search, int pageNumber, int pageSize)
            throws SQLException {
        // The page fields are written into the caller's request, not a copy. They must be set
        // before the service call, and they stay set on the request afterwards.
        search.setPageNumber(pageNumber);
        search.setPageSize(pageSize);
        return opportunitySearchSamGovService.getAllOpportunitySearch(search);
    }

    @Override
    public int countResults(OpportunitySearchRequest search) throws SQLException {
        return opportunitySearchSamGovService.countAllOpportunitySearch(search);
    }

    @Override
    public String rowId(OpportunitySearch row) {
        // The external id is also exported as the Solicitation Number under the title column, so a
        // row's id and that cell hold the same value.
        return row.getExternalId();
    }

    @Override
    public Map<String, List<ExportField<OpportunitySearch>>> columns() {
        return COLUMNS;
    }

    /**
     * Whether the search carries any filter criteria. Sort and page are not filters.
     */
    @Override
    public boolean hasCriteria(OpportunitySearchRequest search) {
        // Passes every filter field plus the non-default source scope. Page number, page size and
        // sort are left out, so a request that only pages or sorts counts as having no criteria.
        return OpportunitySearchExportSource.anyPresent(
                search.getKeywords(), search.getName(), search.getNaics(), search.getClassificationCode(),
                search.getSetAside(), search.getNoticeType(), search.getDepartmentAgencies(),
                search.getBusinessAlignmentScore(), search.getPostedFrom(), search.getPostedTo(),
                search.getDueFrom(), search.getDueTo(), search.getRelativeDueDate(),
                search.getCreatedFrom(), search.getCreatedTo(), search.getSubTier(), search.getOffice(),
                search.getOfficeLocation(), search.getPlaceOfPerformance(), sourceCriterion(search));
    }

    /**
     * The source facet, as a filter. Null when it is the default — All — which excludes nothing, so it is
     * not criteria either.
     */
    private static OpportunitySearchSourceScope sourceCriterion(OpportunitySearchRequest search) {
        // The raw source string is parsed to a scope first; any scope other than ALL is returned
        // as it is and so counts as a criterion.
        OpportunitySearchSourceScope source = OpportunitySearchSourceScope.from(search.getSource());
        return source == OpportunitySearchSourceScope.ALL ? null : source;
    }

    /**
     * The row's "Other Fields" cell, built from its {@code matchedColumns}: labels trimmed,
     * Place-of-Performance labels merged, empty and ignored labels dropped, duplicates removed, in order.
     *
     * @return may be empty, never null
     */
    static List<String> otherFields(OpportunitySearch row) {
        // A row with no matched columns yields an empty list rather than null.
        if (row.getMatchedColumns() == null) {
            return List.of();
        }
        // The order matters: trimming comes first so padded labels still match the pattern and the
        // ignore set, and merging comes before distinct so several Place-of-Performance variants
        // leave one entry. For example, [" Place of Performance City ", null, "naics",
        // "Description", "Place of Performance State"] gives ["Place of Performance",
        // "Description"]. The ignore check is case-sensitive, so "NAICS" is kept, and the pattern
        // needs a word boundary after Performance, so "Place of PerformanceX" is not merged.
        return row.getMatchedColumns().stream()
                .map(label -> label == null ? "" : label.trim())
                .map(label -> PLACE_OF_PERFORMANCE_LABEL.matcher(label).find() ? PLACE_OF_PERFORMANCE : label)
                .filter(label -> !label.isEmpty() && !IGNORED_OTHER_FIELD_LABELS.contains(label))
                .distinct()
                .toList();
    }
}
