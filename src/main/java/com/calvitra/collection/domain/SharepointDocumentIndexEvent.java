/*
 * Carries everything a worker needs to fetch one SharePoint collection document and index it for a
 * user: who asks, the document and its collection, the site, the SharePoint tokens and the flow
 * that reports progress. The constructor fixes every value except the add-in token row id, which
 * starts null and can be set afterwards.
 */
package com.calvitra.collection.domain;

import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.workers.AsyncJobStore;

import lombok.Getter;
import lombok.Setter;

/** A SharePoint collection document to fetch and (re-)index for a user. */
@Getter
public class SharepointDocumentIndexEvent {

	private final String username;
	private final Integer workspaceId;
	private final Integer workspaceUserId;
	private final RagDocument ragDocument;
	private final AsyncJobStore asyncJobStore;
	private final String documentFileName;
	private final String collectionName;
	private final int collectionId;
	private final Site site;
	/**
	 * The tokens as captured when the event was made.
	 */
	private final AccessTokenResponse accessTokenResponse;
	private final String flowId;
	/**
	 * The only field that can change after construction, through its generated setter.
	 */
	@Setter
	private Long addinSharepointTokenId;

	public SharepointDocumentIndexEvent(String username, Integer workspaceId, Integer workspaceUserId,
			RagDocument ragDocument, AsyncJobStore asyncJobStore, String documentFileName, String collectionName,
			int collectionId, Site site, AccessTokenResponse accessTokenResponse, String flowId) {
		this.username = username;
		this.workspaceId = workspaceId;
		this.workspaceUserId = workspaceUserId;
		this.ragDocument = ragDocument;
		this.asyncJobStore = asyncJobStore;
		this.documentFileName = documentFileName;
		this.collectionName = collectionName;
		this.collectionId = collectionId;
		this.site = site;
		this.accessTokenResponse = accessTokenResponse;
		this.flowId = flowId;
	}
}
