/*
 * Starts an export through the SAM.gov opportunity search endpoint, which answers 202 with a job
 * id. It then polls the job status endpoint in the same session until the job reports COMPLETE or
 * ERROR. Last, it checks that the finished job points at a report file.
 */
package com.calvitra.jobstatus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** An export answered 202 is followed through its job status to its file. */
class JobStatusControllerTest extends IntegrationTest {

    @Test
    void anExportIsFollowedToItsFile() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);
        // with(csrf()) adds a valid CSRF token, without which Spring Security rejects the POST.
        // The body holds one keyword search and a single title column.
        String accepted = mockMvc.perform(post("/nextgen/opportunitySearch/samgov/export").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"search\":{\"keywords\":\"no-such-notice\"},\"columns\":[{\"id\":\"title\",\"header\":\"Title\"}]}"))
                .andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long, so the id is read as a Number and turned into
        // text for the query parameter.
        String jobId = String.valueOf(JsonPath.<Number>read(accepted, "$.jobId"));
        String job = "";
        // Polls at most 50 times with a 200 ms pause, about 10 seconds, and stops early once the
        // body contains COMPLETE or ERROR. An ERROR, or a job still running when the loop ends,
        // then fails the status assertion below.
        for (int i = 0; i < 50 && !job.contains("COMPLETE") && !job.contains("ERROR"); i++) {
            Thread.sleep(200);
            job = mockMvc.perform(get("/jobStatus").param("jobId", jobId).session(session))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        }
        assertThat(JsonPath.<String>read(job, "$.status")).isEqualTo("COMPLETE");
        assertThat(JsonPath.<String>read(job, "$.jobMetaInfo.file")).startsWith("/report?filename=");
    }
}
