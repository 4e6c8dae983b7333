/*
 * Usernames of existing users to add to a workspace.
 */
package com.calvitra.systemadmin.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AddUsersToWorkspaceRequest {

    private List<String> users = new ArrayList<>();
}
