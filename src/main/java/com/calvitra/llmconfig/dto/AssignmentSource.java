/*
 * Lists the possible origins of a feature's provider assignment, as reported in feature status
 * responses.
 */
package com.calvitra.llmconfig.dto;

public enum AssignmentSource {
    ASSIGNED,
    INSTANCE_DEFAULT,
    MANAGED_BY_CONFIG,
    NONE
}
