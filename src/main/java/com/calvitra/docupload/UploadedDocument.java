package com.calvitra.docupload;

import java.io.File;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A document on its way into the legacy library: who uploaded it where, its (possibly renamed)
 * name, the temporary file holding it until it is stored, and the id it got.
 */
@Data
@NoArgsConstructor
public class UploadedDocument {
    private Integer workspaceId;
    private String username;
    private Integer folderId;
    private String docSet;
    private String docRef;
    private Integer docId;
    private File uploadedFile;
    private boolean runFolderAnalysis;
}
