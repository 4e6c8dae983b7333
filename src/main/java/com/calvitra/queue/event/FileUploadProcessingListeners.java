/*
 * Callbacks for upload events: one for a local upload ready to assemble, one for a SharePoint
 * document to process.
 */
package com.calvitra.queue.event;

import com.calvitra.queue.domain.FileUploadEventLocal;
import com.calvitra.queue.domain.FileUploadEventSharepoint;

public interface FileUploadProcessingListeners {
    void onFileUploadReadToAssemble(FileUploadEventLocal event);

    void onSharepointProcessDocument(FileUploadEventSharepoint event);
}
