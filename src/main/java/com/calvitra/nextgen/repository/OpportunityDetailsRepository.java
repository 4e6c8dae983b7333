/*
 * The details table of one opportunity source; the factory picks the one for an opportunity's
 * type and source.
 */
package com.calvitra.nextgen.repository;

public interface OpportunityDetailsRepository {

    /** Removes the opportunity's details row of this source, if any. */
    void deleteByOpportunityId(int opportunityId);
}
