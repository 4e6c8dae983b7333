/*
 * Declares the database's primary-key and foreign-key constraints as jOOQ constraint objects, one
 * public static final constant per constraint, so queries, record navigation and joins can name a
 * constraint in Java instead of in SQL text. Each unique key binds a table, its SQL constraint
 * name and its key columns. Each foreign key binds the referencing table and columns to one of
 * those unique keys and to the referenced columns. Static fields initialize in textual order when
 * the class loads, so a unique key read through Keys by a foreign key must be initialized first,
 * or the foreign key captures null. The class has no methods and no mutable state; all callers
 * share the constants read-only.
 */
package com.calvitra.documentstore.db;
import com.calvitra.documentstore.db.tables.AmendmentReport;
import com.calvitra.documentstore.db.tables.DocumentType;
import com.calvitra.documentstore.db.tables.MiscAnalysis;
import com.calvitra.documentstore.db.tables.MiscAnalysisOwners;
import com.calvitra.documentstore.db.tables.MiscAnalysisShredding;
import com.calvitra.documentstore.db.tables.NextgenDocument;
import com.calvitra.documentstore.db.tables.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.NextgenDocumentEditingPresence;
import com.calvitra.documentstore.db.tables.NextgenDocumentImage;
import com.calvitra.documentstore.db.tables.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.NextgenDocumentTypes;
import com.calvitra.documentstore.db.tables.NextgenDocumentVersion;
import com.calvitra.documentstore.db.tables.Notification;
import com.calvitra.documentstore.db.tables.NotificationSettings;
import com.calvitra.documentstore.db.tables.Oauth2Authorization;
import com.calvitra.documentstore.db.tables.Oauth2AuthorizationConsent;
import com.calvitra.documentstore.db.tables.Oauth2RegisteredClient;
import com.calvitra.documentstore.db.tables.Opportunity;
import com.calvitra.documentstore.db.tables.OpportunityAmendment;
import com.calvitra.documentstore.db.tables.OpportunityArchiveStatuses;
import com.calvitra.documentstore.db.tables.ShreddingReport;
import com.calvitra.documentstore.db.tables.StyleGuide;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.AmendmentReportRecord;
import com.calvitra.documentstore.db.tables.records.DocumentTypeRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisOwnersRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisShreddingRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentCellRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentEditingPresenceRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentImageRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentParagraphRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentTypesRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentVersionRecord;
import com.calvitra.documentstore.db.tables.records.NotificationRecord;
import com.calvitra.documentstore.db.tables.records.NotificationSettingsRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2AuthorizationConsentRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2AuthorizationRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2RegisteredClientRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityAmendmentRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityArchiveStatusesRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideRecord;
import com.calvitra.documentstore.db.tables.records.WorkspaceUsersRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;

import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * The key column lists are raw TableField arrays, which the generic UniqueKey and ForeignKey types
 * accept only as unchecked conversions; the suppression silences those warnings for every constant
 * below.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

  // -------------------------------------------------------------------------
  // UNIQUE and PRIMARY KEY definitions
  // -------------------------------------------------------------------------
  public static final UniqueKey<AmendmentReportRecord> AMENDMENT_REPORT_PKEY = Internal.createUniqueKey(AmendmentReport.AMENDMENT_REPORT, DSL.name("amendment_report_pkey"), new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
  // Single-column primary key on document_type.id; the trailing true marks the constraint as
  // enforced, as on every key here. The document_type_id_fkey of nextgen_document_types points at
  // this key.
  public static final UniqueKey<DocumentTypeRecord> DOCUMENT_TYPE_PKEY = Internal.createUniqueKey(DocumentType.DOCUMENT_TYPE, DSL.name("document_type_pkey"), new TableField[] { DocumentType.DOCUMENT_TYPE.ID }, true);
  // Primary key on misc_analysis.id, target of two link tables: misc_analysis_owners and
  // misc_analysis_shredding.
  public static final UniqueKey<MiscAnalysisRecord> MISC_ANALYSIS_PKEY = Internal.createUniqueKey(MiscAnalysis.MISC_ANALYSIS, DSL.name("misc_analysis_pkey"), new TableField[] { MiscAnalysis.MISC_ANALYSIS.ID }, true);
  // Primary key on nextgen_document.id and the most referenced key here: cell, editing presence,
  // image, paragraph, types and version rows all carry a document id that must match a row here.
  public static final UniqueKey<NextgenDocumentRecord> NEXTGEN_DOCUMENT_PKEY = Internal.createUniqueKey(NextgenDocument.NEXTGEN_DOCUMENT, DSL.name("nextgen_document_pkey"), new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Primary key of the opportunity table, although both the Java constant and the SQL constraint
  // are named nextgen_entity_pkey; code that looks up the opportunity key by constraint name must
  // use this name. The opportunity_amendment foreign key further down references it.
  public static final UniqueKey<OpportunityRecord> NEXTGEN_ENTITY_PKEY = Internal.createUniqueKey(Opportunity.OPPORTUNITY, DSL.name("nextgen_entity_pkey"), new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
  // Primary key on shredding_report.id, referenced from misc_analysis_shredding.
  public static final UniqueKey<ShreddingReportRecord> SHREDDING_REPORT_PKEY = Internal.createUniqueKey(ShreddingReport.SHREDDING_REPORT, DSL.name("shredding_report_pkey"), new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
  // Primary key on style_guide.id; an opportunity's STYLE_GUIDE_ID must match a row here.
  public static final UniqueKey<StyleGuideRecord> STYLE_GUIDE_PKEY = Internal.createUniqueKey(StyleGuide.STYLE_GUIDE, DSL.name("style_guide_pkey"), new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
  // Primary key on workspace_users.id. Four foreign keys point here: the misc owners user, the
  // notification actor and recipient, and the notification settings updated_by column.
  public static final UniqueKey<WorkspaceUsersRecord> WORKSPACE_USERS_ID_PK = Internal.createUniqueKey(WorkspaceUsers.WORKSPACE_USERS, DSL.name("workspace_users_id_pk"), new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
  // Primary key on workspaces.id, named workspace_id_pk rather than following the _pkey pattern.
  // Notification, notification settings, opportunity and opportunity archive statuses all
  // reference it.
  public static final UniqueKey<WorkspacesRecord> WORKSPACE_ID_PK = Internal.createUniqueKey(Workspaces.WORKSPACES, DSL.name("workspace_id_pk"), new TableField[] { Workspaces.WORKSPACES.ID }, true);

  // -------------------------------------------------------------------------
  // FOREIGN KEY definitions
  // -------------------------------------------------------------------------
  public static final ForeignKey<MiscAnalysisOwnersRecord, MiscAnalysisRecord> MISC_ANALYSIS_OWNERS__FK_MISC_OWNERS_MISC_ANALYSIS = Internal.createForeignKey(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS, DSL.name("fk_misc_owners_misc_analysis"), new TableField[] { MiscAnalysisOwners.MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID }, Keys.MISC_ANALYSIS_PKEY, new TableField[] { MiscAnalysis.MISC_ANALYSIS.ID }, true);
  // Together with the misc_analysis foreign key above, this makes misc_analysis_owners a
  // many-to-many link between analyses and workspace users: a row holding analysis 5 and user 9
  // needs misc_analysis id 5 and workspace_users id 9 to exist.
  public static final ForeignKey<MiscAnalysisOwnersRecord, WorkspaceUsersRecord> MISC_ANALYSIS_OWNERS__FK_MISC_OWNERS_USER = Internal.createForeignKey(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS, DSL.name("fk_misc_owners_user"), new TableField[] { MiscAnalysisOwners.MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
  // Each foreign key constant is named as the child table, a double underscore, then the SQL
  // constraint name, so this one belongs to misc_analysis_shredding and is called
  // misc_analysis_shredding_analysis_fk in the database.
  public static final ForeignKey<MiscAnalysisShreddingRecord, MiscAnalysisRecord> MISC_ANALYSIS_SHREDDING__MISC_ANALYSIS_SHREDDING_ANALYSIS_FK = Internal.createForeignKey(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING, DSL.name("misc_analysis_shredding_analysis_fk"), new TableField[] { MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID }, Keys.MISC_ANALYSIS_PKEY, new TableField[] { MiscAnalysis.MISC_ANALYSIS.ID }, true);
  // The other side of misc_analysis_shredding, making it a link between analyses and shredding
  // reports in the same way misc_analysis_owners links analyses and users.
  public static final ForeignKey<MiscAnalysisShreddingRecord, ShreddingReportRecord> MISC_ANALYSIS_SHREDDING__MISC_ANALYSIS_SHREDDING_REPORT_FK = Internal.createForeignKey(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING, DSL.name("misc_analysis_shredding_report_fk"), new TableField[] { MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
  // The cell table's column is NEXTGEN_DOCUMENT_ID while image, editing presence and version use
  // DOC_ID; the column names differ but all reference the same nextgen_document key.
  public static final ForeignKey<NextgenDocumentCellRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_CELL__NEXTGEN_CELLS_DOCUMENT_ID_FKEY = Internal.createForeignKey(NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL, DSL.name("nextgen_cells_document_id_fkey"), new TableField[] { NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Ties each editing presence row to an existing document through its DOC_ID column.
  public static final ForeignKey<NextgenDocumentEditingPresenceRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_EDITING_PRESENCE__NEXTGEN_DOCUMENT_EDITING_PRESENCE_DOC_FKEY = Internal.createForeignKey(NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE, DSL.name("nextgen_document_editing_presence_doc_fkey"), new TableField[] { NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Ties each stored image to an existing document through DOC_ID.
  public static final ForeignKey<NextgenDocumentImageRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_IMAGE__NEXTGEN_DOCUMENT_IMAGE_DOC_ID_FKEY = Internal.createForeignKey(NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE, DSL.name("nextgen_document_image_doc_id_fkey"), new TableField[] { NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE.DOC_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Paragraph rows reference their document through NEXTGEN_DOCUMENT_ID, like cells; the SQL name
  // keeps the shorter nextgen_paragraph prefix.
  public static final ForeignKey<NextgenDocumentParagraphRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_PARAGRAPH__NEXTGEN_PARAGRAPH_DOCUMENT_ID_FKEY = Internal.createForeignKey(NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH, DSL.name("nextgen_paragraph_document_id_fkey"), new TableField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // With the next constant, this makes nextgen_document_types a link between documents and
  // document types. The SQL constraint name is just document_type_id_fkey, without the table
  // prefix that the Java constant carries.
  public static final ForeignKey<NextgenDocumentTypesRecord, DocumentTypeRecord> NEXTGEN_DOCUMENT_TYPES__DOCUMENT_TYPE_ID_FKEY = Internal.createForeignKey(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES, DSL.name("document_type_id_fkey"), new TableField[] { NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID }, Keys.DOCUMENT_TYPE_PKEY, new TableField[] { DocumentType.DOCUMENT_TYPE.ID }, true);
  // Document side of the nextgen_document_types link; its SQL name, nextgen_document_id_fkey, also
  // lacks the table prefix.
  public static final ForeignKey<NextgenDocumentTypesRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_TYPES__NEXTGEN_DOCUMENT_ID_FKEY = Internal.createForeignKey(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES, DSL.name("nextgen_document_id_fkey"), new TableField[] { NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Each version row must belong to an existing document through DOC_ID.
  public static final ForeignKey<NextgenDocumentVersionRecord, NextgenDocumentRecord> NEXTGEN_DOCUMENT_VERSION__FK_NEXTGEN_DOCUMENT_VERSION_DOC_ID = Internal.createForeignKey(NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION, DSL.name("fk_nextgen_document_version_doc_id"), new TableField[] { NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION.DOC_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
  // Notification has two foreign keys to workspace_users, the actor here and the recipient next.
  // Because both link the same pair of tables, a jOOQ onKey() join between notification and
  // workspace_users is ambiguous and must name one of these constants or its fields.
  public static final ForeignKey<NotificationRecord, WorkspaceUsersRecord> NOTIFICATION__NOTIFICATION_ACTOR_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_actor_fkey"), new TableField[] { Notification.NOTIFICATION.ACTOR_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
  // Recipient side of the pair above. Actor and recipient may hold the same or different user ids;
  // both must exist in workspace_users.
  public static final ForeignKey<NotificationRecord, WorkspaceUsersRecord> NOTIFICATION__NOTIFICATION_RECIPIENT_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_recipient_fkey"), new TableField[] { Notification.NOTIFICATION.RECIPIENT_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
  // Scopes each notification to a workspace, alongside the two user references above.
  public static final ForeignKey<NotificationRecord, WorkspacesRecord> NOTIFICATION__NOTIFICATION_WORKSPACE_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_workspace_fkey"), new TableField[] { Notification.NOTIFICATION.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
  // The user who last changed a notification settings row must exist in workspace_users.
  public static final ForeignKey<NotificationSettingsRecord, WorkspaceUsersRecord> NOTIFICATION_SETTINGS__NOTIFICATION_SETTINGS_UPDATED_BY_FKEY = Internal.createForeignKey(NotificationSettings.NOTIFICATION_SETTINGS, DSL.name("notification_settings_updated_by_fkey"), new TableField[] { NotificationSettings.NOTIFICATION_SETTINGS.UPDATED_BY }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
  // Scopes notification settings to a workspace through WORKSPACE_ID.
  public static final ForeignKey<NotificationSettingsRecord, WorkspacesRecord> NOTIFICATION_SETTINGS__NOTIFICATION_SETTINGS_WORKSPACE_FKEY = Internal.createForeignKey(NotificationSettings.NOTIFICATION_SETTINGS, DSL.name("notification_settings_workspace_fkey"), new TableField[] { NotificationSettings.NOTIFICATION_SETTINGS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
  // Authorizations reference a registered client through REGISTERED_CLIENT_ID, checked against
  // OAUTH2_REGISTERED_CLIENT_PKEY.
  public static final ForeignKey<Oauth2AuthorizationRecord, Oauth2RegisteredClientRecord> OAUTH2_AUTHORIZATION__FK_OAUTH2_AUTHORIZATION_CLIENT = Internal.createForeignKey(Oauth2Authorization.OAUTH2_AUTHORIZATION, DSL.name("fk_oauth2_authorization_client"), new TableField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.REGISTERED_CLIENT_ID }, Keys.OAUTH2_REGISTERED_CLIENT_PKEY, new TableField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.ID }, true);
  // Consents reference the same registered client key as authorizations, so both tables depend on
  // a client row existing first.
  public static final ForeignKey<Oauth2AuthorizationConsentRecord, Oauth2RegisteredClientRecord> OAUTH2_AUTHORIZATION_CONSENT__FK_OAUTH2_AUTHORIZATION_CONSENT_CLIENT = Internal.createForeignKey(Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT, DSL.name("fk_oauth2_authorization_consent_client"), new TableField[] { Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT.REGISTERED_CLIENT_ID }, Keys.OAUTH2_REGISTERED_CLIENT_PKEY, new TableField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.ID }, true);
  // An opportunity's archive status must match a row in opportunity_archive_statuses. Since those
  // statuses carry their own workspace reference, an opportunity reaches a workspace both directly
  // and through its status.
  public static final ForeignKey<OpportunityRecord, OpportunityArchiveStatusesRecord> OPPORTUNITY__OPPORTUNITY_ARCHIVE_STATUS_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_archive_status_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.ARCHIVE_STATUS_ID }, Keys.OPPORTUNITY_ARCHIVE_STATUSES_PKEY, new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.ID }, true);
  // Links an opportunity to the style guide it uses, through STYLE_GUIDE_ID.
  public static final ForeignKey<OpportunityRecord, StyleGuideRecord> OPPORTUNITY__OPPORTUNITY_STYLE_GUIDE_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_style_guide_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
  // Direct workspace reference of an opportunity, checked against workspace_id_pk.
  public static final ForeignKey<OpportunityRecord, WorkspacesRecord> OPPORTUNITY__OPPORTUNITY_WORKSPACE_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_workspace_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
  // With the next constant, this makes opportunity_amendment a link between opportunities and
  // amendment reports; this side requires the report id to exist in amendment_report.
  public static final ForeignKey<OpportunityAmendmentRecord, AmendmentReportRecord> OPPORTUNITY_AMENDMENT__OPPORTUNITY_AMENDMENT_AMENDMENT_REPORT_ID_FKEY = Internal.createForeignKey(OpportunityAmendment.OPPORTUNITY_AMENDMENT, DSL.name("opportunity_amendment_amendment_report_id_fkey"), new TableField[] { OpportunityAmendment.OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID }, Keys.AMENDMENT_REPORT_PKEY, new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
  // The opportunity side reads NEXTGEN_ENTITY_PKEY, which is the opportunity table's primary key
  // under its other name, and compares against Opportunity.OPPORTUNITY.ID.
  public static final ForeignKey<OpportunityAmendmentRecord, OpportunityRecord> OPPORTUNITY_AMENDMENT__OPPORTUNITY_AMENDMENT_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityAmendment.OPPORTUNITY_AMENDMENT, DSL.name("opportunity_amendment_opportunity_id_fkey"), new TableField[] { OpportunityAmendment.OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
  // Archive statuses are defined per workspace, so each status row's WORKSPACE_ID must match
  // workspaces.id.
  public static final ForeignKey<OpportunityArchiveStatusesRecord, WorkspacesRecord> OPPORTUNITY_ARCHIVE_STATUSES__OPPORTUNITY_ARCHIVE_STATUSES_WORKSPACE_FKEY = Internal.createForeignKey(OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES, DSL.name("opportunity_archive_statuses_workspace_fkey"), new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
}
