/*
 * Serialises objects to JSON text for endpoints that return a ready-made string.
 */
package com.calvitra.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.springframework.stereotype.Component;

@Component
public class JsonParserUtil {

    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
