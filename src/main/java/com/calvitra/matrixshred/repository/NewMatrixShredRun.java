package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredOrientation;

import org.jooq.TableField;

/** Everything a Matrix Shred run row captures at creation. */
public record NewMatrixShredRun(
        int workspaceId,
        MatrixShredEntityType entityType,
        TableField<MatrixShredRecord, Integer> ownerColumn,
        int ownerId,
        String name,
        MatrixShredOrientation orientation,
        Integer dictionaryId,
        String dictionaryName,
        int documentCount,
        String createdBy) {
}
