/*
 * Reads and writes the inbound email settings table through jOOQ as if it held one effective
 * record. findFirst returns the row with the lowest id. upsert either updates that row or inserts
 * a new one, depending on whether the object carries an id. Callers are expected to load with
 * findFirst, change the returned object, and pass it back, so that an existing row is updated
 * rather than duplicated.
 */
package com.calvitra.inboundemail.repository;

import static com.calvitra.documentstore.db.tables.InboundEmailSettings.INBOUND_EMAIL_SETTINGS;

import com.calvitra.documentstore.db.tables.daos.InboundEmailSettingsDao;
import com.calvitra.documentstore.db.tables.pojos.InboundEmailSettings;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class InboundEmailSettingsRepository {

  private final DSLContext dslContext;

  /**
   * Ordering by ascending id and limiting to one means the oldest row wins when several exist; an
   * empty table gives Optional.empty.
   */
  public Optional<InboundEmailSettings> findFirst() {
    return dslContext
        .select(INBOUND_EMAIL_SETTINGS.asterisk())
        .from(INBOUND_EMAIL_SETTINGS)
        .orderBy(INBOUND_EMAIL_SETTINGS.ID.asc())
        .limit(1)
        .fetchOptionalInto(InboundEmailSettings.class);
  }

  public void upsert(InboundEmailSettings settings) {
    // A non-null id marks an object loaded from the table, so the generated DAO updates that row
    // by its primary key with every field the object holds.
    if (settings.getId() != null) {
      var dao = new InboundEmailSettingsDao(dslContext.configuration());
      dao.update(settings);
    } else {
      // With no id, each column is set explicitly and ID is left out of the insert. A null
      // certificate-auth flag is stored as false rather than null.
      dslContext
          .insertInto(INBOUND_EMAIL_SETTINGS)
          .set(INBOUND_EMAIL_SETTINGS.ENABLED, settings.getEnabled())
          .set(INBOUND_EMAIL_SETTINGS.PROTOCOL, settings.getProtocol())
          .set(INBOUND_EMAIL_SETTINGS.SERVER_NAME, settings.getServerName())
          .set(INBOUND_EMAIL_SETTINGS.MAILBOX_USERNAME, settings.getMailboxUsername())
          .set(INBOUND_EMAIL_SETTINGS.PASSWORD, settings.getPassword())
          .set(INBOUND_EMAIL_SETTINGS.PORT, settings.getPort())
          .set(INBOUND_EMAIL_SETTINGS.ACCEPT_UNREGISTERED, settings.getAcceptUnregistered())
          .set(INBOUND_EMAIL_SETTINGS.SHAREPOINT_URL, settings.getSharepointUrl())
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_URL, settings.getGraphUrl())
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_TENANT, settings.getGraphTenant())
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_CLIENT_ID, settings.getGraphClientId())
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_CERTIFICATE_AUTH, Boolean.TRUE.equals(settings.getGraphCertificateAuth()))
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_PFX_PASSWORD, settings.getGraphPfxPassword())
          .set(INBOUND_EMAIL_SETTINGS.GRAPH_PFX_CERT, settings.getGraphPfxCert())
          .execute();
    }
  }

}
