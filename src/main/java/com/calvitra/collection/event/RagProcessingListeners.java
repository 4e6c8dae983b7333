package com.calvitra.collection.event;

/** Callback for a local collection upload whose chunks are ready to assemble. */
public interface RagProcessingListeners {

	void onRagFileUploadReadyToAssemble(RagFileUploadEvent event);
}
