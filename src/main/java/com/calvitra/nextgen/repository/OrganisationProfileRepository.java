/*
 * What the three business-profile repositories share: reading and writing one profile per
 * workspace, and converting list fields to the text arrays and JSON the tables hold.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.nextgen.dto.BaseOrganisationProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.JSONB;


/**
 * Each subclass implements the four workspace operations for its own table and uses the static
 * helpers to convert list fields when mapping rows.
 */
public abstract class OrganisationProfileRepository<T extends BaseOrganisationProfile> {

    /**
     * One shared mapper is used for all conversions; an ObjectMapper can be shared across threads
     * once it is set up.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    protected final DSLContext dslContext;

    protected OrganisationProfileRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public abstract T findByWorkspace(int workspaceId);

    public abstract boolean existsForWorkspace(int workspaceId);

    public abstract void insert(T profile);

    public abstract void update(T profile);

    /**
     * Null stays null, so the column is written as NULL rather than an empty array.
     */
    protected static String[] toArray(List<String> values) {
        return values == null ? null : values.toArray(new String[0]);
    }

    protected static List<String> toList(String[] values) {
        // Returns a mutable copy, so callers may add to the list without touching the fetched
        // array.
        return values == null ? null : new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Writes the list as JSON array text; a write failure becomes an unchecked
     * IllegalStateException.
     */
    protected static JSONB toJson(List<String> values) {
        if (values == null) {
            return null;
        }
        try {
            return JSONB.valueOf(JSON.writeValueAsString(values));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write enabled fields", e);
        }
    }

    /**
     * Unlike toList, a missing value reads as an empty mutable list, never null; text that is not
     * a JSON string array throws IllegalStateException.
     */
    protected static List<String> fromJson(JSONB value) {
        if (value == null || value.data() == null) {
            return new ArrayList<>();
        }
        try {
            return JSON.readValue(value.data(), new TypeReference<List<String>>() { });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read enabled fields", e);
        }
    }
}
