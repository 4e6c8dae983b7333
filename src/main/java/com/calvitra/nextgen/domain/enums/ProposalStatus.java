/*
 * Lifecycle states a proposal row can be set to; written to PROPOSAL.STATUS by name.
 */
package com.calvitra.nextgen.domain.enums;

public enum ProposalStatus {
    ACTIVE,
    ARCHIVED
}
