/*
 * Outcome of a CSV user import: counts, and every input row with its result as CSV text (the
 * text the client sends back to exportUsersResult to download it).
 */
package com.calvitra.systemadmin.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImportUsersResponse {

    private int totalUsers;
    private int importedUsers;
    private int failedUsers;
    private String usersString;
}
