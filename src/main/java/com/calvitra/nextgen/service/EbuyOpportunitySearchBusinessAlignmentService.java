/*
 * Scores eBuy search requests against a workspace's eBuy business profile: one request as it is
 * ingested, or every request of the workspace again after the profile changed.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.dto.EbuyOrganisation;

import java.sql.SQLException;

public interface EbuyOpportunitySearchBusinessAlignmentService {

    /** Scores a newly ingested request for the workspace that received it, when it has a profile. */
    void calculateForNewRecord(String requestId, Integer workspaceId);

    /** Replaces every eBuy search score of the workspace with scores against the given profile. */
    void recalculateBusinessAlignmentScores(EbuyOrganisation profile, int workspaceId) throws SQLException;
}
