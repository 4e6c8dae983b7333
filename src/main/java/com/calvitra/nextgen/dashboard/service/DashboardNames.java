/*
 * Display names for people on the proposal dashboard widgets.
 */
package com.calvitra.nextgen.dashboard.service;

final class DashboardNames {

    private DashboardNames() {
    }

    /** First and last name joined by a space, skipping a missing part. */
    static String fullName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }
}
