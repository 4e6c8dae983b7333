/*
 * Rebuilds a run's owner, as a type and id pair, from a MATRIX_SHRED record, so readers never need
 * the owner kind passed in. typeOf picks the kind from the first owner column it finds set, and
 * ownerOf reads the id from that same column.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;

/**
 * Reconstructs the owner of a run from its owner columns.
 * <p>
 * The entity type is derived from whichever owner column is set, so the type is read off the row rather than taken from the
 * caller.
 */
final class MatrixShredOwners {

    private MatrixShredOwners() {
    }

    /** The owner of a run, as far as the row records it. */
    static MatrixShredRunRepository.Owner ownerOf(MatrixShredRecord run) {
        MatrixShredEntityType type = typeOf(run);
        // The switch covers every MatrixShredEntityType and has no default, so adding a constant
        // breaks compilation until a case is added here.
        int id = switch (type) {
            case OPPORTUNITY -> run.getOpportunityId();
            case PROPOSAL -> run.getProposalId();
            case CONTRACT -> run.getContractId();
            case MISC_ANALYSIS -> run.getMiscAnalysisId();
        };
        return new MatrixShredRunRepository.Owner(type, id);
    }

    private static MatrixShredEntityType typeOf(MatrixShredRecord run) {
        // The checks run in a fixed order. A row with both OPPORTUNITY_ID and PROPOSAL_ID set
        // therefore counts as an opportunity.
        if (run.getOpportunityId() != null) {
            return MatrixShredEntityType.OPPORTUNITY;
        }
        if (run.getProposalId() != null) {
            return MatrixShredEntityType.PROPOSAL;
        }
        if (run.getContractId() != null) {
            return MatrixShredEntityType.CONTRACT;
        }
        // None of the other owner columns is set, so the run belongs to a misc analysis.
        return MatrixShredEntityType.MISC_ANALYSIS;
    }

}
