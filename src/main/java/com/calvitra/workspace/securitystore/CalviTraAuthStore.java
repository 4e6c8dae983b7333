/*
 * Where the sign-in mode (username/password or SAML SSO with its IdP metadata) is stored.
 */
package com.calvitra.workspace.securitystore;

import com.calvitra.workspace.AuthenticationType;

public interface CalviTraAuthStore {

    /** The mode for the workspace, or the installation's mode when it has none of its own. */
    AuthenticationType getAuthType(String workspaceId);

    void updateAuthType(String workspaceId, boolean isSso, byte[] samlConfig);
}
