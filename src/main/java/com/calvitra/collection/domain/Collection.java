/*
 * Holds the JSON view of a collection returned by the REST API, with Lombok generating accessors
 * and constructors and Jackson annotations shaping the output. Internal audit and lock fields are
 * hidden, title and username are renamed, and the two timestamps are written through date-only
 * getters.
 */
package com.calvitra.collection.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.settings.dto.CollectionCategory;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Collection View exposed via REST API
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Collection {

	private int id;
	@JsonProperty("name")
	private String title;
	private String description;
	private CollectionStatus status;

	/**
	 * Hidden here because getAddedOn below writes this same value under the key addedOn.
	 */
	@JsonIgnore
	private LocalDateTime created;
	@JsonIgnore
	private LocalDateTime lastUpdated;

	private Integer workspaceUserId;
	@JsonProperty("creator")
	private String username;
	private List<RagDocument> documents;
	private Boolean isOwner;
	private CollectionVisibility visibility;
    @JsonIgnore
	private Integer createdByWorkspaceUserId;
	@JsonIgnore
	private String createdByName;

	@JsonIgnore
	private Integer lastUpdatedBy;

	private Boolean locked;
	@JsonIgnore
	private String lockedBy;
	private Boolean canEdit;
	private Boolean hiddenFromWorkspace;

	private CollectionPerson owner;
	private List<CollectionPerson> editors;
	private CollectionCreator createdBy;
	private CollectionPerson lastEditedBy;
	private String lockedByName;
	private Boolean lockedByCurrentUser;

	/**
	 * Left out of the JSON when null or an empty list.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private List<CollectionCategory> collectionCategories;

	@JsonProperty("addedOn")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	public LocalDateTime getAddedOn() {
		return created;
	}

	/**
	 * The explicit JsonProperty here keeps lastUpdated in the output despite the field's
	 * JsonIgnore, written as year-month-day with the time dropped.
	 */
	@JsonProperty("lastUpdated")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

}
