/*
 * Immutable record of licenses in use, the license limit, and licensed users spanning several
 * workspaces.
 */
package com.calvitra.systemadmin.dto;

public record LicenseSummaryResponse(int inUse, int limit, int multiWorkspaceLicensedUsers) {

}
