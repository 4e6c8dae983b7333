/*
 * Bound from the {entityType} path segment in both controllers.
 */
package com.calvitra.customfields.domain;

// Identifies which entity type a custom field definition applies to.
public enum CustomFieldEntityType {
    OPPORTUNITY, PROPOSAL, CONTRACT, MISC_ANALYSIS
}
