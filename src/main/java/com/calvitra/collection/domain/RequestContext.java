package com.calvitra.collection.domain;

import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.workers.AsyncJobStore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who a collection operation runs for, captured from the web request while it is available: the
 * user, workspace and workspace user, the user's SharePoint tokens (from the session, or from the
 * stored add-in tokens, whose row id is kept so rotated tokens can be saved back) and the job store.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestContext {
	private String username;
	private Integer workspaceId;
	private Integer workspaceUserId;
	private AccessTokenResponse accessTokenResponse;
	private Long addinSharepointTokenId;
	private AsyncJobStore jobStore;
}
