/*
 * Summary of a legacy library folder: name, creator, creation date and its documents.
 */
package com.calvitra.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FolderInfo {

    private Integer folderId;

    private String folderName;

    private String docCountDisplay;

    private String username;

    private String creationDate;

    private List<DocumentInfo> documents;
}
