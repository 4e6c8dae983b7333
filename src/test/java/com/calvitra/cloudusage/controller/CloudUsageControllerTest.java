/*
 * The customer-success cloud usage dashboard through /api/cloud-usage: a licensed cloud
 * workspace where a misc analysis was created and renamed is listed with its actions, broken down
 * by period and exported as CSV; a user without customer_success is refused, and so are an unknown
 * range and the periods of a workspace the table does not list.
 */
package com.calvitra.cloudusage.controller;

import static com.calvitra.documentstore.db.Tables.CLOUD_LICENSES;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class CloudUsageControllerTest extends IntegrationTest {

    @Test
    void usageOfAWorkspaceIsListedBrokenDownAndExported() throws Exception {
        // The member works in this workspace. The customer_success viewer below comes from a
        // different workspace, so the viewer's own activity stays out of these counts.
        int workspaceId = createWorkspace();
        MockHttpSession member = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // A five-seat subscription licence with a year to run. The list is expected to report it
        // as DOCS_SUBSCRIPTION with licenseLimit context, and the CSV as Subscription.
        dsl.insertInto(CLOUD_LICENSES).set(CLOUD_LICENSES.WORKSPACE_ID, workspaceId).set(CLOUD_LICENSES.NUMBER_USERS, (short) 5)
                .set(CLOUD_LICENSES.EXPIRY_DATE, LocalDate.now().plusYears(1)).set(CLOUD_LICENSES.LICENSE_TYPE, "subscription").execute();
        // Creating and then renaming one analysis gives two actions. These are expected below as
        // MISC_ANALYSIS 2 and totalActions 2, while the member's one login gives signIns 1.
        int id = JsonPath.read(mockMvc.perform(post("/api/nextgen/misc-analysis").session(member).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Market scan\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        mockMvc.perform(put("/api/nextgen/misc-analysis/" + id).session(member).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Market scan 2\"}")).andExpect(status().isOk());
        // The workspace's name is read back from the database so that searches narrow every
        // listing to this workspace alone, as counters.total 1 checks.
        String name = dsl.fetchValue(WORKSPACES.WORKSPACE_NAME, WORKSPACES.ID.eq(workspaceId));
        MockHttpSession customerSuccess = login(createUser(createWorkspace(), List.of("user"), List.of("customer_success")), PASSWORD);

        mockMvc.perform(get("/api/cloud-usage/workspaces").param("search", name).session(customerSuccess))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.counters.total").value(1))
                .andExpect(jsonPath("$.rows[0].workspaceId").value(workspaceId))
                .andExpect(jsonPath("$.rows[0].licenseType").value("DOCS_SUBSCRIPTION"))
                .andExpect(jsonPath("$.rows[0].sections.MISC_ANALYSIS").value(2))
                .andExpect(jsonPath("$.rows[0].signIns").value(1))
                .andExpect(jsonPath("$.rows[0].licencesUsed").value(1))
                .andExpect(jsonPath("$.rows[0].totalActions").value(2));
        // $[-1] is the last period of the weekly breakdown over the last seven days. It is
        // expected to hold both of today's actions.
        mockMvc.perform(get("/api/cloud-usage/workspaces/" + workspaceId + "/periods").param("range", "last7")
                        .param("breakdown", "weekly").param("search", name).session(customerSuccess))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[-1].sections.MISC_ANALYSIS").value(2));
        // The CSV quotes every field, so the header and the data row are matched as literal quoted
        // pairs.
        mockMvc.perform(get("/api/cloud-usage/workspaces/export").param("search", name).session(customerSuccess))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("\"Workspace Name\",\"Licence Type\"")))
                .andExpect(content().string(containsString("\"" + name + "\",\"Subscription\"")));

        // Without the customer_success role, both the list and the export answer 403.
        mockMvc.perform(get("/api/cloud-usage/workspaces").session(member)).andExpect(status().isForbidden());
        mockMvc.perform(get("/api/cloud-usage/workspaces/export").session(member)).andExpect(status().isForbidden());
        // A range value the endpoint does not recognise is answered with 400.
        mockMvc.perform(get("/api/cloud-usage/workspaces").param("range", "yesterday").session(customerSuccess))
                .andExpect(status().isBadRequest());
        // The periods route applies the search as well. Because this search matches nothing, the
        // workspace is not in the list, and its periods answer 404.
        mockMvc.perform(get("/api/cloud-usage/workspaces/" + workspaceId + "/periods").param("breakdown", "weekly")
                .param("search", "no such workspace").session(customerSuccess)).andExpect(status().isNotFound());
    }
}
