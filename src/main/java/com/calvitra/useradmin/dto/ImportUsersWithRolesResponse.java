/*
 * Outcome of a CSV import into a workspace, where each row also carries the user's roles: the
 * import counts plus how many imported users received a licence.
 */
package com.calvitra.useradmin.dto;

import com.calvitra.systemadmin.dto.ImportUsersResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ImportUsersWithRolesResponse extends ImportUsersResponse {

    private int licensedUsers;

    public ImportUsersWithRolesResponse(int totalUsers, int importedUsers, int failedUsers, String usersString,
                                        int licensedUsers) {
        super(totalUsers, importedUsers, failedUsers, usersString);
        this.licensedUsers = licensedUsers;
    }
}
