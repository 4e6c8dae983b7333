/*
 * Builds the login store for the actuator endpoints. It holds either one user or no user at all. A
 * blank password gives an empty in-memory manager. Otherwise it gives one user with the ACTUATOR
 * role, whose password is first encoded with the caller's encoder.
 */
package com.calvitra.config;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Builds the in-memory user store for the actuator endpoints.
 *
 * <p>When the configured password ({@code basic_auth_users.actuator.password}) is blank the
 * actuator user is disabled and an empty store is returned.
 *
 * <p>Passwords are encoded with the supplied {@link PasswordEncoder} before being stored.
 */
@Slf4j
final class ActuatorUsers {

  static final String ACTUATOR_ROLE = "ACTUATOR";

  private ActuatorUsers() {
    // Utility class; not instantiable.
  }

  static UserDetailsService userDetailsService(
      String actuatorUsername, String actuatorPassword, PasswordEncoder passwordEncoder) {
    // Blank covers null, empty and whitespace-only passwords. An empty manager has no user to
    // find, so every actuator login is rejected.
    if (StringUtils.isBlank(actuatorPassword)) {
      log.info("Actuator user disabled: basic_auth_users.actuator.password is not set");
      return new InMemoryUserDetailsManager();
    }
    return new InMemoryUserDetailsManager(
        User.builder()
            .username(actuatorUsername)
            .password(passwordEncoder.encode(actuatorPassword))
            .roles(ACTUATOR_ROLE)
            .build());
  }
}
