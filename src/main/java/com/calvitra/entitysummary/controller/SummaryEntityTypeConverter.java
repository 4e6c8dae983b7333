/*
 * Lets Spring turn the raw entity-type path segment into the enum. Any exception from the
 * conversion surfaces as a binding failure, which the advisor answers with a not-found error.
 */
package com.calvitra.entitysummary.controller;

import com.calvitra.entitysummary.type.SummaryEntityType;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Binds a summary route's entity-type path segment to a {@link SummaryEntityType} through
 * {@link SummaryEntityType#fromPathSegment(String)}.
 */
@Component
public class SummaryEntityTypeConverter implements Converter<String, SummaryEntityType> {

    @Override
    public SummaryEntityType convert(String pathSegment) {
        return SummaryEntityType.fromPathSegment(pathSegment);
    }
}
