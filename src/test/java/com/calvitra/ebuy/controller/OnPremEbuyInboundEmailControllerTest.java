/*
 * Exercises the admin endpoints for the inbound mailbox against an in-process GreenMail IMAP
 * server. It runs a connection test with a wrong and then a right password, saves the settings,
 * reads them back without the password, and polls once so that a delivered message becomes an RFQ
 * row. The poller job is built by hand and autowired so it runs synchronously, outside any
 * schedule. The finally block saves the settings with polling switched off.
 */
package com.calvitra.ebuy.controller;

import static com.calvitra.documentstore.db.tables.OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.jobs.OnPremInboundEmailPollerJob;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The eBuy mailbox is tested, saved and polled; GreenMail stands in for the IMAP server. */
class OnPremEbuyInboundEmailControllerTest extends IntegrationTest {

    /**
     * Used to inject Spring dependencies into the poller job created with new below.
     */
    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP_IMAP);

    /** IMAP settings of the GreenMail mailbox with the password; no password switches polling off. */
    private MockHttpServletRequestBuilder send(String path, String password, MockHttpSession session) {
        // enabled is true exactly when a password is given, and the port is sent as a JSON string.
        String settings = "{\"enabled\":" + (password != null) + ",\"protocol\":\"imap\",\"serverName\":\"127.0.0.1\",\"port\":\""
                + mail.getImap().getPort() + "\",\"mailboxUsername\":\"rfq@example.com\",\"password\":\"" + password + "\"}";
        return post(path).contentType(MediaType.APPLICATION_JSON).content(settings).session(session).with(csrf());
    }

    @Test
    void theMailboxIsTestedSavedWithoutShowingItsPasswordAndPolled() throws Exception {
        // Creates the mailbox account with login and password "pw" for the settings to
        // authenticate against.
        mail.setUser("rfq@example.com", "rfq@example.com", "pw");
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // A rejected login gives 500 with a detail that starts with "Authentication failed".
        mockMvc.perform(send("/ebuy/inboundEmail/test", "wrong", admin))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.detail").value(startsWith("Authentication failed")));
        mockMvc.perform(send("/ebuy/inboundEmail/test", "pw", admin)).andExpect(status().isOk());
        try {
            mockMvc.perform(send("/ebuy/inboundEmail", "pw", admin)).andExpect(status().isOk());
            // The saved settings report that a password is configured but never include it.
            mockMvc.perform(get("/ebuy/inboundEmail").session(admin))
                    .andExpect(jsonPath("$.mailboxUsername").value("rfq@example.com"))
                    .andExpect(jsonPath("$.passwordConfigured").value(true))
                    .andExpect(jsonPath("$.password").doesNotExist());
            String rfq = "RFQ" + System.nanoTime() % 1_000_000_000;
            // Delivers over GreenMail's SMTP to the mailbox; the subject and body carry the RFQ id
            // that the poll should store.
            GreenMailUtil.sendTextEmailTest("rfq@example.com", "ebuy@gsa.gov", "eBuy " + rfq + " New Request", "RFQ ID: " + rfq);
            OnPremInboundEmailPollerJob poller = new OnPremInboundEmailPollerJob();
            beanFactory.autowireBean(poller);
            // Deep stubs make any getter chain on the context return mocks instead of null.
            poller.execute(mock(JobExecutionContext.class, RETURNS_DEEP_STUBS));
            assertThat(dsl.fetchExists(OPPORTUNITY_SEARCH_EBUY, OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(rfq))).isTrue();
        } finally {
            // Runs even when an assertion above fails, leaving the mailbox saved with polling
            // disabled.
            mockMvc.perform(send("/ebuy/inboundEmail", null, admin)).andExpect(status().isOk());
        }
    }
}
