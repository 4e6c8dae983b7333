/*
 * Posts a fixed set of three columns (two numbers and a formula that multiplies them) to the check
 * and evaluate endpoints. The first test expects a valid formula, the referable columns listed,
 * and one row computed. The second expects a self-reference to be reported as invalid in the body,
 * and a target that is not a formula column to be refused with 400.
 */
package com.calvitra.shredformula;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Checking and evaluating template-column formulas. */
class ShredFormulaControllerTest extends IntegrationTest {

    /**
     * Formulas address columns by ref inside braces. c3 is the only formula column, so it is the
     * only valid check target.
     */
    private static final String COLUMNS = """
            [{"ref":"c1","name":"Price","type":"number"},
             {"ref":"c2","name":"Qty","type":"number"},
             {"ref":"c3","name":"Total","type":"formula","formula":"{c1} * {c2}"}]""";

    @Test
    void checksAFormulaAndEvaluatesRows() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);

        mockMvc.perform(post("/api/shred-formulas/check").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"columns\":" + COLUMNS + ",\"target\":\"c3\",\"formula\":\"SUM({c1}, {c2})\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.pickable[0]").value("c1"));

        // Row r1 gives c1 = 2.5 and c2 = 4, so c3 = {c1} * {c2} = 2.5 * 4 = 10.0, reported with
        // state value.
        mockMvc.perform(post("/api/shred-formulas/evaluate").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"columns\":" + COLUMNS + ",\"rows\":[{\"key\":\"r1\",\"values\":{\"c1\":2.5,\"c2\":4}}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[0].key").value("r1"))
                .andExpect(jsonPath("$.rows[0].values.c3.state").value("value"))
                .andExpect(jsonPath("$.rows[0].values.c3.value").value(10.0));
    }

    @Test
    void reportsFaultsAndRefusesATargetThatIsNoFormulaColumn() throws Exception {
        MockHttpSession session = login(createLicensedUser(), PASSWORD);

        // A formula on c3 that reads c3 itself is still answered with 200, carrying valid false
        // and an error code rather than an HTTP error.
        mockMvc.perform(post("/api/shred-formulas/check").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"columns\":" + COLUMNS + ",\"target\":\"c3\",\"formula\":\"{c3} + 1\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.valid").value(false))
                .andExpect(jsonPath("$.error.code").exists());

        // Here the target c1 is a number column, so the request is refused outright with 400 even
        // though the formula is a plain reference.
        mockMvc.perform(post("/api/shred-formulas/check").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"columns\":" + COLUMNS + ",\"target\":\"c1\",\"formula\":\"{c2}\"}"))
                .andExpect(status().isBadRequest());
    }
}
