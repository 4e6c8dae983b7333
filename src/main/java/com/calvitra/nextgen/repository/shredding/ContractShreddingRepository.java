/*
 * Inserts the CONTRACT_SHREDDING link row that ties a shredding report to a contract, which is
 * what the report repository's workspace-scoped queries rely on to find the report. The jOOQ DAO
 * is built once from the injected context's configuration and reused for each insert.
 */
package com.calvitra.nextgen.repository.shredding;

import com.calvitra.documentstore.db.tables.daos.ContractShreddingDao;
import com.calvitra.documentstore.db.tables.pojos.ContractShredding;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ContractShreddingRepository {

    private final ContractShreddingDao dao;

    @Autowired
    public ContractShreddingRepository(DSLContext dslContext) {
        this.dao = new ContractShreddingDao(dslContext.configuration());
    }

    public void createLink(int contractId, int shreddingReportId) {
        ContractShredding contractShredding = new ContractShredding();
        contractShredding.setContractId(contractId);
        contractShredding.setShreddingReportId(shreddingReportId);
        dao.insert(contractShredding);
    }
}
