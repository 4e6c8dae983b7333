/*
 * Checked exception for a document that does not exist, is not linked to the record, or is archived.
 */
package com.calvitra.nextgen.exception;

public class DocumentNotFoundException extends DocumentException {
    public DocumentNotFoundException(String message) {
        super(message);
    }

    public DocumentNotFoundException(int workspaceId, int folderId, String vtid) {
        super("Document " + vtid + " not found in folder " + folderId + " of workspace " + workspaceId);
    }
}
