package com.calvitra.visi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.llm.LlmStubServer;
import com.jayway.jsonpath.JsonPath;

import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * A Visi graphics turn asking for a picture is decided and described by the Visi chat provider and drawn by the
 * image-generation provider (both the LLM stand-in, made, tested and assigned on the Generative AI providers page); the
 * stream carries the illustration with its PNG; a process flow asked for with its steps is drawn as a diagram of them, and
 * a chart asked for with its figures as a chart of them.
 * The user can then cancel their graphic stream.
 */
class VisiGraphicsTest extends IntegrationTest {

    @Test
    void pictureIsStreamedFromTheImageProvider() throws Exception {
        MockHttpSession session = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            assignLlm(session, llm.endpoint(), "TEXT", "visi-chat");
            long image = assignLlm(session, llm.endpoint(), "IMAGE");
            // image generation is offered once its provider has passed a test
            mockMvc.perform(post("/api/admin/llm-connections/" + image + "/test").session(session).with(csrf()))
                    .andExpect(jsonPath("$.lastTestStatus").value("SUCCESS"));
            assignLlmFeature(session, "image-generation", image);

            String data = graphic(session, "Illustrate a photo of the field team inspecting a bridge at dawn");
            assertThat((String) JsonPath.read(data, "$.kind")).isEqualTo("GRAPHIC");
            assertThat((String) JsonPath.read(data, "$.diagram.family")).isEqualTo("ILLUSTRATION");
            assertThat((String) JsonPath.read(data, "$.diagram.style")).isEqualTo("PHOTO");
            assertThat((String) JsonPath.read(data, "$.diagram.image.mime")).isEqualTo("image/png");
            byte[] png = Base64.getDecoder().decode((String) JsonPath.read(data, "$.diagram.image.base64"));
            assertThat(new String(png, 1, 3)).isEqualTo("PNG");
            assertThat(llm.requests()).anySatisfy(body -> assertThat(body.path("prompt").asText()).contains("photo-realistic"));

            data = graphic(session, "Draw a process flow of our review: Draft Response, Pink Team Review, Red Team Review, Final Approval");
            assertThat((String) JsonPath.read(data, "$.diagram.family")).isEqualTo("FLOW");
            assertThat((List<String>) JsonPath.read(data, "$.diagram.nodes[*].label"))
                    .containsExactly("Draft Response", "Pink Team Review", "Red Team Review", "Final Approval");
            assertThat((List<String>) JsonPath.read(data, "$.diagram.edges[*].to")).hasSize(3);

            // a chart asked for with its figures is drawn of them
            data = graphic(session, "Draw a bar chart of our staffing: Engineers 12, Analysts 7, Managers 3");
            assertThat((String) JsonPath.read(data, "$.diagram.family")).isEqualTo("CHART");
            assertThat((List<String>) JsonPath.read(data, "$.diagram.chart.categories")).containsExactly("Engineers", "Analysts", "Managers");
            assertThat((List<Double>) JsonPath.read(data, "$.diagram.chart.series[0].values")).containsExactly(12.0, 7.0, 3.0);

            mockMvc.perform(post("/visi/graphics/cancel").session(session).with(csrf())).andExpect(status().isOk());
        } finally {
            assignLlmFeature(session, "image-generation", null);
        }
    }

    /** One graphic turn; the data of its response event. */
    private String graphic(MockHttpSession session, String prompt) throws Exception {
        MvcResult result = mockMvc.perform(post("/visi/graphics/stream").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"prompt\":\"" + prompt + "\"}"))
                .andExpect(request().asyncStarted())
                .andReturn();
        String stream = "";
        for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
            Thread.sleep(100);
            stream = result.getResponse().getContentAsString().replace("event: ", "event:").replace("data: ", "data:");
        }
        assertThat(stream).contains("event:visi-graphic-response-event").contains("event:complete");
        String data = stream.substring(stream.indexOf("event:visi-graphic-response-event"));
        return data.substring(data.indexOf("data:") + 5, data.indexOf('\n', data.indexOf("data:")));
    }
}
