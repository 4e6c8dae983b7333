/*
 * Builds a jOOQ SQL expression that works out a user's display name inside the query itself.
 */
package com.calvitra.matrixshred.repository;

import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * SQL expression for the username shown on a Matrix Shred run, resolved at read time.
 */
final class MatrixShredUserNames {

    private MatrixShredUserNames() {
        // static helpers only
    }

    /** First and last name joined; where that is blank, the username itself. */
    static Field<String> displayName(Field<String> firstName, Field<String> lastName, Field<String> userName) {
        Field<String> fullName = DSL.trim(DSL.concat(
                DSL.coalesce(firstName, DSL.val("")),
                DSL.val(" "),
                DSL.coalesce(lastName, DSL.val(""))));
        // When both names are missing, the result trims to an empty string, which nullif turns
        // into null so that coalesce falls back to the username. A first name of Ann with no last
        // name gives Ann.
        return DSL.coalesce(DSL.nullif(fullName, DSL.val("")), userName);
    }
}
