/*
 * A gated card move whose answers no longer match the gate questions (they were changed since the
 * board was loaded); answered with 409 and the carried error body so the client reloads.
 */
package com.calvitra.nextgen.kanban.exception;

import com.calvitra.nextgen.kanban.dto.GateErrorResponse;

import java.util.List;

import lombok.Getter;

@Getter
public class GateConfigConflictException extends RuntimeException {

    private final GateErrorResponse errorResponse;

    public GateConfigConflictException(String message, List<Integer> questionIds) {
        super(message);
        this.errorResponse = new GateErrorResponse("GATE_CONFIG_CHANGED", message, questionIds);
    }

    public GateConfigConflictException(String message) {
        this(message, List.of());
    }
}
