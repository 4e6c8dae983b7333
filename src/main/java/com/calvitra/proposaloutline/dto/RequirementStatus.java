/*
 * Life state of a requirement row: active, or soft-deleted (removed) from the checklist.
 */
package com.calvitra.proposaloutline.dto;

public enum RequirementStatus {
    ACTIVE,
    REMOVED
}
