/*
 * Carries retrieval settings and tells an explicitly chosen sharing flag apart from the untouched
 * default.
 */
package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

@Getter
public class RagSettings {
	public static final boolean SHARING_ENABLED_BY_DEFAULT = true;

	@Setter
	private String endpoint;
	@Setter
	private int retrievalSnippetCount;
	private boolean sharingEnabled = SHARING_ENABLED_BY_DEFAULT;

	/**
	 * Not serialized; becomes true once setSharingEnabled runs, even when the value passed equals
	 * the default, and has no way back to false.
	 */
	@JsonIgnore
	private boolean sharingChoiceRecorded;

	public void setSharingEnabled(boolean sharingEnabled) {
		this.sharingEnabled = sharingEnabled;
		this.sharingChoiceRecorded = true;
	}
}
