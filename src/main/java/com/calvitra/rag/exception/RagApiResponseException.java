package com.calvitra.rag.exception;

import java.io.IOException;

import lombok.Getter;

/**
 * The RAG service answered a query with a non-2xx status, an empty body or a body that is not
 * the expected JSON. Carries the operation, status and body for the log; callers map the status
 * (401/403 is a credential problem, anything else the service being unavailable).
 */
@Getter
public class RagApiResponseException extends IOException {

	private final String operation;
	private final int statusCode;
	private final String responseBody;

	public RagApiResponseException(String operation, int statusCode, String responseBody, String message) {
		super(message + " (operation=" + operation + ", status=" + statusCode + ")");
		this.operation = operation;
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}
}
