package com.calvitra.settings.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jooq.JSONB;

/**
 * An acronym ignore list row (table ACRONYM_IGNORE) with its rules. Rows are mapped with jOOQ's
 * fetchInto, which hands the IGNORE_LIST column over as an array of JSONB values; each element is
 * read into an {@link AcronymIgnore}.
 */
@Data
@NoArgsConstructor
public class AcronymIgnoreList {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String hash;
    private List<AcronymIgnore> ignoreList = new ArrayList<>();

    /**
     * Takes the rules as a list, or, from jOOQ's record mapping of the IGNORE_LIST column, as an
     * array of JSONB values, each read into an {@link AcronymIgnore}. One setter serves both, so the
     * record mapper finds it by name whatever the column's Java type.
     */
    @SuppressWarnings("unchecked")
    public void setIgnoreList(Object values) {
        List<AcronymIgnore> rules = new ArrayList<>();
        if (values instanceof List<?> list) {
            rules.addAll((List<AcronymIgnore>) list);
        } else if (values instanceof Object[] array) {
            for (Object value : array) {
                String json = value instanceof JSONB jsonb ? jsonb.data() : (value == null ? null : value.toString());
                if (json == null) {
                    continue;
                }
                try {
                    rules.add(OBJECT_MAPPER.readValue(json, AcronymIgnore.class));
                } catch (JsonProcessingException e) {
                    throw new IllegalArgumentException("Invalid acronym ignore rule: " + json, e);
                }
            }
        }
        this.ignoreList = rules;
    }
}
