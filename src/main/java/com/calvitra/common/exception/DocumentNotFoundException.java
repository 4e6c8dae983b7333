/*
 * The document is not in the given folder of the workspace.
 */
package com.calvitra.common.exception;

public class DocumentNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(int workspaceId, int folderId, int vtid) {
        super(String.format("Document %d not found in folder %d of workspace %d", vtid, folderId, workspaceId));
    }
}
