package com.calvitra.addinauth.dto;

import jakarta.validation.constraints.NotBlank;

/** A refresh token to exchange or revoke. */
public record AddinRefreshRequest(@NotBlank String refreshToken) {
}
