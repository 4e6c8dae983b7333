/*
 * Checks a username and password for the username/password sign-in (browser form, MCP login,
 * add-in token). The password must match the stored BCrypt hash; a matching one-time password must
 * be changed first; and a password older than the expiry period (workspace property
 * password_expiry_period, else system property password_expiry; 0 or empty means never) has
 * expired.
 */
package com.calvitra.login.service;

import com.calvitra.common.repository.SystemPropertiesRepository;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.enums.SystemProperties;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.UserManager.AuthenticationStatus;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Holds no state besides the injected repositories and encoder, so every call reads the user's
 * rows and the expiry settings afresh.
 */
@Slf4j
@Service
public class AuthenticationService {

    private final UserRepository userRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final SystemPropertiesRepository systemPropertiesRepository;
    private final PasswordEncoder passwordEncoder;

    public AuthenticationService(@Qualifier("CommonUserRepository") UserRepository userRepository,
                                 WorkspacePropertiesRepository workspacePropertiesRepository,
                                 SystemPropertiesRepository systemPropertiesRepository,
                                 @Lazy PasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.systemPropertiesRepository = systemPropertiesRepository;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * @param workspaceId the workspace the user signs in to, or -1 when unknown (then only the
     *                    system-wide expiry period applies)
     */
    public AuthenticationStatus authenticateUser(int workspaceId, String username, String password)
            throws UserManagementException, SQLException {
        // A blank username or password, or an unknown user, fails before any hash is read, so the
        // encoder never sees empty input.
        if (StringUtils.isAnyBlank(username, password) || !userRepository.doesUserExist(username)) {
            return AuthenticationStatus.FAILED;
        }
        String hash = userRepository.getUserPassword(username);
        if (StringUtils.isBlank(hash) || !matches(password, hash)) {
            return AuthenticationStatus.FAILED;
        }
        // Checked only after the password matched and before expiry, so a one-time password is
        // reported as such even when it is also old.
        if (userRepository.isOneTimePass(username)) {
            return AuthenticationStatus.ONE_TIME_PASSWORD;
        }
        int expiryDays = expiryPeriodDays(workspaceId);
        if (expiryDays > 0) {
            Date lastChange = userRepository.getLastPasswordChange(username);
            // A missing change date counts as expired. Example: with 90 days, a change 100 days
            // ago gives a deadline 10 days past, so the password has expired; a change exactly 90
            // days ago gives today, which is not before today, so it passes.
            if (lastChange == null || toLocalDate(lastChange).plusDays(expiryDays).isBefore(LocalDate.now())) {
                return AuthenticationStatus.PASSWORD_EXPIRED;
            }
        }
        return AuthenticationStatus.PASSED;
    }

    private boolean matches(String password, String hash) {
        try {
            return passwordEncoder.matches(password, hash);
        } catch (IllegalArgumentException e) {
            // A stored value the encoder rejects as malformed is treated as a wrong password, and
            // the hash stays out of the log.
            log.warn("Stored password is not a valid hash");
            return false;
        }
    }

    private int expiryPeriodDays(int workspaceId) throws SQLException {
        // Only positive ids consult the workspace; -1 and 0 go straight to the system property.
        if (workspaceId > 0) {
            String value = workspacePropertiesRepository.getPropertyValue(workspaceId,
                    WorkspaceProperties.PASSWORD_EXPIRY_PERIOD);
            if (StringUtils.isNotBlank(value)) {
                // A non-blank workspace value wins outright: 0, or unparsable text such as abc
                // (toInt falls back to 0), turns expiry off without consulting the system
                // property.
                return NumberUtils.toInt(value.trim(), 0);
            }
        }
        String value = systemPropertiesRepository.getPropertyValue(SystemProperties.PASSWORD_EXPIRY);
        return StringUtils.isBlank(value) ? 0 : NumberUtils.toInt(value.trim(), 0);
    }

    private static LocalDate toLocalDate(Date date) {
        // java.sql.Date cannot convert to an Instant, so it supplies its own date; other Dates are
        // read in the JVM's default time zone.
        return date instanceof java.sql.Date sqlDate ? sqlDate.toLocalDate()
                : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
