/*
 * The filters of one SAM.gov search as the repository applies them, built from a search request by
 * fromRequest: the page turned into a row offset, comma-separated codes split into lists, date text
 * parsed into inclusive OffsetDateTime bounds (a lower bound after its upper bound is refused), the
 * source text into a source scope and the sort direction parsed. The workspace is set by the caller.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.nextgen.enums.OpportunitySearchSourceScope;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.CommonUtils;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * fromRequest assigns every field except workspaceId, so a caller must set the workspace
 * separately, either before or after the call. Calling fromRequest again overwrites the earlier
 * values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchCriteria {
    private Integer workspaceId;
    private int pageSize;
    private int offset;
    private String sortColumn;
    private SortDirection sortOrder;
    private String keywords;
    private String titles;
    private List<String> naicsCodes;
    private List<String> classificationCodes;
    private List<String> departmentAgencies;
    private List<String> setAsides;
    private List<String> types;
    private Integer businessAlignmentScore;
    private OpportunitySearchSourceScope source;
    private Boolean active;
    private String officeLocation;
    private String placeOfPerformance;
    private String office;
    private String subTier;
    private OffsetDateTime postedFrom;
    private OffsetDateTime postedTo;
    private OffsetDateTime responseDeadlineFrom;
    private OffsetDateTime responseDeadlineTo;
    private OffsetDateTime createdFrom;
    private OffsetDateTime createdTo;
    private Integer relativeDueDate;

    public void fromRequest(OpportunitySearchRequest request) {
        // A missing page number counts as the first page (0), and a missing page size counts as
        // 1000 rows.
        int pageNumber = request.getPageNumber() == null ? 0 : request.getPageNumber();
        pageSize = request.getPageSize() == null ? 1000 : request.getPageSize();
        // The page number is turned into a row offset. For example, page 2 with a page size of 50
        // gives an offset of 100.
        offset = pageNumber * pageSize;
        sortColumn = request.getSortColumn();
        sortOrder = SortDirection.from(request.getSortOrder());
        keywords = request.getKeywords();
        titles = request.getName();
        // NAICS and classification codes arrive as single comma-separated strings and are split
        // into lists. Agencies, set-asides and notice types arrive as lists and are used as they
        // are.
        naicsCodes = CSVUtils.getCsvValues(request.getNaics());
        classificationCodes = CSVUtils.getCsvValues(request.getClassificationCode());
        departmentAgencies = request.getDepartmentAgencies();
        setAsides = request.getSetAside();
        types = request.getNoticeType();
        businessAlignmentScore = request.getBusinessAlignmentScore();
        source = OpportunitySearchSourceScope.from(request.getSource());
        active = request.getActive();
        officeLocation = request.getOfficeLocation();
        placeOfPerformance = request.getPlaceOfPerformance();
        office = request.getOffice();
        subTier = request.getSubTier();
        relativeDueDate = request.getRelativeDueDate();

        // All six bounds are parsed with the same zone and the same US date formatter. The last
        // argument is false for every lower bound and true for every upper bound.
        final var zoneId = CommonUtils.zoneId;
        postedFrom = CommonUtils.getOffsetDateTime(request.getPostedFrom(), CommonUtils.usDateFormatter, zoneId, false);
        postedTo = CommonUtils.getOffsetDateTime(request.getPostedTo(), CommonUtils.usDateFormatter, zoneId, true);
        responseDeadlineFrom = CommonUtils.getOffsetDateTime(request.getDueFrom(), CommonUtils.usDateFormatter, zoneId, false);
        responseDeadlineTo = CommonUtils.getOffsetDateTime(request.getDueTo(), CommonUtils.usDateFormatter, zoneId, true);
        createdFrom = CommonUtils.getOffsetDateTime(request.getCreatedFrom(), CommonUtils.usDateFormatter, zoneId, false);
        createdTo = CommonUtils.getOffsetDateTime(request.getCreatedTo(), CommonUtils.usDateFormatter, zoneId, true);

        // Each range is checked only when both of its ends are present, so an open-ended range
        // passes. isAfter is strict, so equal ends are accepted. By the time any of these
        // exceptions is thrown, every field has already been assigned.
        if (postedFrom != null && postedTo != null && postedFrom.isAfter(postedTo)) {
            throw new IllegalArgumentException("Posted from must be before posted to");
        }
        if (responseDeadlineFrom != null && responseDeadlineTo != null && responseDeadlineFrom.isAfter(responseDeadlineTo)) {
            throw new IllegalArgumentException("Due from must be before due to");
        }
        if (createdFrom != null && createdTo != null && createdFrom.isAfter(createdTo)) {
            throw new IllegalArgumentException("Created from must be before created to");
        }
    }
}
