/*
 * Runs ImapPopReceiver against GreenMail's local IMAP and POP3 servers, with a Mockito mock in
 * place of the eBuy ingest service. Each test adds the mailbox user, sends one text mail to it,
 * and calls downloadAndProcessEmails twice with settings for one protocol. The mock's call count
 * then shows that a message reaches ingest once, with its subject and a body containing the given
 * text. The POP3 test also checks that the server holds no messages after the first pass.
 */
package com.calvitra.inboundemail.receiver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.calvitra.ebuy.service.EbuyEmailIngestService;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The eBuy mailbox read over IMAP and POP3 (GreenMail stands in for the mail server). */
class ImapPopReceiverTest {

    /**
     * ServerSetupTest.ALL starts every GreenMail protocol on its test ports; the tests read the
     * IMAP and POP3 ports from the extension instead of hard-coding them.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.ALL);

    private final EbuyEmailIngestService ingest = mock(EbuyEmailIngestService.class);
    private final ImapPopReceiver receiver = new ImapPopReceiver(ingest, 5000);

    private InboundMailServerSettings settings(String protocol, int port) {
        return InboundMailServerSettings.builder().protocol(protocol).serverName("127.0.0.1")
                .port(String.valueOf(port)).mailboxUsername("rfq@example.com").password("pw").build();
    }

    @Test
    void unreadImapMessagesAreIngestedOnce() throws Exception {
        mail.setUser("rfq@example.com", "rfq@example.com", "pw");
        // Arguments are recipient, sender, subject and body; the subject must reach ingest
        // unchanged, and the body must contain the RFQ id.
        GreenMailUtil.sendTextEmailTest("rfq@example.com", "ebuy@gsa.gov", "eBuy RFQ1712345 New Request", "RFQ ID: RFQ1712345");
        var imap = settings("imap", mail.getImap().getPort());
        // Two passes over the same mailbox: times(1) below holds only if the second pass ingests
        // nothing new.
        receiver.downloadAndProcessEmails(imap);
        receiver.downloadAndProcessEmails(imap);
        // eq fixes the exact subject, contains checks part of the body, and anyCollection accepts
        // whatever third argument is passed.
        verify(ingest, times(1)).ingest(eq("eBuy RFQ1712345 New Request"), contains("RFQ1712345"), anyCollection());
    }

    @Test
    void pop3MessagesAreDeletedAfterIngest() throws Exception {
        mail.setUser("rfq@example.com", "rfq@example.com", "pw");
        GreenMailUtil.sendTextEmailTest("rfq@example.com", "ebuy@gsa.gov", "RFQ1700001 cancelled", "body");
        receiver.downloadAndProcessEmails(settings("pop3", mail.getPop3().getPort()));
        verify(ingest).ingest(eq("RFQ1700001 cancelled"), contains("body"), anyCollection());
        // An empty received list means the POP3 pass removed the message from the server after
        // handing it to ingest.
        assertThat(mail.getReceivedMessages()).isEmpty();
        // A second pass after the deletion must find nothing, so the ingest count stays at one.
        receiver.downloadAndProcessEmails(settings("pop3", mail.getPop3().getPort()));
        verify(ingest, times(1)).ingest(eq("RFQ1700001 cancelled"), contains("body"), anyCollection());
    }
}
