package com.calvitra.readability.converter;

import com.calvitra.readability.dto.IssueMask;

import org.springframework.core.convert.converter.Converter;

/** Binds request parameters such as issuesMask=255 to an IssueMask (registered in WebConfig). */
public class IssueMaskConverter implements Converter<String, IssueMask> {

    @Override
    public IssueMask convert(String source) {
        return new IssueMask(source);
    }
}
