/*
 * Business alignment scoring of one source's opportunity-search rows against a workspace's
 * business profile of type T, rebuilt after the profile changed.
 */
package com.calvitra.nextgen.service;

import java.sql.SQLException;

public interface OpportunitySearchBusinessAlignmentService<T> {

    void recalculateBusinessAlignmentScores(T profile, int workspaceId) throws SQLException;
}
