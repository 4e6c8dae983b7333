/*
 * SKELETON
 */
package com.calvitra.nextgen.repository;

public interface OpportunityDetailsRepository {
}
