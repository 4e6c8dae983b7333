/*
 * SKELETON
 */
package com.calvitra.nextgen.service;

public interface EbuyOpportunitySearchBusinessAlignmentService {
}
