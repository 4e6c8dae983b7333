/*
 * A user as lists and exports show them: the username with first and last name (null until
 * resolved, or when unknown).
 */
package com.calvitra.user.dto;

public record UserSummary(String userName, String firstName, String lastName) {

    /** A summary carrying only the username, to be resolved later; null for a null username. */
    public static UserSummary of(String userName) {
        return userName == null ? null : new UserSummary(userName, null, null);
    }
}
