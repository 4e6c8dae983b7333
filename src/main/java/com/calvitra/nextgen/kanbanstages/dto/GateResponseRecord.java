/*
 * One gate answer given on a recorded move: the move, the question (id, text and type as asked)
 * and the answer, in question order.
 */
package com.calvitra.nextgen.kanbanstages.dto;

public record GateResponseRecord(long moveId, Integer questionId, String questionText, String questionType,
                                 String answer, Integer position) {
}
