/*
 * The currencies of each workspace (workspace_currency): one default currency, in which amounts
 * are shown and summed, and further currencies with the rate that converts one unit into the
 * default currency.
 */
package com.calvitra.currency.repository;

import com.calvitra.documentstore.db.tables.records.WorkspaceCurrencyRecord;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.WorkspaceCurrency.WORKSPACE_CURRENCY;

@Repository
@RequiredArgsConstructor
public class WorkspaceCurrencyRepository {

    /** Currency of a new workspace. */
    public static final String DEFAULT_CURRENCY_CODE = "USD";

    private final DSLContext dslContext;

    public List<WorkspaceCurrencyRecord> findByWorkspace(int workspaceId) {
        return dslContext.selectFrom(WORKSPACE_CURRENCY)
                .where(WORKSPACE_CURRENCY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(WORKSPACE_CURRENCY.ID)
                .fetch();
    }

    /** Gives a new workspace its default currency (rate 1) unless it already has currencies. */
    public void seedDefaults(int workspaceId) {
        if (dslContext.fetchExists(WORKSPACE_CURRENCY, WORKSPACE_CURRENCY.WORKSPACE_ID.eq(workspaceId))) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        dslContext.insertInto(WORKSPACE_CURRENCY)
                .set(WORKSPACE_CURRENCY.WORKSPACE_ID, workspaceId)
                .set(WORKSPACE_CURRENCY.CURRENCY_CODE, DEFAULT_CURRENCY_CODE)
                .set(WORKSPACE_CURRENCY.RATE, BigDecimal.ONE)
                .set(WORKSPACE_CURRENCY.IS_DEFAULT, true)
                .set(WORKSPACE_CURRENCY.CREATED_DATE, now)
                .set(WORKSPACE_CURRENCY.UPDATED_DATE, now)
                .execute();
    }
}
