package com.calvitra.rag.exception;

/** No API key for the RAG service is configured ({@code vt.rag.api.key}). */
public class RagApiGetKeyException extends Exception {

	public RagApiGetKeyException(String message) {
		super(message);
	}
}
