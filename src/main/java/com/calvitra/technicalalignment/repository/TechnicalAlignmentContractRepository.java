/*
 * Reads the contracts an analysis is aligned against: the requested contracts of the workspace
 * with their linked documents, in contract id order, for the analysis's contracts snapshot.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import com.calvitra.technicalalignment.dto.TaContractDocumentsDto;
import com.calvitra.technicalalignment.dto.TaContractDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TechnicalAlignmentContractRepository {

    private final DSLContext dslContext;

    /** The requested contracts that are in the workspace, each with its documents. */
    public List<TaContractDto> findContractsById(List<Integer> contractIds, Integer workspaceId) {
        if (contractIds == null || contractIds.isEmpty()) {
            return List.of();
        }
        return dslContext.select(CONTRACT.ID, CONTRACT.NAME).from(CONTRACT)
                .where(CONTRACT.ID.in(contractIds)).and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .orderBy(CONTRACT.ID)
                .fetch(r -> TaContractDto.builder()
                        .contractId(r.value1())
                        .contractName(r.value2())
                        .documents(dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                                .from(CONTRACT_DOCS)
                                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                                .where(CONTRACT_DOCS.CONTRACT_ID.eq(r.value1()))
                                .orderBy(NEXTGEN_DOCUMENT.ID)
                                .fetch(d -> new TaContractDocumentsDto(d.value1(), d.value2())))
                        .build());
    }
}
