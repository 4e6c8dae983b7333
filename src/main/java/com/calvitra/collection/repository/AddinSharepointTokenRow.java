package com.calvitra.collection.repository;

/**
 * One add-in session's SharePoint tokens for a workspace ({@code addin_sharepoint_token}).
 *
 * @param encrypted whether the token columns hold encrypted values
 * @param binding   the configuration/scope/user binding the tokens were issued under
 */
public record AddinSharepointTokenRow(
    Long id,
    Long addinRefreshTokenId,
    String userName,
    Integer workspaceId,
    String accessToken,
    String refreshToken,
    String expiresIn,
    boolean encrypted,
    String binding) {
}
