package com.calvitra.matrixshred.dto;

import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.matrixshred.entity.MatrixShredStatus;

import lombok.Builder;

/**
 * Progress state for one MatrixShred run.
 */
@Builder
public record MatrixShredProgressResponse(
        int matrixShredId,
        String name,
        String dictionaryName,
        int documentCount,
        String orientation,
        MatrixShredStatus status,
        MatrixShredPhase phase,
        int percent,
        int documentsDone,
        String startedAt,
        String startedBy,
        String errorCode,
        boolean canRetry,
        String runId,
        String streamUrl) {
}
