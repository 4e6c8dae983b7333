package com.calvitra.collection.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SharePoint (Microsoft Entra app) connection settings of a scope, stored as JSON in
 * {@code sharepoint_settings.settings}. A blank {@code loginUrl} means the deployment's default
 * Microsoft login endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharepointSettings {
	private String tenantId;
	private String clientId;
	private String clientSecret;
	private String loginUrl;
	private String redirectUri;
}
