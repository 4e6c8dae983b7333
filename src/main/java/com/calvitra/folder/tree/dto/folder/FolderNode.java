package com.calvitra.folder.tree.dto.folder;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One folder of the library tree with its sub-folders; in the navigation tree also its documents.
 * A disabled folder is shown but cannot be chosen.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FolderNode {

    private Integer id;
    private String name;
    private Integer parentId;
    private boolean disabled;
    private int documentCount;
    @Builder.Default
    private List<FolderNode> children = new ArrayList<>();
    private List<DocumentNode> documents;

    /** A document shown under its folder. */
    public record DocumentNode(Integer id, String name, Integer position) {
    }
}
