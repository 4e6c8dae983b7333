/*
 * Binds the entityType path segment by delegating entirely to
 * MatrixShredEntityType.fromPathSegment.
 */
package com.calvitra.matrixshred.controller;

import com.calvitra.matrixshred.entity.MatrixShredEntityType;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts the {@code entityType} path segment of the Matrix Shred routes into a
 * {@link MatrixShredEntityType}. A failed conversion surfaces from Spring as a type-mismatch,
 * which the controller advice handles as {@code ENTITY_NOT_FOUND}.
 */
@Component
public class MatrixShredEntityTypeConverter implements Converter<String, MatrixShredEntityType> {

    @Override
    public MatrixShredEntityType convert(String source) {
        // Any exception thrown here reaches the handler as a type mismatch on entityType.
        return MatrixShredEntityType.fromPathSegment(source);
    }
}
