/*
 * Binds the entityType path segment (for example "misc-analysis") to AssignableEntityType by
 * delegating to AssignableEntityType.fromPathSegment.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts the {@code entityType} path segment of /nextgen/{entityType}/{id}/style-guide and .../owners into an
 * {@link AssignableEntityType}. An unknown segment surfaces from Spring as a type mismatch.
 */
@Component
public class AssignableEntityTypeConverter implements Converter<String, AssignableEntityType> {

    @Override
    public AssignableEntityType convert(String source) {
        return AssignableEntityType.fromPathSegment(source);
    }
}
