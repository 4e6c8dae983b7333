package com.calvitra.matrixshred.sse;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.matrixshred.entity.MatrixShredEventType;
import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.matrixshred.entity.MatrixShredRunErrorCode;

import lombok.Builder;

/**
 * Server-Sent Events payload for a Matrix Shred. Only fields meaningful for the event type are
 * populated; null fields are omitted from the JSON.
 */
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MatrixShredSseEvent(
  MatrixShredEventType eventType,
  String timestamp,
  int matrixShredId,
  int documentCount,
  MatrixShredPhase phase,
  int percent,
  int documentsDone,
  Boolean waitingForSlot,
  Integer documentPosition,
  String documentName,
  Integer documentHits,
  Integer totalHits,
  MatrixShredRunErrorCode errorCode
) {
}
