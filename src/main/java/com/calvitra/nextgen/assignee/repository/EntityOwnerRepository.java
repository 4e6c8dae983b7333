/*
 * SKELETON
 */
package com.calvitra.nextgen.assignee.repository;

public interface EntityOwnerRepository {
}
