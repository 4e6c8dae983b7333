/*
 * The mailbox that receives eBuy RFQ e-mails, as the settings screen edits it: IMAP/POP3 server
 * and credentials, or Microsoft Graph tenant, app and secret or PFX certificate. The *Configured
 * flags tell the screen that a secret is stored without sending the secret itself.
 */
package com.calvitra.inboundemail.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InboundMailServerSettings {

    private Boolean enabled;
    /** imap, imaps, pop3, pop3s, or any value containing "graph" for Microsoft Graph. */
    private String protocol;
    private String serverName;
    private String port;
    private String mailboxUsername;
    private String password;
    private Boolean passwordConfigured;
    /** Accept RFQ e-mails for mailboxes no workspace registered. */
    private Boolean acceptUnregistered;
    /** Login (token) base URL for Graph; blank uses the configured default. */
    private String sharepointUrl;
    /** Graph users base URL, e.g. https://graph.microsoft.com/v1.0/users/ */
    private String graphUrl;
    private String graphTenant;
    private String graphClientId;
    private Boolean graphCertificateAuth;
    private String graphPfxPassword;
    private Boolean graphPfxPasswordConfigured;
    private byte[] graphPfxCert;
    private Boolean graphPfxCertConfigured;
}
