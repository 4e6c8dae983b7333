/*
 * SKELETON
 */
package com.calvitra.nextgen.service;

public interface OpportunitySearchBusinessAlignmentService<T> {
}
