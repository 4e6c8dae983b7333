/*
 * Drives custom fields through the HTTP API as an admin who has the user_admin role. Definitions
 * are created under /api/admin/custom-fields/{record type} and listed under
 * /api/custom-fields/{record type}, and values are written and read per record at .../{record
 * id}/values. The first test follows one field from creation, through a value on an opportunity,
 * to deletion. The others check that a duplicate name within one record type, and a single-select
 * option with no colour, are refused with a 4xx status.
 */
package com.calvitra.customfields;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Custom field definitions and values on one record. */
class CustomFieldsTest extends IntegrationTest {

    @Test
    void anAdminDefinesAFieldAndAUserFillsItInOnAnOpportunity() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession admin = login(createUser(workspaceId, List.of("user", "user_admin"), List.of()), PASSWORD);
        // The opportunity is inserted directly, with source, type and tracked set, so the values
        // endpoint has a record to attach the value to.
        int opportunityId = dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Ferry service")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL)
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true)
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);

        String created = mockMvc.perform(post("/api/admin/custom-fields/OPPORTUNITY").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Bid manager\",\"fieldType\":\"TEXT\"}"))
                .andExpect(status().is2xxSuccessful())
                .andReturn().getResponse().getContentAsString();
        // JsonPath returns the id as a Number of whatever width it parsed, so it is kept as a
        // Number, placed as-is into the values JSON and compared through longValue.
        Number fieldId = JsonPath.read(created, "$.id");

        mockMvc.perform(get("/api/custom-fields/OPPORTUNITY").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == 'Bid manager')]", hasSize(1)));

        String values = "/api/custom-fields/OPPORTUNITY/" + opportunityId + "/values";
        // The values body has one entry per field, keyed by definition id; a TEXT field takes its
        // value in textValue.
        mockMvc.perform(put(values).session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"values\":[{\"fieldDefinitionId\":" + fieldId + ",\"textValue\":\"Jo\"}]}"))
                .andExpect(status().isOk());
        mockMvc.perform(get(values).session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].fieldDefinitionId").value(fieldId.longValue()))
                .andExpect(jsonPath("$[0].textValue").value("Jo"));

        // After the delete, the name filter finds no match; it filters on the name, so any other
        // fields in the list do not matter.
        mockMvc.perform(delete("/api/admin/custom-fields/OPPORTUNITY/" + fieldId).session(admin).with(csrf()))
                .andExpect(status().is2xxSuccessful());
        mockMvc.perform(get("/api/custom-fields/OPPORTUNITY").session(admin))
                .andExpect(jsonPath("$[?(@.name == 'Bid manager')]", hasSize(0)));
    }

    @Test
    void twoFieldsOfARecordTypeCannotShareAName() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user", "user_admin"), List.of()), PASSWORD);
        // The same name and type are posted twice to PROPOSAL. The first request succeeds and the
        // second is refused.
        String body = "{\"name\":\"Region\",\"fieldType\":\"TEXT\"}";
        mockMvc.perform(post("/api/admin/custom-fields/PROPOSAL").session(admin).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().is2xxSuccessful());
        mockMvc.perform(post("/api/admin/custom-fields/PROPOSAL").session(admin).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().is4xxClientError());
    }

    @Test
    void aSelectOptionWithoutAColourIsRefused() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user", "user_admin"), List.of()), PASSWORD);
        // The only option has a name but no colour, which is enough to refuse the whole
        // definition.
        mockMvc.perform(post("/api/admin/custom-fields/OPPORTUNITY").session(admin).with(csrf())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Stage\",\"fieldType\":\"SINGLE_SELECT\",\"selectOptions\":[{\"name\":\"Open\"}]}"))
                .andExpect(status().is4xxClientError());
    }
}
