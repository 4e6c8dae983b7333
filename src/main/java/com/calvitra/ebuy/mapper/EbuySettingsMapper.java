/*
 * Converts between the ebuy_settings row's JSON and the EbuySettings domain object; unreadable
 * JSON reads as the defaults (disabled).
 */
package com.calvitra.ebuy.mapper;

import com.calvitra.ebuy.domain.EbuySettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;

@Slf4j
@UtilityClass
public class EbuySettingsMapper {
    /**
     * A single shared mapper does both reading and writing, which Jackson allows across threads
     * once it is set up.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static EbuySettings toDomain(com.calvitra.documentstore.db.tables.pojos.EbuySettings pojo) {
        // A row with no JSON reads as the builder defaults: both flags FALSE and both addresses
        // null.
        if (pojo.getSettings() == null) {
            return EbuySettings.builder().build();
        }
        try {
            // Unknown keys are skipped because of the domain class's annotation. Malformed JSON is
            // logged and gives the defaults, so callers cannot tell it apart from a missing value.
            return OBJECT_MAPPER.readValue(pojo.getSettings().data(), EbuySettings.class);
        } catch (JsonProcessingException e) {
            log.error("Error parsing eBuy settings JSON", e);
            return EbuySettings.builder().build();
        }
    }

    public static JSONB toJsonb(EbuySettings domain) throws JsonProcessingException {
        // Unlike reading, a write failure is thrown to the caller. Null fields are written as JSON
        // nulls, which is the mapper's default.
        return JSONB.valueOf(OBJECT_MAPPER.writeValueAsString(domain));
    }
}
