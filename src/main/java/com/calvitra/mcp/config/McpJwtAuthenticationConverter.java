/*
 * Turns a decoded MCP JWT into an authenticated Spring Security token. The token's authorities
 * come from two sources: application role authorities found by querying the workspace membership
 * repository for the token subject, and SCOPE_ authorities parsed from the token's scope claim. A
 * database failure degrades to no role authorities instead of failing the request. The subject is
 * used both as the lookup key and as the principal name.
 */
package com.calvitra.mcp.config;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.enums.Roles;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Converts MCP JWTs into Spring Security authentication.
 *
 * <p>MCP authorization decisions are resolved from application RBAC roles rather than JWT authority
 * claims. Authenticated MCP clients receive application roles for which the JWT subject has
 * workspace-scoped authority. JWT scopes are preserved separately as {@code SCOPE_<name>} authorities.</p>
 *
 * <p>The token's subject remains the authentication principal.</p>
 */
@Slf4j
@ConditionalOnMcpEnabled
@Component
@RequiredArgsConstructor
public class McpJwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {
	/**
	 * It is queried once per defined role on every conversion, so each authenticated MCP request
	 * costs as many lookups as there are UserRoles values.
	 */
	private final WorkspaceUsersRepository workspaceUsersRepository;

	/**
	 * Determines the set of roles for which the user associated with the given username
	 * has authority in at least one workspace.
	 *
	 * <p>This method iterates through all defined user roles and checks if the user has
	 * the respective role in any workspace. It collects all roles for which the user has
	 * authority into a set and returns it.</p>
	 *
	 * @param username the username for which workspace roles are being
	 * 	determined
	 * @return a set containing the roles for which the user has authority, or an empty
	 * 	set if the roles could not be resolved
	 */
	public Set<String> authoritiesFor(final String username) {
		// Catching SQLException here lets authentication still succeed with only the scope
		// authorities, so role-protected operations are denied rather than the request erroring.
		try {
			final Set<String> authorities = new HashSet<>();
			for (final Roles.UserRoles role : Roles.UserRoles.values()) {
				if (workspaceUsersRepository.hasRoleInAnyWorkspace(username, role)) {
					// Each role's own authority string becomes the granted authority name, so the
					// names match whatever the application's role checks expect.
					authorities.add(role.getAuthority());
				}
			}
			return authorities;
		} catch (final SQLException e) {
			log.warn("Could not resolve authorities for MCP principal '{}'; granting none", username, e);
			return Set.of();
		}
	}

	/**
	 * Converts a JWT token into an authentication token with resolved authorities and scopes.
	 *
	 * This method resolves authorities by querying workspace-specific roles for the JWT
	 * subject and parses JWT scopes into authorities prefixed with {@code SCOPE_}.
	 *
	 * @param jwt the JSON Web Token containing token claims, including subject
	 *    and scopes, must not be null
	 * @return an authenticated token containing resolved authorities and
	 *    scopes associated with the JWT
	 */
	@Override
	public AbstractAuthenticationToken convert(final Jwt jwt) {
		final Set<String> roles = authoritiesFor(jwt.getSubject());
		// The roles are copied into a mutable HashSet because scope authorities are added next,
		// and the empty Set.of returned after a SQLException cannot be modified.
		final Set<GrantedAuthority> authorities = roles.stream()
				.<GrantedAuthority>map(SimpleGrantedAuthority::new)
				.collect(Collectors.toCollection(HashSet::new));

		// A scope claim of "vtmcp" becomes the authority SCOPE_vtmcp, alongside any role
		// authorities.
		parseScopes(jwt).stream()
				.map(scope -> new SimpleGrantedAuthority("SCOPE_" + scope))
				.forEach(authorities::add);
		// Passing an authorities collection to this constructor marks the token authenticated.
		// McpLoggingFilter relies on that flag before it writes an audit record.
		return new JwtAuthenticationToken(jwt, authorities, jwt.getSubject());
	}

	/**
	 * Parses the "scope" claim from the provided JWT and converts it into a set of
	 * unique scope strings. The "scope" claim may be represented as a space-delimited
	 * string or a collection of strings. If the claim is null or blank, an
	 * empty set is returned.
	 *
	 * @param jwt the JSON Web Token containing the "scope" claim, must not be null
	 * @return a set of unique scope strings derived from the "scope" claim, or an empty
	 *    set if the claim is missing or blank
	 */
	private Set<String> parseScopes(final Jwt jwt) {
		final Object scopeClaim = jwt.getClaim("scope");
		// Collection elements are taken as whole values and are not split on whitespace. Blank
		// elements are dropped.
		if (scopeClaim instanceof Collection<?> scopes) {
			return scopes.stream()
					.map(String::valueOf)
					.filter(scope -> !scope.isBlank())
					.collect(Collectors.toSet());
		}
		if (scopeClaim != null && !scopeClaim.toString().isBlank()) {
			// Trimming first prevents an empty leading element from the split; for example, "
			// vtmcp  read " becomes {"vtmcp", "read"}.
			return Arrays.stream(scopeClaim.toString().trim().split("\\s+"))
					.collect(Collectors.toSet());
		}
		return Set.of();
	}
}
