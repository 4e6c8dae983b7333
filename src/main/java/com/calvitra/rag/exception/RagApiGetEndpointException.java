package com.calvitra.rag.exception;

/** No RAG service endpoint is configured for this installation. */
public class RagApiGetEndpointException extends Exception {

	public RagApiGetEndpointException(String message) {
		super(message);
	}
}
