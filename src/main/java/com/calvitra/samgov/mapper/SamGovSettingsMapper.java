/*
 * Converts a stored settings row into the domain SamGovSettings by parsing the row's JSONB text
 * with one shared Jackson mapper, and turns domain settings back into JSONB for writing. Reading
 * never fails: absent or unparseable JSON falls back to builder defaults.
 */
package com.calvitra.samgov.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.samgov.domain.SamGovSettings;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;

@Slf4j
@UtilityClass
public class SamGovSettingsMapper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static SamGovSettings toDomain(com.calvitra.documentstore.db.tables.pojos.SamGovSettings pojo) {
        // A null settings column yields the same default settings as a parse failure, so callers
        // cannot tell the two apart.
        if (pojo.getSettings() == null) {
            return SamGovSettings.builder().build();
        }

        try {
            return OBJECT_MAPPER.readValue(pojo.getSettings().data(), SamGovSettings.class);
        } catch (JsonProcessingException e) {
            log.error("Error parsing SAM Gov settings JSON", e);
            return SamGovSettings.builder().build();
        }
    }

    public static JSONB toJsonb(SamGovSettings domain) throws JsonProcessingException {
        return JSONB.valueOf(OBJECT_MAPPER.writeValueAsString(domain));
    }
}
