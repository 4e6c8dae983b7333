/*
 * A gated card move the gate refuses (missing or invalid answers, a skip on a hard gate); answered
 * with 400 and the carried error body.
 */
package com.calvitra.nextgen.kanban.exception;

import com.calvitra.nextgen.kanban.dto.GateErrorResponse;

import java.util.List;

import lombok.Getter;

@Getter
public class GateValidationException extends RuntimeException {

    private final GateErrorResponse errorResponse;

    public GateValidationException(String errorCode, String message, List<Integer> questionIds) {
        super(message);
        this.errorResponse = new GateErrorResponse(errorCode, message, questionIds);
    }

    public GateValidationException(String message) {
        this("GATE_VALIDATION_FAILED", message, List.of());
    }
}
