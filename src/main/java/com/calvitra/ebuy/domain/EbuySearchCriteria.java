/*
 * The filters, paging and sort of an eBuy RFQ search in the form EbuyOpportunitySearchQueryBuilder
 * reads (dates parsed), built from a client's EbuySearchRequest.
 */
package com.calvitra.ebuy.domain;

import com.calvitra.common.enums.SortDirection;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EbuySearchCriteria {

    private Integer workspaceId;
    private Integer pageSize;
    private Integer pageNumber;
    private String sortColumn;
    private SortDirection sortOrder;
    private List<String> departmentAgencies;
    private List<String> status;
    private List<String> excludedStatuses;
    private OffsetDateTime dueAfter;
    private OffsetDateTime lastUpdatedFrom;
    private OffsetDateTime lastUpdatedTo;
    private String subTier;
    private OffsetDateTime postedFrom;
    private OffsetDateTime postedTo;
    private Integer relativeDueDate;
    private OffsetDateTime dueDateFrom;
    private OffsetDateTime dueDateTo;
    private String name;
    private String vehicleNames;
    private String contractVehicle;
    private String keywords;

    /**
     * Unset paging falls back to 1000 rows and page 0. Any sort order other than "ASC" in any
     * case, null included, becomes DESC. Text filters are trimmed to null, so a blank one means no
     * filter. The from and to bounds are parsed through start and end, while dueAfter is passed on
     * as the request holds it.
     */
    public static EbuySearchCriteria from(EbuySearchRequest request, int workspaceId) {
        return EbuySearchCriteria.builder()
                .workspaceId(workspaceId)
                .pageSize(request.getPageSize() == null ? 1000 : request.getPageSize())
                .pageNumber(request.getPageNumber() == null ? 0 : request.getPageNumber())
                .sortColumn(request.getSortColumn())
                .sortOrder("ASC".equalsIgnoreCase(request.getSortOrder()) ? SortDirection.ASC : SortDirection.DESC)
                .departmentAgencies(request.getDepartmentAgencies())
                .status(request.getStatus())
                .excludedStatuses(request.getExcludeStatuses())
                .dueAfter(request.getDueAfter())
                .lastUpdatedFrom(start(request.getLastUpdatedFrom()))
                .lastUpdatedTo(end(request.getLastUpdatedTo()))
                .subTier(StringUtils.trimToNull(request.getSubTier()))
                .postedFrom(start(request.getPostedFrom()))
                .postedTo(end(request.getPostedTo()))
                .relativeDueDate(request.getRelativeDueDate())
                .dueDateFrom(start(request.getDueFrom()))
                .dueDateTo(end(request.getDueTo()))
                .name(StringUtils.trimToNull(request.getName()))
                .vehicleNames(StringUtils.trimToNull(request.getVehicleName()))
                .contractVehicle(StringUtils.trimToNull(request.getContractVehicle()))
                .keywords(StringUtils.trimToNull(request.getKeywords()))
                .build();
    }

    /** An ISO date-time, or a date meaning its first moment (UTC). */
    static OffsetDateTime start(String value) {
        // Used for lower bounds, so a bare date includes the whole of that day from midnight UTC.
        return parse(value, false);
    }

    /** An ISO date-time, or a date meaning its last moment (UTC). */
    static OffsetDateTime end(String value) {
        // Used for upper bounds, so a bare date includes the whole of that day.
        return parse(value, true);
    }

    private static OffsetDateTime parse(String value, boolean endOfDay) {
        // Null, empty or whitespace-only input means no bound.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        try {
            // A value with a time and an offset is used exactly as given, and endOfDay has no
            // effect on it.
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            // Without an offset, only the first ten characters are read as yyyy-MM-dd, so a local
            // date-time keeps just its day. If this parse also fails, the DateTimeParseException
            // reaches the caller of from.
            LocalDate date = LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
            // The end of a day is the next day's midnight minus one nanosecond, which is
            // 23:59:59.999999999 UTC, so an inclusive comparison covers the whole day.
            return endOfDay ? date.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC).minusNanos(1)
                    : date.atStartOfDay().atOffset(ZoneOffset.UTC);
        }
    }
}
