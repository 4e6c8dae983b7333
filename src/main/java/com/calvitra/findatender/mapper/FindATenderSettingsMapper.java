/*
 * Converts between the find_a_tender_settings row's JSON and the FindATenderSettings domain
 * object; unreadable JSON reads as the defaults (disabled).
 */
package com.calvitra.findatender.mapper;

import com.calvitra.findatender.domain.FindATenderSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;

@Slf4j
@UtilityClass
public class FindATenderSettingsMapper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static FindATenderSettings toDomain(com.calvitra.documentstore.db.tables.pojos.FindATenderSettings pojo) {
        if (pojo.getSettings() == null) {
            return FindATenderSettings.builder().build();
        }
        try {
            return OBJECT_MAPPER.readValue(pojo.getSettings().data(), FindATenderSettings.class);
        } catch (JsonProcessingException e) {
            // The domain class ignores unknown keys, so only malformed JSON reaches this branch.
            log.error("Error parsing Find a Tender settings JSON", e);
            return FindATenderSettings.builder().build();
        }
    }

    public static JSONB toJsonb(FindATenderSettings domain) throws JsonProcessingException {
        return JSONB.valueOf(OBJECT_MAPPER.writeValueAsString(domain));
    }
}
