package com.calvitra.addinauth.dto;

import jakarta.validation.constraints.NotBlank;

/** Username and password sign-in of the add-in. */
public record AddinTokenRequest(@NotBlank String username, @NotBlank String password) {
}
