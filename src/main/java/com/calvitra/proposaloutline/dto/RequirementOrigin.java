/*
 * Where a requirement of an outline's checklist came from: extracted from the documents, added by
 * a user, or extracted and then edited by a user. The name is stored in the requirement row.
 */
package com.calvitra.proposaloutline.dto;

public enum RequirementOrigin {
    EXTRACTED,
    USER_ADDED,
    USER_EDITED
}
