/*
 * Error body for a refused gated move: a machine-readable code, the message and, when the refusal
 * is about particular questions, their ids.
 */
package com.calvitra.nextgen.kanban.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GateErrorResponse {
    private String errorCode;
    private String message;
    private List<Integer> questionIds;
}
