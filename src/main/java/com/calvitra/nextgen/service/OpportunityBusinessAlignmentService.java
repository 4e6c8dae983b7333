/*
 * SKELETON
 */
package com.calvitra.nextgen.service;

public interface OpportunityBusinessAlignmentService<T> {
}
