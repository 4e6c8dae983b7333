/*
 * Mutable Lombok bean that can be built with its builder or read from JSON. Unknown JSON
 * properties are skipped rather than causing an error, and any field not supplied stays null.
 */
package com.calvitra.collection.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.settings.dto.CollectionCategory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request data for a collection: name, uploaded files, flow id, categories, visibility and
 * editor ids.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionRequest {
    /**
     * Boxed Integer, so a request without an id carries null rather than 0.
     */
    private Integer id;
    private String name;
    private List<FileUploadDTO> files;
    private String flowId;
    private List<CollectionCategory> collectionCategories;
    private CollectionVisibility visibility;
    private List<Integer> editorIds;
}
