/*
 * Sign-in of the Word add-in. A username and password (checked like the browser login, with the
 * same rate limits) or an SSO-authenticated browser session get an add-in token pair; the user
 * must be able to work in a workspace (hold a licence there). Refresh exchanges a refresh token
 * for a new pair; logout revokes a refresh token.
 */
package com.calvitra.addinauth.service;

import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.enums.ClientOrigin;
import com.calvitra.addinauth.exception.AddinAuthException;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.login.service.AuthenticationService;
import com.calvitra.ratelimiting.LoginIpAddressBucketService;
import com.calvitra.ratelimiting.LoginUsernameBucketService;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.UserManager;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AddinAuthService {

    /**
     * This message is the answer for a wrong password, an unknown user and a failed workspace
     * lookup, so it does not tell the caller which of these happened.
     */
    static final String INVALID_CREDENTIALS = "Invalid username or password";
    /**
     * This message goes out with 403 when the account is expired, has no authorities, or its
     * details cannot be loaded.
     */
    static final String NO_ACCESS = "You do not have access to CalviTra Docs";

    private final AddinTokenService tokenService;
    private final AuthenticationService authenticationService;
    private final UserManager userManager;
    private final UserRepository userRepository;
    private final VTUserDetailsServiceImpl userDetailsService;
    private final LoginUsernameBucketService usernameBuckets;
    private final LoginIpAddressBucketService ipBuckets;

    public AddinAuthService(AddinTokenService tokenService,
                            AuthenticationService authenticationService,
                            UserManager userManager,
                            @Qualifier("CommonUserRepository") UserRepository userRepository,
                            VTUserDetailsServiceImpl userDetailsService,
                            LoginUsernameBucketService usernameBuckets,
                            LoginIpAddressBucketService ipBuckets) {
        this.tokenService = tokenService;
        this.authenticationService = authenticationService;
        this.userManager = userManager;
        this.userRepository = userRepository;
        this.userDetailsService = userDetailsService;
        this.usernameBuckets = usernameBuckets;
        this.ipBuckets = ipBuckets;
    }

    /**
     * Checks the password and issues tokens. A failed attempt uses up one token of the username's
     * and the address's login buckets; an empty bucket refuses the attempt with 429.
     */
    public AddinTokenResponse login(String username, String password, String userAgent, String ipAddress)
            throws AddinAuthException {
        // A null username becomes "" so the bucket and the authentication calls get a value.
        // Lower-casing the bucket key makes "Alice " and "alice" share one bucket.
        String user = username == null ? "" : username.trim();
        var userBucket = usernameBuckets.resolveBucket(user.toLowerCase());
        var ipBucket = ipBuckets.resolveBucket(ipAddress);
        // The buckets are checked before the password, so an empty bucket refuses even a correct
        // password. Only failed attempts take tokens out of the buckets.
        if (userBucket.getAvailableTokens() <= 0 || ipBucket.getAvailableTokens() <= 0) {
            throw new AddinAuthException(HttpStatus.TOO_MANY_REQUESTS, "Too many requests");
        }
        UserManager.AuthenticationStatus status;
        try {
            // If the workspace lookup or the database fails, the attempt counts as FAILED and uses
            // up bucket tokens like a wrong password.
            int workspaceId = userManager.getUserWorkspaceId(user);
            status = authenticationService.authenticateUser(workspaceId, user, password);
        } catch (UserManagementException | java.sql.SQLException e) {
            status = UserManager.AuthenticationStatus.FAILED;
        }
        if (status != UserManager.AuthenticationStatus.PASSED) {
            // The result of tryConsume is ignored; once a bucket is empty, the check above refuses
            // the next attempt.
            userBucket.tryConsume(1);
            ipBucket.tryConsume(1);
            // The default branch covers FAILED and every other status that is not PASSED.
            throw new AddinAuthException(switch (status) {
                case ONE_TIME_PASSWORD -> "Your password must be changed: sign in to CalviTra Docs in the browser first";
                case PASSWORD_EXPIRED -> "Your password has expired: sign in to CalviTra Docs in the browser to change it";
                default -> INVALID_CREDENTIALS;
            });
        }
        // The name is stored in its stored case, so the tokens, the refresh-token row and the
        // sign-in time all use one spelling. If the lookup fails, the typed name is used.
        return issueTokensForAuthenticatedUser(storedName(user), userAgent, ipAddress);
    }

    /** Exchanges a refresh token for a new token pair. */
    public AddinTokenResponse refresh(String refreshToken) throws AddinAuthException {
        // consumeRefreshToken revokes the token as it reads it, so a second refresh with the same
        // token is answered 401.
        AddinTokenService.RefreshTokenOwner owner = tokenService.consumeRefreshToken(refreshToken)
                .orElseThrow(() -> new AddinAuthException("The session has expired; please sign in again"));
        // Refresh keeps the client origin stored with the old token and passes no user agent or
        // address. It does not record a sign-in time, but issue checks the user's access again, so
        // a user who has lost access gets 403.
        return issue(owner.username(), owner.clientOrigin(), null, null);
    }

    public void logout(String refreshToken) {
        // This revokes only the refresh token; an access token already handed out stays valid
        // until its TTL ends.
        tokenService.revokeRefreshToken(refreshToken);
    }

    /** Issues tokens to a user who has already signed in (the SSO bridge). */
    public AddinTokenResponse issueTokensForAuthenticatedUser(String username, String userAgent, String ipAddress)
            throws AddinAuthException {
        // Issuing here always uses WORD_ADDIN, which revokes the user's earlier active WORD_ADDIN
        // refresh token.
        AddinTokenResponse tokens = issue(username, ClientOrigin.WORD_ADDIN, userAgent, ipAddress);
        try {
            // A failure to record the sign-in time is only logged; the tokens are already issued
            // and are still returned.
            userRepository.setAddinLastSignInTime(username);
        } catch (Exception e) {
            log.warn("Could not record the add-in sign-in of {}: {}", username, e.getMessage());
        }
        return tokens;
    }

    private AddinTokenResponse issue(String username, ClientOrigin origin, String userAgent, String ipAddress)
            throws AddinAuthException {
        Collection<? extends GrantedAuthority> authorities;
        try {
            // The authorities are loaded again at every issue, so each new access token carries
            // the user's roles as they are now.
            UserDetails details = userDetailsService.loadUserByNameAndWorkspace(username,
                    userManager.getUserWorkspaceId(username));
            // AddinAuthException is a runtime exception, so the catch below also takes this one;
            // that is why it is rethrown there unchanged.
            if (!details.isAccountNonExpired() || details.getAuthorities().isEmpty()) {
                throw new AddinAuthException(HttpStatus.FORBIDDEN, NO_ACCESS);
            }
            authorities = details.getAuthorities();
        } catch (UserManagementException | RuntimeException e) {
            if (e instanceof AddinAuthException addinAuthException) {
                throw addinAuthException;
            }
            // Any other failure, such as an unknown user or a failed workspace lookup, becomes the
            // same 403.
            throw new AddinAuthException(HttpStatus.FORBIDDEN, NO_ACCESS);
        }
        return tokenService.issueTokens(username, origin, authorities, userAgent, ipAddress);
    }

    /**
     * Any exception here falls back to the name as typed, so a lookup failure never blocks a
     * sign-in.
     */
    private String storedName(String username) {
        try {
            return userRepository.getUsernameWithCorrectCase(username);
        } catch (Exception e) {
            return username;
        }
    }
}
