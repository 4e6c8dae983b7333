/*
 * Declares the database keys of the proposal schema as shared static constants, so jOOQ queries
 * and records can refer to constraints as objects rather than by name. Each unique key ties a
 * table object to its ID column. Each foreign key names a child column, the unique key it points
 * at and that key's column, which lets jOOQ build join conditions and move between parent and
 * child records. Static fields are built once, in the order they are written, and each foreign key
 * reads its target unique key at that moment. So a unique key must be declared above every foreign
 * key that uses it.
 */
package com.calvitra.documentstore.db;

import com.calvitra.documentstore.db.tables.AcronymReport;
import com.calvitra.documentstore.db.tables.AmendmentReport;
import com.calvitra.documentstore.db.tables.Customer;
import com.calvitra.documentstore.db.tables.Dictionary;
import com.calvitra.documentstore.db.tables.KanbanColumns;
import com.calvitra.documentstore.db.tables.NextgenDocument;
import com.calvitra.documentstore.db.tables.Proposal;
import com.calvitra.documentstore.db.tables.ProposalAcronym;
import com.calvitra.documentstore.db.tables.ProposalAmendment;
import com.calvitra.documentstore.db.tables.ProposalArchiveStatuses;
import com.calvitra.documentstore.db.tables.ProposalDetailsEbuy;
import com.calvitra.documentstore.db.tables.ProposalDetailsManual;
import com.calvitra.documentstore.db.tables.ProposalDetailsOcds;
import com.calvitra.documentstore.db.tables.ProposalDetailsSamGov;
import com.calvitra.documentstore.db.tables.ProposalDocs;
import com.calvitra.documentstore.db.tables.ProposalKanbanPosition;
import com.calvitra.documentstore.db.tables.ProposalOutline;
import com.calvitra.documentstore.db.tables.ProposalOutlineClarification;
import com.calvitra.documentstore.db.tables.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.ProposalOutlineDocumentTheme;
import com.calvitra.documentstore.db.tables.ProposalOutlineExtractionCache;
import com.calvitra.documentstore.db.tables.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.AcronymReportRecord;
import com.calvitra.documentstore.db.tables.records.AmendmentReportRecord;
import com.calvitra.documentstore.db.tables.records.CustomerRecord;
import com.calvitra.documentstore.db.tables.records.DictionaryRecord;
import com.calvitra.documentstore.db.tables.records.KanbanColumnsRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentRecord;
import com.calvitra.documentstore.db.tables.records.ProposalAcronymRecord;
import com.calvitra.documentstore.db.tables.records.ProposalAmendmentRecord;
import com.calvitra.documentstore.db.tables.records.ProposalArchiveStatusesRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsEbuyRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsManualRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsOcdsRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDocsRecord;
import com.calvitra.documentstore.db.tables.records.ProposalKanbanPositionRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineClarificationRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineDocumentRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineDocumentThemeRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineExtractionCacheRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineRecord;
import com.calvitra.documentstore.db.tables.records.ProposalRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;

import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * Key constants for the proposal-related tables: primary keys and foreign keys
 * linking them to each other.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {


    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<AcronymReportRecord> ACRONYM_REPORT_PKEY = Internal.createUniqueKey(AcronymReport.ACRONYM_REPORT, DSL.name("acronym_report_pkey"), new TableField[] { AcronymReport.ACRONYM_REPORT.ID }, true);
    // Each unique key passes four things: the table object, the constraint name as spelled in the
    // database, the key columns as an array, and true to mark it enforced. A one-element array
    // means a single-column key on ID. Adding a column would make the key composite, and every
    // foreign key pointing at it would then need a column array of the same length and order.
    public static final UniqueKey<AmendmentReportRecord> AMENDMENT_REPORT_PKEY = Internal.createUniqueKey(AmendmentReport.AMENDMENT_REPORT, DSL.name("amendment_report_pkey"), new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
    // This is the target of the customer link on manual proposal details. A details row with
    // customer ID 17 matches only the customer row whose ID is 17.
    public static final UniqueKey<CustomerRecord> CUSTOMER_PKEY = Internal.createUniqueKey(Customer.CUSTOMER, DSL.name("customer_pkey"), new TableField[] { Customer.CUSTOMER.ID }, true);
    // In this class, only the outline's dictionary link refers to this key.
    public static final UniqueKey<DictionaryRecord> DICTIONARY_PKEY = Internal.createUniqueKey(Dictionary.DICTIONARY, DSL.name("dictionary_pkey"), new TableField[] { Dictionary.DICTIONARY.ID }, true);
    // Kanban positions point at this key through their column ID.
    public static final UniqueKey<KanbanColumnsRecord> KANBAN_COLUMNS_PKEY = Internal.createUniqueKey(KanbanColumns.KANBAN_COLUMNS, DSL.name("kanban_columns_pkey"), new TableField[] { KanbanColumns.KANBAN_COLUMNS.ID }, true);
    // This is the most shared target in the class. Proposal docs, outline documents, outline
    // document themes, the extraction cache and outline items all point at this key through their
    // nextgen document ID column.
    public static final UniqueKey<NextgenDocumentRecord> NEXTGEN_DOCUMENT_PKEY = Internal.createUniqueKey(NextgenDocument.NEXTGEN_DOCUMENT, DSL.name("nextgen_document_pkey"), new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // Eight child tables refer to this key through their proposal ID: acronyms, amendments, the
    // four details tables, docs and kanban positions.
    public static final UniqueKey<ProposalRecord> PROPOSAL_PKEY = Internal.createUniqueKey(Proposal.PROPOSAL, DSL.name("proposal_pkey"), new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Clarifications, outline documents and outline document themes point here through their
    // proposal outline ID.
    public static final UniqueKey<ProposalOutlineRecord> PROPOSAL_OUTLINE_PKEY = Internal.createUniqueKey(ProposalOutline.PROPOSAL_OUTLINE, DSL.name("proposal_outline_pkey"), new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // The constant follows the database constraint name, workspace_id_pk, so it does not match the
    // _pkey pattern of the others. The archive statuses foreign key refers to it by this name.
    public static final UniqueKey<WorkspacesRecord> WORKSPACE_ID_PK = Internal.createUniqueKey(Workspaces.WORKSPACES, DSL.name("workspace_id_pk"), new TableField[] { Workspaces.WORKSPACES.ID }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<ProposalAcronymRecord, AcronymReportRecord> PROPOSAL_ACRONYM__PROPOSAL_ACRONYM_AMENDMENT_REPORT_ID_FKEY = Internal.createForeignKey(ProposalAcronym.PROPOSAL_ACRONYM, DSL.name("proposal_acronym_amendment_report_id_fkey"), new TableField[] { ProposalAcronym.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID }, Keys.ACRONYM_REPORT_PKEY, new TableField[] { AcronymReport.ACRONYM_REPORT.ID }, true);
    // The foreign key arguments are: child table, constraint name, child columns, the referenced
    // unique key constant, and the referenced columns, then the enforced flag. The two column
    // arrays pair up by position, so they must have equal length and compatible types. The
    // constant name is the child table name and the constraint name joined by a double underscore.
    // jOOQ can use such a constant in a join's onKey call, or from a record to fetch the parent
    // row.
    public static final ForeignKey<ProposalAcronymRecord, ProposalRecord> PROPOSAL_ACRONYM__PROPOSAL_ACRONYM_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalAcronym.PROPOSAL_ACRONYM, DSL.name("proposal_acronym_proposal_id_fkey"), new TableField[] { ProposalAcronym.PROPOSAL_ACRONYM.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Along with the acronym links, this gives each amendment row two parents. For example, a row
    // with amendment report ID 5 and proposal ID 9 matches amendment report 5 and proposal 9.
    public static final ForeignKey<ProposalAmendmentRecord, AmendmentReportRecord> PROPOSAL_AMENDMENT__PROPOSAL_AMENDMENT_AMENDMENT_REPORT_ID_FKEY = Internal.createForeignKey(ProposalAmendment.PROPOSAL_AMENDMENT, DSL.name("proposal_amendment_amendment_report_id_fkey"), new TableField[] { ProposalAmendment.PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID }, Keys.AMENDMENT_REPORT_PKEY, new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
    // The proposal side of the amendment link. It uses the same PROPOSAL_PKEY target as the
    // acronym link.
    public static final ForeignKey<ProposalAmendmentRecord, ProposalRecord> PROPOSAL_AMENDMENT__PROPOSAL_AMENDMENT_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalAmendment.PROPOSAL_AMENDMENT, DSL.name("proposal_amendment_proposal_id_fkey"), new TableField[] { ProposalAmendment.PROPOSAL_AMENDMENT.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Archive statuses hang off a workspace, not a proposal. So this key targets WORKSPACE_ID_PK
    // through the WORKSPACE_ID column.
    public static final ForeignKey<ProposalArchiveStatusesRecord, WorkspacesRecord> PROPOSAL_ARCHIVE_STATUSES__PROPOSAL_ARCHIVE_STATUSES_WORKSPACE_FKEY = Internal.createForeignKey(ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES, DSL.name("proposal_archive_statuses_workspace_fkey"), new TableField[] { ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // This is the first of four details tables: ebuy, manual, ocds and sam gov. Each carries a
    // proposal ID pointing at the proposal ID column. Of the four, only the manual one has a
    // second link, to a customer.
    public static final ForeignKey<ProposalDetailsEbuyRecord, ProposalRecord> PROPOSAL_DETAILS_EBUY__PROPOSAL_DETAILS_EBUY_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY, DSL.name("proposal_details_ebuy_proposal_id_fkey"), new TableField[] { ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Manual details join to customers through CUSTOMER_ID. With the next key, a manual details
    // row relates to a proposal and a customer at the same time.
    public static final ForeignKey<ProposalDetailsManualRecord, CustomerRecord> PROPOSAL_DETAILS_MANUAL__PROPOSAL_DETAILS_MANUAL_CUSTOMER_FKEY = Internal.createForeignKey(ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL, DSL.name("proposal_details_manual_customer_fkey"), new TableField[] { ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID }, Keys.CUSTOMER_PKEY, new TableField[] { Customer.CUSTOMER.ID }, true);
    // The proposal side of the manual details link.
    public static final ForeignKey<ProposalDetailsManualRecord, ProposalRecord> PROPOSAL_DETAILS_MANUAL__PROPOSAL_DETAILS_MANUAL_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL, DSL.name("proposal_details_manual_proposal_id_fkey"), new TableField[] { ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // The same single proposal link as the ebuy details, applied to the ocds details table.
    public static final ForeignKey<ProposalDetailsOcdsRecord, ProposalRecord> PROPOSAL_DETAILS_OCDS__PROPOSAL_DETAILS_OCDS_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS, DSL.name("proposal_details_ocds_proposal_id_fkey"), new TableField[] { ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // The constraint name ends in _fk rather than _fkey, and the constant name carries that
    // spelling unchanged.
    public static final ForeignKey<ProposalDetailsSamGovRecord, ProposalRecord> PROPOSAL_DETAILS_SAM_GOV__PROPOSAL_DETAILS_SAM_GOV_FK = Internal.createForeignKey(ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV, DSL.name("proposal_details_sam_gov_fk"), new TableField[] { ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Proposal docs tie a proposal to a nextgen document. This key covers the document side
    // through NEXTGEN_DOCUMENT_ID.
    public static final ForeignKey<ProposalDocsRecord, NextgenDocumentRecord> PROPOSAL_DOCS__PROPOSAL_DOCS_NEXTGEN_DOCUMENT_ID_FKEY = Internal.createForeignKey(ProposalDocs.PROPOSAL_DOCS, DSL.name("proposal_docs_nextgen_document_id_fkey"), new TableField[] { ProposalDocs.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // The proposal side of proposal docs. For example, a docs row with proposal ID 42 joins to
    // proposal 42 through this key.
    public static final ForeignKey<ProposalDocsRecord, ProposalRecord> PROPOSAL_DOCS__PROPOSAL_DOCS_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalDocs.PROPOSAL_DOCS, DSL.name("proposal_docs_proposal_id_fkey"), new TableField[] { ProposalDocs.PROPOSAL_DOCS.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // A kanban position places a proposal in a column. This key covers the column side through
    // COLUMN_ID, targeting KANBAN_COLUMNS_PKEY.
    public static final ForeignKey<ProposalKanbanPositionRecord, KanbanColumnsRecord> PROPOSAL_KANBAN_POSITION__PROPOSAL_KANBAN_POSITION_COLUMN_ID_FKEY = Internal.createForeignKey(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION, DSL.name("proposal_kanban_position_column_id_fkey"), new TableField[] { ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID }, Keys.KANBAN_COLUMNS_PKEY, new TableField[] { KanbanColumns.KANBAN_COLUMNS.ID }, true);
    // The proposal side of a kanban position. For example, a row with proposal ID 42 and column ID
    // 3 links proposal 42 to kanban column 3.
    public static final ForeignKey<ProposalKanbanPositionRecord, ProposalRecord> PROPOSAL_KANBAN_POSITION__PROPOSAL_KANBAN_POSITION_PROPOSAL_ID_FKEY = Internal.createForeignKey(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION, DSL.name("proposal_kanban_position_proposal_id_fkey"), new TableField[] { ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    // Outlines point at a dictionary through DICTIONARY_ID. The outline is the child here even
    // though other tables below are children of the outline.
    public static final ForeignKey<ProposalOutlineRecord, DictionaryRecord> PROPOSAL_OUTLINE__PROPOSAL_OUTLINE_DICTIONARY_ID_FKEY = Internal.createForeignKey(ProposalOutline.PROPOSAL_OUTLINE, DSL.name("proposal_outline_dictionary_id_fkey"), new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.DICTIONARY_ID }, Keys.DICTIONARY_PKEY, new TableField[] { Dictionary.DICTIONARY.ID }, true);
    // Clarifications belong to an outline through PROPOSAL_OUTLINE_ID, targeting
    // PROPOSAL_OUTLINE_PKEY.
    public static final ForeignKey<ProposalOutlineClarificationRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_CLARIFICATION__PROPOSAL_OUTLINE_CLARIFICATION_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION, DSL.name("proposal_outline_clarification_outline_fkey"), new TableField[] { ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // Outline documents pair an outline with a nextgen document. This key covers the document
    // side.
    public static final ForeignKey<ProposalOutlineDocumentRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_DOCUMENT__PROPOSAL_OUTLINE_DOCUMENT_DOCUMENT_FKEY = Internal.createForeignKey(ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, DSL.name("proposal_outline_document_document_fkey"), new TableField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // The outline side of the outline document pairing. It uses the same PROPOSAL_OUTLINE_ID
    // column name as clarifications.
    public static final ForeignKey<ProposalOutlineDocumentRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_DOCUMENT__PROPOSAL_OUTLINE_DOCUMENT_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, DSL.name("proposal_outline_document_outline_fkey"), new TableField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // Outline document themes have the same two-parent shape as outline documents. This key covers
    // the nextgen document side.
    public static final ForeignKey<ProposalOutlineDocumentThemeRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_DOCUMENT_THEME__PROPOSAL_OUTLINE_DOCUMENT_THEME_DOCUMENT_FKEY = Internal.createForeignKey(ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME, DSL.name("proposal_outline_document_theme_document_fkey"), new TableField[] { ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // The outline side of outline document themes, again through PROPOSAL_OUTLINE_ID.
    public static final ForeignKey<ProposalOutlineDocumentThemeRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_DOCUMENT_THEME__PROPOSAL_OUTLINE_DOCUMENT_THEME_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME, DSL.name("proposal_outline_document_theme_outline_fkey"), new TableField[] { ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // The extraction cache has only a document link in this class, with no outline link. Its
    // constant name keeps the constraint name poec_document_fkey as it stands.
    public static final ForeignKey<ProposalOutlineExtractionCacheRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_EXTRACTION_CACHE__POEC_DOCUMENT_FKEY = Internal.createForeignKey(ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE, DSL.name("poec_document_fkey"), new TableField[] { ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // Outline items point at a nextgen document through NEXTGEN_DOCUMENT_ID, the fifth table here
    // to do so.
    public static final ForeignKey<ProposalOutlineItemRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_ITEM__PROPOSAL_OUTLINE_ITEM_NEXTGEN_DOCUMENT_ID_FKEY = Internal.createForeignKey(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, DSL.name("proposal_outline_item_nextgen_document_id_fkey"), new TableField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // Both type parameters are the outline item record, because PARENT_ID refers to the ID column
    // of the same table. Items can therefore nest under other items, and following this key from
    // an item leads to its parent item.
    public static final ForeignKey<ProposalOutlineItemRecord, ProposalOutlineItemRecord> PROPOSAL_OUTLINE_ITEM__PROPOSAL_OUTLINE_ITEM_PARENT_ID_FKEY = Internal.createForeignKey(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, DSL.name("proposal_outline_item_parent_id_fkey"), new TableField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.PARENT_ID }, Keys.PROPOSAL_OUTLINE_ITEM_PKEY, new TableField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.ID }, true);
}
