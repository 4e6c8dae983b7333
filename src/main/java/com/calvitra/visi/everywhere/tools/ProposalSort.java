/*
 * Pairs each proposals-list sort option with its column name; Lombok supplies the constructor and
 * getSortColumn.
 */
package com.calvitra.visi.everywhere.tools;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Sort options for the proposals list, each with the column it sorts by.
 */
@Getter
@RequiredArgsConstructor
public enum ProposalSort {
    TITLE("title"),
    DEPARTMENT_AGENCY("departmentAgency"),
    DUE_DATE("dueDate"),
    STARTED_BY("startedBy"),
    STARTED_DATE("startedDate"),
    BUSINESS_ALIGNMENT_SCORE("businessAlignmentScore"),
    /**
     * STAGE sorts on the status column.
     */
    STAGE("status");

    private final String sortColumn;
}
