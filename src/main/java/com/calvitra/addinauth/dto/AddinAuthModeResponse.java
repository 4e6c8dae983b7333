package com.calvitra.addinauth.dto;

/** Whether the add-in signs in through SSO (else with username and password). */
public record AddinAuthModeResponse(boolean sso) {
}
