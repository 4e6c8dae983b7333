/*
 * Describes the schema's indexes as jOOQ Index objects. Each object records an index name, the
 * table it belongs to, its ordered key fields (with optional descending order) and whether it is
 * unique. The public constants on Indexes copy their values from two private holder classes,
 * Indexes0 and Indexes1. Loading Indexes therefore initializes Indexes0 and then Indexes1, and
 * each of those initializes every table class it references. No SQL runs here: the objects only
 * describe indexes for code that reads jOOQ metadata, and outside code can reach them only through
 * the Indexes constants because the holders are private.
 */
package com.calvitra.documentstore.db;

import com.calvitra.documentstore.db.tables.AcronymIgnore;
import com.calvitra.documentstore.db.tables.AcronymReport;
import com.calvitra.documentstore.db.tables.ActivityLog;
import com.calvitra.documentstore.db.tables.AddinRefreshToken;
import com.calvitra.documentstore.db.tables.AddinSharepointToken;
import com.calvitra.documentstore.db.tables.AmendmentReport;
import com.calvitra.documentstore.db.tables.Cells;
import com.calvitra.documentstore.db.tables.CollectionDocuments;
import com.calvitra.documentstore.db.tables.CollectionEditor;
import com.calvitra.documentstore.db.tables.Comment;
import com.calvitra.documentstore.db.tables.CommentMention;
import com.calvitra.documentstore.db.tables.CommentTarget;
import com.calvitra.documentstore.db.tables.Contract;
import com.calvitra.documentstore.db.tables.ContractAmendment;
import com.calvitra.documentstore.db.tables.ContractDocs;
import com.calvitra.documentstore.db.tables.ContractOwners;
import com.calvitra.documentstore.db.tables.ContractShredding;
import com.calvitra.documentstore.db.tables.CustomFieldDefinitions;
import com.calvitra.documentstore.db.tables.CustomFieldSelectOptions;
import com.calvitra.documentstore.db.tables.CustomFieldValues;
import com.calvitra.documentstore.db.tables.Customer;
import com.calvitra.documentstore.db.tables.DocumentQueue;
import com.calvitra.documentstore.db.tables.DocumentQueueStatus;
import com.calvitra.documentstore.db.tables.DocumentReadabilityWhitelist;
import com.calvitra.documentstore.db.tables.DocumentTemplate;
import com.calvitra.documentstore.db.tables.Documents;
import com.calvitra.documentstore.db.tables.EntityAssignment;
import com.calvitra.documentstore.db.tables.Filter;
import com.calvitra.documentstore.db.tables.Folders;
import com.calvitra.documentstore.db.tables.HyphenationExceptionList;
import com.calvitra.documentstore.db.tables.KanbanColumns;
import com.calvitra.documentstore.db.tables.KanbanGateResponse;
import com.calvitra.documentstore.db.tables.KanbanStageMove;
import com.calvitra.documentstore.db.tables.KanbanStageQuestion;
import com.calvitra.documentstore.db.tables.LlmFeatureAssignment;
import com.calvitra.documentstore.db.tables.LlmUsageEvent;
import com.calvitra.documentstore.db.tables.MatrixShred;
import com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm;
import com.calvitra.documentstore.db.tables.MatrixShredCount;
import com.calvitra.documentstore.db.tables.MatrixShredDocument;
import com.calvitra.documentstore.db.tables.MatrixShredHit;
import com.calvitra.documentstore.db.tables.McpAudit;
import com.calvitra.documentstore.db.tables.McpSigningKey;
import com.calvitra.documentstore.db.tables.McpWorkflowJob;
import com.calvitra.documentstore.db.tables.MiscAnalysis;
import com.calvitra.documentstore.db.tables.MiscAnalysisDocs;
import com.calvitra.documentstore.db.tables.MiscAnalysisOwners;
import com.calvitra.documentstore.db.tables.NextgenDocument;
import com.calvitra.documentstore.db.tables.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.NextgenDocumentEditingPresence;
import com.calvitra.documentstore.db.tables.NextgenDocumentImage;
import com.calvitra.documentstore.db.tables.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.NextgenDocumentTypes;
import com.calvitra.documentstore.db.tables.NextgenDocumentVersion;
import com.calvitra.documentstore.db.tables.Notification;
import com.calvitra.documentstore.db.tables.Oauth2Authorization;
import com.calvitra.documentstore.db.tables.Oauth2RegisteredClient;
import com.calvitra.documentstore.db.tables.Opportunity;
import com.calvitra.documentstore.db.tables.OpportunityDetailsEbuy;
import com.calvitra.documentstore.db.tables.OpportunityDetailsManual;
import com.calvitra.documentstore.db.tables.OpportunityDetailsOcds;
import com.calvitra.documentstore.db.tables.OpportunityDetailsSamGov;
import com.calvitra.documentstore.db.tables.OpportunityDocs;
import com.calvitra.documentstore.db.tables.OpportunityOwners;
import com.calvitra.documentstore.db.tables.OpportunitySearchAllSamGov;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentSamGov;
import com.calvitra.documentstore.db.tables.OpportunitySearchEbuy;
import com.calvitra.documentstore.db.tables.OpportunitySearchEbuyWorkspace;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRelease;
import com.calvitra.documentstore.db.tables.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.OpportunityVersion;
import com.calvitra.documentstore.db.tables.OutlineDocumentAssignment;
import com.calvitra.documentstore.db.tables.OutlineRun;
import com.calvitra.documentstore.db.tables.Paragraphs;
import com.calvitra.documentstore.db.tables.PromptCategories;
import com.calvitra.documentstore.db.tables.PromptCategoryShares;
import com.calvitra.documentstore.db.tables.Proposal;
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
import com.calvitra.documentstore.db.tables.ProposalOutlineItemOwners;
import com.calvitra.documentstore.db.tables.ProposalOutlineItemRequirement;
import com.calvitra.documentstore.db.tables.ProposalOutlineRequirement;
import com.calvitra.documentstore.db.tables.ProposalOwners;
import com.calvitra.documentstore.db.tables.ProposalShredding;
import com.calvitra.documentstore.db.tables.RagDocument;
import com.calvitra.documentstore.db.tables.RagDocumentStatus;
import com.calvitra.documentstore.db.tables.ReadabilityConfiguration;
import com.calvitra.documentstore.db.tables.SamlConsumedAssertion;
import com.calvitra.documentstore.db.tables.SchemaVersion;
import com.calvitra.documentstore.db.tables.ShreddingReport;
import com.calvitra.documentstore.db.tables.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.ShreddingReportCellValue;
import com.calvitra.documentstore.db.tables.ShreddingReportColumn;
import com.calvitra.documentstore.db.tables.ShreddingReportColumnValue;
import com.calvitra.documentstore.db.tables.ShreddingReportGroup;
import com.calvitra.documentstore.db.tables.ShreddingReportParagraph;
import com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues;
import com.calvitra.documentstore.db.tables.ShreddingTemplateColumns;
import com.calvitra.documentstore.db.tables.ShreddingTemplateGroups;
import com.calvitra.documentstore.db.tables.ShreddingTemplates;
import com.calvitra.documentstore.db.tables.SseConnections;
import com.calvitra.documentstore.db.tables.SseEvent;
import com.calvitra.documentstore.db.tables.SseFlowOwner;
import com.calvitra.documentstore.db.tables.SseMessageAcknowledgments;
import com.calvitra.documentstore.db.tables.SseMessages;
import com.calvitra.documentstore.db.tables.SseRun;
import com.calvitra.documentstore.db.tables.SseSubscription;
import com.calvitra.documentstore.db.tables.StyleGuide;
import com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideHyphenationList;
import com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideWatchwordList;
import com.calvitra.documentstore.db.tables.SystemAiSettings;
import com.calvitra.documentstore.db.tables.TaAnalyses;
import com.calvitra.documentstore.db.tables.TaAnalysisDocuments;
import com.calvitra.documentstore.db.tables.TaAnalysisRun;
import com.calvitra.documentstore.db.tables.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.TaContractHits;
import com.calvitra.documentstore.db.tables.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.UnlinkedEntity;
import com.calvitra.documentstore.db.tables.UnlinkedEntityDocs;
import com.calvitra.documentstore.db.tables.UserPinnedSites;
import com.calvitra.documentstore.db.tables.UsersAupAcceptance;
import com.calvitra.documentstore.db.tables.VisiConversation;
import com.calvitra.documentstore.db.tables.VisiConversationTurn;
import com.calvitra.documentstore.db.tables.VisiWriterBindIntent;
import com.calvitra.documentstore.db.tables.VisiWriterRetiredKey;
import com.calvitra.documentstore.db.tables.VtInsightsRecords;
import com.calvitra.documentstore.db.tables.WatchWordLists;
import com.calvitra.documentstore.db.tables.WorkspaceCurrency;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;

import org.jooq.Index;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling indexes of tables.
 */
public class Indexes {

    // -------------------------------------------------------------------------
    // INDEX definitions
    // -------------------------------------------------------------------------

    public static final Index ACRONYM_IGNORE_SINGLE_DEFAULT = Indexes0.ACRONYM_IGNORE_SINGLE_DEFAULT;
    /**
     * Each alias copies the reference held by the matching holder field at the moment Indexes is
     * initialized. The holder fields are public static but not final. If code inside Indexes later
     * reassigned one, this final constant would keep the old object and the two would disagree, so
     * the pairing stays consistent only while each holder field is assigned once.
     */
    public static final Index ACRONYM_IGNORE_WORKSPACE_IDX = Indexes0.ACRONYM_IGNORE_WORKSPACE_IDX;
    /**
     * Every alias repeats its holder field's exact name and must name the holder that declares it.
     * Pointing at the wrong holder fails to compile, because the static field cannot be resolved
     * there. Adding an index therefore means adding both the holder field and an alias like this
     * one.
     */
    public static final Index ACTIVITY_LOG_ACTOR_TIME_IDX = Indexes0.ACTIVITY_LOG_ACTOR_TIME_IDX;
    /**
     * The first read of any constant runs Indexes' static initializer, which evaluates every alias
     * top to bottom. The first alias forces Indexes0 to initialize completely before any later
     * line runs, so every Indexes0 object already exists when the aliases copy it.
     */
    public static final Index ACTIVITY_LOG_AREA_IDX = Indexes0.ACTIVITY_LOG_AREA_IDX;
    public static final Index ACTIVITY_LOG_BACKFILLED_IDX = Indexes0.ACTIVITY_LOG_BACKFILLED_IDX;
    public static final Index ACTIVITY_LOG_ENTITY_ID_IDX = Indexes0.ACTIVITY_LOG_ENTITY_ID_IDX;
    public static final Index ACTIVITY_LOG_LOGIN_WS_TIME_IDX = Indexes0.ACTIVITY_LOG_LOGIN_WS_TIME_IDX;
    public static final Index ACTIVITY_LOG_METADATA_GIN = Indexes0.ACTIVITY_LOG_METADATA_GIN;
    public static final Index ACTIVITY_LOG_OWNER_IDX = Indexes0.ACTIVITY_LOG_OWNER_IDX;
    public static final Index ACTIVITY_LOG_TIME_IDX = Indexes0.ACTIVITY_LOG_TIME_IDX;
    public static final Index ACTIVITY_LOG_WS_ENTITY_TYPE_TIME_IDX = Indexes0.ACTIVITY_LOG_WS_ENTITY_TYPE_TIME_IDX;
    public static final Index ACTIVITY_LOG_WS_TIME_IDX = Indexes0.ACTIVITY_LOG_WS_TIME_IDX;
    public static final Index CELLS_IDX = Indexes0.CELLS_IDX;
    public static final Index COMMENT_MENTION_USER_IDX = Indexes0.COMMENT_MENTION_USER_IDX;
    public static final Index COMMENT_ONE_MIGRATED_PER_TARGET_UQ = Indexes0.COMMENT_ONE_MIGRATED_PER_TARGET_UQ;
    public static final Index COMMENT_PARENT_IDX = Indexes0.COMMENT_PARENT_IDX;
    public static final Index COMMENT_TARGET_ACRONYM_UQ = Indexes0.COMMENT_TARGET_ACRONYM_UQ;
    public static final Index COMMENT_TARGET_AMENDMENT_UQ = Indexes0.COMMENT_TARGET_AMENDMENT_UQ;
    public static final Index COMMENT_TARGET_ID_CREATED_IDX = Indexes0.COMMENT_TARGET_ID_CREATED_IDX;
    public static final Index COMMENT_TARGET_MATRIX_SHRED_UQ = Indexes0.COMMENT_TARGET_MATRIX_SHRED_UQ;
    public static final Index COMMENT_TARGET_OUTLINE_UQ = Indexes0.COMMENT_TARGET_OUTLINE_UQ;
    public static final Index COMMENT_TARGET_OWNER_IDX = Indexes0.COMMENT_TARGET_OWNER_IDX;
    public static final Index COMMENT_TARGET_SHREDDING_UQ = Indexes0.COMMENT_TARGET_SHREDDING_UQ;
    public static final Index COMMENT_TARGET_WORKSPACE_IDX = Indexes0.COMMENT_TARGET_WORKSPACE_IDX;
    public static final Index CONTRACT_STYLE_GUIDE_ID_IDX = Indexes0.CONTRACT_STYLE_GUIDE_ID_IDX;
    public static final Index DOCUMENT_READABILITY_WHITELIST_DOCUMENT_IDX = Indexes0.DOCUMENT_READABILITY_WHITELIST_DOCUMENT_IDX;
    public static final Index FOLDERS_WORKSPACE_ID_IDX = Indexes0.FOLDERS_WORKSPACE_ID_IDX;
    public static final Index HYPHENATION_EXCEPTION_LIST_SINGLE_DEFAULT = Indexes0.HYPHENATION_EXCEPTION_LIST_SINGLE_DEFAULT;
    public static final Index HYPHENATION_EXCEPTION_LIST_WORKSPACE_IDX = Indexes0.HYPHENATION_EXCEPTION_LIST_WORKSPACE_IDX;
    public static final Index IDX_ACRONYM_REPORT_UPDATED_BY = Indexes0.IDX_ACRONYM_REPORT_UPDATED_BY;
    public static final Index IDX_ADDIN_REFRESH_TOKEN_EXPIRES_AT = Indexes0.IDX_ADDIN_REFRESH_TOKEN_EXPIRES_AT;
    public static final Index IDX_ADDIN_SHAREPOINT_TOKEN_USER_WORKSPACE = Indexes0.IDX_ADDIN_SHAREPOINT_TOKEN_USER_WORKSPACE;
    public static final Index IDX_AMENDMENT_REPORT_UPDATED_BY = Indexes0.IDX_AMENDMENT_REPORT_UPDATED_BY;
    public static final Index IDX_COLLECTION_EDITOR_WORKSPACE_USER = Indexes0.IDX_COLLECTION_EDITOR_WORKSPACE_USER;
    public static final Index IDX_CONTRACT_AMENDMENT_CONTRACT = Indexes0.IDX_CONTRACT_AMENDMENT_CONTRACT;
    public static final Index IDX_CONTRACT_ARCHIVE_STATUS_ID = Indexes0.IDX_CONTRACT_ARCHIVE_STATUS_ID;
    public static final Index IDX_CONTRACT_ARCHIVED_AT = Indexes0.IDX_CONTRACT_ARCHIVED_AT;
    public static final Index IDX_CONTRACT_DOCS_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_CONTRACT_DOCS_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_CONTRACT_OWNERS_USER = Indexes0.IDX_CONTRACT_OWNERS_USER;
    public static final Index IDX_CONTRACT_PARENT_ID = Indexes0.IDX_CONTRACT_PARENT_ID;
    public static final Index IDX_CONTRACT_SHREDDING_CONTRACT = Indexes0.IDX_CONTRACT_SHREDDING_CONTRACT;
    public static final Index IDX_CUSTOM_FIELD_DEF_WS_ENTITY = Indexes0.IDX_CUSTOM_FIELD_DEF_WS_ENTITY;
    public static final Index IDX_CUSTOM_FIELD_SELECT_OPTS = Indexes0.IDX_CUSTOM_FIELD_SELECT_OPTS;
    public static final Index IDX_CUSTOM_FIELD_VALUES_ENTITY = Indexes0.IDX_CUSTOM_FIELD_VALUES_ENTITY;
    public static final Index IDX_CUSTOMER_EXTERNAL_REFERENCE = Indexes0.IDX_CUSTOMER_EXTERNAL_REFERENCE;
    public static final Index IDX_DOCUMENT_QUEUE_DELETED_AT = Indexes0.IDX_DOCUMENT_QUEUE_DELETED_AT;
    public static final Index IDX_DOCUMENT_QUEUE_DUPLICATE_OF_NEXTGEN_DOCUMENT = Indexes0.IDX_DOCUMENT_QUEUE_DUPLICATE_OF_NEXTGEN_DOCUMENT;
    public static final Index IDX_DOCUMENT_QUEUE_ENTITY = Indexes0.IDX_DOCUMENT_QUEUE_ENTITY;
    public static final Index IDX_DOCUMENT_QUEUE_FOLDER_ID = Indexes0.IDX_DOCUMENT_QUEUE_FOLDER_ID;
    public static final Index IDX_DOCUMENT_QUEUE_PROCESSING_QUEUED = Indexes0.IDX_DOCUMENT_QUEUE_PROCESSING_QUEUED;
    public static final Index IDX_DOCUMENT_QUEUE_RUN_ID = Indexes0.IDX_DOCUMENT_QUEUE_RUN_ID;
    public static final Index IDX_DOCUMENT_QUEUE_STATUS_DOCUMENT_ID = Indexes0.IDX_DOCUMENT_QUEUE_STATUS_DOCUMENT_ID;
    public static final Index IDX_DOCUMENT_QUEUE_WORKSPACE_HASH = Indexes0.IDX_DOCUMENT_QUEUE_WORKSPACE_HASH;
    public static final Index IDX_DOCUMENT_TEMPLATE_WORKSPACE = Indexes0.IDX_DOCUMENT_TEMPLATE_WORKSPACE;
    /**
     * The aliases follow the lowercase index names in character order, not the Java constant
     * names. idx_document_template_workspace precedes idx_documents_folder_id because the
     * underscore after document sorts before s. Keeping that order makes a new entry's position,
     * and the holder it belongs in, predictable.
     */
    public static final Index IDX_DOCUMENTS_FOLDER_ID = Indexes0.IDX_DOCUMENTS_FOLDER_ID;
    public static final Index IDX_EBUY_SEARCH_VECTOR = Indexes0.IDX_EBUY_SEARCH_VECTOR;
    public static final Index IDX_ENTITY_ASSIGNMENT_ENTITY = Indexes0.IDX_ENTITY_ASSIGNMENT_ENTITY;
    public static final Index IDX_ENTITY_ASSIGNMENT_USER = Indexes0.IDX_ENTITY_ASSIGNMENT_USER;
    public static final Index IDX_FILTER_NULL_UNIQUE = Indexes0.IDX_FILTER_NULL_UNIQUE;
    public static final Index IDX_FILTER_SOURCE = Indexes0.IDX_FILTER_SOURCE;
    public static final Index IDX_FILTER_USER_UNIQUE_NOTNULL = Indexes0.IDX_FILTER_USER_UNIQUE_NOTNULL;
    public static final Index IDX_GATE_RESPONSE_MOVE = Indexes0.IDX_GATE_RESPONSE_MOVE;
    public static final Index IDX_KANBAN_COLUMNS_BOARD_ID = Indexes0.IDX_KANBAN_COLUMNS_BOARD_ID;
    public static final Index IDX_KANBAN_COLUMNS_POSITION = Indexes0.IDX_KANBAN_COLUMNS_POSITION;
    public static final Index IDX_LLM_FEATURE_ASSIGNMENT_CONNECTION = Indexes0.IDX_LLM_FEATURE_ASSIGNMENT_CONNECTION;
    public static final Index IDX_MAPPING_COLLECTION_ID = Indexes0.IDX_MAPPING_COLLECTION_ID;
    public static final Index IDX_MAPPING_RAG_DOCUMENT_ID = Indexes0.IDX_MAPPING_RAG_DOCUMENT_ID;
    public static final Index IDX_MCP_AUDIT_PRINCIPAL = Indexes0.IDX_MCP_AUDIT_PRINCIPAL;
    public static final Index IDX_MCP_SIGNING_KEY_ONE_ACTIVE = Indexes0.IDX_MCP_SIGNING_KEY_ONE_ACTIVE;
    public static final Index IDX_MCP_WORKFLOW_STATUS = Indexes0.IDX_MCP_WORKFLOW_STATUS;
    public static final Index IDX_MISC_ANALYSIS_ARCHIVE_STATUS_ID = Indexes0.IDX_MISC_ANALYSIS_ARCHIVE_STATUS_ID;
    public static final Index IDX_MISC_ANALYSIS_ARCHIVED_AT = Indexes0.IDX_MISC_ANALYSIS_ARCHIVED_AT;
    public static final Index IDX_MISC_ANALYSIS_CREATED_DATE = Indexes0.IDX_MISC_ANALYSIS_CREATED_DATE;
    public static final Index IDX_MISC_ANALYSIS_DELETED = Indexes0.IDX_MISC_ANALYSIS_DELETED;
    public static final Index IDX_MISC_ANALYSIS_DOCS_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_MISC_ANALYSIS_DOCS_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_MISC_ANALYSIS_OUTLINE_LOCKED_AT = Indexes0.IDX_MISC_ANALYSIS_OUTLINE_LOCKED_AT;
    public static final Index IDX_MISC_ANALYSIS_WORKSPACE = Indexes0.IDX_MISC_ANALYSIS_WORKSPACE;
    public static final Index IDX_MISC_OWNERS_USER = Indexes0.IDX_MISC_OWNERS_USER;
    public static final Index IDX_NDEP_DOC_LAST_SEEN = Indexes0.IDX_NDEP_DOC_LAST_SEEN;
    public static final Index IDX_NDV_LAST_MODIFIED_AT_DESC = Indexes0.IDX_NDV_LAST_MODIFIED_AT_DESC;
    public static final Index IDX_NDV_LAST_MODIFIED_BY = Indexes0.IDX_NDV_LAST_MODIFIED_BY;
    public static final Index IDX_NDV_STATUS = Indexes0.IDX_NDV_STATUS;
    public static final Index IDX_NEXTGEN_DOCUMENT_TYPES_COMPOSITE = Indexes0.IDX_NEXTGEN_DOCUMENT_TYPES_COMPOSITE;
    public static final Index IDX_NEXTGEN_DOCUMENT_UPDATED_BY = Indexes0.IDX_NEXTGEN_DOCUMENT_UPDATED_BY;
    public static final Index IDX_NOTIFICATION_RECIPIENT_CREATED = Indexes0.IDX_NOTIFICATION_RECIPIENT_CREATED;
    public static final Index IDX_NOTIFICATION_RECIPIENT_ENTITY = Indexes0.IDX_NOTIFICATION_RECIPIENT_ENTITY;
    public static final Index IDX_NOTIFICATION_RECIPIENT_UNREAD = Indexes0.IDX_NOTIFICATION_RECIPIENT_UNREAD;
    public static final Index IDX_OAUTH2_AUTHORIZATION_PRINCIPAL_NAME = Indexes0.IDX_OAUTH2_AUTHORIZATION_PRINCIPAL_NAME;
    public static final Index IDX_OAUTH2_AUTHORIZATION_REGISTERED_CLIENT_ID = Indexes0.IDX_OAUTH2_AUTHORIZATION_REGISTERED_CLIENT_ID;
    public static final Index IDX_OAUTH2_AUTHORIZATION_STATE = Indexes0.IDX_OAUTH2_AUTHORIZATION_STATE;
    public static final Index IDX_OAUTH2_REGISTERED_CLIENT_CLIENT_ID = Indexes0.IDX_OAUTH2_REGISTERED_CLIENT_CLIENT_ID;
    public static final Index IDX_OCDS_RECORD_ABOVE_THRESHOLD = Indexes0.IDX_OCDS_RECORD_ABOVE_THRESHOLD;
    public static final Index IDX_OCDS_RECORD_ADDITIONAL_CPV_CODES_GIN = Indexes0.IDX_OCDS_RECORD_ADDITIONAL_CPV_CODES_GIN;
    public static final Index IDX_OCDS_RECORD_ALL_NOTICE_TYPES_GIN = Indexes0.IDX_OCDS_RECORD_ALL_NOTICE_TYPES_GIN;
    public static final Index IDX_OCDS_RECORD_ALL_TENDER_REFERENCES_GIN = Indexes0.IDX_OCDS_RECORD_ALL_TENDER_REFERENCES_GIN;
    public static final Index IDX_OCDS_RECORD_BUYER_NAME = Indexes0.IDX_OCDS_RECORD_BUYER_NAME;
    public static final Index IDX_OCDS_RECORD_BUYER_NAME_GIN = Indexes0.IDX_OCDS_RECORD_BUYER_NAME_GIN;
    public static final Index IDX_OCDS_RECORD_BUYER_REGION = Indexes0.IDX_OCDS_RECORD_BUYER_REGION;
    public static final Index IDX_OCDS_RECORD_BUYER_REGION_GIN = Indexes0.IDX_OCDS_RECORD_BUYER_REGION_GIN;
    public static final Index IDX_OCDS_RECORD_BUYER_TYPE = Indexes0.IDX_OCDS_RECORD_BUYER_TYPE;
    public static final Index IDX_OCDS_RECORD_CPV_CODE = Indexes0.IDX_OCDS_RECORD_CPV_CODE;
    public static final Index IDX_OCDS_RECORD_CREATED_AT = Indexes0.IDX_OCDS_RECORD_CREATED_AT;
    public static final Index IDX_OCDS_RECORD_DELIVERY_REGION_GIN = Indexes0.IDX_OCDS_RECORD_DELIVERY_REGION_GIN;
    public static final Index IDX_OCDS_RECORD_ESTIMATED_VALUE = Indexes0.IDX_OCDS_RECORD_ESTIMATED_VALUE;
    public static final Index IDX_OCDS_RECORD_FRAMEWORK = Indexes0.IDX_OCDS_RECORD_FRAMEWORK;
    public static final Index IDX_OCDS_RECORD_LATEST_RELEASE_DATE = Indexes0.IDX_OCDS_RECORD_LATEST_RELEASE_DATE;
    public static final Index IDX_OCDS_RECORD_NOTICE_TYPE = Indexes0.IDX_OCDS_RECORD_NOTICE_TYPE;
    public static final Index IDX_OCDS_RECORD_PROCEDURE_TYPE = Indexes0.IDX_OCDS_RECORD_PROCEDURE_TYPE;
    public static final Index IDX_OCDS_RECORD_PROCUREMENT_STAGE = Indexes0.IDX_OCDS_RECORD_PROCUREMENT_STAGE;
    public static final Index IDX_OCDS_RECORD_PUBLISHED_DATE = Indexes0.IDX_OCDS_RECORD_PUBLISHED_DATE;
    public static final Index IDX_OCDS_RECORD_RELATED_PROCESS_OCIDS_GIN = Indexes0.IDX_OCDS_RECORD_RELATED_PROCESS_OCIDS_GIN;
    public static final Index IDX_OCDS_RECORD_SEARCH_VECTOR = Indexes0.IDX_OCDS_RECORD_SEARCH_VECTOR;
    public static final Index IDX_OCDS_RECORD_SOURCE_OCID = Indexes0.IDX_OCDS_RECORD_SOURCE_OCID;
    public static final Index IDX_OCDS_RECORD_STATUS = Indexes0.IDX_OCDS_RECORD_STATUS;
    public static final Index IDX_OCDS_RECORD_SUBMISSION_DEADLINE = Indexes0.IDX_OCDS_RECORD_SUBMISSION_DEADLINE;
    public static final Index IDX_OCDS_RECORD_TENDER_REFERENCE_GIN = Indexes0.IDX_OCDS_RECORD_TENDER_REFERENCE_GIN;
    public static final Index IDX_OCDS_RECORD_TITLE_GIN = Indexes0.IDX_OCDS_RECORD_TITLE_GIN;
    public static final Index IDX_OCDS_RELEASE_BUYER_NAME = Indexes0.IDX_OCDS_RELEASE_BUYER_NAME;
    public static final Index IDX_OCDS_RELEASE_CPV_CODE = Indexes0.IDX_OCDS_RELEASE_CPV_CODE;
    public static final Index IDX_OCDS_RELEASE_PUBLISHED_DATE = Indexes0.IDX_OCDS_RELEASE_PUBLISHED_DATE;
    public static final Index IDX_OCDS_RELEASE_RELEASE_DATE = Indexes0.IDX_OCDS_RELEASE_RELEASE_DATE;
    public static final Index IDX_OCDS_RELEASE_SOURCE_OCID = Indexes0.IDX_OCDS_RELEASE_SOURCE_OCID;
    public static final Index IDX_OCDS_RELEASE_STATUS = Indexes0.IDX_OCDS_RELEASE_STATUS;
    /**
     * Another case of the same ordering: idx_opp_details entries come before idx_opportunity ones
     * because '_' (code 95) sorts below 'o' (code 111). Sorted by the uppercase constant names
     * instead, 'O' (code 79) would come first.
     */
    public static final Index IDX_OPP_DETAILS_EBUY_DUE_DATE = Indexes0.IDX_OPP_DETAILS_EBUY_DUE_DATE;
    public static final Index IDX_OPP_DETAILS_MANUAL_DUE_DATE = Indexes0.IDX_OPP_DETAILS_MANUAL_DUE_DATE;
    public static final Index IDX_OPP_DETAILS_MANUAL_OPPORTUNITY = Indexes0.IDX_OPP_DETAILS_MANUAL_OPPORTUNITY;
    public static final Index IDX_OPP_DETAILS_OCDS_DEADLINE = Indexes0.IDX_OPP_DETAILS_OCDS_DEADLINE;
    public static final Index IDX_OPP_DETAILS_OCDS_OPPORTUNITY = Indexes0.IDX_OPP_DETAILS_OCDS_OPPORTUNITY;
    public static final Index IDX_OPP_DETAILS_SAM_GOV_DEADLINE = Indexes0.IDX_OPP_DETAILS_SAM_GOV_DEADLINE;
    public static final Index IDX_OPP_DETAILS_SAM_GOV_OPPORTUNITY = Indexes0.IDX_OPP_DETAILS_SAM_GOV_OPPORTUNITY;
    public static final Index IDX_OPP_OWNERS_USER = Indexes0.IDX_OPP_OWNERS_USER;
    public static final Index IDX_OPP_SEARCH_BA_SAM_GOV_NOTICE_ID = Indexes0.IDX_OPP_SEARCH_BA_SAM_GOV_NOTICE_ID;
    public static final Index IDX_OPP_SEARCH_SAM_GOV_SOURCE_FILE_NOTICE = Indexes0.IDX_OPP_SEARCH_SAM_GOV_SOURCE_FILE_NOTICE;
    public static final Index IDX_OPPORTUNITY_ARCHIVE_STATUS_ID = Indexes0.IDX_OPPORTUNITY_ARCHIVE_STATUS_ID;
    public static final Index IDX_OPPORTUNITY_ARCHIVED_AT = Indexes0.IDX_OPPORTUNITY_ARCHIVED_AT;
    public static final Index IDX_OPPORTUNITY_DOCS_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_OPPORTUNITY_DOCS_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE_POSTED_DATE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE_POSTED_DATE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_CLASSIFICATION_CODE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_CLASSIFICATION_CODE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPARTMENT_AGENCY = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPARTMENT_AGENCY;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPT_ACTIVE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPT_ACTIVE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_ACTIVE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_ACTIVE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_CODE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_CODE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NOTICE_ID = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_NOTICE_ID;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_POSTED_DATE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_POSTED_DATE;
    public static final Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_SET_ASIDE = Indexes0.IDX_OPPORTUNITY_SEARCH_SAM_GOV_SET_ASIDE;
    public static final Index IDX_OPPORTUNITY_VERSION_BACKFILL_NOTICE = Indexes0.IDX_OPPORTUNITY_VERSION_BACKFILL_NOTICE;
    public static final Index IDX_OUTLINE_DOCUMENT_ASSIGNMENT_DOCUMENT = Indexes0.IDX_OUTLINE_DOCUMENT_ASSIGNMENT_DOCUMENT;
    public static final Index IDX_OUTLINE_DOCUMENT_ASSIGNMENT_USER = Indexes0.IDX_OUTLINE_DOCUMENT_ASSIGNMENT_USER;
    public static final Index IDX_OUTLINE_RUN_OUTLINE_ID = Indexes0.IDX_OUTLINE_RUN_OUTLINE_ID;
    public static final Index IDX_OUTLINE_RUN_WORKSPACE_STARTED = Indexes0.IDX_OUTLINE_RUN_WORKSPACE_STARTED;
    public static final Index IDX_PARAGRAPH_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_PARAGRAPH_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_POEC_DOCUMENT_ID = Indexes0.IDX_POEC_DOCUMENT_ID;
    public static final Index IDX_POI_OWNERS_USER = Indexes0.IDX_POI_OWNERS_USER;
    public static final Index IDX_PROMPT_CATEGORIES_UPDATED_BY = Indexes0.IDX_PROMPT_CATEGORIES_UPDATED_BY;
    public static final Index IDX_PROP_DETAILS_EBUY_DUE_DATE = Indexes0.IDX_PROP_DETAILS_EBUY_DUE_DATE;
    public static final Index IDX_PROP_DETAILS_MANUAL_DUE_DATE = Indexes0.IDX_PROP_DETAILS_MANUAL_DUE_DATE;
    public static final Index IDX_PROP_DETAILS_MANUAL_PROPOSAL = Indexes0.IDX_PROP_DETAILS_MANUAL_PROPOSAL;
    public static final Index IDX_PROP_DETAILS_OCDS_DEADLINE = Indexes0.IDX_PROP_DETAILS_OCDS_DEADLINE;
    public static final Index IDX_PROP_DETAILS_SAM_GOV_DEADLINE = Indexes0.IDX_PROP_DETAILS_SAM_GOV_DEADLINE;
    public static final Index IDX_PROP_DETAILS_SAM_GOV_PROPOSAL = Indexes0.IDX_PROP_DETAILS_SAM_GOV_PROPOSAL;
    public static final Index IDX_PROP_OWNERS_USER = Indexes0.IDX_PROP_OWNERS_USER;
    public static final Index IDX_PROPOSAL_ARCHIVE_STATUS_ID = Indexes0.IDX_PROPOSAL_ARCHIVE_STATUS_ID;
    public static final Index IDX_PROPOSAL_ARCHIVED_AT = Indexes0.IDX_PROPOSAL_ARCHIVED_AT;
    public static final Index IDX_PROPOSAL_DOCS_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_PROPOSAL_DOCS_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_PROPOSAL_OPPORTUNITY_ID = Indexes0.IDX_PROPOSAL_OPPORTUNITY_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_CLARIFICATION_OUTLINE_GATE = Indexes0.IDX_PROPOSAL_OUTLINE_CLARIFICATION_OUTLINE_GATE;
    public static final Index IDX_PROPOSAL_OUTLINE_DATA_GIN = Indexes0.IDX_PROPOSAL_OUTLINE_DATA_GIN;
    public static final Index IDX_PROPOSAL_OUTLINE_DOCUMENT_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_PROPOSAL_OUTLINE_DOCUMENT_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_DOCUMENT_OUTLINE_ID = Indexes0.IDX_PROPOSAL_OUTLINE_DOCUMENT_OUTLINE_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_DOCUMENT_THEME_OUTLINE_ID = Indexes0.IDX_PROPOSAL_OUTLINE_DOCUMENT_THEME_OUTLINE_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_NEXTGEN_DOCUMENT_ID = Indexes0.IDX_PROPOSAL_OUTLINE_ITEM_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_NOTES_GIN = Indexes0.IDX_PROPOSAL_OUTLINE_ITEM_NOTES_GIN;
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ID = Indexes0.IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ORDER = Indexes0.IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ORDER;
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_PROPOSAL_OUTLINE_ID = Indexes0.IDX_PROPOSAL_OUTLINE_ITEM_PROPOSAL_OUTLINE_ID;
    /**
     * From here on the aliases read Indexes1. The first such read, during Indexes' static
     * initializer, initializes Indexes1, and Indexes0 is already fully initialized because every
     * earlier alias read from it. The boundary falls right after
     * idx_proposal_outline_item_proposal_outline_id in lowercase name order.
     */
    public static final Index IDX_PROPOSAL_OUTLINE_ITEM_REQUIREMENT_REQUIREMENT_ID = Indexes1.IDX_PROPOSAL_OUTLINE_ITEM_REQUIREMENT_REQUIREMENT_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_LOCK_TIME = Indexes1.IDX_PROPOSAL_OUTLINE_LOCK_TIME;
    public static final Index IDX_PROPOSAL_OUTLINE_LOCK_USER = Indexes1.IDX_PROPOSAL_OUTLINE_LOCK_USER;
    public static final Index IDX_PROPOSAL_OUTLINE_OWNER = Indexes1.IDX_PROPOSAL_OUTLINE_OWNER;
    public static final Index IDX_PROPOSAL_OUTLINE_OWNER_STATUS = Indexes1.IDX_PROPOSAL_OUTLINE_OWNER_STATUS;
    public static final Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_ID = Indexes1.IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_STATUS = Indexes1.IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_STATUS;
    public static final Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_SOURCE_DOCUMENT_ID = Indexes1.IDX_PROPOSAL_OUTLINE_REQUIREMENT_SOURCE_DOCUMENT_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_TYPE_ID = Indexes1.IDX_PROPOSAL_OUTLINE_REQUIREMENT_TYPE_ID;
    public static final Index IDX_PROPOSAL_OUTLINE_STATUS = Indexes1.IDX_PROPOSAL_OUTLINE_STATUS;
    public static final Index IDX_PROPOSAL_OUTLINE_WORKSPACE = Indexes1.IDX_PROPOSAL_OUTLINE_WORKSPACE;
    public static final Index IDX_PROPOSAL_POSITION_COLUMN = Indexes1.IDX_PROPOSAL_POSITION_COLUMN;
    public static final Index IDX_PROPOSAL_POSITION_PROPOSAL = Indexes1.IDX_PROPOSAL_POSITION_PROPOSAL;
    public static final Index IDX_PROPOSAL_SHREDDING_SHREDDING_REPORT_ID = Indexes1.IDX_PROPOSAL_SHREDDING_SHREDDING_REPORT_ID;
    public static final Index IDX_PROPOSAL_WORKSPACE_ID = Indexes1.IDX_PROPOSAL_WORKSPACE_ID;
    public static final Index IDX_RAG_DOCUMENT_FLOW_ID_STATUS = Indexes1.IDX_RAG_DOCUMENT_FLOW_ID_STATUS;
    public static final Index IDX_SAML_CONSUMED_ASSERTION_EXPIRES_AT = Indexes1.IDX_SAML_CONSUMED_ASSERTION_EXPIRES_AT;
    public static final Index IDX_SHREDDING_REPORT_DICTIONARY_ID = Indexes1.IDX_SHREDDING_REPORT_DICTIONARY_ID;
    public static final Index IDX_SHREDDING_REPORT_NEXTGEN_DOCUMENT_ID = Indexes1.IDX_SHREDDING_REPORT_NEXTGEN_DOCUMENT_ID;
    public static final Index IDX_SHREDDING_REPORT_UPDATED_BY = Indexes1.IDX_SHREDDING_REPORT_UPDATED_BY;
    public static final Index IDX_SSE_ACK_CONNECTION_ID = Indexes1.IDX_SSE_ACK_CONNECTION_ID;
    public static final Index IDX_SSE_ACK_MESSAGE_ID = Indexes1.IDX_SSE_ACK_MESSAGE_ID;
    public static final Index IDX_SSE_CONNECTIONS_ACTIVE = Indexes1.IDX_SSE_CONNECTIONS_ACTIVE;
    public static final Index IDX_SSE_CONNECTIONS_FLOW_ID = Indexes1.IDX_SSE_CONNECTIONS_FLOW_ID;
    public static final Index IDX_SSE_CONNECTIONS_USER_ID = Indexes1.IDX_SSE_CONNECTIONS_USER_ID;
    public static final Index IDX_SSE_EVENT_IDEMPOTENCY = Indexes1.IDX_SSE_EVENT_IDEMPOTENCY;
    public static final Index IDX_SSE_FLOW_OWNER_LAST_USED_AT = Indexes1.IDX_SSE_FLOW_OWNER_LAST_USED_AT;
    public static final Index IDX_SSE_MESSAGES_CONNECTION_ID = Indexes1.IDX_SSE_MESSAGES_CONNECTION_ID;
    public static final Index IDX_SSE_MESSAGES_CREATED_AT = Indexes1.IDX_SSE_MESSAGES_CREATED_AT;
    public static final Index IDX_SSE_MESSAGES_FLOW_ID = Indexes1.IDX_SSE_MESSAGES_FLOW_ID;
    public static final Index IDX_SSE_MESSAGES_IDEMPOTENCY_KEY = Indexes1.IDX_SSE_MESSAGES_IDEMPOTENCY_KEY;
    public static final Index IDX_SSE_MESSAGES_MESSAGE_ID_ID = Indexes1.IDX_SSE_MESSAGES_MESSAGE_ID_ID;
    public static final Index IDX_SSE_MESSAGES_USER_ID = Indexes1.IDX_SSE_MESSAGES_USER_ID;
    public static final Index IDX_SSE_MESSAGES_USER_TIME = Indexes1.IDX_SSE_MESSAGES_USER_TIME;
    public static final Index IDX_SSE_RUN_EVENTS_EXPIRY = Indexes1.IDX_SSE_RUN_EVENTS_EXPIRY;
    public static final Index IDX_SSE_RUN_RESOURCE = Indexes1.IDX_SSE_RUN_RESOURCE;
    public static final Index IDX_SSE_RUN_SNAPSHOT_EXPIRY = Indexes1.IDX_SSE_RUN_SNAPSHOT_EXPIRY;
    public static final Index IDX_SSE_SUBSCRIPTION_LOCAL = Indexes1.IDX_SSE_SUBSCRIPTION_LOCAL;
    public static final Index IDX_SSE_SUBSCRIPTION_RUN = Indexes1.IDX_SSE_SUBSCRIPTION_RUN;
    public static final Index IDX_SSE_SUBSCRIPTION_USER = Indexes1.IDX_SSE_SUBSCRIPTION_USER;
    public static final Index IDX_SSE_UNACK_MESSAGES = Indexes1.IDX_SSE_UNACK_MESSAGES;
    public static final Index IDX_STAGE_MOVE_ACTIVITY = Indexes1.IDX_STAGE_MOVE_ACTIVITY;
    public static final Index IDX_STAGE_MOVE_BOARD_SCAN = Indexes1.IDX_STAGE_MOVE_BOARD_SCAN;
    public static final Index IDX_STAGE_QUESTION_COLUMN = Indexes1.IDX_STAGE_QUESTION_COLUMN;
    public static final Index IDX_SYSTEM_AI_SETTINGS_FEATURE_ENABLED = Indexes1.IDX_SYSTEM_AI_SETTINGS_FEATURE_ENABLED;
    public static final Index IDX_SYSTEM_AI_SETTINGS_FRAMEWORK_TYPE = Indexes1.IDX_SYSTEM_AI_SETTINGS_FRAMEWORK_TYPE;
    public static final Index IDX_TA_ANALYSES_CONTRACT_IDS = Indexes1.IDX_TA_ANALYSES_CONTRACT_IDS;
    public static final Index IDX_TA_ANALYSES_CREATED_BY = Indexes1.IDX_TA_ANALYSES_CREATED_BY;
    public static final Index IDX_TA_ANALYSES_OWNER = Indexes1.IDX_TA_ANALYSES_OWNER;
    public static final Index IDX_TA_ANALYSIS_DOCUMENTS_DOCUMENT_ID = Indexes1.IDX_TA_ANALYSIS_DOCUMENTS_DOCUMENT_ID;
    public static final Index IDX_TA_ANALYSIS_RUN_ANALYSIS = Indexes1.IDX_TA_ANALYSIS_RUN_ANALYSIS;
    public static final Index IDX_TA_ANALYSIS_STATUS_ANALYSIS = Indexes1.IDX_TA_ANALYSIS_STATUS_ANALYSIS;
    public static final Index IDX_TA_ANALYSIS_STATUS_INSTANCE = Indexes1.IDX_TA_ANALYSIS_STATUS_INSTANCE;
    public static final Index IDX_TA_ANALYSIS_STATUS_QUARTZ_INSTANCE = Indexes1.IDX_TA_ANALYSIS_STATUS_QUARTZ_INSTANCE;
    public static final Index IDX_TA_ANALYSIS_STATUS_QUARTZ_JOB = Indexes1.IDX_TA_ANALYSIS_STATUS_QUARTZ_JOB;
    public static final Index IDX_TA_ANALYSIS_STATUS_STATUS = Indexes1.IDX_TA_ANALYSIS_STATUS_STATUS;
    public static final Index IDX_TA_CONTRACT_HITS_ANALYSIS = Indexes1.IDX_TA_CONTRACT_HITS_ANALYSIS;
    public static final Index IDX_TA_CONTRACT_HITS_DOCUMENT = Indexes1.IDX_TA_CONTRACT_HITS_DOCUMENT;
    public static final Index IDX_TA_CONTRACT_HITS_PARAGRAPH = Indexes1.IDX_TA_CONTRACT_HITS_PARAGRAPH;
    public static final Index IDX_TA_CONTRACT_HITS_TERM = Indexes1.IDX_TA_CONTRACT_HITS_TERM;
    public static final Index IDX_TA_OPPORTUNITY_ANALYSES_ID = Indexes1.IDX_TA_OPPORTUNITY_ANALYSES_ID;
    public static final Index IDX_TA_OPPORTUNITY_HIT_DETAILS = Indexes1.IDX_TA_OPPORTUNITY_HIT_DETAILS;
    public static final Index IDX_UNLINKED_ENTITY_DOCS_DOC = Indexes1.IDX_UNLINKED_ENTITY_DOCS_DOC;
    public static final Index IDX_UNLINKED_ENTITY_WORKSPACE_USER = Indexes1.IDX_UNLINKED_ENTITY_WORKSPACE_USER;
    /**
     * The constant name IDX_USER_ID names no table. Only its holder definition ties it to
     * USER_PINNED_SITES, so check the holder before assuming which table a generic index name
     * belongs to.
     */
    public static final Index IDX_USER_ID = Indexes1.IDX_USER_ID;
    public static final Index IDX_USER_SITE = Indexes1.IDX_USER_SITE;
    public static final Index IDX_USERS_AUP_ACCEPTANCE_ACCEPTED_AT = Indexes1.IDX_USERS_AUP_ACCEPTANCE_ACCEPTED_AT;
    public static final Index IDX_VISI_CONVERSATION_CURRENT = Indexes1.IDX_VISI_CONVERSATION_CURRENT;
    public static final Index IDX_VISI_CONVERSATION_OWNER_ACTIVITY = Indexes1.IDX_VISI_CONVERSATION_OWNER_ACTIVITY;
    public static final Index IDX_VISI_CONVERSATION_TURN_CONVERSATION = Indexes1.IDX_VISI_CONVERSATION_TURN_CONVERSATION;
    public static final Index IDX_VISI_CONVERSATION_WORKSPACE_PAGE = Indexes1.IDX_VISI_CONVERSATION_WORKSPACE_PAGE;
    public static final Index IDX_VISI_WRITER_BIND_INTENT_WORKSPACE = Indexes1.IDX_VISI_WRITER_BIND_INTENT_WORKSPACE;
    public static final Index IDX_VISI_WRITER_RETIRED_KEY_WORKSPACE = Indexes1.IDX_VISI_WRITER_RETIRED_KEY_WORKSPACE;
    public static final Index IDX_WATCH_WORD_LISTS_UUID = Indexes1.IDX_WATCH_WORD_LISTS_UUID;
    public static final Index IDX_WATCH_WORD_LISTS_WORKSPACE = Indexes1.IDX_WATCH_WORD_LISTS_WORKSPACE;
    public static final Index IDX_WORKSPACE_CURRENCY_WORKSPACE_ID = Indexes1.IDX_WORKSPACE_CURRENCY_WORKSPACE_ID;
    public static final Index LLM_USAGE_EVENT_OCCURRED_IDX = Indexes1.LLM_USAGE_EVENT_OCCURRED_IDX;
    public static final Index LLM_USAGE_EVENT_WORKSPACE_OCCURRED_IDX = Indexes1.LLM_USAGE_EVENT_WORKSPACE_OCCURRED_IDX;
    public static final Index MATRIX_SHRED_ACTIVE_IDX = Indexes1.MATRIX_SHRED_ACTIVE_IDX;
    public static final Index MATRIX_SHRED_CATEGORY_TERM_TERM_IDX = Indexes1.MATRIX_SHRED_CATEGORY_TERM_TERM_IDX;
    public static final Index MATRIX_SHRED_CONTRACT_BUILDING_UQ = Indexes1.MATRIX_SHRED_CONTRACT_BUILDING_UQ;
    public static final Index MATRIX_SHRED_COUNT_TERM_IDX = Indexes1.MATRIX_SHRED_COUNT_TERM_IDX;
    public static final Index MATRIX_SHRED_DICTIONARY_IDX = Indexes1.MATRIX_SHRED_DICTIONARY_IDX;
    public static final Index MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_IDX = Indexes1.MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_IDX;
    public static final Index MATRIX_SHRED_HIT_PARAGRAPH_IDX = Indexes1.MATRIX_SHRED_HIT_PARAGRAPH_IDX;
    public static final Index MATRIX_SHRED_HIT_TERM_ID_IDX = Indexes1.MATRIX_SHRED_HIT_TERM_ID_IDX;
    public static final Index MATRIX_SHRED_HIT_TERM_IDX = Indexes1.MATRIX_SHRED_HIT_TERM_IDX;
    public static final Index MATRIX_SHRED_MISC_ANALYSIS_BUILDING_UQ = Indexes1.MATRIX_SHRED_MISC_ANALYSIS_BUILDING_UQ;
    public static final Index MATRIX_SHRED_OPPORTUNITY_BUILDING_UQ = Indexes1.MATRIX_SHRED_OPPORTUNITY_BUILDING_UQ;
    public static final Index MATRIX_SHRED_PROPOSAL_BUILDING_UQ = Indexes1.MATRIX_SHRED_PROPOSAL_BUILDING_UQ;
    public static final Index MISC_ANALYSIS_STYLE_GUIDE_ID_IDX = Indexes1.MISC_ANALYSIS_STYLE_GUIDE_ID_IDX;
    public static final Index NEXTGEN_DOCUMENT_CELL_IDX = Indexes1.NEXTGEN_DOCUMENT_CELL_IDX;
    public static final Index NEXTGEN_DOCUMENT_IMAGE_DOC_ID_IDX = Indexes1.NEXTGEN_DOCUMENT_IMAGE_DOC_ID_IDX;
    public static final Index NEXTGEN_DOCUMENT_IMAGE_WORKSPACE_ID_IDX = Indexes1.NEXTGEN_DOCUMENT_IMAGE_WORKSPACE_ID_IDX;
    public static final Index NEXTGEN_DOCUMENT_PARAGRAPH_ID_IDX = Indexes1.NEXTGEN_DOCUMENT_PARAGRAPH_ID_IDX;
    public static final Index NEXTGEN_DOCUMENT_PARAGRAPH_TABLE_DATA_ONLY_IDX = Indexes1.NEXTGEN_DOCUMENT_PARAGRAPH_TABLE_DATA_ONLY_IDX;
    public static final Index OPPORTUNITY_DETAILS_EBUY_OPPORTUNITY_ID_IDX = Indexes1.OPPORTUNITY_DETAILS_EBUY_OPPORTUNITY_ID_IDX;
    public static final Index OPPORTUNITY_DETAILS_EBUY_REQUEST_ID_IDX = Indexes1.OPPORTUNITY_DETAILS_EBUY_REQUEST_ID_IDX;
    public static final Index OPPORTUNITY_SEARCH_ALL_SAM_GOV_NOTICE_ID = Indexes1.OPPORTUNITY_SEARCH_ALL_SAM_GOV_NOTICE_ID;
    public static final Index OPPORTUNITY_SEARCH_ALL_SAM_GOV_SOL_NUMBER = Indexes1.OPPORTUNITY_SEARCH_ALL_SAM_GOV_SOL_NUMBER;
    public static final Index OPPORTUNITY_SEARCH_EBUY_WORKSPACE_CLOUD_IDX = Indexes1.OPPORTUNITY_SEARCH_EBUY_WORKSPACE_CLOUD_IDX;
    public static final Index OPPORTUNITY_SEARCH_EBUY_WORKSPACE_ONPREM_IDX = Indexes1.OPPORTUNITY_SEARCH_EBUY_WORKSPACE_ONPREM_IDX;
    public static final Index OPPORTUNITY_STYLE_GUIDE_ID_IDX = Indexes1.OPPORTUNITY_STYLE_GUIDE_ID_IDX;
    public static final Index PARAGRAPHS_DOC_ID_IDX = Indexes1.PARAGRAPHS_DOC_ID_IDX;
    public static final Index PARAGRAPHS_DOC_ISSUE_MASK_ID_IDX = Indexes1.PARAGRAPHS_DOC_ISSUE_MASK_ID_IDX;
    public static final Index PARAGRAPHS_TABLE_DATA_ONLY_IDX = Indexes1.PARAGRAPHS_TABLE_DATA_ONLY_IDX;
    public static final Index PROMPT_CATEGORIES_WORKSPACE_ID_IDX = Indexes1.PROMPT_CATEGORIES_WORKSPACE_ID_IDX;
    public static final Index PROMPT_CATEGORY_SHARES_CATEGORY_ID_IDX = Indexes1.PROMPT_CATEGORY_SHARES_CATEGORY_ID_IDX;
    public static final Index PROMPT_CATEGORY_SHARES_CREATED_BY_USER_ID_IDX = Indexes1.PROMPT_CATEGORY_SHARES_CREATED_BY_USER_ID_IDX;
    public static final Index PROMPT_CATEGORY_SHARES_SHARED_WITH_USER_ID_IDX = Indexes1.PROMPT_CATEGORY_SHARES_SHARED_WITH_USER_ID_IDX;
    public static final Index PROPOSAL_STYLE_GUIDE_ID_IDX = Indexes1.PROPOSAL_STYLE_GUIDE_ID_IDX;
    public static final Index RAG_DOCUMENT_STATUS_DOCUMENT_IDX = Indexes1.RAG_DOCUMENT_STATUS_DOCUMENT_IDX;
    public static final Index RAG_DOCUMENT_STATUS_STATUS_IDX = Indexes1.RAG_DOCUMENT_STATUS_STATUS_IDX;
    public static final Index READABILITY_CONFIGURATION_SINGLE_DEFAULT = Indexes1.READABILITY_CONFIGURATION_SINGLE_DEFAULT;
    public static final Index READABILITY_WHITELIST_WORKSPACE_IDX = Indexes1.READABILITY_WHITELIST_WORKSPACE_IDX;
    public static final Index SCHEMA_VERSION_S_IDX = Indexes1.SCHEMA_VERSION_S_IDX;
    public static final Index SHREDDING_REPORT_CELL_POSITION_UQ = Indexes1.SHREDDING_REPORT_CELL_POSITION_UQ;
    public static final Index SHREDDING_REPORT_CELL_VALUE_CELL_IDX = Indexes1.SHREDDING_REPORT_CELL_VALUE_CELL_IDX;
    public static final Index SHREDDING_REPORT_CELL_VALUE_CELL_KEY = Indexes1.SHREDDING_REPORT_CELL_VALUE_CELL_KEY;
    public static final Index SHREDDING_REPORT_CELL_VALUE_CELL_SENTENCE_KEY = Indexes1.SHREDDING_REPORT_CELL_VALUE_CELL_SENTENCE_KEY;
    public static final Index SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_IDX = Indexes1.SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_IDX;
    public static final Index SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_KEY = Indexes1.SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_KEY;
    public static final Index SHREDDING_REPORT_CELL_VALUE_SENTENCE_KEY = Indexes1.SHREDDING_REPORT_CELL_VALUE_SENTENCE_KEY;
    public static final Index SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_IDX = Indexes1.SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_IDX;
    public static final Index SHREDDING_REPORT_COLUMN_GROUP_IDX = Indexes1.SHREDDING_REPORT_COLUMN_GROUP_IDX;
    public static final Index SHREDDING_REPORT_COLUMN_REPORT_IDX = Indexes1.SHREDDING_REPORT_COLUMN_REPORT_IDX;
    public static final Index SHREDDING_REPORT_COLUMN_VALUE_COLUMN_IDX = Indexes1.SHREDDING_REPORT_COLUMN_VALUE_COLUMN_IDX;
    public static final Index SHREDDING_REPORT_GROUP_DUPLICATED_FROM_IDX = Indexes1.SHREDDING_REPORT_GROUP_DUPLICATED_FROM_IDX;
    public static final Index SHREDDING_REPORT_GROUP_REPORT_IDX = Indexes1.SHREDDING_REPORT_GROUP_REPORT_IDX;
    public static final Index SHREDDING_REPORT_PARAGRAPH_ID_IDX = Indexes1.SHREDDING_REPORT_PARAGRAPH_ID_IDX;
    public static final Index SHREDDING_REPORT_PARAGRAPH_TABLE_DATA_ONLY_IDX = Indexes1.SHREDDING_REPORT_PARAGRAPH_TABLE_DATA_ONLY_IDX;
    public static final Index SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_IDX = Indexes1.SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_IDX;
    public static final Index SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_IDX = Indexes1.SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_IDX;
    public static final Index SHREDDING_TEMPLATE_GROUPS_TEMPLATE_IDX = Indexes1.SHREDDING_TEMPLATE_GROUPS_TEMPLATE_IDX;
    public static final Index SHREDDING_TEMPLATES_WORKSPACE_IDX = Indexes1.SHREDDING_TEMPLATES_WORKSPACE_IDX;
    public static final Index STYLE_GUIDE_ACRONYM_IGNORE_LIST_LIST_IDX = Indexes1.STYLE_GUIDE_ACRONYM_IGNORE_LIST_LIST_IDX;
    public static final Index STYLE_GUIDE_HYPHENATION_LIST_LIST_IDX = Indexes1.STYLE_GUIDE_HYPHENATION_LIST_LIST_IDX;
    public static final Index STYLE_GUIDE_READABILITY_IGNORE_LIST_LIST_IDX = Indexes1.STYLE_GUIDE_READABILITY_IGNORE_LIST_LIST_IDX;
    public static final Index STYLE_GUIDE_SINGLE_DEFAULT = Indexes1.STYLE_GUIDE_SINGLE_DEFAULT;
    public static final Index STYLE_GUIDE_WATCHWORD_LIST_LIST_IDX = Indexes1.STYLE_GUIDE_WATCHWORD_LIST_LIST_IDX;
    public static final Index UQ_ADDIN_REFRESH_TOKEN_ACTIVE_PER_USER_ORIGIN = Indexes1.UQ_ADDIN_REFRESH_TOKEN_ACTIVE_PER_USER_ORIGIN;
    public static final Index UQ_ADDIN_REFRESH_TOKEN_HASH = Indexes1.UQ_ADDIN_REFRESH_TOKEN_HASH;
    public static final Index UQ_ADDIN_SHAREPOINT_TOKEN_SESSION_WORKSPACE = Indexes1.UQ_ADDIN_SHAREPOINT_TOKEN_SESSION_WORKSPACE;
    public static final Index UQ_LLM_FEATURE_ASSIGNMENT_GLOBAL = Indexes1.UQ_LLM_FEATURE_ASSIGNMENT_GLOBAL;
    public static final Index UQ_LLM_FEATURE_ASSIGNMENT_WORKSPACE = Indexes1.UQ_LLM_FEATURE_ASSIGNMENT_WORKSPACE;
    public static final Index UQ_VISI_CONVERSATION_OWNER_KEY = Indexes1.UQ_VISI_CONVERSATION_OWNER_KEY;
    public static final Index VT_INSIGHTS_RECORDS_WORKSPACE_ID_IDX = Indexes1.VT_INSIGHTS_RECORDS_WORKSPACE_ID_IDX;
    public static final Index WORKSPACE_CURRENCY_SINGLE_DEFAULT = Indexes1.WORKSPACE_CURRENCY_SINGLE_DEFAULT;
    /**
     * Indexes finishes initializing only after both holders, and through them every referenced
     * table class, have initialized. If any of those static initializers throws, the first access
     * fails with ExceptionInInitializerError and later accesses to the same class fail with
     * NoClassDefFoundError. A broken table class therefore shows up as a failure to read any index
     * constant.
     */
    public static final Index WORKSPACES_USERS_USERNAME_WORKSPACE_ID_INDEX = Indexes1.WORKSPACES_USERS_USERNAME_WORKSPACE_ID_INDEX;

    // -------------------------------------------------------------------------
    // Holder classes for the index definitions
    // -------------------------------------------------------------------------

    private static class Indexes0 {
        /**
         * Internal.createIndex takes the index name, the owning table, the ordered key fields and
         * a unique flag, and returns an Index that only describes the index; nothing is created in
         * the database. This one is unique over WORKSPACE_ID alone, and this overload records no
         * filter condition. As described, two rows sharing a WORKSPACE_ID would conflict. Rows
         * whose WORKSPACE_ID is NULL do not collide in databases that treat NULLs as distinct,
         * such as PostgreSQL by default.
         */
        public static Index ACRONYM_IGNORE_SINGLE_DEFAULT = Internal.createIndex(DSL.name("acronym_ignore_single_default"), AcronymIgnore.ACRONYM_IGNORE, new OrderField[] { AcronymIgnore.ACRONYM_IGNORE.WORKSPACE_ID }, true);
        /**
         * Same table and column as ACRONYM_IGNORE_SINGLE_DEFAULT, but without the unique flag. In
         * this metadata the two differ only in name and uniqueness, so code that matches indexes
         * by column list finds both.
         */
        public static Index ACRONYM_IGNORE_WORKSPACE_IDX = Internal.createIndex(DSL.name("acronym_ignore_workspace_idx"), AcronymIgnore.ACRONYM_IGNORE, new OrderField[] { AcronymIgnore.ACRONYM_IGNORE.WORKSPACE_ID }, false);
        /**
         * A plain field in the array sorts ascending, while desc() wraps it as a descending
         * SortField. The keys are ACTOR_USER_NAME then EVENT_TIMESTAMP descending, so one actor's
         * entries sit together, newest first: for events at 09:00 and 10:00, 10:00 comes first. A
         * filter on EVENT_TIMESTAMP alone cannot seek on this index because it is not the leading
         * key.
         */
        public static Index ACTIVITY_LOG_ACTOR_TIME_IDX = Internal.createIndex(DSL.name("activity_log_actor_time_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.ACTOR_USER_NAME, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * A composite index serves its leading columns. A filter on AREA, or on AREA and SUB_AREA
         * together, can seek here. A filter on SUB_AREA alone cannot, because SUB_AREA is only the
         * second key.
         */
        public static Index ACTIVITY_LOG_AREA_IDX = Internal.createIndex(DSL.name("activity_log_area_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.AREA, ActivityLog.ACTIVITY_LOG.SUB_AREA }, false);
        /**
         * Single-column, non-unique index on BACKFILLED. It describes lookups by that flag and
         * places no limit on how many rows share a value.
         */
        public static Index ACTIVITY_LOG_BACKFILLED_IDX = Internal.createIndex(DSL.name("activity_log_backfilled_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.BACKFILLED }, false);
        /**
         * With ENTITY_TYPE and ENTITY_ID both fixed, the descending EVENT_TIMESTAMP key yields
         * that entity's history newest first. With only ENTITY_ID known, the leading ENTITY_TYPE
         * key is unconstrained and the index cannot seek straight to that id.
         */
        public static Index ACTIVITY_LOG_ENTITY_ID_IDX = Internal.createIndex(DSL.name("activity_log_entity_id_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.ENTITY_TYPE, ActivityLog.ACTIVITY_LOG.ENTITY_ID, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * Its key list, WORKSPACE_ID then EVENT_TIMESTAMP descending, is the same as
         * ACTIVITY_LOG_WS_TIME_IDX. This overload carries no filter condition, so in this metadata
         * the two objects differ only by name.
         */
        public static Index ACTIVITY_LOG_LOGIN_WS_TIME_IDX = Internal.createIndex(DSL.name("activity_log_login_ws_time_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.WORKSPACE_ID, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * The name ends in gin, but the object records only the METADATA column in ascending
         * order. A jOOQ Index built this way has no access method, so code reading this metadata
         * cannot tell it apart from an ordinary B-tree index.
         */
        public static Index ACTIVITY_LOG_METADATA_GIN = Internal.createIndex(DSL.name("activity_log_metadata_gin"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.METADATA }, false);
        /**
         * Keys OWNER_TYPE, OWNER_ID, then EVENT_TIMESTAMP descending, mirroring the entity index
         * but for the owning record. Both owner columns must be fixed before the newest-first
         * timestamp order applies.
         */
        public static Index ACTIVITY_LOG_OWNER_IDX = Internal.createIndex(DSL.name("activity_log_owner_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.OWNER_TYPE, ActivityLog.ACTIVITY_LOG.OWNER_ID, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * A single descending key on EVENT_TIMESTAMP supports newest-first scans across all
         * workspaces. Each composite activity-log index ends with the same descending timestamp;
         * this one serves time ordering when no other column is filtered.
         */
        public static Index ACTIVITY_LOG_TIME_IDX = Internal.createIndex(DSL.name("activity_log_time_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * Keys WORKSPACE_ID, ENTITY_TYPE, then EVENT_TIMESTAMP descending. With a workspace and an
         * entity type fixed, rows come newest first. With only the workspace fixed, rows are
         * grouped by type rather than by time, so newest-first by workspace alone comes from the
         * two-column workspace indexes instead.
         */
        public static Index ACTIVITY_LOG_WS_ENTITY_TYPE_TIME_IDX = Internal.createIndex(DSL.name("activity_log_ws_entity_type_time_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.WORKSPACE_ID, ActivityLog.ACTIVITY_LOG.ENTITY_TYPE, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        public static Index ACTIVITY_LOG_WS_TIME_IDX = Internal.createIndex(DSL.name("activity_log_ws_time_idx"), ActivityLog.ACTIVITY_LOG, new OrderField[] { ActivityLog.ACTIVITY_LOG.WORKSPACE_ID, ActivityLog.ACTIVITY_LOG.EVENT_TIMESTAMP.desc() }, false);
        /**
         * Keys DOC_ID, SHEET_INDEX, ROW_INDEX, CELL_INDEX order a document's cells sheet by sheet,
         * row by row, then across. For document 7, (sheet 0, row 2, cell 5) precedes (sheet 0, row
         * 3, cell 0). The index is not unique, so this description allows two rows at the same
         * position.
         */
        public static Index CELLS_IDX = Internal.createIndex(DSL.name("cells_idx"), Cells.CELLS, new OrderField[] { Cells.CELLS.DOC_ID, Cells.CELLS.SHEET_INDEX, Cells.CELLS.ROW_INDEX, Cells.CELLS.CELL_INDEX }, false);
        /**
         * Keyed by MENTIONED_USER_NAME, so every mention row for one user name can be found
         * without scanning all comments.
         */
        public static Index COMMENT_MENTION_USER_IDX = Internal.createIndex(DSL.name("comment_mention_user_idx"), CommentMention.COMMENT_MENTION, new OrderField[] { CommentMention.COMMENT_MENTION.MENTIONED_USER_NAME }, false);
        /**
         * Unique over COMMENT.TARGET_ID alone, with no filter condition recorded. As described, a
         * second COMMENT row with the same TARGET_ID would conflict, while
         * COMMENT_TARGET_ID_CREATED_IDX on the same table lists TARGET_ID with CREATED_AT as a
         * non-unique key. Any narrowing condition the database applies is not visible through this
         * object.
         */
        public static Index COMMENT_ONE_MIGRATED_PER_TARGET_UQ = Internal.createIndex(DSL.name("comment_one_migrated_per_target_uq"), Comment.COMMENT, new OrderField[] { Comment.COMMENT.TARGET_ID }, true);
        /**
         * Finds rows whose PARENT_ID equals a given value. Rows with a NULL PARENT_ID are matched
         * only by IS NULL conditions, never by equality.
         */
        public static Index COMMENT_PARENT_IDX = Internal.createIndex(DSL.name("comment_parent_idx"), Comment.COMMENT, new OrderField[] { Comment.COMMENT.PARENT_ID }, false);
        /**
         * Unique over ACRONYM_REPORT_ID, SURFACE, ANCHOR: two targets (5, s, a) conflict, but (5,
         * s, a) and (5, s, b) do not. Where NULLs are distinct, rows with a NULL ACRONYM_REPORT_ID
         * never conflict here. Those rows are constrained only by the sibling unique indexes on
         * the other report columns, where those columns are set.
         */
        public static Index COMMENT_TARGET_ACRONYM_UQ = Internal.createIndex(DSL.name("comment_target_acronym_uq"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.ACRONYM_REPORT_ID, CommentTarget.COMMENT_TARGET.SURFACE, CommentTarget.COMMENT_TARGET.ANCHOR }, true);
        /**
         * Same three-part shape, keyed by AMENDMENT_REPORT_ID. The five COMMENT_TARGET unique
         * indexes differ only in their first column, which is always followed by SURFACE and
         * ANCHOR.
         */
        public static Index COMMENT_TARGET_AMENDMENT_UQ = Internal.createIndex(DSL.name("comment_target_amendment_uq"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.AMENDMENT_REPORT_ID, CommentTarget.COMMENT_TARGET.SURFACE, CommentTarget.COMMENT_TARGET.ANCHOR }, true);
        /**
         * Keys TARGET_ID then CREATED_AT ascending, so one target's comments come oldest first.
         * Listing them newest first reads the same range in reverse.
         */
        public static Index COMMENT_TARGET_ID_CREATED_IDX = Internal.createIndex(DSL.name("comment_target_id_created_idx"), Comment.COMMENT, new OrderField[] { Comment.COMMENT.TARGET_ID, Comment.COMMENT.CREATED_AT }, false);
        /**
         * Matrix-shred variant of the comment-target key. With MATRIX_SHRED_ID 3, SURFACE x and
         * ANCHOR y set, only one COMMENT_TARGET row may hold that triple.
         */
        public static Index COMMENT_TARGET_MATRIX_SHRED_UQ = Internal.createIndex(DSL.name("comment_target_matrix_shred_uq"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.MATRIX_SHRED_ID, CommentTarget.COMMENT_TARGET.SURFACE, CommentTarget.COMMENT_TARGET.ANCHOR }, true);
        /**
         * Outline variant. Its first key is PROPOSAL_OUTLINE_ITEM_ID, an outline item id rather
         * than an outline id.
         */
        public static Index COMMENT_TARGET_OUTLINE_UQ = Internal.createIndex(DSL.name("comment_target_outline_uq"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.PROPOSAL_OUTLINE_ITEM_ID, CommentTarget.COMMENT_TARGET.SURFACE, CommentTarget.COMMENT_TARGET.ANCHOR }, true);
        /**
         * OWNER_TYPE leads, so a lookup by OWNER_ID without its type cannot seek on this index.
         */
        public static Index COMMENT_TARGET_OWNER_IDX = Internal.createIndex(DSL.name("comment_target_owner_idx"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.OWNER_TYPE, CommentTarget.COMMENT_TARGET.OWNER_ID }, false);
        public static Index COMMENT_TARGET_SHREDDING_UQ = Internal.createIndex(DSL.name("comment_target_shredding_uq"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.SHREDDING_REPORT_ID, CommentTarget.COMMENT_TARGET.SURFACE, CommentTarget.COMMENT_TARGET.ANCHOR }, true);
        /**
         * Per-workspace scan of COMMENT_TARGET. The index is non-unique, so any number of targets
         * can share a workspace.
         */
        public static Index COMMENT_TARGET_WORKSPACE_IDX = Internal.createIndex(DSL.name("comment_target_workspace_idx"), CommentTarget.COMMENT_TARGET, new OrderField[] { CommentTarget.COMMENT_TARGET.WORKSPACE_ID }, false);
        /**
         * Indexes CONTRACT.STYLE_GUIDE_ID. The same single-column pattern appears for
         * MISC_ANALYSIS, OPPORTUNITY and PROPOSAL in Indexes1, each serving lookups of records
         * that reference one style guide id.
         */
        public static Index CONTRACT_STYLE_GUIDE_ID_IDX = Internal.createIndex(DSL.name("contract_style_guide_id_idx"), Contract.CONTRACT, new OrderField[] { Contract.CONTRACT.STYLE_GUIDE_ID }, false);
        public static Index DOCUMENT_READABILITY_WHITELIST_DOCUMENT_IDX = Internal.createIndex(DSL.name("document_readability_whitelist_document_idx"), DocumentReadabilityWhitelist.DOCUMENT_READABILITY_WHITELIST, new OrderField[] { DocumentReadabilityWhitelist.DOCUMENT_READABILITY_WHITELIST.DOCUMENT_ID }, false);
        public static Index FOLDERS_WORKSPACE_ID_IDX = Internal.createIndex(DSL.name("folders_workspace_id_idx"), Folders.FOLDERS, new OrderField[] { Folders.FOLDERS.WORKSPACE_ID }, false);
        /**
         * HYPHENATION_EXCEPTION_LIST repeats the acronym-ignore pair: a unique index and a plain
         * index on the same WORKSPACE_ID column. In this metadata they differ only by name and
         * unique flag.
         */
        public static Index HYPHENATION_EXCEPTION_LIST_SINGLE_DEFAULT = Internal.createIndex(DSL.name("hyphenation_exception_list_single_default"), HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST, new OrderField[] { HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID }, true);
        public static Index HYPHENATION_EXCEPTION_LIST_WORKSPACE_IDX = Internal.createIndex(DSL.name("hyphenation_exception_list_workspace_idx"), HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST, new OrderField[] { HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID }, false);
        /**
         * UPDATED_BY lookups on ACRONYM_REPORT. The same updated-by pattern recurs for
         * AMENDMENT_REPORT, NEXTGEN_DOCUMENT, PROMPT_CATEGORIES and SHREDDING_REPORT.
         */
        public static Index IDX_ACRONYM_REPORT_UPDATED_BY = Internal.createIndex(DSL.name("idx_acronym_report_updated_by"), AcronymReport.ACRONYM_REPORT, new OrderField[] { AcronymReport.ACRONYM_REPORT.UPDATED_BY }, false);
        /**
         * A single EXPIRES_AT key supports range conditions such as EXPIRES_AT < cutoff. Only the
         * entries already past the cutoff are read, instead of the whole table.
         */
        public static Index IDX_ADDIN_REFRESH_TOKEN_EXPIRES_AT = Internal.createIndex(DSL.name("idx_addin_refresh_token_expires_at"), AddinRefreshToken.ADDIN_REFRESH_TOKEN, new OrderField[] { AddinRefreshToken.ADDIN_REFRESH_TOKEN.EXPIRES_AT }, false);
        /**
         * Non-unique USER_NAME, WORKSPACE_ID pair. Uniqueness for this table is described
         * separately by UQ_ADDIN_SHAREPOINT_TOKEN_SESSION_WORKSPACE, over ADDIN_REFRESH_TOKEN_ID
         * and WORKSPACE_ID. As far as these objects go, one user name may therefore have several
         * rows per workspace.
         */
        public static Index IDX_ADDIN_SHAREPOINT_TOKEN_USER_WORKSPACE = Internal.createIndex(DSL.name("idx_addin_sharepoint_token_user_workspace"), AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN, new OrderField[] { AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN.USER_NAME, AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID }, false);
        public static Index IDX_AMENDMENT_REPORT_UPDATED_BY = Internal.createIndex(DSL.name("idx_amendment_report_updated_by"), AmendmentReport.AMENDMENT_REPORT, new OrderField[] { AmendmentReport.AMENDMENT_REPORT.UPDATED_BY }, false);
        /**
         * Keyed by WORKSPACE_USER_ID, the same column the owner tables index, rather than by a
         * user name.
         */
        public static Index IDX_COLLECTION_EDITOR_WORKSPACE_USER = Internal.createIndex(DSL.name("idx_collection_editor_workspace_user"), CollectionEditor.COLLECTION_EDITOR, new OrderField[] { CollectionEditor.COLLECTION_EDITOR.WORKSPACE_USER_ID }, false);
        /**
         * CONTRACT_ID on CONTRACT_AMENDMENT finds all amendment rows of one contract. The index is
         * non-unique, so a contract may have many.
         */
        public static Index IDX_CONTRACT_AMENDMENT_CONTRACT = Internal.createIndex(DSL.name("idx_contract_amendment_contract"), ContractAmendment.CONTRACT_AMENDMENT, new OrderField[] { ContractAmendment.CONTRACT_AMENDMENT.CONTRACT_ID }, false);
        /**
         * ARCHIVE_STATUS_ID alone serves filters or joins on the archive status. The related
         * archived-at index leads with WORKSPACE_ID instead.
         */
        public static Index IDX_CONTRACT_ARCHIVE_STATUS_ID = Internal.createIndex(DSL.name("idx_contract_archive_status_id"), Contract.CONTRACT, new OrderField[] { Contract.CONTRACT.ARCHIVE_STATUS_ID }, false);
        /**
         * Despite the name, the keys are WORKSPACE_ID then ARCHIVED_AT. It serves per-workspace
         * filters on archive time, such as workspace 4 with ARCHIVED_AT IS NULL or within a range,
         * but not ARCHIVED_AT across all workspaces. MISC_ANALYSIS, OPPORTUNITY and PROPOSAL use
         * the same shape.
         */
        public static Index IDX_CONTRACT_ARCHIVED_AT = Internal.createIndex(DSL.name("idx_contract_archived_at"), Contract.CONTRACT, new OrderField[] { Contract.CONTRACT.WORKSPACE_ID, Contract.CONTRACT.ARCHIVED_AT }, false);
        /**
         * NEXTGEN_DOCUMENT_ID on the CONTRACT_DOCS table lets lookups start from a document id and
         * find the contract rows that reference it.
         */
        public static Index IDX_CONTRACT_DOCS_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_contract_docs_nextgen_document_id"), ContractDocs.CONTRACT_DOCS, new OrderField[] { ContractDocs.CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID }, false);
        public static Index IDX_CONTRACT_OWNERS_USER = Internal.createIndex(DSL.name("idx_contract_owners_user"), ContractOwners.CONTRACT_OWNERS, new OrderField[] { ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID }, false);
        /**
         * PARENT_ID on CONTRACT supports finding the contracts whose PARENT_ID equals a given
         * contract id.
         */
        public static Index IDX_CONTRACT_PARENT_ID = Internal.createIndex(DSL.name("idx_contract_parent_id"), Contract.CONTRACT, new OrderField[] { Contract.CONTRACT.PARENT_ID }, false);
        public static Index IDX_CONTRACT_SHREDDING_CONTRACT = Internal.createIndex(DSL.name("idx_contract_shredding_contract"), ContractShredding.CONTRACT_SHREDDING, new OrderField[] { ContractShredding.CONTRACT_SHREDDING.CONTRACT_ID }, false);
        /**
         * Keys WORKSPACE_ID, ENTITY_TYPE, FIELD_ORDER return one workspace's field definitions for
         * one entity type, already sorted by FIELD_ORDER. The index is not unique, so two
         * definitions may share a FIELD_ORDER value.
         */
        public static Index IDX_CUSTOM_FIELD_DEF_WS_ENTITY = Internal.createIndex(DSL.name("idx_custom_field_def_ws_entity"), CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS, new OrderField[] { CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.WORKSPACE_ID, CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.ENTITY_TYPE, CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.FIELD_ORDER }, false);
        /**
         * FIELD_DEFINITION_ID then OPTION_ORDER lists one field's select options in order. The
         * index is not unique, so two options of a field may share an OPTION_ORDER value.
         */
        public static Index IDX_CUSTOM_FIELD_SELECT_OPTS = Internal.createIndex(DSL.name("idx_custom_field_select_opts"), CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS, new OrderField[] { CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS.FIELD_DEFINITION_ID, CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS.OPTION_ORDER }, false);
        /**
         * ENTITY_TYPE then ENTITY_ID fetches every custom field value attached to one entity in a
         * single range.
         */
        public static Index IDX_CUSTOM_FIELD_VALUES_ENTITY = Internal.createIndex(DSL.name("idx_custom_field_values_entity"), CustomFieldValues.CUSTOM_FIELD_VALUES, new OrderField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_TYPE, CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_ID }, false);
        /**
         * Non-unique EXTERNAL_REFERENCE lookup on CUSTOMER. The description does not stop two
         * customers from sharing a reference.
         */
        public static Index IDX_CUSTOMER_EXTERNAL_REFERENCE = Internal.createIndex(DSL.name("idx_customer_external_reference"), Customer.CUSTOMER, new OrderField[] { Customer.CUSTOMER.EXTERNAL_REFERENCE }, false);
        /**
         * A single DELETED_AT key lets queries select rows by deletion time, including range
         * conditions on it.
         */
        public static Index IDX_DOCUMENT_QUEUE_DELETED_AT = Internal.createIndex(DSL.name("idx_document_queue_deleted_at"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.DELETED_AT }, false);
        public static Index IDX_DOCUMENT_QUEUE_DUPLICATE_OF_NEXTGEN_DOCUMENT = Internal.createIndex(DSL.name("idx_document_queue_duplicate_of_nextgen_document"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.DUPLICATE_OF_NEXTGEN_DOCUMENT_ID }, false);
        /**
         * Unlike the other entity indexes, ENTITY_ID leads here, followed by ENTITY_TYPE and
         * WORKSPACE_ID. A lookup by type and workspace without an entity id cannot seek on it.
         */
        public static Index IDX_DOCUMENT_QUEUE_ENTITY = Internal.createIndex(DSL.name("idx_document_queue_entity"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.ENTITY_ID, DocumentQueue.DOCUMENT_QUEUE.ENTITY_TYPE, DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID }, false);
        public static Index IDX_DOCUMENT_QUEUE_FOLDER_ID = Internal.createIndex(DSL.name("idx_document_queue_folder_id"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.FOLDER_ID }, false);
        /**
         * Despite the name, the only key is PROCESSING_STATUS and no filter condition is recorded.
         * The object therefore describes an index over every status value, not only a queued one.
         */
        public static Index IDX_DOCUMENT_QUEUE_PROCESSING_QUEUED = Internal.createIndex(DSL.name("idx_document_queue_processing_queued"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.PROCESSING_STATUS }, false);
        /**
         * RUN_ID lookup on DOCUMENT_QUEUE, grouping every queue row of one run.
         */
        public static Index IDX_DOCUMENT_QUEUE_RUN_ID = Internal.createIndex(DSL.name("idx_document_queue_run_id"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.RUN_ID }, false);
        /**
         * DOCUMENT_QUEUE_ID on DOCUMENT_QUEUE_STATUS finds the status rows of one queue entry. It
         * is non-unique, so an entry may have several.
         */
        public static Index IDX_DOCUMENT_QUEUE_STATUS_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_document_queue_status_document_id"), DocumentQueueStatus.DOCUMENT_QUEUE_STATUS, new OrderField[] { DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.DOCUMENT_QUEUE_ID }, false);
        /**
         * Non-unique WORKSPACE_ID, HASH pair. Checking whether a workspace already holds a row
         * with a given hash is a single seek, and nothing in this description stops two queue rows
         * from sharing both values.
         */
        public static Index IDX_DOCUMENT_QUEUE_WORKSPACE_HASH = Internal.createIndex(DSL.name("idx_document_queue_workspace_hash"), DocumentQueue.DOCUMENT_QUEUE, new OrderField[] { DocumentQueue.DOCUMENT_QUEUE.WORKSPACE_ID, DocumentQueue.DOCUMENT_QUEUE.HASH }, false);
        public static Index IDX_DOCUMENT_TEMPLATE_WORKSPACE = Internal.createIndex(DSL.name("idx_document_template_workspace"), DocumentTemplate.DOCUMENT_TEMPLATE, new OrderField[] { DocumentTemplate.DOCUMENT_TEMPLATE.WORKSPACE_ID }, false);
        /**
         * FOLDER_ID on DOCUMENTS. IDX_DOCUMENT_QUEUE_FOLDER_ID gives DOCUMENT_QUEUE the same
         * per-folder lookup.
         */
        public static Index IDX_DOCUMENTS_FOLDER_ID = Internal.createIndex(DSL.name("idx_documents_folder_id"), Documents.DOCUMENTS, new OrderField[] { Documents.DOCUMENTS.FOLDER_ID }, false);
        /**
         * SEARCH_VECTOR is indexed as a single column. As with the gin-named indexes, the object
         * carries no index type, so support for text-search operators cannot be seen in this
         * metadata.
         */
        public static Index IDX_EBUY_SEARCH_VECTOR = Internal.createIndex(DSL.name("idx_ebuy_search_vector"), OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY, new OrderField[] { OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY.SEARCH_VECTOR }, false);
        /**
         * ENTITY_TYPE then ENTITY_ID finds the assignments of one entity. USER_ID is indexed
         * separately for the reverse direction, a user's assignments.
         */
        public static Index IDX_ENTITY_ASSIGNMENT_ENTITY = Internal.createIndex(DSL.name("idx_entity_assignment_entity"), EntityAssignment.ENTITY_ASSIGNMENT, new OrderField[] { EntityAssignment.ENTITY_ASSIGNMENT.ENTITY_TYPE, EntityAssignment.ENTITY_ASSIGNMENT.ENTITY_ID }, false);
        public static Index IDX_ENTITY_ASSIGNMENT_USER = Internal.createIndex(DSL.name("idx_entity_assignment_user"), EntityAssignment.ENTITY_ASSIGNMENT, new OrderField[] { EntityAssignment.ENTITY_ASSIGNMENT.USER_ID }, false);
        /**
         * Unique over WORKSPACE_ID and NAME, with no filter recorded. As described, (1, 'Open')
         * twice conflicts whatever USER_NAME holds. Rows with NULL in either key column do not
         * collide where NULLs are distinct.
         */
        public static Index IDX_FILTER_NULL_UNIQUE = Internal.createIndex(DSL.name("idx_filter_null_unique"), Filter.FILTER, new OrderField[] { Filter.FILTER.WORKSPACE_ID, Filter.FILTER.NAME }, true);
        /**
         * Single SOURCE key on FILTER, for selecting filters by their SOURCE value.
         */
        public static Index IDX_FILTER_SOURCE = Internal.createIndex(DSL.name("idx_filter_source"), Filter.FILTER, new OrderField[] { Filter.FILTER.SOURCE }, false);
        /**
         * Unique over WORKSPACE_ID, NAME, USER_NAME. (1, 'Open', u1) and (1, 'Open', u2) differ in
         * the third key and do not conflict under this index alone; whether both rows can exist
         * also depends on IDX_FILTER_NULL_UNIQUE. Rows with a NULL USER_NAME never conflict here
         * where NULLs are distinct.
         */
        public static Index IDX_FILTER_USER_UNIQUE_NOTNULL = Internal.createIndex(DSL.name("idx_filter_user_unique_notnull"), Filter.FILTER, new OrderField[] { Filter.FILTER.WORKSPACE_ID, Filter.FILTER.NAME, Filter.FILTER.USER_NAME }, true);
        /**
         * MOVE_ID on KANBAN_GATE_RESPONSE finds the responses recorded for one stage move.
         */
        public static Index IDX_GATE_RESPONSE_MOVE = Internal.createIndex(DSL.name("idx_gate_response_move"), KanbanGateResponse.KANBAN_GATE_RESPONSE, new OrderField[] { KanbanGateResponse.KANBAN_GATE_RESPONSE.MOVE_ID }, false);
        public static Index IDX_KANBAN_COLUMNS_BOARD_ID = Internal.createIndex(DSL.name("idx_kanban_columns_board_id"), KanbanColumns.KANBAN_COLUMNS, new OrderField[] { KanbanColumns.KANBAN_COLUMNS.BOARD_ID }, false);
        /**
         * BOARD_ID then POSITION returns a board's columns in position order. Its leading key is
         * the only key of IDX_KANBAN_COLUMNS_BOARD_ID. Neither index is unique, so two columns on
         * one board may share a POSITION as far as this metadata shows.
         */
        public static Index IDX_KANBAN_COLUMNS_POSITION = Internal.createIndex(DSL.name("idx_kanban_columns_position"), KanbanColumns.KANBAN_COLUMNS, new OrderField[] { KanbanColumns.KANBAN_COLUMNS.BOARD_ID, KanbanColumns.KANBAN_COLUMNS.POSITION }, false);
        /**
         * CONNECTION_ID on LLM_FEATURE_ASSIGNMENT finds every feature assignment that points at
         * one connection.
         */
        public static Index IDX_LLM_FEATURE_ASSIGNMENT_CONNECTION = Internal.createIndex(DSL.name("idx_llm_feature_assignment_connection"), LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, new OrderField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.CONNECTION_ID }, false);
        /**
         * Both mapping indexes sit on COLLECTION_DOCUMENTS. This one finds a collection's rows by
         * COLLECTION_ID; the next finds rows by RAG_DOCUMENT_ID.
         */
        public static Index IDX_MAPPING_COLLECTION_ID = Internal.createIndex(DSL.name("idx_mapping_collection_id"), CollectionDocuments.COLLECTION_DOCUMENTS, new OrderField[] { CollectionDocuments.COLLECTION_DOCUMENTS.COLLECTION_ID }, false);
        public static Index IDX_MAPPING_RAG_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_mapping_rag_document_id"), CollectionDocuments.COLLECTION_DOCUMENTS, new OrderField[] { CollectionDocuments.COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID }, false);
        /**
         * PRINCIPAL_USERNAME then ID orders one principal's audit rows by id. Paging with ID > the
         * last seen id continues from the previous page within the same index range.
         */
        public static Index IDX_MCP_AUDIT_PRINCIPAL = Internal.createIndex(DSL.name("idx_mcp_audit_principal"), McpAudit.MCP_AUDIT, new OrderField[] { McpAudit.MCP_AUDIT.PRINCIPAL_USERNAME, McpAudit.MCP_AUDIT.ID }, false);
        /**
         * Unique over STATUS alone, with no condition recorded. As described, at most one
         * MCP_SIGNING_KEY row may hold each status value, so a second row with the same status
         * would conflict. NULL statuses would not collide where NULLs are distinct.
         */
        public static Index IDX_MCP_SIGNING_KEY_ONE_ACTIVE = Internal.createIndex(DSL.name("idx_mcp_signing_key_one_active"), McpSigningKey.MCP_SIGNING_KEY, new OrderField[] { McpSigningKey.MCP_SIGNING_KEY.STATUS }, true);
        /**
         * STATUS on MCP_WORKFLOW_JOB, for selecting jobs in one status. The index is non-unique,
         * so any number of jobs may share one.
         */
        public static Index IDX_MCP_WORKFLOW_STATUS = Internal.createIndex(DSL.name("idx_mcp_workflow_status"), McpWorkflowJob.MCP_WORKFLOW_JOB, new OrderField[] { McpWorkflowJob.MCP_WORKFLOW_JOB.STATUS }, false);
        public static Index IDX_MISC_ANALYSIS_ARCHIVE_STATUS_ID = Internal.createIndex(DSL.name("idx_misc_analysis_archive_status_id"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.ARCHIVE_STATUS_ID }, false);
        public static Index IDX_MISC_ANALYSIS_ARCHIVED_AT = Internal.createIndex(DSL.name("idx_misc_analysis_archived_at"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID, MiscAnalysis.MISC_ANALYSIS.ARCHIVED_AT }, false);
        /**
         * CREATED_DATE on MISC_ANALYSIS supports ordering and range filters on creation date
         * across all workspaces.
         */
        public static Index IDX_MISC_ANALYSIS_CREATED_DATE = Internal.createIndex(DSL.name("idx_misc_analysis_created_date"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.CREATED_DATE }, false);
        /**
         * DELETED flag on MISC_ANALYSIS. Like other single flag indexes, it only groups rows by
         * flag value.
         */
        public static Index IDX_MISC_ANALYSIS_DELETED = Internal.createIndex(DSL.name("idx_misc_analysis_deleted"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.DELETED }, false);
        public static Index IDX_MISC_ANALYSIS_DOCS_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_misc_analysis_docs_nextgen_document_id"), MiscAnalysisDocs.MISC_ANALYSIS_DOCS, new OrderField[] { MiscAnalysisDocs.MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * OUTLINE_LOCKED_AT on MISC_ANALYSIS. PROPOSAL has the matching lock-time index in
         * Indexes1.
         */
        public static Index IDX_MISC_ANALYSIS_OUTLINE_LOCKED_AT = Internal.createIndex(DSL.name("idx_misc_analysis_outline_locked_at"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED_AT }, false);
        public static Index IDX_MISC_ANALYSIS_WORKSPACE = Internal.createIndex(DSL.name("idx_misc_analysis_workspace"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID }, false);
        /**
         * The owner tables index WORKSPACE_USER_ID so one user's owned items can be found.
         * CONTRACT_OWNERS, OPPORTUNITY_OWNERS, PROPOSAL_OWNERS and PROPOSAL_OUTLINE_ITEM_OWNERS
         * follow the same form.
         */
        public static Index IDX_MISC_OWNERS_USER = Internal.createIndex(DSL.name("idx_misc_owners_user"), MiscAnalysisOwners.MISC_ANALYSIS_OWNERS, new OrderField[] { MiscAnalysisOwners.MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID }, false);
        /**
         * DOC_ID then LAST_SEEN_AT. Within one document, presence rows sort by last-seen time, so
         * LAST_SEEN_AT > cutoff for document 12 is one contiguous index range.
         */
        public static Index IDX_NDEP_DOC_LAST_SEEN = Internal.createIndex(DSL.name("idx_ndep_doc_last_seen"), NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE, new OrderField[] { NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID, NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE.LAST_SEEN_AT }, false);
        /**
         * LAST_MODIFIED_AT descending alone gives newest-modified versions first across all
         * documents. No document column precedes it, so it does not order one document's versions
         * on its own.
         */
        public static Index IDX_NDV_LAST_MODIFIED_AT_DESC = Internal.createIndex(DSL.name("idx_ndv_last_modified_at_desc"), NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION, new OrderField[] { NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT.desc() }, false);
        public static Index IDX_NDV_LAST_MODIFIED_BY = Internal.createIndex(DSL.name("idx_ndv_last_modified_by"), NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION, new OrderField[] { NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY }, false);
        /**
         * STATUS on NEXTGEN_DOCUMENT_VERSION, for selecting versions in one status.
         */
        public static Index IDX_NDV_STATUS = Internal.createIndex(DSL.name("idx_ndv_status"), NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION, new OrderField[] { NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION.STATUS }, false);
        /**
         * NEXTGEN_DOCUMENT_ID then DOCUMENT_TYPE_ID finds a document's types or tests one pair.
         * The index is not unique, so this object does not exclude a repeated pair.
         */
        public static Index IDX_NEXTGEN_DOCUMENT_TYPES_COMPOSITE = Internal.createIndex(DSL.name("idx_nextgen_document_types_composite"), NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES, new OrderField[] { NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID, NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID }, false);
        public static Index IDX_NEXTGEN_DOCUMENT_UPDATED_BY = Internal.createIndex(DSL.name("idx_nextgen_document_updated_by"), NextgenDocument.NEXTGEN_DOCUMENT, new OrderField[] { NextgenDocument.NEXTGEN_DOCUMENT.UPDATED_BY }, false);
        /**
         * RECIPIENT_USER_ID then CREATED_AT descending yields one recipient's notifications newest
         * first. A page of 20 reads the first 20 index entries for that user.
         */
        public static Index IDX_NOTIFICATION_RECIPIENT_CREATED = Internal.createIndex(DSL.name("idx_notification_recipient_created"), Notification.NOTIFICATION, new OrderField[] { Notification.NOTIFICATION.RECIPIENT_USER_ID, Notification.NOTIFICATION.CREATED_AT.desc() }, false);
        /**
         * RECIPIENT_USER_ID, ENTITY_TYPE, ENTITY_ID finds one user's notifications about one
         * entity, for example to mark them all read together.
         */
        public static Index IDX_NOTIFICATION_RECIPIENT_ENTITY = Internal.createIndex(DSL.name("idx_notification_recipient_entity"), Notification.NOTIFICATION, new OrderField[] { Notification.NOTIFICATION.RECIPIENT_USER_ID, Notification.NOTIFICATION.ENTITY_TYPE, Notification.NOTIFICATION.ENTITY_ID }, false);
        /**
         * RECIPIENT_USER_ID then IS_READ lets an unread count for one user read only that user's
         * entries with IS_READ false.
         */
        public static Index IDX_NOTIFICATION_RECIPIENT_UNREAD = Internal.createIndex(DSL.name("idx_notification_recipient_unread"), Notification.NOTIFICATION, new OrderField[] { Notification.NOTIFICATION.RECIPIENT_USER_ID, Notification.NOTIFICATION.IS_READ }, false);
        /**
         * PRINCIPAL_NAME on OAUTH2_AUTHORIZATION finds every authorization of one principal. The
         * index is non-unique, so there may be many.
         */
        public static Index IDX_OAUTH2_AUTHORIZATION_PRINCIPAL_NAME = Internal.createIndex(DSL.name("idx_oauth2_authorization_principal_name"), Oauth2Authorization.OAUTH2_AUTHORIZATION, new OrderField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.PRINCIPAL_NAME }, false);
        public static Index IDX_OAUTH2_AUTHORIZATION_REGISTERED_CLIENT_ID = Internal.createIndex(DSL.name("idx_oauth2_authorization_registered_client_id"), Oauth2Authorization.OAUTH2_AUTHORIZATION, new OrderField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.REGISTERED_CLIENT_ID }, false);
        /**
         * STATE on OAUTH2_AUTHORIZATION allows a direct lookup by the STATE value. It is
         * non-unique in this description.
         */
        public static Index IDX_OAUTH2_AUTHORIZATION_STATE = Internal.createIndex(DSL.name("idx_oauth2_authorization_state"), Oauth2Authorization.OAUTH2_AUTHORIZATION, new OrderField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.STATE }, false);
        /**
         * Unique CLIENT_ID on OAUTH2_REGISTERED_CLIENT. The object states the rule and the
         * database enforces it, so a second insert with an existing CLIENT_ID fails in the
         * database, not in jOOQ.
         */
        public static Index IDX_OAUTH2_REGISTERED_CLIENT_CLIENT_ID = Internal.createIndex(DSL.name("idx_oauth2_registered_client_client_id"), Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT, new OrderField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.CLIENT_ID }, true);
        /**
         * The OCDS record table has many single-column indexes, one per filterable column. Each
         * can serve a filter on its own column. Combining two filters relies on the database
         * merging or choosing among them, since no composite key joins them here.
         */
        public static Index IDX_OCDS_RECORD_ABOVE_THRESHOLD = Internal.createIndex(DSL.name("idx_ocds_record_above_threshold"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ABOVE_THRESHOLD }, false);
        public static Index IDX_OCDS_RECORD_ADDITIONAL_CPV_CODES_GIN = Internal.createIndex(DSL.name("idx_ocds_record_additional_cpv_codes_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ADDITIONAL_CPV_CODES }, false);
        public static Index IDX_OCDS_RECORD_ALL_NOTICE_TYPES_GIN = Internal.createIndex(DSL.name("idx_ocds_record_all_notice_types_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ALL_NOTICE_TYPES }, false);
        public static Index IDX_OCDS_RECORD_ALL_TENDER_REFERENCES_GIN = Internal.createIndex(DSL.name("idx_ocds_record_all_tender_references_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ALL_TENDER_REFERENCES }, false);
        public static Index IDX_OCDS_RECORD_BUYER_NAME = Internal.createIndex(DSL.name("idx_ocds_record_buyer_name"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME }, false);
        /**
         * BUYER_NAME is indexed twice, here and in IDX_OCDS_RECORD_BUYER_NAME. Both objects list
         * the same single column in ascending order, so in this metadata only their names differ.
         */
        public static Index IDX_OCDS_RECORD_BUYER_NAME_GIN = Internal.createIndex(DSL.name("idx_ocds_record_buyer_name_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME }, false);
        public static Index IDX_OCDS_RECORD_BUYER_REGION = Internal.createIndex(DSL.name("idx_ocds_record_buyer_region"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_REGION }, false);
        /**
         * BUYER_REGION is likewise indexed twice with identical key lists; only the name marks one
         * as gin.
         */
        public static Index IDX_OCDS_RECORD_BUYER_REGION_GIN = Internal.createIndex(DSL.name("idx_ocds_record_buyer_region_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_REGION }, false);
        public static Index IDX_OCDS_RECORD_BUYER_TYPE = Internal.createIndex(DSL.name("idx_ocds_record_buyer_type"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_TYPE }, false);
        public static Index IDX_OCDS_RECORD_CPV_CODE = Internal.createIndex(DSL.name("idx_ocds_record_cpv_code"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.CPV_CODE }, false);
        /**
         * CREATED_AT descending gives newest-first listing over all OCDS records.
         */
        public static Index IDX_OCDS_RECORD_CREATED_AT = Internal.createIndex(DSL.name("idx_ocds_record_created_at"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.CREATED_AT.desc() }, false);
        public static Index IDX_OCDS_RECORD_DELIVERY_REGION_GIN = Internal.createIndex(DSL.name("idx_ocds_record_delivery_region_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.DELIVERY_REGION }, false);
        public static Index IDX_OCDS_RECORD_ESTIMATED_VALUE = Internal.createIndex(DSL.name("idx_ocds_record_estimated_value"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ESTIMATED_VALUE }, false);
        /**
         * The index name says framework; the column is IS_FRAMEWORK_AGREEMENT, so it groups rows
         * by that flag.
         */
        public static Index IDX_OCDS_RECORD_FRAMEWORK = Internal.createIndex(DSL.name("idx_ocds_record_framework"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.IS_FRAMEWORK_AGREEMENT }, false);
        /**
         * LATEST_RELEASE_DATE descending puts the most recently released records first.
         */
        public static Index IDX_OCDS_RECORD_LATEST_RELEASE_DATE = Internal.createIndex(DSL.name("idx_ocds_record_latest_release_date"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.LATEST_RELEASE_DATE.desc() }, false);
        public static Index IDX_OCDS_RECORD_NOTICE_TYPE = Internal.createIndex(DSL.name("idx_ocds_record_notice_type"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.NOTICE_TYPE }, false);
        public static Index IDX_OCDS_RECORD_PROCEDURE_TYPE = Internal.createIndex(DSL.name("idx_ocds_record_procedure_type"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.PROCEDURE_TYPE }, false);
        public static Index IDX_OCDS_RECORD_PROCUREMENT_STAGE = Internal.createIndex(DSL.name("idx_ocds_record_procurement_stage"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.PROCUREMENT_STAGE }, false);
        /**
         * PUBLISHED_DATE descending; the release table has the same index on its own
         * PUBLISHED_DATE.
         */
        public static Index IDX_OCDS_RECORD_PUBLISHED_DATE = Internal.createIndex(DSL.name("idx_ocds_record_published_date"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.PUBLISHED_DATE.desc() }, false);
        /**
         * RELATED_PROCESS_OCIDS is indexed as a single column. Matching individual elements inside
         * it depends on the database index type, which this object does not record.
         */
        public static Index IDX_OCDS_RECORD_RELATED_PROCESS_OCIDS_GIN = Internal.createIndex(DSL.name("idx_ocds_record_related_process_ocids_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.RELATED_PROCESS_OCIDS }, false);
        public static Index IDX_OCDS_RECORD_SEARCH_VECTOR = Internal.createIndex(DSL.name("idx_ocds_record_search_vector"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.SEARCH_VECTOR }, false);
        /**
         * SOURCE_CODE then OCID, not unique. The same OCID under two source codes falls into
         * separate groups, and a lookup by OCID alone cannot seek because SOURCE_CODE leads.
         */
        public static Index IDX_OCDS_RECORD_SOURCE_OCID = Internal.createIndex(DSL.name("idx_ocds_record_source_ocid"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE_CODE, OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.OCID }, false);
        public static Index IDX_OCDS_RECORD_STATUS = Internal.createIndex(DSL.name("idx_ocds_record_status"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.STATUS }, false);
        /**
         * SUBMISSION_DEADLINE descending stores the latest deadlines first. A query for the
         * nearest deadlines reads the same order from the other end.
         */
        public static Index IDX_OCDS_RECORD_SUBMISSION_DEADLINE = Internal.createIndex(DSL.name("idx_ocds_record_submission_deadline"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.SUBMISSION_DEADLINE.desc() }, false);
        public static Index IDX_OCDS_RECORD_TENDER_REFERENCE_GIN = Internal.createIndex(DSL.name("idx_ocds_record_tender_reference_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.TENDER_REFERENCE }, false);
        /**
         * TITLE is indexed as a single column under a gin name. Text-matching support depends on
         * the database index type, which this object does not record.
         */
        public static Index IDX_OCDS_RECORD_TITLE_GIN = Internal.createIndex(DSL.name("idx_ocds_record_title_gin"), OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, new OrderField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE }, false);
        public static Index IDX_OCDS_RELEASE_BUYER_NAME = Internal.createIndex(DSL.name("idx_ocds_release_buyer_name"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.BUYER_NAME }, false);
        public static Index IDX_OCDS_RELEASE_CPV_CODE = Internal.createIndex(DSL.name("idx_ocds_release_cpv_code"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.CPV_CODE }, false);
        public static Index IDX_OCDS_RELEASE_PUBLISHED_DATE = Internal.createIndex(DSL.name("idx_ocds_release_published_date"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.PUBLISHED_DATE.desc() }, false);
        public static Index IDX_OCDS_RELEASE_RELEASE_DATE = Internal.createIndex(DSL.name("idx_ocds_release_release_date"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.RELEASE_DATE.desc() }, false);
        /**
         * The release table mirrors the record's SOURCE_CODE, OCID pair, also non-unique, so this
         * description allows several releases per OCID.
         */
        public static Index IDX_OCDS_RELEASE_SOURCE_OCID = Internal.createIndex(DSL.name("idx_ocds_release_source_ocid"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.SOURCE_CODE, OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.OCID }, false);
        public static Index IDX_OCDS_RELEASE_STATUS = Internal.createIndex(DSL.name("idx_ocds_release_status"), OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, new OrderField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.STATUS }, false);
        /**
         * DUE_DATE leads and OPPORTUNITY_ID follows, so due dates between two dates form one index
         * range whose entries already carry the opportunity id.
         */
        public static Index IDX_OPP_DETAILS_EBUY_DUE_DATE = Internal.createIndex(DSL.name("idx_opp_details_ebuy_due_date"), OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY, new OrderField[] { OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY.DUE_DATE, OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID }, false);
        public static Index IDX_OPP_DETAILS_MANUAL_DUE_DATE = Internal.createIndex(DSL.name("idx_opp_details_manual_due_date"), OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL, new OrderField[] { OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.DUE_DATE, OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID }, false);
        /**
         * OPPORTUNITY_ID needs its own index for lookups by opportunity, because in the due-date
         * index it is only the second key.
         */
        public static Index IDX_OPP_DETAILS_MANUAL_OPPORTUNITY = Internal.createIndex(DSL.name("idx_opp_details_manual_opportunity"), OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL, new OrderField[] { OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID }, false);
        public static Index IDX_OPP_DETAILS_OCDS_DEADLINE = Internal.createIndex(DSL.name("idx_opp_details_ocds_deadline"), OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS, new OrderField[] { OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID }, false);
        public static Index IDX_OPP_DETAILS_OCDS_OPPORTUNITY = Internal.createIndex(DSL.name("idx_opp_details_ocds_opportunity"), OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS, new OrderField[] { OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID }, false);
        /**
         * SAM.gov details use RESPONSE_DEADLINE where eBuy and manual details use DUE_DATE and
         * OCDS uses SUBMISSION_DEADLINE. The shape is the same everywhere: deadline column first,
         * then OPPORTUNITY_ID.
         */
        public static Index IDX_OPP_DETAILS_SAM_GOV_DEADLINE = Internal.createIndex(DSL.name("idx_opp_details_sam_gov_deadline"), OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV, new OrderField[] { OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE, OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID }, false);
        public static Index IDX_OPP_DETAILS_SAM_GOV_OPPORTUNITY = Internal.createIndex(DSL.name("idx_opp_details_sam_gov_opportunity"), OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV, new OrderField[] { OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID }, false);
        /**
         * WORKSPACE_USER_ID on OPPORTUNITY_OWNERS finds the opportunities a workspace user owns.
         */
        public static Index IDX_OPP_OWNERS_USER = Internal.createIndex(DSL.name("idx_opp_owners_user"), OpportunityOwners.OPPORTUNITY_OWNERS, new OrderField[] { OpportunityOwners.OPPORTUNITY_OWNERS.WORKSPACE_USER_ID }, false);
        /**
         * NOTICE_ID on OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV. It is non-unique, so several
         * rows may share a notice id.
         */
        public static Index IDX_OPP_SEARCH_BA_SAM_GOV_NOTICE_ID = Internal.createIndex(DSL.name("idx_opp_search_ba_sam_gov_notice_id"), OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV, new OrderField[] { OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.NOTICE_ID }, false);
        /**
         * SOURCE_FILE then NOTICE_ID groups notices by SOURCE_FILE value. A lookup by NOTICE_ID
         * alone uses IDX_OPPORTUNITY_SEARCH_SAM_GOV_NOTICE_ID instead.
         */
        public static Index IDX_OPP_SEARCH_SAM_GOV_SOURCE_FILE_NOTICE = Internal.createIndex(DSL.name("idx_opp_search_sam_gov_source_file_notice"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.SOURCE_FILE, OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID }, false);
        public static Index IDX_OPPORTUNITY_ARCHIVE_STATUS_ID = Internal.createIndex(DSL.name("idx_opportunity_archive_status_id"), Opportunity.OPPORTUNITY, new OrderField[] { Opportunity.OPPORTUNITY.ARCHIVE_STATUS_ID }, false);
        public static Index IDX_OPPORTUNITY_ARCHIVED_AT = Internal.createIndex(DSL.name("idx_opportunity_archived_at"), Opportunity.OPPORTUNITY, new OrderField[] { Opportunity.OPPORTUNITY.WORKSPACE_ID, Opportunity.OPPORTUNITY.ARCHIVED_AT }, false);
        public static Index IDX_OPPORTUNITY_DOCS_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_opportunity_docs_nextgen_document_id"), OpportunityDocs.OPPORTUNITY_DOCS, new OrderField[] { OpportunityDocs.OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * A single ACTIVE flag key. Its column is also the leading key of the active posted-date
         * index that follows.
         */
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_active"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE }, false);
        /**
         * ACTIVE then POSTED_DATE descending. With ACTIVE = true fixed, rows come newest posting
         * first, so the first page of active notices is a short index read.
         */
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_ACTIVE_POSTED_DATE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_active_posted_date"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.desc() }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_CLASSIFICATION_CODE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_classification_code"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.CLASSIFICATION_CODE }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPARTMENT_AGENCY = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_department_agency"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY }, false);
        /**
         * DEPARTMENT_AGENCY then ACTIVE lets an agency filter combined with an ACTIVE filter
         * narrow in one seek. The NAICS pair follows the same form with NAICS_CODE leading.
         */
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_DEPT_ACTIVE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_dept_active"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_ACTIVE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_naics_active"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE, OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NAICS_CODE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_naics_code"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_NOTICE_ID = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_notice_id"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID }, false);
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_POSTED_DATE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_posted_date"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.desc() }, false);
        /**
         * SET_ASIDE single-column lookup on OPPORTUNITY_SEARCH_SAM_GOV, for filtering by set-aside
         * value.
         */
        public static Index IDX_OPPORTUNITY_SEARCH_SAM_GOV_SET_ASIDE = Internal.createIndex(DSL.name("idx_opportunity_search_sam_gov_set_aside"), OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV, new OrderField[] { OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE }, false);
        /**
         * Unique over OPPORTUNITY_ID and NOTICE_ID on OPPORTUNITY_VERSION. Opportunity 42 may have
         * versions for notices N1 and N2, but a second row for (42, N1) conflicts. Rows with a
         * NULL NOTICE_ID never conflict where NULLs are distinct.
         */
        public static Index IDX_OPPORTUNITY_VERSION_BACKFILL_NOTICE = Internal.createIndex(DSL.name("idx_opportunity_version_backfill_notice"), OpportunityVersion.OPPORTUNITY_VERSION, new OrderField[] { OpportunityVersion.OPPORTUNITY_VERSION.OPPORTUNITY_ID, OpportunityVersion.OPPORTUNITY_VERSION.NOTICE_ID }, true);
        /**
         * DOCUMENT_ID and, next, USER_ID are indexed separately on OUTLINE_DOCUMENT_ASSIGNMENT, so
         * lookups can start from either side of an assignment.
         */
        public static Index IDX_OUTLINE_DOCUMENT_ASSIGNMENT_DOCUMENT = Internal.createIndex(DSL.name("idx_outline_document_assignment_document"), OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT, new OrderField[] { OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID }, false);
        public static Index IDX_OUTLINE_DOCUMENT_ASSIGNMENT_USER = Internal.createIndex(DSL.name("idx_outline_document_assignment_user"), OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT, new OrderField[] { OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID }, false);
        /**
         * The index name says outline id; the key is PROPOSAL_OUTLINE_ID on OUTLINE_RUN.
         */
        public static Index IDX_OUTLINE_RUN_OUTLINE_ID = Internal.createIndex(DSL.name("idx_outline_run_outline_id"), OutlineRun.OUTLINE_RUN, new OrderField[] { OutlineRun.OUTLINE_RUN.PROPOSAL_OUTLINE_ID }, false);
        /**
         * WORKSPACE_ID then STARTED_AT descending gives a workspace's runs, latest first.
         */
        public static Index IDX_OUTLINE_RUN_WORKSPACE_STARTED = Internal.createIndex(DSL.name("idx_outline_run_workspace_started"), OutlineRun.OUTLINE_RUN, new OrderField[] { OutlineRun.OUTLINE_RUN.WORKSPACE_ID, OutlineRun.OUTLINE_RUN.STARTED_AT.desc() }, false);
        /**
         * A single NEXTGEN_DOCUMENT_ID key on NEXTGEN_DOCUMENT_PARAGRAPH.
         * NEXTGEN_DOCUMENT_PARAGRAPH_ID_IDX in Indexes1 leads with the same column and adds ID.
         */
        public static Index IDX_PARAGRAPH_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_paragraph_nextgen_document_id"), NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH, new OrderField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * NEXTGEN_DOCUMENT_ID on PROPOSAL_OUTLINE_EXTRACTION_CACHE, non-unique, so the cache table
         * may hold several rows for one document as far as this shows.
         */
        public static Index IDX_POEC_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_poec_document_id"), ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE, new OrderField[] { ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID }, false);
        public static Index IDX_POI_OWNERS_USER = Internal.createIndex(DSL.name("idx_poi_owners_user"), ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS, new OrderField[] { ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID }, false);
        public static Index IDX_PROMPT_CATEGORIES_UPDATED_BY = Internal.createIndex(DSL.name("idx_prompt_categories_updated_by"), PromptCategories.PROMPT_CATEGORIES, new OrderField[] { PromptCategories.PROMPT_CATEGORIES.UPDATED_BY }, false);
        /**
         * The proposal detail indexes mirror the opportunity ones: deadline column first, then
         * PROPOSAL_ID, so a range of due dates reads proposal ids straight from the index.
         */
        public static Index IDX_PROP_DETAILS_EBUY_DUE_DATE = Internal.createIndex(DSL.name("idx_prop_details_ebuy_due_date"), ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY, new OrderField[] { ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY.DUE_DATE, ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID }, false);
        public static Index IDX_PROP_DETAILS_MANUAL_DUE_DATE = Internal.createIndex(DSL.name("idx_prop_details_manual_due_date"), ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL, new OrderField[] { ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.DUE_DATE, ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID }, false);
        /**
         * A separate PROPOSAL_ID index serves lookups by proposal, because PROPOSAL_ID is only the
         * second key of the due-date index.
         */
        public static Index IDX_PROP_DETAILS_MANUAL_PROPOSAL = Internal.createIndex(DSL.name("idx_prop_details_manual_proposal"), ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL, new OrderField[] { ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID }, false);
        public static Index IDX_PROP_DETAILS_OCDS_DEADLINE = Internal.createIndex(DSL.name("idx_prop_details_ocds_deadline"), ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS, new OrderField[] { ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS.SUBMISSION_DEADLINE, ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS.PROPOSAL_ID }, false);
        public static Index IDX_PROP_DETAILS_SAM_GOV_DEADLINE = Internal.createIndex(DSL.name("idx_prop_details_sam_gov_deadline"), ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV, new OrderField[] { ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE, ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID }, false);
        public static Index IDX_PROP_DETAILS_SAM_GOV_PROPOSAL = Internal.createIndex(DSL.name("idx_prop_details_sam_gov_proposal"), ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV, new OrderField[] { ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID }, false);
        public static Index IDX_PROP_OWNERS_USER = Internal.createIndex(DSL.name("idx_prop_owners_user"), ProposalOwners.PROPOSAL_OWNERS, new OrderField[] { ProposalOwners.PROPOSAL_OWNERS.WORKSPACE_USER_ID }, false);
        public static Index IDX_PROPOSAL_ARCHIVE_STATUS_ID = Internal.createIndex(DSL.name("idx_proposal_archive_status_id"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.ARCHIVE_STATUS_ID }, false);
        /**
         * Keys WORKSPACE_ID then ARCHIVED_AT, the same per-workspace archive shape used for
         * contracts and analyses.
         */
        public static Index IDX_PROPOSAL_ARCHIVED_AT = Internal.createIndex(DSL.name("idx_proposal_archived_at"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.WORKSPACE_ID, Proposal.PROPOSAL.ARCHIVED_AT }, false);
        public static Index IDX_PROPOSAL_DOCS_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_proposal_docs_nextgen_document_id"), ProposalDocs.PROPOSAL_DOCS, new OrderField[] { ProposalDocs.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * OPPORTUNITY_ID on PROPOSAL finds the proposals linked to one opportunity. Proposals with
         * a NULL OPPORTUNITY_ID are reachable only through IS NULL.
         */
        public static Index IDX_PROPOSAL_OPPORTUNITY_ID = Internal.createIndex(DSL.name("idx_proposal_opportunity_id"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.OPPORTUNITY_ID }, false);
        /**
         * PROPOSAL_OUTLINE_ID then GATE groups one outline's clarifications by gate, so one gate
         * of one outline is a single range.
         */
        public static Index IDX_PROPOSAL_OUTLINE_CLARIFICATION_OUTLINE_GATE = Internal.createIndex(DSL.name("idx_proposal_outline_clarification_outline_gate"), ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION, new OrderField[] { ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID, ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION.GATE }, false);
        /**
         * OUTLINE_DATA is indexed as one column under a gin name. The object does not record which
         * operators the database index supports.
         */
        public static Index IDX_PROPOSAL_OUTLINE_DATA_GIN = Internal.createIndex(DSL.name("idx_proposal_outline_data_gin"), ProposalOutline.PROPOSAL_OUTLINE, new OrderField[] { ProposalOutline.PROPOSAL_OUTLINE.OUTLINE_DATA }, false);
        public static Index IDX_PROPOSAL_OUTLINE_DOCUMENT_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_proposal_outline_document_nextgen_document_id"), ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, new OrderField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.NEXTGEN_DOCUMENT_ID }, false);
        public static Index IDX_PROPOSAL_OUTLINE_DOCUMENT_OUTLINE_ID = Internal.createIndex(DSL.name("idx_proposal_outline_document_outline_id"), ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, new OrderField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID }, false);
        public static Index IDX_PROPOSAL_OUTLINE_DOCUMENT_THEME_OUTLINE_ID = Internal.createIndex(DSL.name("idx_proposal_outline_document_theme_outline_id"), ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME, new OrderField[] { ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME.PROPOSAL_OUTLINE_ID }, false);
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_proposal_outline_item_nextgen_document_id"), ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, new OrderField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * NOTES is indexed as one column under a gin name; as with OUTLINE_DATA, the index type is
         * not part of this object.
         */
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_NOTES_GIN = Internal.createIndex(DSL.name("idx_proposal_outline_item_notes_gin"), ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, new OrderField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.NOTES }, false);
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ID = Internal.createIndex(DSL.name("idx_proposal_outline_item_parent_id"), ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, new OrderField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.PARENT_ID }, false);
        /**
         * PARENT_ID then ORDER_INDEX lists an item's children in order: children of item 9 with
         * ORDER_INDEX 0, 1, 2 come back in that sequence. Its leading key is the only key of
         * IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ID. Neither is unique, so two siblings may share an
         * ORDER_INDEX.
         */
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_PARENT_ORDER = Internal.createIndex(DSL.name("idx_proposal_outline_item_parent_order"), ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, new OrderField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.PARENT_ID, ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.ORDER_INDEX }, false);
        /**
         * PROPOSAL_OUTLINE_ID on PROPOSAL_OUTLINE_ITEM finds every item of one outline regardless
         * of parent.
         */
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_PROPOSAL_OUTLINE_ID = Internal.createIndex(DSL.name("idx_proposal_outline_item_proposal_outline_id"), ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, new OrderField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID }, false);
    }

    /**
     * Second holder, initialized by the first read from it during Indexes' static initializer.
     * Each holder's static field assignments compile into a single initializer method, and the JVM
     * limits a method to 64 KB of bytecode, so splitting the definitions keeps each initializer
     * smaller than one class holding them all. A new index belongs in whichever holder its
     * lowercase name falls into.
     */
    private static class Indexes1 {
        /**
         * REQUIREMENT_ID on PROPOSAL_OUTLINE_ITEM_REQUIREMENT finds the items linked to one
         * requirement.
         */
        public static Index IDX_PROPOSAL_OUTLINE_ITEM_REQUIREMENT_REQUIREMENT_ID = Internal.createIndex(DSL.name("idx_proposal_outline_item_requirement_requirement_id"), ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT, new OrderField[] { ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID }, false);
        /**
         * Both outline-lock indexes sit on PROPOSAL itself, keyed by OUTLINE_LOCKED_AT and
         * OUTLINE_LOCKED_BY. MISC_ANALYSIS has its own OUTLINE_LOCKED_AT index in Indexes0.
         */
        public static Index IDX_PROPOSAL_OUTLINE_LOCK_TIME = Internal.createIndex(DSL.name("idx_proposal_outline_lock_time"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.OUTLINE_LOCKED_AT }, false);
        public static Index IDX_PROPOSAL_OUTLINE_LOCK_USER = Internal.createIndex(DSL.name("idx_proposal_outline_lock_user"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.OUTLINE_LOCKED_BY }, false);
        /**
         * OWNER_TYPE then OWNER_ID: the type leads, so both must be known to seek.
         */
        public static Index IDX_PROPOSAL_OUTLINE_OWNER = Internal.createIndex(DSL.name("idx_proposal_outline_owner"), ProposalOutline.PROPOSAL_OUTLINE, new OrderField[] { ProposalOutline.PROPOSAL_OUTLINE.OWNER_TYPE, ProposalOutline.PROPOSAL_OUTLINE.OWNER_ID }, false);
        /**
         * Adds PROCESSING_STATUS after OWNER_TYPE and OWNER_ID, so one owner's outlines in one
         * processing status form a single range.
         */
        public static Index IDX_PROPOSAL_OUTLINE_OWNER_STATUS = Internal.createIndex(DSL.name("idx_proposal_outline_owner_status"), ProposalOutline.PROPOSAL_OUTLINE, new OrderField[] { ProposalOutline.PROPOSAL_OUTLINE.OWNER_TYPE, ProposalOutline.PROPOSAL_OUTLINE.OWNER_ID, ProposalOutline.PROPOSAL_OUTLINE.PROCESSING_STATUS }, false);
        public static Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_ID = Internal.createIndex(DSL.name("idx_proposal_outline_requirement_outline_id"), ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT, new OrderField[] { ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID }, false);
        /**
         * PROPOSAL_OUTLINE_ID then STATUS finds one outline's requirements in a given status. The
         * single-column outline index above serves the outline without a status.
         */
        public static Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_OUTLINE_STATUS = Internal.createIndex(DSL.name("idx_proposal_outline_requirement_outline_status"), ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT, new OrderField[] { ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID, ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.STATUS }, false);
        public static Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_SOURCE_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_proposal_outline_requirement_source_document_id"), ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT, new OrderField[] { ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.SOURCE_DOCUMENT_ID }, false);
        public static Index IDX_PROPOSAL_OUTLINE_REQUIREMENT_TYPE_ID = Internal.createIndex(DSL.name("idx_proposal_outline_requirement_type_id"), ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT, new OrderField[] { ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID }, false);
        /**
         * PROCESSING_STATUS alone, for selecting outlines in one status across all owners.
         */
        public static Index IDX_PROPOSAL_OUTLINE_STATUS = Internal.createIndex(DSL.name("idx_proposal_outline_status"), ProposalOutline.PROPOSAL_OUTLINE, new OrderField[] { ProposalOutline.PROPOSAL_OUTLINE.PROCESSING_STATUS }, false);
        public static Index IDX_PROPOSAL_OUTLINE_WORKSPACE = Internal.createIndex(DSL.name("idx_proposal_outline_workspace"), ProposalOutline.PROPOSAL_OUTLINE, new OrderField[] { ProposalOutline.PROPOSAL_OUTLINE.WORKSPACE_ID }, false);
        /**
         * COLUMN_ID and PROPOSAL_ID are indexed separately on PROPOSAL_KANBAN_POSITION, one for
         * listing a column's proposals and one for finding a proposal's positions.
         */
        public static Index IDX_PROPOSAL_POSITION_COLUMN = Internal.createIndex(DSL.name("idx_proposal_position_column"), ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION, new OrderField[] { ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID }, false);
        public static Index IDX_PROPOSAL_POSITION_PROPOSAL = Internal.createIndex(DSL.name("idx_proposal_position_proposal"), ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION, new OrderField[] { ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.PROPOSAL_ID }, false);
        public static Index IDX_PROPOSAL_SHREDDING_SHREDDING_REPORT_ID = Internal.createIndex(DSL.name("idx_proposal_shredding_shredding_report_id"), ProposalShredding.PROPOSAL_SHREDDING, new OrderField[] { ProposalShredding.PROPOSAL_SHREDDING.SHREDDING_REPORT_ID }, false);
        public static Index IDX_PROPOSAL_WORKSPACE_ID = Internal.createIndex(DSL.name("idx_proposal_workspace_id"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.WORKSPACE_ID }, false);
        /**
         * FLOW_ID then STATUS: a flow's rag documents in one status form one range.
         */
        public static Index IDX_RAG_DOCUMENT_FLOW_ID_STATUS = Internal.createIndex(DSL.name("idx_rag_document_flow_id_status"), RagDocument.RAG_DOCUMENT, new OrderField[] { RagDocument.RAG_DOCUMENT.FLOW_ID, RagDocument.RAG_DOCUMENT.STATUS }, false);
        /**
         * EXPIRES_AT on SAML_CONSUMED_ASSERTION supports range conditions such as EXPIRES_AT < now
         * without a full scan.
         */
        public static Index IDX_SAML_CONSUMED_ASSERTION_EXPIRES_AT = Internal.createIndex(DSL.name("idx_saml_consumed_assertion_expires_at"), SamlConsumedAssertion.SAML_CONSUMED_ASSERTION, new OrderField[] { SamlConsumedAssertion.SAML_CONSUMED_ASSERTION.EXPIRES_AT }, false);
        /**
         * DICTIONARY_ID on SHREDDING_REPORT finds every report that references one dictionary.
         */
        public static Index IDX_SHREDDING_REPORT_DICTIONARY_ID = Internal.createIndex(DSL.name("idx_shredding_report_dictionary_id"), ShreddingReport.SHREDDING_REPORT, new OrderField[] { ShreddingReport.SHREDDING_REPORT.DICTIONARY_ID }, false);
        public static Index IDX_SHREDDING_REPORT_NEXTGEN_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_shredding_report_nextgen_document_id"), ShreddingReport.SHREDDING_REPORT, new OrderField[] { ShreddingReport.SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID }, false);
        public static Index IDX_SHREDDING_REPORT_UPDATED_BY = Internal.createIndex(DSL.name("idx_shredding_report_updated_by"), ShreddingReport.SHREDDING_REPORT, new OrderField[] { ShreddingReport.SHREDDING_REPORT.UPDATED_BY }, false);
        /**
         * CONNECTION_ID and MESSAGE_ID are indexed separately on SSE_MESSAGE_ACKNOWLEDGMENTS, so
         * acknowledgments can be found from either side.
         */
        public static Index IDX_SSE_ACK_CONNECTION_ID = Internal.createIndex(DSL.name("idx_sse_ack_connection_id"), SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, new OrderField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID }, false);
        public static Index IDX_SSE_ACK_MESSAGE_ID = Internal.createIndex(DSL.name("idx_sse_ack_message_id"), SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, new OrderField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID }, false);
        /**
         * IS_ACTIVE then LAST_HEARTBEAT. Active connections whose heartbeat is older than a
         * cutoff, IS_ACTIVE = true AND LAST_HEARTBEAT < cutoff, form one contiguous range.
         */
        public static Index IDX_SSE_CONNECTIONS_ACTIVE = Internal.createIndex(DSL.name("idx_sse_connections_active"), SseConnections.SSE_CONNECTIONS, new OrderField[] { SseConnections.SSE_CONNECTIONS.IS_ACTIVE, SseConnections.SSE_CONNECTIONS.LAST_HEARTBEAT }, false);
        /**
         * FLOW_ID on SSE_CONNECTIONS groups the connections of one flow.
         */
        public static Index IDX_SSE_CONNECTIONS_FLOW_ID = Internal.createIndex(DSL.name("idx_sse_connections_flow_id"), SseConnections.SSE_CONNECTIONS, new OrderField[] { SseConnections.SSE_CONNECTIONS.FLOW_ID }, false);
        public static Index IDX_SSE_CONNECTIONS_USER_ID = Internal.createIndex(DSL.name("idx_sse_connections_user_id"), SseConnections.SSE_CONNECTIONS, new OrderField[] { SseConnections.SSE_CONNECTIONS.USER_ID }, false);
        /**
         * Unique over RUN_ID and IDEMPOTENCY_KEY. Run 1 can hold key k once, and run 2 can also
         * hold k, but a second (1, k) conflicts. Rows with a NULL IDEMPOTENCY_KEY never conflict
         * where NULLs are distinct.
         */
        public static Index IDX_SSE_EVENT_IDEMPOTENCY = Internal.createIndex(DSL.name("idx_sse_event_idempotency"), SseEvent.SSE_EVENT, new OrderField[] { SseEvent.SSE_EVENT.RUN_ID, SseEvent.SSE_EVENT.IDEMPOTENCY_KEY }, true);
        /**
         * LAST_USED_AT on SSE_FLOW_OWNER supports range conditions such as LAST_USED_AT < cutoff.
         */
        public static Index IDX_SSE_FLOW_OWNER_LAST_USED_AT = Internal.createIndex(DSL.name("idx_sse_flow_owner_last_used_at"), SseFlowOwner.SSE_FLOW_OWNER, new OrderField[] { SseFlowOwner.SSE_FLOW_OWNER.LAST_USED_AT }, false);
        public static Index IDX_SSE_MESSAGES_CONNECTION_ID = Internal.createIndex(DSL.name("idx_sse_messages_connection_id"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.CONNECTION_ID }, false);
        /**
         * CREATED_AT alone on SSE_MESSAGES supports time-range selection across all users.
         */
        public static Index IDX_SSE_MESSAGES_CREATED_AT = Internal.createIndex(DSL.name("idx_sse_messages_created_at"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.CREATED_AT }, false);
        public static Index IDX_SSE_MESSAGES_FLOW_ID = Internal.createIndex(DSL.name("idx_sse_messages_flow_id"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.FLOW_ID }, false);
        /**
         * Unique over IDEMPOTENCY_KEY and USER_ID, with the key first. The same key for two users
         * is allowed; the same key twice for one user conflicts. Because the key leads, a user's
         * messages are found through IDX_SSE_MESSAGES_USER_ID instead.
         */
        public static Index IDX_SSE_MESSAGES_IDEMPOTENCY_KEY = Internal.createIndex(DSL.name("idx_sse_messages_idempotency_key"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.IDEMPOTENCY_KEY, SseMessages.SSE_MESSAGES.USER_ID }, true);
        /**
         * MESSAGE_ID then ID: rows sharing a MESSAGE_ID sort by ID. The index is not unique.
         */
        public static Index IDX_SSE_MESSAGES_MESSAGE_ID_ID = Internal.createIndex(DSL.name("idx_sse_messages_message_id_id"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.MESSAGE_ID, SseMessages.SSE_MESSAGES.ID }, false);
        public static Index IDX_SSE_MESSAGES_USER_ID = Internal.createIndex(DSL.name("idx_sse_messages_user_id"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.USER_ID }, false);
        /**
         * USER_ID then CREATED_AT returns one user's messages in creation order, oldest first.
         */
        public static Index IDX_SSE_MESSAGES_USER_TIME = Internal.createIndex(DSL.name("idx_sse_messages_user_time"), SseMessages.SSE_MESSAGES, new OrderField[] { SseMessages.SSE_MESSAGES.USER_ID, SseMessages.SSE_MESSAGES.CREATED_AT }, false);
        /**
         * EVENTS_EXPIRE_AT and SNAPSHOT_EXPIRES_AT are indexed separately on SSE_RUN, so each
         * expiry time can be range-scanned on its own.
         */
        public static Index IDX_SSE_RUN_EVENTS_EXPIRY = Internal.createIndex(DSL.name("idx_sse_run_events_expiry"), SseRun.SSE_RUN, new OrderField[] { SseRun.SSE_RUN.EVENTS_EXPIRE_AT }, false);
        /**
         * Five keys: FLOW_TYPE, WORKSPACE_ID, RESOURCE_TYPE, RESOURCE_ID, then CREATED_AT
         * descending. With the first four fixed, the first entry is the newest run for that
         * resource. If any of the first four is left open, the keys after it cannot narrow the
         * seek.
         */
        public static Index IDX_SSE_RUN_RESOURCE = Internal.createIndex(DSL.name("idx_sse_run_resource"), SseRun.SSE_RUN, new OrderField[] { SseRun.SSE_RUN.FLOW_TYPE, SseRun.SSE_RUN.WORKSPACE_ID, SseRun.SSE_RUN.RESOURCE_TYPE, SseRun.SSE_RUN.RESOURCE_ID, SseRun.SSE_RUN.CREATED_AT.desc() }, false);
        public static Index IDX_SSE_RUN_SNAPSHOT_EXPIRY = Internal.createIndex(DSL.name("idx_sse_run_snapshot_expiry"), SseRun.SSE_RUN, new OrderField[] { SseRun.SSE_RUN.SNAPSHOT_EXPIRES_AT }, false);
        /**
         * INSTANCE_ID, STATUS, LEASE_EXPIRES_AT: one instance's subscriptions in one status,
         * ordered by lease expiry, so those expiring before a cutoff form one range.
         */
        public static Index IDX_SSE_SUBSCRIPTION_LOCAL = Internal.createIndex(DSL.name("idx_sse_subscription_local"), SseSubscription.SSE_SUBSCRIPTION, new OrderField[] { SseSubscription.SSE_SUBSCRIPTION.INSTANCE_ID, SseSubscription.SSE_SUBSCRIPTION.STATUS, SseSubscription.SSE_SUBSCRIPTION.LEASE_EXPIRES_AT }, false);
        /**
         * RUN_ID on SSE_SUBSCRIPTION lists every subscription attached to one run.
         */
        public static Index IDX_SSE_SUBSCRIPTION_RUN = Internal.createIndex(DSL.name("idx_sse_subscription_run"), SseSubscription.SSE_SUBSCRIPTION, new OrderField[] { SseSubscription.SSE_SUBSCRIPTION.RUN_ID }, false);
        /**
         * WORKSPACE_ID, USER_ID, STATUS: a user's subscriptions in a workspace, optionally
         * narrowed to one status.
         */
        public static Index IDX_SSE_SUBSCRIPTION_USER = Internal.createIndex(DSL.name("idx_sse_subscription_user"), SseSubscription.SSE_SUBSCRIPTION, new OrderField[] { SseSubscription.SSE_SUBSCRIPTION.WORKSPACE_ID, SseSubscription.SSE_SUBSCRIPTION.USER_ID, SseSubscription.SSE_SUBSCRIPTION.STATUS }, false);
        /**
         * MESSAGE_ID then CONNECTION_ID: checking whether a message was acknowledged on one
         * connection is a single seek. IDX_SSE_ACK_MESSAGE_ID has the same leading key.
         */
        public static Index IDX_SSE_UNACK_MESSAGES = Internal.createIndex(DSL.name("idx_sse_unack_messages"), SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, new OrderField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID, SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID }, false);
        /**
         * BOARD_TYPE, ENTITY_ID, MOVED_AT: one entity's stage moves on a board type, in time
         * order.
         */
        public static Index IDX_STAGE_MOVE_ACTIVITY = Internal.createIndex(DSL.name("idx_stage_move_activity"), KanbanStageMove.KANBAN_STAGE_MOVE, new OrderField[] { KanbanStageMove.KANBAN_STAGE_MOVE.BOARD_TYPE, KanbanStageMove.KANBAN_STAGE_MOVE.ENTITY_ID, KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_AT }, false);
        /**
         * The same three keys with WORKSPACE_ID in front, so a workspace-scoped scan across all
         * entities of a board type can seek on the workspace first.
         */
        public static Index IDX_STAGE_MOVE_BOARD_SCAN = Internal.createIndex(DSL.name("idx_stage_move_board_scan"), KanbanStageMove.KANBAN_STAGE_MOVE, new OrderField[] { KanbanStageMove.KANBAN_STAGE_MOVE.WORKSPACE_ID, KanbanStageMove.KANBAN_STAGE_MOVE.BOARD_TYPE, KanbanStageMove.KANBAN_STAGE_MOVE.ENTITY_ID, KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_AT }, false);
        /**
         * COLUMN_ID on KANBAN_STAGE_QUESTION finds the questions attached to one kanban column.
         */
        public static Index IDX_STAGE_QUESTION_COLUMN = Internal.createIndex(DSL.name("idx_stage_question_column"), KanbanStageQuestion.KANBAN_STAGE_QUESTION, new OrderField[] { KanbanStageQuestion.KANBAN_STAGE_QUESTION.COLUMN_ID }, false);
        /**
         * FEATURE, WORKSPACE_ID, ENABLED: settings for one feature in one workspace, further split
         * by ENABLED. The index is non-unique.
         */
        public static Index IDX_SYSTEM_AI_SETTINGS_FEATURE_ENABLED = Internal.createIndex(DSL.name("idx_system_ai_settings_feature_enabled"), SystemAiSettings.SYSTEM_AI_SETTINGS, new OrderField[] { SystemAiSettings.SYSTEM_AI_SETTINGS.FEATURE, SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID, SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED }, false);
        /**
         * The index name says framework_type; the column is FRAMEWORK.
         */
        public static Index IDX_SYSTEM_AI_SETTINGS_FRAMEWORK_TYPE = Internal.createIndex(DSL.name("idx_system_ai_settings_framework_type"), SystemAiSettings.SYSTEM_AI_SETTINGS, new OrderField[] { SystemAiSettings.SYSTEM_AI_SETTINGS.FRAMEWORK }, false);
        /**
         * The index name says contract_ids; the column is CONTRACTS on TA_ANALYSES, indexed as a
         * single column.
         */
        public static Index IDX_TA_ANALYSES_CONTRACT_IDS = Internal.createIndex(DSL.name("idx_ta_analyses_contract_ids"), TaAnalyses.TA_ANALYSES, new OrderField[] { TaAnalyses.TA_ANALYSES.CONTRACTS }, false);
        public static Index IDX_TA_ANALYSES_CREATED_BY = Internal.createIndex(DSL.name("idx_ta_analyses_created_by"), TaAnalyses.TA_ANALYSES, new OrderField[] { TaAnalyses.TA_ANALYSES.CREATED_BY }, false);
        /**
         * OWNER_TYPE, OWNER_ID, WORKSPACE_ID: all analyses of one owner, optionally within one
         * workspace.
         */
        public static Index IDX_TA_ANALYSES_OWNER = Internal.createIndex(DSL.name("idx_ta_analyses_owner"), TaAnalyses.TA_ANALYSES, new OrderField[] { TaAnalyses.TA_ANALYSES.OWNER_TYPE, TaAnalyses.TA_ANALYSES.OWNER_ID, TaAnalyses.TA_ANALYSES.WORKSPACE_ID }, false);
        public static Index IDX_TA_ANALYSIS_DOCUMENTS_DOCUMENT_ID = Internal.createIndex(DSL.name("idx_ta_analysis_documents_document_id"), TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS, new OrderField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * TA_ANALYSES_ID then STARTED_AT descending, so an analysis's most recent run is the first
         * entry for that id.
         */
        public static Index IDX_TA_ANALYSIS_RUN_ANALYSIS = Internal.createIndex(DSL.name("idx_ta_analysis_run_analysis"), TaAnalysisRun.TA_ANALYSIS_RUN, new OrderField[] { TaAnalysisRun.TA_ANALYSIS_RUN.TA_ANALYSES_ID, TaAnalysisRun.TA_ANALYSIS_RUN.STARTED_AT.desc() }, false);
        public static Index IDX_TA_ANALYSIS_STATUS_ANALYSIS = Internal.createIndex(DSL.name("idx_ta_analysis_status_analysis"), TaAnalysisStatus.TA_ANALYSIS_STATUS, new OrderField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.TA_ANALYSES_ID }, false);
        /**
         * PROCESSING_INSTANCE_ID lookup, for finding the status rows held by one processing
         * instance.
         */
        public static Index IDX_TA_ANALYSIS_STATUS_INSTANCE = Internal.createIndex(DSL.name("idx_ta_analysis_status_instance"), TaAnalysisStatus.TA_ANALYSIS_STATUS, new OrderField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.PROCESSING_INSTANCE_ID }, false);
        public static Index IDX_TA_ANALYSIS_STATUS_QUARTZ_INSTANCE = Internal.createIndex(DSL.name("idx_ta_analysis_status_quartz_instance"), TaAnalysisStatus.TA_ANALYSIS_STATUS, new OrderField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME }, false);
        /**
         * QUARTZ_JOB_NAME then QUARTZ_JOB_GROUP: a job name and group pair is one seek. The index
         * is non-unique in this description.
         */
        public static Index IDX_TA_ANALYSIS_STATUS_QUARTZ_JOB = Internal.createIndex(DSL.name("idx_ta_analysis_status_quartz_job"), TaAnalysisStatus.TA_ANALYSIS_STATUS, new OrderField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME, TaAnalysisStatus.TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP }, false);
        public static Index IDX_TA_ANALYSIS_STATUS_STATUS = Internal.createIndex(DSL.name("idx_ta_analysis_status_status"), TaAnalysisStatus.TA_ANALYSIS_STATUS, new OrderField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.PROCESSING_STATUS }, false);
        /**
         * TA_ANALYSES_ID then CONTRACT_DOCUMENT_ID groups one analysis's hits by document.
         */
        public static Index IDX_TA_CONTRACT_HITS_ANALYSIS = Internal.createIndex(DSL.name("idx_ta_contract_hits_analysis"), TaContractHits.TA_CONTRACT_HITS, new OrderField[] { TaContractHits.TA_CONTRACT_HITS.TA_ANALYSES_ID, TaContractHits.TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID }, false);
        /**
         * CONTRACT_DOCUMENT_ID alone, for hits of one document across analyses, since the analysis
         * index leads with TA_ANALYSES_ID.
         */
        public static Index IDX_TA_CONTRACT_HITS_DOCUMENT = Internal.createIndex(DSL.name("idx_ta_contract_hits_document"), TaContractHits.TA_CONTRACT_HITS, new OrderField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID }, false);
        public static Index IDX_TA_CONTRACT_HITS_PARAGRAPH = Internal.createIndex(DSL.name("idx_ta_contract_hits_paragraph"), TaContractHits.TA_CONTRACT_HITS, new OrderField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_PARAGRAPH_ID }, false);
        /**
         * TA_EXTRACTED_TERM_ID then CONTRACT_DOCUMENT_ID groups one term's hits by document.
         */
        public static Index IDX_TA_CONTRACT_HITS_TERM = Internal.createIndex(DSL.name("idx_ta_contract_hits_term"), TaContractHits.TA_CONTRACT_HITS, new OrderField[] { TaContractHits.TA_CONTRACT_HITS.TA_EXTRACTED_TERM_ID, TaContractHits.TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID }, false);
        /**
         * Despite the opportunity in the name, this index and IDX_TA_OPPORTUNITY_HIT_DETAILS are
         * both on TA_EXTRACTED_TERMS. This one keys TA_ANALYSES_ID.
         */
        public static Index IDX_TA_OPPORTUNITY_ANALYSES_ID = Internal.createIndex(DSL.name("idx_ta_opportunity_analyses_id"), TaExtractedTerms.TA_EXTRACTED_TERMS, new OrderField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.TA_ANALYSES_ID }, false);
        /**
         * HIT_DETAILS on TA_EXTRACTED_TERMS, indexed as one column; the object records no index
         * type.
         */
        public static Index IDX_TA_OPPORTUNITY_HIT_DETAILS = Internal.createIndex(DSL.name("idx_ta_opportunity_hit_details"), TaExtractedTerms.TA_EXTRACTED_TERMS, new OrderField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.HIT_DETAILS }, false);
        public static Index IDX_UNLINKED_ENTITY_DOCS_DOC = Internal.createIndex(DSL.name("idx_unlinked_entity_docs_doc"), UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS, new OrderField[] { UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID }, false);
        /**
         * WORKSPACE_ID then CREATED_BY: a workspace's unlinked entities, optionally narrowed to
         * one creator.
         */
        public static Index IDX_UNLINKED_ENTITY_WORKSPACE_USER = Internal.createIndex(DSL.name("idx_unlinked_entity_workspace_user"), UnlinkedEntity.UNLINKED_ENTITY, new OrderField[] { UnlinkedEntity.UNLINKED_ENTITY.WORKSPACE_ID, UnlinkedEntity.UNLINKED_ENTITY.CREATED_BY }, false);
        public static Index IDX_USER_ID = Internal.createIndex(DSL.name("idx_user_id"), UserPinnedSites.USER_PINNED_SITES, new OrderField[] { UserPinnedSites.USER_PINNED_SITES.USER_ID }, false);
        /**
         * IDX_USER_ID's only key is this index's leading key. The keys here are USER_ID then
         * SITE_ID, non-unique, so these objects do not stop a user from pinning the same site
         * twice.
         */
        public static Index IDX_USER_SITE = Internal.createIndex(DSL.name("idx_user_site"), UserPinnedSites.USER_PINNED_SITES, new OrderField[] { UserPinnedSites.USER_PINNED_SITES.USER_ID, UserPinnedSites.USER_PINNED_SITES.SITE_ID }, false);
        /**
         * ACCEPTED_AT on USERS_AUP_ACCEPTANCE supports range filters on acceptance time.
         */
        public static Index IDX_USERS_AUP_ACCEPTANCE_ACCEPTED_AT = Internal.createIndex(DSL.name("idx_users_aup_acceptance_accepted_at"), UsersAupAcceptance.USERS_AUP_ACCEPTANCE, new OrderField[] { UsersAupAcceptance.USERS_AUP_ACCEPTANCE.ACCEPTED_AT }, false);
        /**
         * Five keys: OWNER_WORKSPACE_USER_ID, SURFACE, PAGE_ID, IDENTITY_DIGEST, then UPDATED_AT
         * descending. With the first four fixed, the first entry is the most recently updated
         * conversation for that combination, so fetching it reads a single entry.
         */
        public static Index IDX_VISI_CONVERSATION_CURRENT = Internal.createIndex(DSL.name("idx_visi_conversation_current"), VisiConversation.VISI_CONVERSATION, new OrderField[] { VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, VisiConversation.VISI_CONVERSATION.SURFACE, VisiConversation.VISI_CONVERSATION.PAGE_ID, VisiConversation.VISI_CONVERSATION.IDENTITY_DIGEST, VisiConversation.VISI_CONVERSATION.UPDATED_AT.desc() }, false);
        /**
         * OWNER_WORKSPACE_USER_ID, UPDATED_AT descending, ID descending. ID breaks ties between
         * equal timestamps, so paging is deterministic: two rows with the same UPDATED_AT and ids
         * 9 and 8 always come out as 9, then 8.
         */
        public static Index IDX_VISI_CONVERSATION_OWNER_ACTIVITY = Internal.createIndex(DSL.name("idx_visi_conversation_owner_activity"), VisiConversation.VISI_CONVERSATION, new OrderField[] { VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, VisiConversation.VISI_CONVERSATION.UPDATED_AT.desc(), VisiConversation.VISI_CONVERSATION.ID.desc() }, false);
        /**
         * CONVERSATION_ID then SEQ returns one conversation's turns in SEQ order. The index is not
         * unique, so this description does not exclude two turns sharing a SEQ.
         */
        public static Index IDX_VISI_CONVERSATION_TURN_CONVERSATION = Internal.createIndex(DSL.name("idx_visi_conversation_turn_conversation"), VisiConversationTurn.VISI_CONVERSATION_TURN, new OrderField[] { VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID, VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ }, false);
        /**
         * WORKSPACE_ID then PAGE_ID finds the conversations on one page of a workspace across all
         * owners.
         */
        public static Index IDX_VISI_CONVERSATION_WORKSPACE_PAGE = Internal.createIndex(DSL.name("idx_visi_conversation_workspace_page"), VisiConversation.VISI_CONVERSATION, new OrderField[] { VisiConversation.VISI_CONVERSATION.WORKSPACE_ID, VisiConversation.VISI_CONVERSATION.PAGE_ID }, false);
        /**
         * WORKSPACE_ID lookups on VISI_WRITER_BIND_INTENT; VISI_WRITER_RETIRED_KEY has the same
         * single-column form.
         */
        public static Index IDX_VISI_WRITER_BIND_INTENT_WORKSPACE = Internal.createIndex(DSL.name("idx_visi_writer_bind_intent_workspace"), VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, new OrderField[] { VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID }, false);
        public static Index IDX_VISI_WRITER_RETIRED_KEY_WORKSPACE = Internal.createIndex(DSL.name("idx_visi_writer_retired_key_workspace"), VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY, new OrderField[] { VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.WORKSPACE_ID }, false);
        /**
         * Unique WATCH_WORD_LIST_ID: at most one WATCH_WORD_LISTS row per list id, and a lookup by
         * that id seeks directly.
         */
        public static Index IDX_WATCH_WORD_LISTS_UUID = Internal.createIndex(DSL.name("idx_watch_word_lists_uuid"), WatchWordLists.WATCH_WORD_LISTS, new OrderField[] { WatchWordLists.WATCH_WORD_LISTS.WATCH_WORD_LIST_ID }, true);
        public static Index IDX_WATCH_WORD_LISTS_WORKSPACE = Internal.createIndex(DSL.name("idx_watch_word_lists_workspace"), WatchWordLists.WATCH_WORD_LISTS, new OrderField[] { WatchWordLists.WATCH_WORD_LISTS.WORKSPACE_ID }, false);
        /**
         * Non-unique WORKSPACE_ID on WORKSPACE_CURRENCY. WORKSPACE_CURRENCY_SINGLE_DEFAULT
         * describes the same column with the unique flag set.
         */
        public static Index IDX_WORKSPACE_CURRENCY_WORKSPACE_ID = Internal.createIndex(DSL.name("idx_workspace_currency_workspace_id"), WorkspaceCurrency.WORKSPACE_CURRENCY, new OrderField[] { WorkspaceCurrency.WORKSPACE_CURRENCY.WORKSPACE_ID }, false);
        public static Index LLM_USAGE_EVENT_OCCURRED_IDX = Internal.createIndex(DSL.name("llm_usage_event_occurred_idx"), LlmUsageEvent.LLM_USAGE_EVENT, new OrderField[] { LlmUsageEvent.LLM_USAGE_EVENT.OCCURRED_AT }, false);
        /**
         * WORKSPACE_ID then OCCURRED_AT gives per-workspace time ranges of usage events. The
         * single OCCURRED_AT index covers ranges across all workspaces.
         */
        public static Index LLM_USAGE_EVENT_WORKSPACE_OCCURRED_IDX = Internal.createIndex(DSL.name("llm_usage_event_workspace_occurred_idx"), LlmUsageEvent.LLM_USAGE_EVENT, new OrderField[] { LlmUsageEvent.LLM_USAGE_EVENT.WORKSPACE_ID, LlmUsageEvent.LLM_USAGE_EVENT.OCCURRED_AT }, false);
        /**
         * Keys WORKSPACE_ID and CREATED_AT, with no condition recorded, so in this metadata it
         * covers every MATRIX_SHRED row, not only active ones.
         */
        public static Index MATRIX_SHRED_ACTIVE_IDX = Internal.createIndex(DSL.name("matrix_shred_active_idx"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.WORKSPACE_ID, MatrixShred.MATRIX_SHRED.CREATED_AT }, false);
        public static Index MATRIX_SHRED_CATEGORY_TERM_TERM_IDX = Internal.createIndex(DSL.name("matrix_shred_category_term_term_idx"), MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, new OrderField[] { MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.TERM_ID }, false);
        /**
         * Unique CONTRACT_ID on MATRIX_SHRED, with no condition recorded. As described, at most
         * one matrix shred row per contract id; rows with a NULL CONTRACT_ID do not collide where
         * NULLs are distinct. The misc-analysis, opportunity and proposal variants apply the same
         * rule to their own columns.
         */
        public static Index MATRIX_SHRED_CONTRACT_BUILDING_UQ = Internal.createIndex(DSL.name("matrix_shred_contract_building_uq"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.CONTRACT_ID }, true);
        public static Index MATRIX_SHRED_COUNT_TERM_IDX = Internal.createIndex(DSL.name("matrix_shred_count_term_idx"), MatrixShredCount.MATRIX_SHRED_COUNT, new OrderField[] { MatrixShredCount.MATRIX_SHRED_COUNT.TERM_ID }, false);
        /**
         * DICTIONARY_ID on MATRIX_SHRED finds the matrix shreds that reference one dictionary.
         */
        public static Index MATRIX_SHRED_DICTIONARY_IDX = Internal.createIndex(DSL.name("matrix_shred_dictionary_idx"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.DICTIONARY_ID }, false);
        public static Index MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_IDX = Internal.createIndex(DSL.name("matrix_shred_document_nextgen_document_idx"), MatrixShredDocument.MATRIX_SHRED_DOCUMENT, new OrderField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID }, false);
        public static Index MATRIX_SHRED_HIT_PARAGRAPH_IDX = Internal.createIndex(DSL.name("matrix_shred_hit_paragraph_idx"), MatrixShredHit.MATRIX_SHRED_HIT, new OrderField[] { MatrixShredHit.MATRIX_SHRED_HIT.PARAGRAPH_ID }, false);
        /**
         * TERM_ID alone on MATRIX_SHRED_HIT finds a term's hits across all documents.
         */
        public static Index MATRIX_SHRED_HIT_TERM_ID_IDX = Internal.createIndex(DSL.name("matrix_shred_hit_term_id_idx"), MatrixShredHit.MATRIX_SHRED_HIT, new OrderField[] { MatrixShredHit.MATRIX_SHRED_HIT.TERM_ID }, false);
        /**
         * MATRIX_SHRED_DOCUMENT_ID, TERM_ID, ORDINAL: hits for one document and term in ORDINAL
         * order, for example document 5, term 8, ordinals 0, 1, 2. Despite its name it leads with
         * the document, unlike MATRIX_SHRED_HIT_TERM_ID_IDX, which keys TERM_ID alone.
         */
        public static Index MATRIX_SHRED_HIT_TERM_IDX = Internal.createIndex(DSL.name("matrix_shred_hit_term_idx"), MatrixShredHit.MATRIX_SHRED_HIT, new OrderField[] { MatrixShredHit.MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID, MatrixShredHit.MATRIX_SHRED_HIT.TERM_ID, MatrixShredHit.MATRIX_SHRED_HIT.ORDINAL }, false);
        public static Index MATRIX_SHRED_MISC_ANALYSIS_BUILDING_UQ = Internal.createIndex(DSL.name("matrix_shred_misc_analysis_building_uq"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.MISC_ANALYSIS_ID }, true);
        public static Index MATRIX_SHRED_OPPORTUNITY_BUILDING_UQ = Internal.createIndex(DSL.name("matrix_shred_opportunity_building_uq"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.OPPORTUNITY_ID }, true);
        public static Index MATRIX_SHRED_PROPOSAL_BUILDING_UQ = Internal.createIndex(DSL.name("matrix_shred_proposal_building_uq"), MatrixShred.MATRIX_SHRED, new OrderField[] { MatrixShred.MATRIX_SHRED.PROPOSAL_ID }, true);
        public static Index MISC_ANALYSIS_STYLE_GUIDE_ID_IDX = Internal.createIndex(DSL.name("misc_analysis_style_guide_id_idx"), MiscAnalysis.MISC_ANALYSIS, new OrderField[] { MiscAnalysis.MISC_ANALYSIS.STYLE_GUIDE_ID }, false);
        /**
         * Same four-key cell layout as CELLS_IDX, keyed by NEXTGEN_DOCUMENT_ID instead of DOC_ID,
         * and likewise non-unique.
         */
        public static Index NEXTGEN_DOCUMENT_CELL_IDX = Internal.createIndex(DSL.name("nextgen_document_cell_idx"), NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL, new OrderField[] { NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID, NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.SHEET_INDEX, NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.ROW_INDEX, NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.CELL_INDEX }, false);
        public static Index NEXTGEN_DOCUMENT_IMAGE_DOC_ID_IDX = Internal.createIndex(DSL.name("nextgen_document_image_doc_id_idx"), NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE, new OrderField[] { NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE.DOC_ID }, false);
        public static Index NEXTGEN_DOCUMENT_IMAGE_WORKSPACE_ID_IDX = Internal.createIndex(DSL.name("nextgen_document_image_workspace_id_idx"), NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE, new OrderField[] { NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE.WORKSPACE_ID }, false);
        /**
         * NEXTGEN_DOCUMENT_ID then ID lets a document's paragraphs be paged by ID within one index
         * range.
         */
        public static Index NEXTGEN_DOCUMENT_PARAGRAPH_ID_IDX = Internal.createIndex(DSL.name("nextgen_document_paragraph_id_idx"), NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH, new OrderField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.ID }, false);
        /**
         * Five keys order a table's paragraphs within a document: TABLE_ID, TABLE_ROW_INDEX,
         * TABLE_CELL_INDEX, INDEX. No filter condition is recorded, so the data-only part of the
         * name is not reflected here. PARAGRAPHS and SHREDDING_REPORT_PARAGRAPH use the same
         * layout.
         */
        public static Index NEXTGEN_DOCUMENT_PARAGRAPH_TABLE_DATA_ONLY_IDX = Internal.createIndex(DSL.name("nextgen_document_paragraph_table_data_only_idx"), NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH, new OrderField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID, NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ROW_INDEX, NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_CELL_INDEX, NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.INDEX }, false);
        public static Index OPPORTUNITY_DETAILS_EBUY_OPPORTUNITY_ID_IDX = Internal.createIndex(DSL.name("opportunity_details_ebuy_opportunity_id_idx"), OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY, new OrderField[] { OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID }, false);
        /**
         * REQUEST_ID on OPPORTUNITY_DETAILS_EBUY, non-unique, so several detail rows may carry one
         * request id.
         */
        public static Index OPPORTUNITY_DETAILS_EBUY_REQUEST_ID_IDX = Internal.createIndex(DSL.name("opportunity_details_ebuy_request_id_idx"), OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY, new OrderField[] { OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY.REQUEST_ID }, false);
        public static Index OPPORTUNITY_SEARCH_ALL_SAM_GOV_NOTICE_ID = Internal.createIndex(DSL.name("opportunity_search_all_sam_gov_notice_id"), OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV, new OrderField[] { OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV.NOTICE_ID }, false);
        /**
         * Unique SOL_NUMBER on OPPORTUNITY_SEARCH_ALL_SAM_GOV, while its NOTICE_ID index above is
         * non-unique. Two rows may share a notice but not a SOL_NUMBER, except NULLs where NULLs
         * are distinct.
         */
        public static Index OPPORTUNITY_SEARCH_ALL_SAM_GOV_SOL_NUMBER = Internal.createIndex(DSL.name("opportunity_search_all_sam_gov_sol_number"), OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV, new OrderField[] { OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV.SOL_NUMBER }, true);
        /**
         * Unique over REQUEST_ID and WORKSPACE_ID: one row per request per workspace. The next
         * index is unique on REQUEST_ID alone; with no condition recorded, it is the stricter of
         * the two, allowing one row per request id overall.
         */
        public static Index OPPORTUNITY_SEARCH_EBUY_WORKSPACE_CLOUD_IDX = Internal.createIndex(DSL.name("opportunity_search_ebuy_workspace_cloud_idx"), OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE, new OrderField[] { OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID }, true);
        public static Index OPPORTUNITY_SEARCH_EBUY_WORKSPACE_ONPREM_IDX = Internal.createIndex(DSL.name("opportunity_search_ebuy_workspace_onprem_idx"), OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE, new OrderField[] { OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID }, true);
        public static Index OPPORTUNITY_STYLE_GUIDE_ID_IDX = Internal.createIndex(DSL.name("opportunity_style_guide_id_idx"), Opportunity.OPPORTUNITY, new OrderField[] { Opportunity.OPPORTUNITY.STYLE_GUIDE_ID }, false);
        /**
         * DOC_ID then ID on PARAGRAPHS, the same paging shape as the nextgen paragraph index.
         */
        public static Index PARAGRAPHS_DOC_ID_IDX = Internal.createIndex(DSL.name("paragraphs_doc_id_idx"), Paragraphs.PARAGRAPHS, new OrderField[] { Paragraphs.PARAGRAPHS.DOC_ID, Paragraphs.PARAGRAPHS.ID }, false);
        /**
         * DOC_ID, ISSUE_MASK, ID. Within one document, paragraphs with equal ISSUE_MASK values sit
         * together in ID order, so matching one mask value and paging by ID is one range.
         */
        public static Index PARAGRAPHS_DOC_ISSUE_MASK_ID_IDX = Internal.createIndex(DSL.name("paragraphs_doc_issue_mask_id_idx"), Paragraphs.PARAGRAPHS, new OrderField[] { Paragraphs.PARAGRAPHS.DOC_ID, Paragraphs.PARAGRAPHS.ISSUE_MASK, Paragraphs.PARAGRAPHS.ID }, false);
        public static Index PARAGRAPHS_TABLE_DATA_ONLY_IDX = Internal.createIndex(DSL.name("paragraphs_table_data_only_idx"), Paragraphs.PARAGRAPHS, new OrderField[] { Paragraphs.PARAGRAPHS.DOC_ID, Paragraphs.PARAGRAPHS.TABLE_ID, Paragraphs.PARAGRAPHS.TABLE_ROW_INDEX, Paragraphs.PARAGRAPHS.TABLE_CELL_INDEX, Paragraphs.PARAGRAPHS.INDEX }, false);
        public static Index PROMPT_CATEGORIES_WORKSPACE_ID_IDX = Internal.createIndex(DSL.name("prompt_categories_workspace_id_idx"), PromptCategories.PROMPT_CATEGORIES, new OrderField[] { PromptCategories.PROMPT_CATEGORIES.WORKSPACE_ID }, false);
        /**
         * CATEGORY_ID, CREATED_BY_USER_ID and SHARED_WITH_USER_ID are each indexed alone on
         * PROMPT_CATEGORY_SHARES, so shares can be found from the category, the sharer or the
         * recipient.
         */
        public static Index PROMPT_CATEGORY_SHARES_CATEGORY_ID_IDX = Internal.createIndex(DSL.name("prompt_category_shares_category_id_idx"), PromptCategoryShares.PROMPT_CATEGORY_SHARES, new OrderField[] { PromptCategoryShares.PROMPT_CATEGORY_SHARES.CATEGORY_ID }, false);
        public static Index PROMPT_CATEGORY_SHARES_CREATED_BY_USER_ID_IDX = Internal.createIndex(DSL.name("prompt_category_shares_created_by_user_id_idx"), PromptCategoryShares.PROMPT_CATEGORY_SHARES, new OrderField[] { PromptCategoryShares.PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID }, false);
        public static Index PROMPT_CATEGORY_SHARES_SHARED_WITH_USER_ID_IDX = Internal.createIndex(DSL.name("prompt_category_shares_shared_with_user_id_idx"), PromptCategoryShares.PROMPT_CATEGORY_SHARES, new OrderField[] { PromptCategoryShares.PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID }, false);
        public static Index PROPOSAL_STYLE_GUIDE_ID_IDX = Internal.createIndex(DSL.name("proposal_style_guide_id_idx"), Proposal.PROPOSAL, new OrderField[] { Proposal.PROPOSAL.STYLE_GUIDE_ID }, false);
        /**
         * RAG_DOCUMENT_ID on RAG_DOCUMENT_STATUS finds one document's status rows. STATUS is
         * indexed separately for the reverse lookup.
         */
        public static Index RAG_DOCUMENT_STATUS_DOCUMENT_IDX = Internal.createIndex(DSL.name("rag_document_status_document_idx"), RagDocumentStatus.RAG_DOCUMENT_STATUS, new OrderField[] { RagDocumentStatus.RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID }, false);
        public static Index RAG_DOCUMENT_STATUS_STATUS_IDX = Internal.createIndex(DSL.name("rag_document_status_status_idx"), RagDocumentStatus.RAG_DOCUMENT_STATUS, new OrderField[] { RagDocumentStatus.RAG_DOCUMENT_STATUS.STATUS }, false);
        /**
         * Unique WORKSPACE_ID on READABILITY_CONFIGURATION, in the same single-default form as the
         * style guide and workspace currency indexes.
         */
        public static Index READABILITY_CONFIGURATION_SINGLE_DEFAULT = Internal.createIndex(DSL.name("readability_configuration_single_default"), ReadabilityConfiguration.READABILITY_CONFIGURATION, new OrderField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.WORKSPACE_ID }, true);
        /**
         * Despite the whitelist name, this index is on READABILITY_CONFIGURATION.WORKSPACE_ID, the
         * same column as the unique index before it, but without the unique flag.
         */
        public static Index READABILITY_WHITELIST_WORKSPACE_IDX = Internal.createIndex(DSL.name("readability_whitelist_workspace_idx"), ReadabilityConfiguration.READABILITY_CONFIGURATION, new OrderField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.WORKSPACE_ID }, false);
        /**
         * SUCCESS on SCHEMA_VERSION, a single-column lookup by that value.
         */
        public static Index SCHEMA_VERSION_S_IDX = Internal.createIndex(DSL.name("schema_version_s_idx"), SchemaVersion.SCHEMA_VERSION, new OrderField[] { SchemaVersion.SCHEMA_VERSION.SUCCESS }, false);
        /**
         * Unique over SHREDDING_REPORT_ID, SHEET_INDEX, ROW_INDEX, CELL_INDEX. Report 3 can hold
         * one cell at (sheet 0, row 1, cell 2), and another row at that position conflicts, unlike
         * the non-unique CELLS_IDX and NEXTGEN_DOCUMENT_CELL_IDX.
         */
        public static Index SHREDDING_REPORT_CELL_POSITION_UQ = Internal.createIndex(DSL.name("shredding_report_cell_position_uq"), ShreddingReportCell.SHREDDING_REPORT_CELL, new OrderField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID, ShreddingReportCell.SHREDDING_REPORT_CELL.SHEET_INDEX, ShreddingReportCell.SHREDDING_REPORT_CELL.ROW_INDEX, ShreddingReportCell.SHREDDING_REPORT_CELL.CELL_INDEX }, true);
        /**
         * CELL_ID alone on SHREDDING_REPORT_CELL_VALUE, for finding a cell's values across
         * columns, since the cell keys lead with COLUMN_ID.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_CELL_IDX = Internal.createIndex(DSL.name("shredding_report_cell_value_cell_idx"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID }, false);
        /**
         * Unique COLUMN_ID, CELL_ID: the pair column 4, cell 10 may appear in only one row.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_CELL_KEY = Internal.createIndex(DSL.name("shredding_report_cell_value_cell_key"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID }, true);
        /**
         * Unique COLUMN_ID, CELL_ID, SENTENCE_START: (4, 10, 0) and (4, 10, 57) are distinct keys
         * here. Rows with a NULL SENTENCE_START never conflict where NULLs are distinct.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_CELL_SENTENCE_KEY = Internal.createIndex(DSL.name("shredding_report_cell_value_cell_sentence_key"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.SENTENCE_START }, true);
        /**
         * PARAGRAPH_ID alone, for finding a paragraph's values across columns, since the paragraph
         * keys lead with COLUMN_ID.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_IDX = Internal.createIndex(DSL.name("shredding_report_cell_value_paragraph_idx"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID }, false);
        /**
         * Unique COLUMN_ID, PARAGRAPH_ID, the paragraph counterpart of the cell key. Rows with a
         * NULL PARAGRAPH_ID do not collide.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_PARAGRAPH_KEY = Internal.createIndex(DSL.name("shredding_report_cell_value_paragraph_key"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID }, true);
        /**
         * Unique COLUMN_ID, PARAGRAPH_ID, SENTENCE_START, the paragraph counterpart of the cell
         * sentence key.
         */
        public static Index SHREDDING_REPORT_CELL_VALUE_SENTENCE_KEY = Internal.createIndex(DSL.name("shredding_report_cell_value_sentence_key"), ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, new OrderField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.SENTENCE_START }, true);
        /**
         * DUPLICATED_FROM_ID on SHREDDING_REPORT_COLUMN finds the columns whose DUPLICATED_FROM_ID
         * matches a given column id. Groups have the same index.
         */
        public static Index SHREDDING_REPORT_COLUMN_DUPLICATED_FROM_IDX = Internal.createIndex(DSL.name("shredding_report_column_duplicated_from_idx"), ShreddingReportColumn.SHREDDING_REPORT_COLUMN, new OrderField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.DUPLICATED_FROM_ID }, false);
        public static Index SHREDDING_REPORT_COLUMN_GROUP_IDX = Internal.createIndex(DSL.name("shredding_report_column_group_idx"), ShreddingReportColumn.SHREDDING_REPORT_COLUMN, new OrderField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.GROUP_ID }, false);
        /**
         * SHREDDING_REPORT_ID then POSITION lists a report's columns in position order. The index
         * is not unique.
         */
        public static Index SHREDDING_REPORT_COLUMN_REPORT_IDX = Internal.createIndex(DSL.name("shredding_report_column_report_idx"), ShreddingReportColumn.SHREDDING_REPORT_COLUMN, new OrderField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, ShreddingReportColumn.SHREDDING_REPORT_COLUMN.POSITION }, false);
        /**
         * COLUMN_ID then POSITION lists one column's values in position order.
         */
        public static Index SHREDDING_REPORT_COLUMN_VALUE_COLUMN_IDX = Internal.createIndex(DSL.name("shredding_report_column_value_column_idx"), ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, new OrderField[] { ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID, ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.POSITION }, false);
        public static Index SHREDDING_REPORT_GROUP_DUPLICATED_FROM_IDX = Internal.createIndex(DSL.name("shredding_report_group_duplicated_from_idx"), ShreddingReportGroup.SHREDDING_REPORT_GROUP, new OrderField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.DUPLICATED_FROM_ID }, false);
        public static Index SHREDDING_REPORT_GROUP_REPORT_IDX = Internal.createIndex(DSL.name("shredding_report_group_report_idx"), ShreddingReportGroup.SHREDDING_REPORT_GROUP, new OrderField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID }, false);
        /**
         * SHREDDING_REPORT_ID then ID pages a report's paragraphs by ID within one range.
         */
        public static Index SHREDDING_REPORT_PARAGRAPH_ID_IDX = Internal.createIndex(DSL.name("shredding_report_paragraph_id_idx"), ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, new OrderField[] { ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID, ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID }, false);
        public static Index SHREDDING_REPORT_PARAGRAPH_TABLE_DATA_ONLY_IDX = Internal.createIndex(DSL.name("shredding_report_paragraph_table_data_only_idx"), ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, new OrderField[] { ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID, ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ID, ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ROW_INDEX, ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_INDEX, ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.INDEX }, false);
        public static Index SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_IDX = Internal.createIndex(DSL.name("shredding_template_column_values_column_idx"), ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, new OrderField[] { ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID }, false);
        /**
         * TEMPLATE_ID on SHREDDING_TEMPLATE_COLUMNS and on SHREDDING_TEMPLATE_GROUPS finds one
         * template's columns or groups.
         */
        public static Index SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_IDX = Internal.createIndex(DSL.name("shredding_template_columns_template_idx"), ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, new OrderField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID }, false);
        public static Index SHREDDING_TEMPLATE_GROUPS_TEMPLATE_IDX = Internal.createIndex(DSL.name("shredding_template_groups_template_idx"), ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, new OrderField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID }, false);
        /**
         * WORKSPACE_ID on SHREDDING_TEMPLATES lists a workspace's templates.
         */
        public static Index SHREDDING_TEMPLATES_WORKSPACE_IDX = Internal.createIndex(DSL.name("shredding_templates_workspace_idx"), ShreddingTemplates.SHREDDING_TEMPLATES, new OrderField[] { ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID }, false);
        /**
         * LIST_ID on the style-guide acronym, hyphenation and readability list tables finds the
         * style guides that use one list.
         */
        public static Index STYLE_GUIDE_ACRONYM_IGNORE_LIST_LIST_IDX = Internal.createIndex(DSL.name("style_guide_acronym_ignore_list_list_idx"), StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, new OrderField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID }, false);
        public static Index STYLE_GUIDE_HYPHENATION_LIST_LIST_IDX = Internal.createIndex(DSL.name("style_guide_hyphenation_list_list_idx"), StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, new OrderField[] { StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID }, false);
        public static Index STYLE_GUIDE_READABILITY_IGNORE_LIST_LIST_IDX = Internal.createIndex(DSL.name("style_guide_readability_ignore_list_list_idx"), StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, new OrderField[] { StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID }, false);
        /**
         * Unique WORKSPACE_ID on STYLE_GUIDE, with no condition recorded. As described, at most
         * one style guide row per workspace id; NULLs do not collide where NULLs are distinct.
         */
        public static Index STYLE_GUIDE_SINGLE_DEFAULT = Internal.createIndex(DSL.name("style_guide_single_default"), StyleGuide.STYLE_GUIDE, new OrderField[] { StyleGuide.STYLE_GUIDE.WORKSPACE_ID }, true);
        /**
         * Keyed by WATCH_WORD_LIST_ID, where the other style-guide list tables use LIST_ID.
         */
        public static Index STYLE_GUIDE_WATCHWORD_LIST_LIST_IDX = Internal.createIndex(DSL.name("style_guide_watchword_list_list_idx"), StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST, new OrderField[] { StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.WATCH_WORD_LIST_ID }, false);
        /**
         * Unique USER_NAME, CLIENT_ORIGIN, with no condition recorded. As described, one
         * refresh-token row per user and origin, so a new row for the same pair conflicts unless
         * the earlier row is removed or its key values changed first.
         */
        public static Index UQ_ADDIN_REFRESH_TOKEN_ACTIVE_PER_USER_ORIGIN = Internal.createIndex(DSL.name("uq_addin_refresh_token_active_per_user_origin"), AddinRefreshToken.ADDIN_REFRESH_TOKEN, new OrderField[] { AddinRefreshToken.ADDIN_REFRESH_TOKEN.USER_NAME, AddinRefreshToken.ADDIN_REFRESH_TOKEN.CLIENT_ORIGIN }, true);
        /**
         * Unique TOKEN_HASH: two rows with the same hash conflict, and a lookup by hash seeks
         * directly.
         */
        public static Index UQ_ADDIN_REFRESH_TOKEN_HASH = Internal.createIndex(DSL.name("uq_addin_refresh_token_hash"), AddinRefreshToken.ADDIN_REFRESH_TOKEN, new OrderField[] { AddinRefreshToken.ADDIN_REFRESH_TOKEN.TOKEN_HASH }, true);
        /**
         * Unique ADDIN_REFRESH_TOKEN_ID, WORKSPACE_ID: one SharePoint token row per refresh token
         * per workspace.
         */
        public static Index UQ_ADDIN_SHAREPOINT_TOKEN_SESSION_WORKSPACE = Internal.createIndex(DSL.name("uq_addin_sharepoint_token_session_workspace"), AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN, new OrderField[] { AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID, AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID }, true);
        /**
         * Unique FEATURE alone, with no condition recorded. As described, one assignment row per
         * feature, which is stricter than UQ_LLM_FEATURE_ASSIGNMENT_WORKSPACE; rows with a NULL
         * FEATURE never collide.
         */
        public static Index UQ_LLM_FEATURE_ASSIGNMENT_GLOBAL = Internal.createIndex(DSL.name("uq_llm_feature_assignment_global"), LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, new OrderField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.FEATURE }, true);
        /**
         * Unique FEATURE, WORKSPACE_ID: the same feature may appear once per workspace. Rows with
         * a NULL WORKSPACE_ID do not collide here where NULLs are distinct.
         */
        public static Index UQ_LLM_FEATURE_ASSIGNMENT_WORKSPACE = Internal.createIndex(DSL.name("uq_llm_feature_assignment_workspace"), LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, new OrderField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.FEATURE, LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID }, true);
        /**
         * Unique OWNER_WORKSPACE_USER_ID, CONVERSATION_KEY: one conversation per key per owner, so
         * two owners may each use key k.
         */
        public static Index UQ_VISI_CONVERSATION_OWNER_KEY = Internal.createIndex(DSL.name("uq_visi_conversation_owner_key"), VisiConversation.VISI_CONVERSATION, new OrderField[] { VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID, VisiConversation.VISI_CONVERSATION.CONVERSATION_KEY }, true);
        public static Index VT_INSIGHTS_RECORDS_WORKSPACE_ID_IDX = Internal.createIndex(DSL.name("vt_insights_records_workspace_id_idx"), VtInsightsRecords.VT_INSIGHTS_RECORDS, new OrderField[] { VtInsightsRecords.VT_INSIGHTS_RECORDS.WORKSPACE_ID }, false);
        /**
         * Unique WORKSPACE_ID on WORKSPACE_CURRENCY, the single-default counterpart of
         * IDX_WORKSPACE_CURRENCY_WORKSPACE_ID.
         */
        public static Index WORKSPACE_CURRENCY_SINGLE_DEFAULT = Internal.createIndex(DSL.name("workspace_currency_single_default"), WorkspaceCurrency.WORKSPACE_CURRENCY, new OrderField[] { WorkspaceCurrency.WORKSPACE_CURRENCY.WORKSPACE_ID }, true);
        /**
         * Unique USER_NAME, WORKSPACE_ID: the same name may appear in workspaces 1 and 2, but
         * twice in workspace 1 conflicts. USER_NAME leads, so lookups by user name alone can seek
         * on it.
         */
        public static Index WORKSPACES_USERS_USERNAME_WORKSPACE_ID_INDEX = Internal.createIndex(DSL.name("workspaces_users_username_workspace_id_index"), WorkspaceUsers.WORKSPACE_USERS, new OrderField[] { WorkspaceUsers.WORKSPACE_USERS.USER_NAME, WorkspaceUsers.WORKSPACE_USERS.WORKSPACE_ID }, true);
    }
}
