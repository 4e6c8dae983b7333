/*
 * Business alignment scoring of tracked opportunities of one source against the workspace's
 * business profile of type T: rescoring every tracked opportunity after the profile changed, and
 * scoring one opportunity when it is tracked.
 */
package com.calvitra.nextgen.service;

import java.sql.SQLException;

public interface OpportunityBusinessAlignmentService<T> {

    void update(T profile, int workspaceId) throws SQLException;

    void calculateAndStoreBusinessAlignment(int opportunityId, T profile) throws SQLException;
}
