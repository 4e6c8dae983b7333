/*
 * Reads the eBuy mailbox over IMAP or POP3 (protocol imap, imaps, pop3 or pop3s; "s" means TLS)
 * with Jakarta Mail. IMAP: unread messages of INBOX are processed and marked read. POP3, which
 * keeps no read state: every message is processed and then deleted from the server. Each message
 * goes to EbuyEmailIngestService; one that fails is logged and left for the next poll (IMAP) so a
 * bad message does not stop the others.
 */
package com.calvitra.inboundemail.receiver;

import com.calvitra.ebuy.service.EbuyEmailIngestService;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.search.FlagTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ImapPopReceiver {

    static final String INBOX = "INBOX";

    private final EbuyEmailIngestService ingestService;
    /**
     * Used as both the connect timeout and the read timeout.
     */
    private final int timeoutMillis;

    public ImapPopReceiver(@Lazy EbuyEmailIngestService ingestService,
                           @Value("${inbound-email.timeout-ms:30000}") int timeoutMillis) {
        this.ingestService = ingestService;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Signs in to the server and opens the folder (INBOX when null), then disconnects.
     *
     * @throws MessagingException when the server cannot be reached, refuses the credentials or has no such folder
     */
    public void testConnection(String host, String username, int port, String password, String protocol,
                               String folderName) throws MessagingException {
        try (Store store = connect(host, username, port, password, protocol)) {
            // A null folder name means INBOX.
            Folder folder = store.getFolder(folderName == null ? INBOX : folderName);
            // getFolder returns a handle even for a folder that does not exist, so existence is
            // checked explicitly.
            if (!folder.exists()) {
                throw new jakarta.mail.FolderNotFoundException(folder, "No folder " + folder.getName());
            }
            // Read-only, and close(false) expunges nothing, so the test changes no message flags.
            folder.open(Folder.READ_ONLY);
            folder.close(false);
        }
    }

    /** Processes the waiting messages of the mailbox the settings name. */
    public void downloadAndProcessEmails(InboundMailServerSettings settings) throws MessagingException {
        // A blank or non-numeric port throws NumberFormatException before any connection is made.
        int port = Integer.parseInt(StringUtils.trimToEmpty(settings.getPort()));
        String protocol = normalise(settings.getProtocol());
        boolean pop = protocol.startsWith("pop3");
        try (Store store = connect(settings.getServerName(), settings.getMailboxUsername(), port,
                settings.getPassword(), protocol)) {
            Folder inbox = store.getFolder(INBOX);
            // Read-write mode is needed to set the SEEN and DELETED flags.
            inbox.open(Folder.READ_WRITE);
            // IMAP searches for messages without the SEEN flag. POP3 has no such flag, so it takes
            // every message on the server.
            Message[] messages = pop ? inbox.getMessages() : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            int processed = 0;
            for (Message message : messages) {
                try {
                    // On IMAP, fetching the content normally sets \Seen as a side effect. That is
                    // why a failed message is explicitly marked unread again below.
                    ingestService.ingest(message.getSubject(), bodyOf(message), recipientsOf(message));
                    // POP3 only marks the message DELETED here; the server removes it when the
                    // folder is closed with expunge.
                    message.setFlag(pop ? Flags.Flag.DELETED : Flags.Flag.SEEN, true);
                    processed++;
                } catch (Exception e) {
                    log.warn("Could not process e-mail '{}': {}", safeSubject(message), e.getMessage());
                    // A failing POP3 message is not flagged DELETED, so it stays on the server and
                    // is fetched again at the next poll.
                    if (!pop) {
                        try {
                            message.setFlag(Flags.Flag.SEEN, false);
                        } catch (MessagingException unflagError) {
                            log.warn("Could not mark e-mail '{}' unread: {}", safeSubject(message), unflagError.getMessage());
                        }
                    }
                }
            }
            // Expunges only for POP3, so flagged deletions are applied. IMAP closes without
            // expunging.
            inbox.close(pop);
            log.info("Processed {} of {} e-mails from {}", processed, messages.length, settings.getServerName());
        }
    }

    private Store connect(String host, String username, int port, String password, String protocol)
            throws MessagingException {
        String proto = normalise(protocol);
        Properties props = new Properties();
        props.setProperty("mail.store.protocol", proto);
        // The property keys depend on the protocol, e.g. mail.imaps.timeout=30000.
        props.setProperty("mail." + proto + ".connectiontimeout", String.valueOf(timeoutMillis));
        props.setProperty("mail." + proto + ".timeout", String.valueOf(timeoutMillis));
        // For the TLS protocols imaps and pop3s, the server's host name is checked against its
        // certificate.
        if (proto.endsWith("s")) {
            props.setProperty("mail." + proto + ".ssl.checkserveridentity", "true");
        }
        // A new Session is built on every call, so no properties are shared between connections.
        Store store = Session.getInstance(props).getStore(proto);
        store.connect(host, port, username, password);
        return store;
    }

    /**
     * Examples: " IMAP " gives "imap", "pop" and "pop3/pop" give "pop3", "popx" gives "pop3s", and
     * null, "" or "graph" give "imaps". The result is always one of the four protocols, so
     * normalising twice changes nothing.
     */
    static String normalise(String protocol) {
        String p = StringUtils.defaultString(protocol).trim().toLowerCase(Locale.ROOT);
        return switch (p) {
            case "imap", "imaps", "pop3", "pop3s" -> p;
            case "pop", "pop3/pop" -> "pop3";
            default -> p.startsWith("pop") ? "pop3s" : "imaps";
        };
    }

    /**
     * A text part returns its content. In a multipart, the first direct text/plain child wins at
     * once; otherwise the first non-null result of a nested part, such as an HTML part, is kept.
     * For example, an alternative of HTML then plain returns the plain text. Any other single part
     * gives null.
     */
    static String bodyOf(Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String html = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart child = multipart.getBodyPart(i);
                if (child.isMimeType("text/plain")) {
                    return String.valueOf(child.getContent());
                }
                String nested = bodyOf(child);
                if (html == null && nested != null) {
                    html = nested;
                }
            }
            return html;
        }
        return null;
    }

    /**
     * getAllRecipients covers To, Cc and Bcc and returns null when there are none, which gives an
     * empty list.
     */
    private static List<String> recipientsOf(Message message) throws MessagingException {
        List<String> recipients = new ArrayList<>();
        Address[] all = message.getAllRecipients();
        if (all != null) {
            for (Address address : all) {
                recipients.add(address instanceof InternetAddress ia ? ia.getAddress() : address.toString());
            }
        }
        return recipients;
    }

    /**
     * Used while logging a failure, so a second failure to read the subject logs "?" instead of
     * escaping the catch.
     */
    private static String safeSubject(Message message) {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            return "?";
        }
    }
}
