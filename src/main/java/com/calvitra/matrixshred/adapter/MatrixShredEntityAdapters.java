/*
 * Builds an EnumMap from type to adapter once, at construction. It rejects the injected set unless
 * every entity type has exactly one adapter, so that forType can be a plain lookup afterwards.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.matrixshred.entity.MatrixShredEntityType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registry of every {@link MatrixShredEntityAdapter} bean, keyed by {@link MatrixShredEntityType}.
 * Spring injects all adapter implementations as a {@code List}; every entity type must have
 * exactly one adapter.
 */
@Component
public class MatrixShredEntityAdapters {

    private final Map<MatrixShredEntityType, MatrixShredEntityAdapter> byType =
            new EnumMap<>(MatrixShredEntityType.class);

    public MatrixShredEntityAdapters(List<MatrixShredEntityAdapter> adapters) {
        for (MatrixShredEntityAdapter adapter : adapters) {
            // put returns the previous value, so a non-null result means a second adapter claimed
            // the same type.
            if (byType.put(adapter.type(), adapter) != null) {
                throw new IllegalStateException("Two Matrix Shred adapters for " + adapter.type());
            }
        }
        // With duplicates already rejected, a matching size proves every type is covered. For
        // example, if one value has no adapter, the map holds one entry fewer than
        // values().length.
        if (byType.size() != MatrixShredEntityType.values().length) {
            throw new IllegalStateException(
                    "Matrix Shred adapters missing for some entity types; found " + byType.keySet());
        }
    }

    /** The adapter for {@code type}. */
    public MatrixShredEntityAdapter forType(MatrixShredEntityType type) {
        return byType.get(type);
    }
}
