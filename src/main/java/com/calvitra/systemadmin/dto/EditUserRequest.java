/*
 * A system admin's change to a user account: names, an optional new password (blank keeps the
 * current one) and the system-admin role.
 */
package com.calvitra.systemadmin.dto;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class EditUserRequest {

    @NotEmpty(message = "The username cannot be empty")
    private String userName;
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;
    private String password;
    private boolean systemAdmin;
}
