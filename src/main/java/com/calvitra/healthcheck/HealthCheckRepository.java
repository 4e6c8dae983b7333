/*
 * Checks database reachability by running a constant SELECT 1 through jOOQ.
 */
package com.calvitra.healthcheck;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class HealthCheckRepository {

    private final DSLContext dslContext;

    public boolean isDatabaseHealthy() {
        Integer result = dslContext.select(DSL.inline(1)).fetchOneInto(Integer.class);
        // Comparing from the constant side turns a null result into false rather than an
        // exception.
        return Integer.valueOf(1).equals(result);
    }
}
