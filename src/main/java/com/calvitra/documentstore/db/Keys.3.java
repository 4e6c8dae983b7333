/*
 * Declares the primary, unique and foreign key constraints of the document store's tables as
 * static jOOQ UniqueKey and ForeignKey constants. Each constant is bound to a table singleton, its
 * key columns and the constraint name as stored in the database. Every foreign key points at a
 * unique key through Keys, so those unique keys must be initialised first. Static fields
 * initialise in textual order, and a qualified Keys.X read before X is assigned yields null.
 * Reports fan out to cells, columns, groups, paragraphs and values. Workspaces lead to templates,
 * then groups, columns and values. The SSE tables hang off runs, connections and messages.
 */
package com.calvitra.documentstore.db;

import com.calvitra.documentstore.db.tables.ShreddingReport;
import com.calvitra.documentstore.db.tables.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.ShreddingReportCellValue;
import com.calvitra.documentstore.db.tables.ShreddingReportColumn;
import com.calvitra.documentstore.db.tables.ShreddingReportColumnValue;
import com.calvitra.documentstore.db.tables.ShreddingReportGroup;
import com.calvitra.documentstore.db.tables.ShreddingReportParagraph;
import com.calvitra.documentstore.db.tables.ShreddingReportTemplate;
import com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues;
import com.calvitra.documentstore.db.tables.ShreddingTemplateColumns;
import com.calvitra.documentstore.db.tables.ShreddingTemplateGroups;
import com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue;
import com.calvitra.documentstore.db.tables.ShreddingTemplates;
import com.calvitra.documentstore.db.tables.SseConnections;
import com.calvitra.documentstore.db.tables.SseEvent;
import com.calvitra.documentstore.db.tables.SseMessageAcknowledgments;
import com.calvitra.documentstore.db.tables.SseMessages;
import com.calvitra.documentstore.db.tables.SseRun;
import com.calvitra.documentstore.db.tables.SseRunAudience;
import com.calvitra.documentstore.db.tables.SseSubscription;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.ShreddingReportCellRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportCellValueRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnValueRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportGroupRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportParagraphRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportTemplateRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnValuesRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnsRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateGroupsRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateMigrationIssueRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplatesRecord;
import com.calvitra.documentstore.db.tables.records.SseConnectionsRecord;
import com.calvitra.documentstore.db.tables.records.SseEventRecord;
import com.calvitra.documentstore.db.tables.records.SseMessageAcknowledgmentsRecord;
import com.calvitra.documentstore.db.tables.records.SseMessagesRecord;
import com.calvitra.documentstore.db.tables.records.SseRunAudienceRecord;
import com.calvitra.documentstore.db.tables.records.SseRunRecord;
import com.calvitra.documentstore.db.tables.records.SseSubscriptionRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;

import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<ShreddingReportRecord> SHREDDING_REPORT_PKEY = Internal.createUniqueKey(ShreddingReport.SHREDDING_REPORT, DSL.name("shredding_report_pkey"), new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Cell rows are keyed by ID alone. The cell-value foreign key on CELL_ID resolves against this
    // constant, so it has to stay declared above that foreign key.
    public static final UniqueKey<ShreddingReportCellRecord> SHREDDING_REPORT_CELL_PKEY = Internal.createUniqueKey(ShreddingReportCell.SHREDDING_REPORT_CELL, DSL.name("shredding_report_cell_pkey"), new TableField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.ID }, true);
    // Template groups and template columns both reference this key on ID. The templates table in
    // turn points at workspaces through WORKSPACE_ID and the workspace key below.
    public static final UniqueKey<ShreddingTemplatesRecord> SHREDDING_TEMPLATES_PKEY = Internal.createUniqueKey(ShreddingTemplates.SHREDDING_TEMPLATES, DSL.name("shredding_templates_pkey"), new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    // This is the one key of sse_connections declared here, on CONNECTION_ID. Both message and
    // acknowledgment foreign keys on connections target this column, so joins match on
    // CONNECTION_ID, not on any other identifier.
    public static final UniqueKey<SseConnectionsRecord> SSE_CONNECTIONS_CONNECTION_ID_KEY = Internal.createUniqueKey(SseConnections.SSE_CONNECTIONS, DSL.name("sse_connections_connection_id_key"), new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    // Same arrangement for messages: MESSAGE_ID is the single-column key that acknowledgments
    // reference.
    public static final UniqueKey<SseMessagesRecord> SSE_MESSAGES_MESSAGE_ID_KEY = Internal.createUniqueKey(SseMessages.SSE_MESSAGES, DSL.name("sse_messages_message_id_key"), new TableField[] { SseMessages.SSE_MESSAGES.MESSAGE_ID }, true);
    // Runs are keyed by RUN_ID rather than an ID column. Event, audience and subscription rows all
    // join to a run through this one column.
    public static final UniqueKey<SseRunRecord> SSE_RUN_PKEY = Internal.createUniqueKey(SseRun.SSE_RUN, DSL.name("sse_run_pkey"), new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // The stored name workspace_id_pk does not follow the table_pkey pattern of the other keys.
    // The string passed to DSL.name, not the Java constant name, is what jOOQ reports as the
    // constraint name.
    public static final UniqueKey<WorkspacesRecord> WORKSPACE_ID_PK = Internal.createUniqueKey(Workspaces.WORKSPACES, DSL.name("workspace_id_pk"), new TableField[] { Workspaces.WORKSPACES.ID }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<ShreddingReportCellRecord, ShreddingReportRecord> SHREDDING_REPORT_CELL__NEXTGEN_CELLS_DOCUMENT_ID_FKEY = Internal.createForeignKey(ShreddingReportCell.SHREDDING_REPORT_CELL, DSL.name("nextgen_cells_document_id_fkey"), new TableField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Constant names join the referencing table and the stored constraint name with a double
    // underscore. A cell value belongs to one cell through CELL_ID. With the column and paragraph
    // keys that follow, each value is tied to a cell, a column and a paragraph at once. jOOQ can
    // use such keys for parent and child record navigation and for onKey joins.
    public static final ForeignKey<ShreddingReportCellValueRecord, ShreddingReportCellRecord> SHREDDING_REPORT_CELL_VALUE__SHREDDING_REPORT_CELL_VALUE_CELL_FKEY = Internal.createForeignKey(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, DSL.name("shredding_report_cell_value_cell_fkey"), new TableField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID }, Keys.SHREDDING_REPORT_CELL_PKEY, new TableField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.ID }, true);
    // A cell value's COLUMN_ID points at a report column's ID. The referenced key is
    // Keys.SHREDDING_REPORT_COLUMN_PKEY, so that key must already be initialised when this line
    // runs. Otherwise the foreign key is built around a null reference.
    public static final ForeignKey<ShreddingReportCellValueRecord, ShreddingReportColumnRecord> SHREDDING_REPORT_CELL_VALUE__SHREDDING_REPORT_CELL_VALUE_COLUMN_FKEY = Internal.createForeignKey(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, DSL.name("shredding_report_cell_value_column_fkey"), new TableField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID }, Keys.SHREDDING_REPORT_COLUMN_PKEY, new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID }, true);
    // The two field arrays are positional: the single PARAGRAPH_ID entry pairs with the single ID
    // entry of the paragraph key. A composite key would need both arrays listed in the same column
    // order.
    public static final ForeignKey<ShreddingReportCellValueRecord, ShreddingReportParagraphRecord> SHREDDING_REPORT_CELL_VALUE__SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_FKEY = Internal.createForeignKey(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, DSL.name("shredding_report_cell_value_paragraph_fkey"), new TableField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID }, Keys.SHREDDING_REPORT_PARAGRAPH_PKEY, new TableField[] { ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID }, true);
    // This key points back into its own table. DUPLICATED_FROM_ID names another report column row,
    // so a column can record the column it was copied from. That is why both type parameters are
    // ShreddingReportColumnRecord.
    public static final ForeignKey<ShreddingReportColumnRecord, ShreddingReportColumnRecord> SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_FKEY = Internal.createForeignKey(ShreddingReportColumn.SHREDDING_REPORT_COLUMN, DSL.name("shredding_report_column_duplicated_from_fkey"), new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.DUPLICATED_FROM_ID }, Keys.SHREDDING_REPORT_COLUMN_PKEY, new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID }, true);
    // A report column can sit in a report group through GROUP_ID, and it also belongs to a report
    // directly through the next key. No constraint declared here requires the group's report to be
    // the column's report.
    public static final ForeignKey<ShreddingReportColumnRecord, ShreddingReportGroupRecord> SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_GROUP_FKEY = Internal.createForeignKey(ShreddingReportColumn.SHREDDING_REPORT_COLUMN, DSL.name("shredding_report_column_group_fkey"), new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.GROUP_ID }, Keys.SHREDDING_REPORT_GROUP_PKEY, new TableField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.ID }, true);
    // Column ownership by report: the column's SHREDDING_REPORT_ID references the report ID
    // through SHREDDING_REPORT_PKEY.
    public static final ForeignKey<ShreddingReportColumnRecord, ShreddingReportRecord> SHREDDING_REPORT_COLUMN__SHREDDING_REPORT_COLUMN_REPORT_FKEY = Internal.createForeignKey(ShreddingReportColumn.SHREDDING_REPORT_COLUMN, DSL.name("shredding_report_column_report_fkey"), new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Column values hang off report columns by COLUMN_ID. They are separate from cell values,
    // which carry their own COLUMN_ID.
    public static final ForeignKey<ShreddingReportColumnValueRecord, ShreddingReportColumnRecord> SHREDDING_REPORT_COLUMN_VALUE__SHREDDING_REPORT_COLUMN_VALUE_COLUMN_FKEY = Internal.createForeignKey(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, DSL.name("shredding_report_column_value_column_fkey"), new TableField[] { ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID }, Keys.SHREDDING_REPORT_COLUMN_PKEY, new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID }, true);
    // A second self-reference, mirroring the column one: a group's DUPLICATED_FROM_ID names
    // another group row in the same table.
    public static final ForeignKey<ShreddingReportGroupRecord, ShreddingReportGroupRecord> SHREDDING_REPORT_GROUP__SHREDDING_REPORT_GROUP_DUPLICATED_FROM_FKEY = Internal.createForeignKey(ShreddingReportGroup.SHREDDING_REPORT_GROUP, DSL.name("shredding_report_group_duplicated_from_fkey"), new TableField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.DUPLICATED_FROM_ID }, Keys.SHREDDING_REPORT_GROUP_PKEY, new TableField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.ID }, true);
    // Groups belong to a report through SHREDDING_REPORT_ID, against the same report key used by
    // cells, columns and paragraphs.
    public static final ForeignKey<ShreddingReportGroupRecord, ShreddingReportRecord> SHREDDING_REPORT_GROUP__SHREDDING_REPORT_GROUP_REPORT_FKEY = Internal.createForeignKey(ShreddingReportGroup.SHREDDING_REPORT_GROUP, DSL.name("shredding_report_group_report_fkey"), new TableField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // The stored name shredding_report_shredding_report_id_fkey does not mention paragraphs, so
    // the constant name does not either. Match database constraint errors by the string, not by
    // the table.
    public static final ForeignKey<ShreddingReportParagraphRecord, ShreddingReportRecord> SHREDDING_REPORT_PARAGRAPH__SHREDDING_REPORT_SHREDDING_REPORT_ID_FKEY = Internal.createForeignKey(ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, DSL.name("shredding_report_shredding_report_id_fkey"), new TableField[] { ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Report templates link back to shredding_report through SHREDDING_REPORT_ID. They do not
    // reference the shredding_templates table keyed above.
    public static final ForeignKey<ShreddingReportTemplateRecord, ShreddingReportRecord> SHREDDING_REPORT_TEMPLATE__SHREDDING_REPORT_TEMPLATE_REPORT_FKEY = Internal.createForeignKey(ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE, DSL.name("shredding_report_template_report_fkey"), new TableField[] { ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // The template side mirrors the report side: template column values reference template columns
    // by COLUMN_ID through SHREDDING_TEMPLATE_COLUMNS_PKEY.
    public static final ForeignKey<ShreddingTemplateColumnValuesRecord, ShreddingTemplateColumnsRecord> SHREDDING_TEMPLATE_COLUMN_VALUES__SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_FKEY = Internal.createForeignKey(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, DSL.name("shredding_template_column_values_column_fkey"), new TableField[] { ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID }, Keys.SHREDDING_TEMPLATE_COLUMNS_PKEY, new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID }, true);
    // Template columns reference template groups through GROUP_ID, the same nesting used for
    // report columns and report groups.
    public static final ForeignKey<ShreddingTemplateColumnsRecord, ShreddingTemplateGroupsRecord> SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_GROUP_FKEY = Internal.createForeignKey(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, DSL.name("shredding_template_columns_group_fkey"), new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.GROUP_ID }, Keys.SHREDDING_TEMPLATE_GROUPS_PKEY, new TableField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID }, true);
    // Template columns also reference their template directly through TEMPLATE_ID. A column can
    // therefore be reached from a template without going through a group.
    public static final ForeignKey<ShreddingTemplateColumnsRecord, ShreddingTemplatesRecord> SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_FKEY = Internal.createForeignKey(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, DSL.name("shredding_template_columns_template_fkey"), new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID }, Keys.SHREDDING_TEMPLATES_PKEY, new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    // Template groups reference their template through TEMPLATE_ID, against
    // SHREDDING_TEMPLATES_PKEY declared above.
    public static final ForeignKey<ShreddingTemplateGroupsRecord, ShreddingTemplatesRecord> SHREDDING_TEMPLATE_GROUPS__SHREDDING_TEMPLATE_GROUPS_TEMPLATE_FKEY = Internal.createForeignKey(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, DSL.name("shredding_template_groups_template_fkey"), new TableField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID }, Keys.SHREDDING_TEMPLATES_PKEY, new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    // Migration issue rows reference a report, not a template: SHREDDING_REPORT_ID points at the
    // report ID.
    public static final ForeignKey<ShreddingTemplateMigrationIssueRecord, ShreddingReportRecord> SHREDDING_TEMPLATE_MIGRATION_ISSUE__SHREDDING_TEMPLATE_MIGRATION_ISSUE_REPORT_FKEY = Internal.createForeignKey(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE, DSL.name("shredding_template_migration_issue_report_fkey"), new TableField[] { ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // This is the top of the template chain: workspace, template, group, column, column value.
    // Each template row references a workspace through WORKSPACE_ID and WORKSPACE_ID_PK.
    public static final ForeignKey<ShreddingTemplatesRecord, WorkspacesRecord> SHREDDING_TEMPLATES__SHREDDING_TEMPLATES_WORKSPACE_FKEY = Internal.createForeignKey(ShreddingTemplates.SHREDDING_TEMPLATES, DSL.name("shredding_templates_workspace_fkey"), new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Events reference runs by RUN_ID through SSE_RUN_PKEY.
    public static final ForeignKey<SseEventRecord, SseRunRecord> SSE_EVENT__SSE_EVENT_RUN_ID_FKEY = Internal.createForeignKey(SseEvent.SSE_EVENT, DSL.name("sse_event_run_id_fkey"), new TableField[] { SseEvent.SSE_EVENT.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // Acknowledgments reference a connection by CONNECTION_ID, matched against the unique key on
    // that column.
    public static final ForeignKey<SseMessageAcknowledgmentsRecord, SseConnectionsRecord> SSE_MESSAGE_ACKNOWLEDGMENTS__SSE_MESSAGE_ACKNOWLEDGMENTS_CONNECTION_ID_FKEY = Internal.createForeignKey(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, DSL.name("sse_message_acknowledgments_connection_id_fkey"), new TableField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID }, Keys.SSE_CONNECTIONS_CONNECTION_ID_KEY, new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    // Each acknowledgment also references a message by MESSAGE_ID. One acknowledgment row
    // therefore links one connection and one message.
    public static final ForeignKey<SseMessageAcknowledgmentsRecord, SseMessagesRecord> SSE_MESSAGE_ACKNOWLEDGMENTS__SSE_MESSAGE_ACKNOWLEDGMENTS_MESSAGE_ID_FKEY = Internal.createForeignKey(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, DSL.name("sse_message_acknowledgments_message_id_fkey"), new TableField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID }, Keys.SSE_MESSAGES_MESSAGE_ID_KEY, new TableField[] { SseMessages.SSE_MESSAGES.MESSAGE_ID }, true);
    // Messages reference their connection by CONNECTION_ID. An acknowledgment thus reaches a
    // connection both directly and through its message.
    public static final ForeignKey<SseMessagesRecord, SseConnectionsRecord> SSE_MESSAGES__SSE_MESSAGES_CONNECTION_ID_FKEY = Internal.createForeignKey(SseMessages.SSE_MESSAGES, DSL.name("sse_messages_connection_id_fkey"), new TableField[] { SseMessages.SSE_MESSAGES.CONNECTION_ID }, Keys.SSE_CONNECTIONS_CONNECTION_ID_KEY, new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    // Audience rows reference a run by RUN_ID through SSE_RUN_PKEY.
    public static final ForeignKey<SseRunAudienceRecord, SseRunRecord> SSE_RUN_AUDIENCE__SSE_RUN_AUDIENCE_RUN_ID_FKEY = Internal.createForeignKey(SseRunAudience.SSE_RUN_AUDIENCE, DSL.name("sse_run_audience_run_id_fkey"), new TableField[] { SseRunAudience.SSE_RUN_AUDIENCE.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // Subscriptions are the third table keyed to SSE_RUN_PKEY by RUN_ID. As in every constant
    // here, the trailing true is jOOQ's enforced flag, declaring the constraint as enforced by the
    // database.
    public static final ForeignKey<SseSubscriptionRecord, SseRunRecord> SSE_SUBSCRIPTION__SSE_SUBSCRIPTION_RUN_ID_FKEY = Internal.createForeignKey(SseSubscription.SSE_SUBSCRIPTION, DSL.name("sse_subscription_run_id_fkey"), new TableField[] { SseSubscription.SSE_SUBSCRIPTION.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
}
