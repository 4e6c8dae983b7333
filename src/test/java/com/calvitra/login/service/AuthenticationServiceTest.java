/*
 * Calls the authentication service directly for a fresh workspace and user. It checks the status
 * for the right password, a wrong one and an unknown user. It then checks an expired password and
 * a one-time password, each set up by editing database rows.
 */
package com.calvitra.login.service;

import static com.calvitra.documentstore.db.tables.Users.USERS;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;
import com.calvitra.usermanagement.UserManager.AuthenticationStatus;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The password check behind every username/password sign-in. */
class AuthenticationServiceTest extends IntegrationTest {

    @Autowired
    private AuthenticationService authenticationService;

    @Test
    void statusFollowsPasswordOneTimeFlagAndExpiry() throws Exception {
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        assertThat(authenticationService.authenticateUser(workspaceId, username, PASSWORD)).isEqualTo(AuthenticationStatus.PASSED);
        assertThat(authenticationService.authenticateUser(workspaceId, username, "wrong")).isEqualTo(AuthenticationStatus.FAILED);
        // An unknown username gives the same FAILED status as a wrong password.
        assertThat(authenticationService.authenticateUser(workspaceId, "nobody@example.com", PASSWORD)).isEqualTo(AuthenticationStatus.FAILED);

        // A 30-day password_expiry_period for the workspace, together with a last change 31 days
        // back set below, leaves the password one day past expiry.
        dsl.insertInto(com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS)
                .set(com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS.WORKSPACE_ID, workspaceId)
                .set(com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS.PROP_NAME, "password_expiry_period")
                .set(com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS.PROP_VALUE, "30")
                .execute();
        dsl.update(USERS).set(USERS.LAST_PASSWORD_CHANGE, LocalDate.now().minusDays(31)).where(USERS.USER_NAME.eq(username)).execute();
        assertThat(authenticationService.authenticateUser(workspaceId, username, PASSWORD)).isEqualTo(AuthenticationStatus.PASSWORD_EXPIRED);

        // The one-time flag is set while the password is still expired, and the result is
        // ONE_TIME_PASSWORD. So that status is reported ahead of expiry.
        dsl.update(USERS).set(USERS.ONE_TIME_PASSWORD, true).where(USERS.USER_NAME.eq(username)).execute();
        assertThat(authenticationService.authenticateUser(workspaceId, username, PASSWORD)).isEqualTo(AuthenticationStatus.ONE_TIME_PASSWORD);
    }
}
