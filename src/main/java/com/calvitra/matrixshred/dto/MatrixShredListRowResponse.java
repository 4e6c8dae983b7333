package com.calvitra.matrixshred.dto;

import com.calvitra.matrixshred.entity.MatrixShredStatus;

import java.util.List;

import lombok.Builder;

/**
 * Saved MatrixShred browse row.
 */
@Builder
public record MatrixShredListRowResponse(
        int id,
        String name,
        String dictionaryName,
        int documentCount,
        List<String> documentNames,
        String createdAt,
        String createdBy,
        String createdByDisplayName,
        int totalHits,
        String orientation,
        MatrixShredStatus status,
        String errorCode,
        boolean canRetry) {
}
