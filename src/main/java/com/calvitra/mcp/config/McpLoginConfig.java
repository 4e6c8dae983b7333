/*
 * Lets a user sign in by posting a username and password to /login, but only when the
 * mcp.devtunnel property is true; otherwise neither the filter chain nor the provider bean is
 * created. The chain passes the form credentials to the nested provider. The provider resolves the
 * user's workspace, checks the password through AuthenticationService, and turns a pass into an
 * authenticated token carrying the user's authorities. Every failure, including lookup errors,
 * surfaces as BadCredentialsException, so form login treats it as a rejected sign-in.
 */
package com.calvitra.mcp.config;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.login.service.AuthenticationService;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.UserManager;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.SecurityFilterChain;

@ConditionalOnMcpEnabled
@Configuration
public class McpLoginConfig {
    @Value("${mcp.devtunnel:false}")
    private boolean devtunnel;

    /**
     * Order -3 is lower than the -2 of the MCP resource-server chain, so this chain is consulted
     * first, and its security matcher limits it to /login.
     */
    @Bean
    @Order(-3)
    @ConditionalOnProperty(name = "mcp.devtunnel", havingValue = "true")
    public SecurityFilterChain mcpUsernamePasswordLoginChain(HttpSecurity http,
                McpUsernamePasswordLoginAuthenticationProvider authenticationProvider) {
        // The login page and its POST are open to everyone; form login reads the fields named
        // username and password and hands them, as a UsernamePasswordAuthenticationToken, to the
        // provider registered here.
        http.securityMatcher("/login")
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .authenticationProvider(authenticationProvider)
                .formLogin(form -> form.usernameParameter("username").passwordParameter("password").permitAll());
        return http.build();
    }

    @Bean
    @ConditionalOnProperty(name = "mcp.devtunnel", havingValue = "true")
    public McpUsernamePasswordLoginAuthenticationProvider mcpUsernamePasswordLoginAuthenticationProvider(
                UserManager userManager,
                AuthenticationService authenticationService,
                VTUserDetailsServiceImpl vtUserDetailsServiceImpl,
                UserRepository userRepository) {
        return new McpUsernamePasswordLoginAuthenticationProvider(userManager, authenticationService,
                vtUserDetailsServiceImpl, userRepository);
    }

    @Slf4j
    public static class McpUsernamePasswordLoginAuthenticationProvider implements AuthenticationProvider {
        private final UserManager userManager;
        private final AuthenticationService authenticationService;
        private final VTUserDetailsServiceImpl vtUserDetailsServiceImpl;
        private final UserRepository userRepository;

        public McpUsernamePasswordLoginAuthenticationProvider(UserManager userManager,
                    AuthenticationService authenticationService,
                    VTUserDetailsServiceImpl vtUserDetailsServiceImpl,
                    UserRepository userRepository) {
            this.userManager = userManager;
            this.authenticationService = authenticationService;
            this.vtUserDetailsServiceImpl = vtUserDetailsServiceImpl;
            this.userRepository = userRepository;
        }

        @Override
        public Authentication authenticate(Authentication authentication) throws AuthenticationException {
            // The username is trimmed but the password is used exactly as given; a null name or
            // null credentials become empty strings, so the checks below never see null.
            String username = authentication.getName() == null ? "" : authentication.getName().trim();
            String password = authentication.getCredentials() == null ? "" : authentication.getCredentials().toString();
            // A blank username, including one made only of spaces, is rejected before any lookup.
            if (username.isEmpty()) {
                throw new BadCredentialsException("Bad credentials");
            }
            try {
                // authenticateUser needs the workspace, so it is resolved first; if this throws
                // UserManagementException or SQLException, the catch below reports bad
                // credentials.
                int workspaceId = userManager.getUserWorkspaceId(username);
                UserManager.AuthenticationStatus status = authenticationService.authenticateUser(workspaceId, username, password);
                // Any status other than PASSED is a rejection; only the status is logged, not the
                // username.
                if (status != UserManager.AuthenticationStatus.PASSED) {
                    log.info("MCP login rejected for user (status {})", status);
                    throw new BadCredentialsException("MCP Bad credentials");
                }
                // Details are loaded under the stored spelling of the name, so a login typed in
                // different case still yields the stored username as the principal name.
                String resolvedUsername = userRepository.getUsernameWithCorrectCase(username);
                UserDetails user = vtUserDetailsServiceImpl.loadUserByNameAndWorkspace(resolvedUsername);
                // The three-argument constructor yields an authenticated token; credentials are
                // left null, so the password is not carried into the security context.
                return new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities());
            } catch (UserManagementException | SQLException e) {
                throw new BadCredentialsException("MCP Bad credentials", e);
            }
        }

        @Override
        public boolean supports(Class<?> authentication) {
            // Claims any UsernamePasswordAuthenticationToken or subclass, which is what form login
            // produces.
            return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
        }
    }
}
