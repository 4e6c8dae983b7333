/*
 * The workspace's contract categories (table CONTRACT_CATEGORIES) and the links filing contracts under them
 * (table CONTRACT_CATEGORIES_CONTRACT).
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT_CATEGORIES;
import static com.calvitra.documentstore.db.Tables.CONTRACT_CATEGORIES_CONTRACT;

import com.calvitra.settings.dto.ContractCategory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class ContractCategoriesRepository {

    private final DSLContext dslContext;

    /** The categories a contract is filed under, in category order. */
    public List<ContractCategory> getCategoriesOfContract(int contractId) {
        return dslContext.select(CONTRACT_CATEGORIES.ID, CONTRACT_CATEGORIES.TYPE_NAME)
                .from(CONTRACT_CATEGORIES_CONTRACT)
                .join(CONTRACT_CATEGORIES).on(CONTRACT_CATEGORIES.ID.eq(CONTRACT_CATEGORIES_CONTRACT.CONTRACT_CATEGORIES_ID))
                .where(CONTRACT_CATEGORIES_CONTRACT.CONTRACT_ID.eq(contractId))
                .orderBy(CONTRACT_CATEGORIES.ID)
                .fetch(row -> new ContractCategory(row.value1(), row.value2()));
    }

    /**
     * Links the contract to the given categories; ids that are not categories of the contract's workspace
     * are not linked.
     */
    public void insertLinks(int workspaceId, int contractId, Collection<Integer> categoryIds) {
        if (categoryIds.isEmpty()) {
            return;
        }
        List<Integer> valid = dslContext.select(CONTRACT_CATEGORIES.ID)
                .from(CONTRACT_CATEGORIES)
                .where(CONTRACT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT_CATEGORIES.ID.in(categoryIds))
                .fetch(CONTRACT_CATEGORIES.ID);
        for (Integer categoryId : valid) {
            dslContext.insertInto(CONTRACT_CATEGORIES_CONTRACT)
                    .set(CONTRACT_CATEGORIES_CONTRACT.CONTRACT_ID, contractId)
                    .set(CONTRACT_CATEGORIES_CONTRACT.CONTRACT_CATEGORIES_ID, categoryId)
                    .onConflictDoNothing()
                    .execute();
        }
    }

    public void deleteLinks(int contractId) {
        dslContext.deleteFrom(CONTRACT_CATEGORIES_CONTRACT)
                .where(CONTRACT_CATEGORIES_CONTRACT.CONTRACT_ID.eq(contractId))
                .execute();
    }

    /** With lock false, releases every category lock the user holds. */
    public void updateAllLocksForUser(boolean lock, String username) {
        dslContext.update(CONTRACT_CATEGORIES)
                .set(CONTRACT_CATEGORIES.LOCKED, lock)
                .where(CONTRACT_CATEGORIES.UPDATED_BY.eq(username))
                .execute();
    }

    /** Clears every category lock in every workspace (start-up). */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(CONTRACT_CATEGORIES)
                    .set(CONTRACT_CATEGORIES.LOCKED, false)
                    .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem resetting all contract category locks");
        }
    }
}
