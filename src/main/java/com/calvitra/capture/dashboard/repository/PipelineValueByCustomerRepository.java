/*
 * Sums the value of a workspace's tracked, unarchived opportunities per customer. The customer is
 * the manual customer, else the SAM.gov or eBuy agency, else the OCDS buyer. The value of an
 * opportunity is the user-entered estimate, else the OCDS estimate, else the SAM.gov award amount,
 * each converted into the workspace currency with the given rates (currency code to multiplier).
 * The two field builders are shared with the other dashboard repositories and expect OPPORTUNITY
 * and its detail tables to be in the FROM clause.
 */
package com.calvitra.capture.dashboard.repository;

import static com.calvitra.documentstore.db.Tables.CUSTOMER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_OWNERS;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.CaseValueStep;
import org.jooq.CaseWhenStep;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class PipelineValueByCustomerRepository {

    /** Label used when an opportunity has no customer, agency or buyer. */
    public static final String UNKNOWN_CUSTOMER = "Unknown";

    /** Label for opportunities that nobody owns. */
    public static final String UNASSIGNED_OWNER = "Unassigned";

    private final DSLContext dslContext;

    /** The display name of the opportunity's customer. */
    public static Field<String> customerName() {
        return DSL.coalesce(CUSTOMER.NAME, OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY, OPPORTUNITY_DETAILS_OCDS.BUYER_NAME);
    }

    /** The opportunity's value in the workspace currency, or null when it has none. */
    public static Field<BigDecimal> resolvedValue(Map<String, BigDecimal> rates) {
        return DSL.coalesce(
                converted(OPPORTUNITY.ESTIMATED_VALUE, OPPORTUNITY.ESTIMATED_VALUE_CURRENCY, rates),
                converted(OPPORTUNITY_DETAILS_OCDS.ESTIMATED_VALUE, OPPORTUNITY_DETAILS_OCDS.CURRENCY, rates),
                OPPORTUNITY_DETAILS_SAM_GOV.AWARD_AMOUNT);
    }

    /**
     * Multiplies the amount by the rate of its currency; an amount with no currency or a currency
     * without a rate is taken as already in the workspace currency.
     */
    private static Field<BigDecimal> converted(Field<BigDecimal> amount, Field<String> currency,
                                               Map<String, BigDecimal> rates) {
        if (rates == null || rates.isEmpty()) {
            return amount;
        }
        CaseValueStep<String> byCurrency = DSL.choose(DSL.upper(currency));
        CaseWhenStep<String, BigDecimal> step = null;
        for (Map.Entry<String, BigDecimal> rate : rates.entrySet()) {
            Field<BigDecimal> convertedAmount = amount.mul(DSL.val(rate.getValue()));
            step = step == null ? byCurrency.when(DSL.val(rate.getKey()), convertedAmount)
                    : step.when(DSL.val(rate.getKey()), convertedAmount);
        }
        return step.otherwise(amount);
    }

    /**
     * One row per customer with the number of tracked, unarchived opportunities tracked in the
     * period and their summed value, highest value first.
     */
    public List<CustomerValueRow> findValueByCustomer(int workspaceId, DashboardReportingPeriod period,
                                                      Map<String, BigDecimal> rates) {
        Field<String> customer = DSL.coalesce(customerName(), DSL.val(UNKNOWN_CUSTOMER)).as("customer_name");
        Field<Integer> count = DSL.countDistinct(OPPORTUNITY.ID).as("opportunity_count");
        Field<BigDecimal> value = DSL.coalesce(DSL.sum(resolvedValue(rates)), DSL.val(BigDecimal.ZERO)).as("total_value");
        return dslContext.select(customer, count, value)
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_DETAILS_MANUAL).on(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(CUSTOMER).on(CUSTOMER.ID.eq(OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID))
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_EBUY).on(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TRACKED.eq(true))
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .and(OPPORTUNITY.TRACKED_DATE.between(period.periodStart(), period.periodEnd()))
                .groupBy(customer)
                .orderBy(value.desc(), customer.asc())
                .fetch(r -> new CustomerValueRow(r.get(customer), r.get(count), r.get(value)));
    }

    /**
     * One row per owner of tracked, unarchived opportunities tracked in the period, with the
     * number and summed value of the opportunities they own; opportunities nobody owns are grouped
     * under "Unassigned". Highest value first, then most opportunities.
     */
    public List<OwnerValueRow> findValueByOwner(int workspaceId, DashboardReportingPeriod period,
                                                Map<String, BigDecimal> rates) {
        Field<String> owner = DSL.coalesce(
                DSL.nullif(DSL.trim(DSL.concat(DSL.coalesce(USERS.FIRST_NAME, ""), DSL.val(" "),
                        DSL.coalesce(USERS.LAST_NAME, ""))), ""),
                WORKSPACE_USERS.USER_NAME, DSL.val(UNASSIGNED_OWNER)).as("owner_name");
        Field<Integer> count = DSL.countDistinct(OPPORTUNITY.ID).as("opportunity_count");
        Field<BigDecimal> value = DSL.coalesce(DSL.sum(resolvedValue(rates)), DSL.val(BigDecimal.ZERO)).as("total_value");
        return dslContext.select(owner, count, value)
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_OWNERS).on(OPPORTUNITY_OWNERS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(WORKSPACE_USERS).on(WORKSPACE_USERS.ID.eq(OPPORTUNITY_OWNERS.WORKSPACE_USER_ID))
                .leftJoin(USERS).on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TRACKED.eq(true))
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .and(OPPORTUNITY.TRACKED_DATE.between(period.periodStart(), period.periodEnd()))
                .groupBy(owner)
                .orderBy(value.desc(), count.desc(), owner.asc())
                .fetch(r -> new OwnerValueRow(r.get(owner), r.get(count), r.get(value)));
    }

    public record OwnerValueRow(String ownerName, int opportunityCount, BigDecimal totalValue) {
    }

    public record CustomerValueRow(String customerName, int opportunityCount, BigDecimal totalValue) {
    }
}
