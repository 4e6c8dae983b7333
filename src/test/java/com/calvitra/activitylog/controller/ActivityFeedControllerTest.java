/*
 * A record's activity feed through /api/activity: a misc analysis created and renamed shows
 * both changes, newest first and linked to the record; a record of another workspace and a type
 * that names no record are refused. A technical alignment's feed is given only under the record that
 * owns it: an analysis of another workspace's misc analysis with the same id as an opportunity here
 * is not found under that opportunity.
 */
package com.calvitra.activitylog.controller;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.TaOwnerType;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class ActivityFeedControllerTest extends IntegrationTest {

    @Test
    void aRecordsFeedShowsItsChanges() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        String base = "/api/nextgen/misc-analysis";
        // The id from the create reply is used to address the same record in the rename and in
        // every feed request below.
        int id = JsonPath.read(mockMvc.perform(post(base).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Market scan\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        mockMvc.perform(put(base + "/" + id).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Market scan 2\"}"))
                .andExpect(status().isOk());

        // Two changes make the total 2. Rows come newest first, so row 0 is the rename carrying
        // the new name. Row 1 is the creation, whose target reference is "misc-analysis/" followed
        // by the id.
        mockMvc.perform(get("/api/activity/MISC_ANALYSIS/" + id).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.rows[0].action.action").value("UPDATE"))
                .andExpect(jsonPath("$.rows[0].metadata.name").value("Market scan 2"))
                .andExpect(jsonPath("$.rows[1].action.action").value("CREATE"))
                .andExpect(jsonPath("$.rows[1].target.targetRef").value("misc-analysis/" + id));
        // Offset 1 skips the newest row; the total still counts both changes, and the first row
        // returned is now the creation.
        mockMvc.perform(get("/api/activity/MISC_ANALYSIS/" + id).param("offset", "1").session(session))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.rows[0].action.action").value("CREATE"));

        // This user belongs to a separate new workspace, so the same id is not found for them and
        // gets 404.
        MockHttpSession outsider = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(get("/api/activity/MISC_ANALYSIS/" + id).session(outsider)).andExpect(status().isNotFound());
        // REPORT and DOCUMENT are refused with 400 as feed types, even with an id that exists as a
        // misc analysis.
        mockMvc.perform(get("/api/activity/REPORT/" + id).session(session)).andExpect(status().isBadRequest());
        mockMvc.perform(get("/api/activity/DOCUMENT/" + id).session(session)).andExpect(status().isBadRequest());
    }

    @Test
    void anAnalysisFeedIsGivenOnlyUnderItsOwnRecord() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // The opportunity is inserted straight into the table in the user's workspace; its id is
        // then used as the owner id of both analyses.
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Radar upgrade").returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        int own = analysis(workspaceId, TaOwnerType.OPPORTUNITY, opportunityId);
        // The foreign analysis lives in another workspace and belongs to a misc analysis whose id
        // equals opportunityId, so only its owner type and workspace set it apart from the other.
        int foreign = analysis(createWorkspace(), TaOwnerType.MISC_ANALYSIS, opportunityId);

        // In this path the owning record's type and id come before the analysis type; the analysis
        // id is appended to the end.
        String feed = "/api/activity/OPPORTUNITY/" + opportunityId + "/TECHNICAL_ALIGNMENT/";
        mockMvc.perform(get(feed + own).session(session)).andExpect(status().isOk());
        // The path has the same shape, but this analysis is not owned by the opportunity, so the
        // feed answers 404.
        mockMvc.perform(get(feed + foreign).session(session)).andExpect(status().isNotFound());
    }

    private int analysis(int workspaceId, TaOwnerType ownerType, int ownerId) {
        // Inserts the analysis row directly, with a fixed name, and returns the id the database
        // generated.
        return dsl.insertInto(TA_ANALYSES).set(TA_ANALYSES.WORKSPACE_ID, workspaceId).set(TA_ANALYSES.NAME, "Fit check")
                .set(TA_ANALYSES.OWNER_TYPE, ownerType).set(TA_ANALYSES.OWNER_ID, ownerId)
                .returning(TA_ANALYSES.ID).fetchOne(TA_ANALYSES.ID);
    }
}
