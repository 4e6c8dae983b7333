/*
 * Reads the user name and workspace id from the request context, looks up the workspace user id,
 * and then picks the SharePoint tokens. The session's tokens win, and the active add-in row is
 * read only when they carry no access token. A new RequestContext is built on every call, and
 * nothing is kept between calls.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.repository.AddinSharepointTokenRow;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Captures a {@link RequestContext} from the current web request: the signed-in user and workspace,
 * their workspace user, the SharePoint tokens of the session (or, without a session sign-in, of the
 * user's active Word add-in session) and the application's job store.
 */
@Service
@RequiredArgsConstructor
public class RequestContextService {

	private final ContextManagerService contextManagerService;
	private final WorkspaceUsersRepository workspaceUsersRepository;
	private final ConnectorService connectorService;
	private final AddinSharepointTokenStore addinSharepointTokenStore;
	private final ServletContext servletContext;

	/**
	 * Any SQLException from the lookups propagates, so no partial context is returned.
	 */
	public RequestContext buildRequestContext(HttpServletRequest request) throws SQLException {
		String username = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

		// getSession(false) never creates a session, so null is passed when the request has none.
		// The result is dereferenced at once, so a response object is required even then.
		AccessTokenResponse tokens = connectorService.getAuthorizationTokens(request.getSession(false));
		Long addinTokenId = null;
		// The fallback depends only on a null access token. Refresh token and expiry of the
		// session response play no part.
		if (tokens.getAccessToken() == null) {
			Optional<AddinSharepointTokenRow> addin = addinSharepointTokenStore.findActive(username, workspaceId);
			if (addin.isPresent()) {
				tokens = new AccessTokenResponse(addin.get().accessToken(), addin.get().refreshToken(), addin.get().expiresIn());
				// addinTokenId stays null unless the tokens came from an add-in row, so a non-null
				// id in the context marks that source.
				addinTokenId = addin.get().id();
			}
		}
		// getAttribute gives null when "asyncJobStore" is unset, and the cast throws
		// ClassCastException if another type is stored there.
		return RequestContext.builder()
				.username(username)
				.workspaceId(workspaceId)
				.workspaceUserId(workspaceUserId)
				.accessTokenResponse(tokens)
				.addinSharepointTokenId(addinTokenId)
				.jobStore((AsyncJobStore) servletContext.getAttribute("asyncJobStore"))
				.build();
	}
}
