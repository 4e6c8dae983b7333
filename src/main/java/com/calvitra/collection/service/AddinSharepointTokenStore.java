package com.calvitra.collection.service;

import com.calvitra.collection.repository.AddinSharepointTokenRepository;
import com.calvitra.collection.repository.AddinSharepointTokenRow;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The SharePoint tokens a Word add-in session stored for a workspace. Only rows held in plain form
 * are handed out; after a call refreshed the tokens, the new ones are written back.
 */
@Service
@RequiredArgsConstructor
public class AddinSharepointTokenStore {

	private final AddinSharepointTokenRepository repository;

	/** The tokens of the user's newest active add-in session in the workspace. */
	public Optional<AddinSharepointTokenRow> findActive(String userName, Integer workspaceId) {
		return repository.findForActiveSession(userName, workspaceId, OffsetDateTime.now())
				.filter(row -> !row.encrypted() && row.accessToken() != null);
	}

	/** Writes the tokens back when the call that used {@code used} came back with different ones. */
	public void saveIfRotated(Long tokenId, AccessTokenResponse used, AccessTokenResponse current) {
		if (tokenId == null || current == null || current.getAccessToken() == null) {
			return;
		}
		boolean rotated = used == null
				|| !Objects.equals(used.getAccessToken(), current.getAccessToken())
				|| !Objects.equals(used.getRefreshToken(), current.getRefreshToken());
		if (rotated) {
			repository.updateTokens(tokenId, current.getAccessToken(), current.getRefreshToken(),
					current.getExpiresIn(), false);
		}
	}
}
