/*
 * Builds the SQL filter and ORDER BY fragments for eBuy opportunity searches from an
 * EbuySearchCriteria. buildCondition asks a QueryUtils helper for one fragment per criterion,
 * skips any that come back null, and joins the rest with AND. Opportunity columns take the
 * caller's prefix, while status and updated_at always use the fixed alias osew. Every sort ends
 * with ose.request_id, so the surrounding query must expose both the ose and osew aliases.
 */
package com.calvitra.ebuy.utils;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.ebuy.domain.EbuySearchCriteria;
import com.calvitra.utils.QueryUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class EbuyOpportunitySearchQueryBuilder {

    private static final String COLUMN_DUE_DATE = "due_date";
    /**
     * Appended to every sort so that rows with equal sort keys still come back in a fixed order,
     * which keeps paging from skipping or repeating rows.
     */
    private static final String SORT_TIE_BREAKER = ", ose.request_id";
    /**
     * Built once from the unprefixed score and posted_date columns, so strongest-match ordering
     * ignores both the prefix and the requested direction.
     */
    private static final String STRONGEST_MATCH_SORT = QueryUtils.strongestMatchSort("score", "posted_date")
            + SORT_TIE_BREAKER;

    /**
     * The prefix is glued straight onto column names, so it must carry its own separator. An empty
     * criteria object yields the literal "true", so callers can always write WHERE plus the
     * result.
     */
    public static String buildCondition(EbuySearchCriteria criteria, String prefix) {
        List<String> conditions = new ArrayList<>();

        String condition = QueryUtils.buildExactMatchCondition(prefix + "department_agency", criteria.getDepartmentAgencies());
        if (condition != null) {
            conditions.add(condition);
        }

        condition = QueryUtils.buildExactMatchCondition("osew.status", criteria.getStatus());
        if (condition != null) {
            conditions.add(condition);
        }

        condition = QueryUtils.buildExcludedMatchCondition("osew.status", criteria.getExcludedStatuses());
        if (condition != null) {
            conditions.add(condition);
        }

        condition = QueryUtils.buildAfterCondition(prefix + COLUMN_DUE_DATE, criteria.getDueAfter());
        if (condition != null) {
            conditions.add(condition);
        }

        condition = QueryUtils.buildOffsetDateTimeRangeCondition("osew.updated_at", criteria.getLastUpdatedFrom(), criteria.getLastUpdatedTo());
        if (condition != null) {
            conditions.add(condition);
        }

        if (criteria.getSubTier() != null) {
            conditions.add(QueryUtils.buildWholeStringLikeCondition(prefix + "sub_tier", criteria.getSubTier()));
        }

        condition = QueryUtils.buildOffsetDateTimeRangeCondition(prefix + "posted_date", criteria.getPostedFrom(), criteria.getPostedTo());
        if (condition != null) {
            conditions.add(condition);
        }

        // A relative due date replaces the explicit due-date range, giving a window from now to
        // now plus N days. For example, 7 keeps rows due within the next week. Any dueAfter
        // condition is still ANDed with this window.
        if (criteria.getRelativeDueDate() != null) {
            OffsetDateTime now = OffsetDateTime.now();
            OffsetDateTime relativeTo = now.plusDays(criteria.getRelativeDueDate().intValue());
            conditions.add(QueryUtils.buildOffsetDateTimeRangeCondition(prefix + COLUMN_DUE_DATE, now, relativeTo));
        }
        else{
            condition = QueryUtils.buildOffsetDateTimeRangeCondition(prefix + COLUMN_DUE_DATE, criteria.getDueDateFrom(), criteria.getDueDateTo());
            if (condition != null) {
                conditions.add(condition);
            }
        }
        condition = QueryUtils.buildFieldSearchCondition(prefix + "request_title", criteria.getName());
        if (condition != null) {
            conditions.add(condition);
        }

        condition = QueryUtils.buildFieldSearchCondition(prefix + "vehicle_name", criteria.getVehicleNames());
        if (condition != null) {
            conditions.add(condition);
        }

        // Maps to the "contract_vehicle" column in the database
        condition = QueryUtils.buildFieldSearchCondition(prefix + "contract_vehicle", criteria.getContractVehicle());
        if (condition != null) {
            conditions.add(condition);
        }

        // Only the prefix is passed here; the helper decides which columns the keywords are
        // matched against.
        condition = QueryUtils.buildKeywordSearchCondition(prefix, criteria.getKeywords());
        if (condition != null) {
            conditions.add(condition);
        }

        return conditions.isEmpty() ? "true" : String.join(" AND ", conditions);
    }

    /**
     * A null sort column falls back to postedDate. Any sort order other than DESC, including null,
     * is treated as ascending.
     */
    public static String buildSorter(EbuySearchCriteria criteria) {
        String sortColumn = (criteria.getSortColumn() == null) ? "postedDate" : criteria.getSortColumn();
        boolean sortDescending = SortDirection.DESC.equals(criteria.getSortOrder());

        if ("strongestMatch".equals(sortColumn)) {
            return STRONGEST_MATCH_SORT;
        }

        // last-updated sorts on the workflow table's column, with nulls last in both directions
        if ("lastUpdated".equals(sortColumn)) {
            // Unlike the generic path below, ascending here also names NULLS LAST, so rows never
            // updated stay at the end whichever way the list is sorted.
            return "osew.updated_at"
                    + (sortDescending ? " DESC NULLS LAST" : " NULLS LAST")
                    + SORT_TIE_BREAKER;
        }

        String column;

        // Map sort keys to database column names
        column = switch (sortColumn) {
            case "departmentAgency" -> "department_agency";
            case "requestTitle" -> "request_title";
            case "dueDate" -> COLUMN_DUE_DATE;
            case "vehicleName" -> "vehicle_name";
            case "subTier" -> "sub_tier";
            case "status" -> "status";
            case "businessAlignmentScore" -> "score";
            case "contractVehicle" -> "contract_vehicle";
            case "contactName" -> "contact_name";
            default -> "posted_date";
        };

        // The column is passed unprefixed through QueryUtils.protect. Ascending adds no nulls
        // clause, so null placement is left to the database.
        return QueryUtils.protect(column)
                + (sortDescending ? " DESC NULLS LAST" : "")
                + SORT_TIE_BREAKER;
    }
}
