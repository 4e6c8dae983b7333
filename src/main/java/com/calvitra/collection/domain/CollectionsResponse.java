package com.calvitra.collection.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The collections a user can see, the workspace's users to share with, and the feature switches. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectionsResponse {
	private List<Collection> collections;
	private List<?> users;
	private boolean collectionsEnabled;
	private boolean collectionSharingEnabled;
}
