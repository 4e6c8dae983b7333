/*
 * Supplies UK Tender rows, column definitions and a filter check to the shared opportunity export,
 * backed by OpportunitySearchOcdsService. fetchPage writes the requested page into the same
 * request before each service call, and countResults uses that request for the total. rowId keys
 * each row by its OCID. Rows are rendered by the static COLUMNS table, where the estimated value
 * column reads the converted amount twice through estimatedValue to fill its amount and Currency
 * cells.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * UK Tender contribution to the cross-source opportunity export.
 *
 * The estimated value is exported as its converted amount, with its currency code in a separate
 * "Currency" field.
 */
@Component
@RequiredArgsConstructor
public class UkTenderOpportunitySearchExportSource
        implements OpportunitySearchExportSource<OpportunitySearchOcdsRequest, OpportunitySearchOcdsCompact> {

    /**
     * Immutable and shared across exports. Each list holds the cells exported under its column
     * key: first the asOnScreen field, then any titled extras, such as OCID under title. Of the
     * date columns, only updatedAt goes through ExportValues.date; the others use
     * ExportValues.isoDate.
     */
    private static final Map<String, List<ExportField<OpportunitySearchOcdsCompact>>> COLUMNS = Map.ofEntries(
            Map.entry("title", List.of(
                    ExportField.asOnScreen(OpportunitySearchOcdsCompact::getTitle),
                    ExportField.titled("OCID", OpportunitySearchOcdsCompact::getOcid))),
            Map.entry("buyerName", List.of(ExportField.asOnScreen(OpportunitySearchOcdsCompact::getBuyerName))),
            Map.entry("cpvCode", List.of(ExportField.asOnScreen(OpportunitySearchOcdsCompact::getCpvCode))),
            Map.entry("businessAlignmentScore", List.of(
                    ExportField.asOnScreen(row -> ExportValues.businessAlignment(row.isProfileDefined(), row.getScore())))),
            Map.entry("publishedDate", List.of(ExportField.asOnScreen(row -> ExportValues.isoDate(row.getPublishedDate())))),
            Map.entry("updatedAt", List.of(ExportField.asOnScreen(row -> ExportValues.date(row.getUpdatedAt())))),
            Map.entry("submissionDeadline", List.of(ExportField.asOnScreen(row -> ExportValues.isoDate(row.getSubmissionDeadline())))),
            // Amount and currency code both come from the converted estimated value.
            Map.entry("estimatedValue", List.of(
                    ExportField.asOnScreen(estimatedValue(MonetaryAmount::amount)),
                    ExportField.titled("Currency", estimatedValue(MonetaryAmount::currencyCode)))),
            Map.entry("noticeType", List.of(ExportField.asOnScreen(OpportunitySearchOcdsCompact::getNoticeType))),
            Map.entry("status", List.of(ExportField.asOnScreen(row -> ExportValues.sentenceCase(row.getStatus())))));

    private final OpportunitySearchOcdsService opportunitySearchOcdsService;

    @Override
    public String displayName() {
        return "UK Tender";
    }

    @Override
    public List<OpportunitySearchOcdsCompact> fetchPage(OpportunitySearchOcdsRequest search, int pageNumber, int pageSize)
            throws SQLException {
        // The page fields are set on the caller's request object before the query, so a later call
        // with the same request sees the last page number and size.
        search.setPageNumber(pageNumber);
        search.setPageSize(pageSize);
        return opportunitySearchOcdsService.getAllOpportunitySearch(search);
    }

    @Override
    public int countResults(OpportunitySearchOcdsRequest search) throws SQLException {
        return opportunitySearchOcdsService.countAllOpportunitySearch(search);
    }

    @Override
    public String rowId(OpportunitySearchOcdsCompact row) {
        // The OCID is also exported as its own field under the title column, so the row id matches
        // that cell.
        return row.getOcid();
    }

    @Override
    public Map<String, List<ExportField<OpportunitySearchOcdsCompact>>> columns() {
        return COLUMNS;
    }

    @Override
    public boolean hasCriteria(OpportunitySearchOcdsRequest search) {
        // Checks every filter field of the OCDS request; page and sort settings are not included.
        // Unlike the SAM.gov source, there is no default source scope to discount.
        return OpportunitySearchExportSource.anyPresent(
                search.getKeywords(), search.getSourceCode(), search.getTitle(), search.getBuyerName(),
                search.getCpvCode(), search.getPublishedFrom(), search.getPublishedTo(),
                search.getLastUpdatedFrom(), search.getLastUpdatedTo(), search.getSubmissionDeadlineFrom(),
                search.getSubmissionDeadlineTo(), search.getEstimatedValueFrom(), search.getEstimatedValueTo(),
                search.getNoticeTypeCode(), search.getProcurementStage(), search.getBuyerType(),
                search.getBuyerRegion(), search.getDeliveryRegion(), search.getProcedureType(),
                search.getStatus(), search.getTenderReference(), search.getAboveThreshold(),
                search.getFrameworkAgreement());
    }

    /**
     * A part of the tender's converted estimated value, or null when there is no converted amount — null
     * empties the cell. Both cells read the same object, so the value and its code cannot disagree.
     */
    private static Function<OpportunitySearchOcdsCompact, Object> estimatedValue(
            Function<MonetaryAmount, Object> part) {
        return row -> {
            // The converted value is read fresh on every call, once for each of the amount and
            // Currency cells.
            MonetaryAmount value = row.getEstimatedValueConverted();
            // A present value with a null amount counts as absent for both parts, so its currency
            // code is dropped too. For example, amount 1200.50 with code EUR gives the cells
            // 1200.50 and EUR, while a null amount with code EUR gives two empty cells.
            return value == null || value.amount() == null ? null : part.apply(value);
        };
    }
}
