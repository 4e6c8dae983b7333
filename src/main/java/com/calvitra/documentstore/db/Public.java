/*
 * Describes the PostgreSQL schema named public to jOOQ as one shared, read-only object. Each
 * public field points at the static constant of one table class, so a table can be reached as
 * PUBLIC.USERS or as Users.USERS and both give the same object. getTables and getSequences list
 * the same tables plus nine sequences for any caller that walks the schema. getCatalog places the
 * schema under DefaultCatalog. One entry, pgp_armor_headers, is a database function that returns
 * rows, so it also gets static helpers. One helper runs it at once with an argument; the others
 * return it as a table for use in a larger query.
 */
package com.calvitra.documentstore.db;

import com.calvitra.documentstore.db.tables.AcronymIgnore;
import com.calvitra.documentstore.db.tables.AcronymReport;
import com.calvitra.documentstore.db.tables.ActivityLog;
import com.calvitra.documentstore.db.tables.AddinRefreshToken;
import com.calvitra.documentstore.db.tables.AddinSharepointToken;
import com.calvitra.documentstore.db.tables.AmendmentReport;
import com.calvitra.documentstore.db.tables.AuthenticationType;
import com.calvitra.documentstore.db.tables.Cells;
import com.calvitra.documentstore.db.tables.CloudLicenses;
import com.calvitra.documentstore.db.tables.Collection;
import com.calvitra.documentstore.db.tables.CollectionCategories;
import com.calvitra.documentstore.db.tables.CollectionCategoriesCollection;
import com.calvitra.documentstore.db.tables.CollectionDocuments;
import com.calvitra.documentstore.db.tables.CollectionEditor;
import com.calvitra.documentstore.db.tables.CollectionsSettings;
import com.calvitra.documentstore.db.tables.Comment;
import com.calvitra.documentstore.db.tables.CommentMention;
import com.calvitra.documentstore.db.tables.CommentTarget;
import com.calvitra.documentstore.db.tables.Contract;
import com.calvitra.documentstore.db.tables.ContractAmendment;
import com.calvitra.documentstore.db.tables.ContractArchiveStatuses;
import com.calvitra.documentstore.db.tables.ContractCategories;
import com.calvitra.documentstore.db.tables.ContractCategoriesContract;
import com.calvitra.documentstore.db.tables.ContractDetailsSamGov;
import com.calvitra.documentstore.db.tables.ContractDocs;
import com.calvitra.documentstore.db.tables.ContractOpportunity;
import com.calvitra.documentstore.db.tables.ContractOwners;
import com.calvitra.documentstore.db.tables.ContractProposal;
import com.calvitra.documentstore.db.tables.ContractShredding;
import com.calvitra.documentstore.db.tables.ContractVehiclePattern;
import com.calvitra.documentstore.db.tables.CustomFieldDefinitions;
import com.calvitra.documentstore.db.tables.CustomFieldSelectOptions;
import com.calvitra.documentstore.db.tables.CustomFieldValuePersons;
import com.calvitra.documentstore.db.tables.CustomFieldValueSelections;
import com.calvitra.documentstore.db.tables.CustomFieldValues;
import com.calvitra.documentstore.db.tables.Customer;
import com.calvitra.documentstore.db.tables.Dbversionnumber;
import com.calvitra.documentstore.db.tables.Dictionary;
import com.calvitra.documentstore.db.tables.DictionaryTypes;
import com.calvitra.documentstore.db.tables.DictionaryTypesDictionary;
import com.calvitra.documentstore.db.tables.DiscoveryIgnore;
import com.calvitra.documentstore.db.tables.DocumentQueue;
import com.calvitra.documentstore.db.tables.DocumentQueueStatus;
import com.calvitra.documentstore.db.tables.DocumentReadabilityWhitelist;
import com.calvitra.documentstore.db.tables.DocumentTemplate;
import com.calvitra.documentstore.db.tables.DocumentType;
import com.calvitra.documentstore.db.tables.Documents;
import com.calvitra.documentstore.db.tables.EbuySettings;
import com.calvitra.documentstore.db.tables.EntityAssignment;
import com.calvitra.documentstore.db.tables.FeatureFlagOverrides;
import com.calvitra.documentstore.db.tables.FileUpload;
import com.calvitra.documentstore.db.tables.FileUploadChunk;
import com.calvitra.documentstore.db.tables.Filter;
import com.calvitra.documentstore.db.tables.FindATenderSettings;
import com.calvitra.documentstore.db.tables.Folders;
import com.calvitra.documentstore.db.tables.HyphenationExceptionList;
import com.calvitra.documentstore.db.tables.InboundEmailSettings;
import com.calvitra.documentstore.db.tables.KanbanBoards;
import com.calvitra.documentstore.db.tables.KanbanColumns;
import com.calvitra.documentstore.db.tables.KanbanGateResponse;
import com.calvitra.documentstore.db.tables.KanbanStageMove;
import com.calvitra.documentstore.db.tables.KanbanStageQuestion;
import com.calvitra.documentstore.db.tables.LlmConnection;
import com.calvitra.documentstore.db.tables.LlmFeatureAssignment;
import com.calvitra.documentstore.db.tables.LlmFlowSetting;
import com.calvitra.documentstore.db.tables.LlmLegacyConfigMigration;
import com.calvitra.documentstore.db.tables.LlmModelCapability;
import com.calvitra.documentstore.db.tables.LlmUsageEvent;
import com.calvitra.documentstore.db.tables.Macros;
import com.calvitra.documentstore.db.tables.MatrixShred;
import com.calvitra.documentstore.db.tables.MatrixShredCategory;
import com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm;
import com.calvitra.documentstore.db.tables.MatrixShredCount;
import com.calvitra.documentstore.db.tables.MatrixShredDocument;
import com.calvitra.documentstore.db.tables.MatrixShredHit;
import com.calvitra.documentstore.db.tables.MatrixShredParagraph;
import com.calvitra.documentstore.db.tables.MatrixShredTerm;
import com.calvitra.documentstore.db.tables.McpAudit;
import com.calvitra.documentstore.db.tables.McpSigningKey;
import com.calvitra.documentstore.db.tables.McpSupportToken;
import com.calvitra.documentstore.db.tables.McpSupportUploadChunk;
import com.calvitra.documentstore.db.tables.McpWorkflowJob;
import com.calvitra.documentstore.db.tables.MiscAnalysis;
import com.calvitra.documentstore.db.tables.MiscAnalysisAcronym;
import com.calvitra.documentstore.db.tables.MiscAnalysisAmendment;
import com.calvitra.documentstore.db.tables.MiscAnalysisArchiveStatuses;
import com.calvitra.documentstore.db.tables.MiscAnalysisDocs;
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
import com.calvitra.documentstore.db.tables.NotificationDeadlineNotice;
import com.calvitra.documentstore.db.tables.NotificationSettings;
import com.calvitra.documentstore.db.tables.Oauth2Authorization;
import com.calvitra.documentstore.db.tables.Oauth2AuthorizationConsent;
import com.calvitra.documentstore.db.tables.Oauth2RegisteredClient;
import com.calvitra.documentstore.db.tables.OnpremLicenses;
import com.calvitra.documentstore.db.tables.Opportunity;
import com.calvitra.documentstore.db.tables.OpportunityAmendment;
import com.calvitra.documentstore.db.tables.OpportunityArchiveStatuses;
import com.calvitra.documentstore.db.tables.OpportunityBusinessAlignmentEbuy;
import com.calvitra.documentstore.db.tables.OpportunityBusinessAlignmentSamGov;
import com.calvitra.documentstore.db.tables.OpportunityBusinessAlignmentUkTender;
import com.calvitra.documentstore.db.tables.OpportunityDetailsEbuy;
import com.calvitra.documentstore.db.tables.OpportunityDetailsManual;
import com.calvitra.documentstore.db.tables.OpportunityDetailsOcds;
import com.calvitra.documentstore.db.tables.OpportunityDetailsSamGov;
import com.calvitra.documentstore.db.tables.OpportunityDocs;
import com.calvitra.documentstore.db.tables.OpportunityIngestState;
import com.calvitra.documentstore.db.tables.OpportunityKanbanPosition;
import com.calvitra.documentstore.db.tables.OpportunityOwners;
import com.calvitra.documentstore.db.tables.OpportunitySearchAllSamGov;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentEbuy;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentSamGov;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentUkTender;
import com.calvitra.documentstore.db.tables.OpportunitySearchEbuy;
import com.calvitra.documentstore.db.tables.OpportunitySearchEbuyWorkspace;
import com.calvitra.documentstore.db.tables.OpportunitySearchIngestLog;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRelease;
import com.calvitra.documentstore.db.tables.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.OpportunityShredding;
import com.calvitra.documentstore.db.tables.OpportunitySourceStateSamGov;
import com.calvitra.documentstore.db.tables.OpportunityVersion;
import com.calvitra.documentstore.db.tables.OrganisationEbuy;
import com.calvitra.documentstore.db.tables.OrganisationSamGov;
import com.calvitra.documentstore.db.tables.OrganisationUkTender;
import com.calvitra.documentstore.db.tables.OutlineDocumentAssignment;
import com.calvitra.documentstore.db.tables.OutlineRun;
import com.calvitra.documentstore.db.tables.Paragraphs;
import com.calvitra.documentstore.db.tables.PasswordResetRequests;
import com.calvitra.documentstore.db.tables.PgpArmorHeaders;
import com.calvitra.documentstore.db.tables.PromptCategories;
import com.calvitra.documentstore.db.tables.PromptCategoryShares;
import com.calvitra.documentstore.db.tables.ProofingCheckOverrides;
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
import com.calvitra.documentstore.db.tables.ProposalOutlineItemOwners;
import com.calvitra.documentstore.db.tables.ProposalOutlineItemRequirement;
import com.calvitra.documentstore.db.tables.ProposalOutlineRequirement;
import com.calvitra.documentstore.db.tables.ProposalOwners;
import com.calvitra.documentstore.db.tables.ProposalShredding;
import com.calvitra.documentstore.db.tables.PublicHostnameSettings;
import com.calvitra.documentstore.db.tables.RagDocument;
import com.calvitra.documentstore.db.tables.RagDocumentStatus;
import com.calvitra.documentstore.db.tables.ReadabilityConfiguration;
import com.calvitra.documentstore.db.tables.RequirementType;
import com.calvitra.documentstore.db.tables.Roles;
import com.calvitra.documentstore.db.tables.SamGovIngestState;
import com.calvitra.documentstore.db.tables.SamGovSettings;
import com.calvitra.documentstore.db.tables.SamlConsumedAssertion;
import com.calvitra.documentstore.db.tables.SchemaVersion;
import com.calvitra.documentstore.db.tables.SharepointAllowedSites;
import com.calvitra.documentstore.db.tables.SharepointSettings;
import com.calvitra.documentstore.db.tables.SharepointSitePolicies;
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
import com.calvitra.documentstore.db.tables.SseFlowOwner;
import com.calvitra.documentstore.db.tables.SseMessageAcknowledgments;
import com.calvitra.documentstore.db.tables.SseMessages;
import com.calvitra.documentstore.db.tables.SseRun;
import com.calvitra.documentstore.db.tables.SseRunAudience;
import com.calvitra.documentstore.db.tables.SseSubscription;
import com.calvitra.documentstore.db.tables.StyleGuide;
import com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideHyphenationList;
import com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideThreshold;
import com.calvitra.documentstore.db.tables.StyleGuideWatchwordList;
import com.calvitra.documentstore.db.tables.SystemAiFeatureToggle;
import com.calvitra.documentstore.db.tables.SystemAiSettings;
import com.calvitra.documentstore.db.tables.SystemProps;
import com.calvitra.documentstore.db.tables.SystemRoles;
import com.calvitra.documentstore.db.tables.TaAnalyses;
import com.calvitra.documentstore.db.tables.TaAnalysisDocuments;
import com.calvitra.documentstore.db.tables.TaAnalysisRun;
import com.calvitra.documentstore.db.tables.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.TaContractHits;
import com.calvitra.documentstore.db.tables.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.UnlinkedEntity;
import com.calvitra.documentstore.db.tables.UnlinkedEntityDocs;
import com.calvitra.documentstore.db.tables.UsageDashboard;
import com.calvitra.documentstore.db.tables.UserPinnedSites;
import com.calvitra.documentstore.db.tables.UserRoles;
import com.calvitra.documentstore.db.tables.Users;
import com.calvitra.documentstore.db.tables.UsersAupAcceptance;
import com.calvitra.documentstore.db.tables.VersionAnalysis;
import com.calvitra.documentstore.db.tables.VisiConversation;
import com.calvitra.documentstore.db.tables.VisiConversationTurn;
import com.calvitra.documentstore.db.tables.VisiPinnedPrompt;
import com.calvitra.documentstore.db.tables.VisiWriterBindIntent;
import com.calvitra.documentstore.db.tables.VisiWriterRetiredKey;
import com.calvitra.documentstore.db.tables.VtInsightsRecords;
import com.calvitra.documentstore.db.tables.WatchWordLists;
import com.calvitra.documentstore.db.tables.WatchwordListCategories;
import com.calvitra.documentstore.db.tables.WatchwordListCategoriesList;
import com.calvitra.documentstore.db.tables.WorkspaceActivity;
import com.calvitra.documentstore.db.tables.WorkspaceCurrency;
import com.calvitra.documentstore.db.tables.WorkspaceInfo;
import com.calvitra.documentstore.db.tables.WorkspaceProps;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.PgpArmorHeadersRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Catalog;
import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Result;
import org.jooq.Sequence;
import org.jooq.Table;
import org.jooq.impl.SchemaImpl;

/**
 * The single instance lives in PUBLIC, and the private constructor allows no other. Every table
 * field is set in the instance initializer, which runs while PUBLIC is built during Public's own
 * class initialization. Reading each X.X constant forces class X to initialize first, so the first
 * touch of Public loads every table class listed here. Adding a table means changing three places:
 * the import, a field, and an entry in getTables. Nothing checks that the fields and that list
 * agree. The SuppressWarnings annotation silences unchecked and raw-type warnings for the whole
 * class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Public extends SchemaImpl {

    /**
     * The reference instance of <code>public</code>
     */
    public static final Public PUBLIC = new Public();

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The table <code>public.acronym_ignore</code>.
     */
    public final AcronymIgnore ACRONYM_IGNORE = AcronymIgnore.ACRONYM_IGNORE;

    /**
     * The table <code>public.acronym_report</code>.
     */
    public final AcronymReport ACRONYM_REPORT = AcronymReport.ACRONYM_REPORT;

    /**
     * The table <code>public.activity_log</code>.
     */
    public final ActivityLog ACTIVITY_LOG = ActivityLog.ACTIVITY_LOG;

    /**
     * The table <code>public.addin_refresh_token</code>.
     */
    public final AddinRefreshToken ADDIN_REFRESH_TOKEN = AddinRefreshToken.ADDIN_REFRESH_TOKEN;

    /**
     * The table <code>public.addin_sharepoint_token</code>.
     */
    public final AddinSharepointToken ADDIN_SHAREPOINT_TOKEN = AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN;

    /**
     * The table <code>public.amendment_report</code>.
     */
    public final AmendmentReport AMENDMENT_REPORT = AmendmentReport.AMENDMENT_REPORT;

    /**
     * The table <code>public.authentication_type</code>.
     */
    public final AuthenticationType AUTHENTICATION_TYPE = AuthenticationType.AUTHENTICATION_TYPE;

    /**
     * The table <code>public.cells</code>.
     */
    public final Cells CELLS = Cells.CELLS;

    /**
     * The table <code>public.cloud_licenses</code>.
     */
    public final CloudLicenses CLOUD_LICENSES = CloudLicenses.CLOUD_LICENSES;

    /**
     * The table <code>public.collection</code>.
     */
    public final Collection COLLECTION = Collection.COLLECTION;

    /**
     * The table <code>public.collection_categories</code>.
     */
    public final CollectionCategories COLLECTION_CATEGORIES = CollectionCategories.COLLECTION_CATEGORIES;

    /**
     * The table <code>public.collection_categories_collection</code>.
     */
    public final CollectionCategoriesCollection COLLECTION_CATEGORIES_COLLECTION = CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION;

    /**
     * The table <code>public.collection_documents</code>.
     */
    public final CollectionDocuments COLLECTION_DOCUMENTS = CollectionDocuments.COLLECTION_DOCUMENTS;

    /**
     * The table <code>public.collection_editor</code>.
     */
    public final CollectionEditor COLLECTION_EDITOR = CollectionEditor.COLLECTION_EDITOR;

    /**
     * The table <code>public.collections_settings</code>.
     */
    public final CollectionsSettings COLLECTIONS_SETTINGS = CollectionsSettings.COLLECTIONS_SETTINGS;

    /**
     * The table <code>public.comment</code>.
     */
    public final Comment COMMENT = Comment.COMMENT;

    /**
     * The table <code>public.comment_mention</code>.
     */
    public final CommentMention COMMENT_MENTION = CommentMention.COMMENT_MENTION;

    /**
     * The table <code>public.comment_target</code>.
     */
    public final CommentTarget COMMENT_TARGET = CommentTarget.COMMENT_TARGET;

    /**
     * The table <code>public.contract</code>.
     */
    public final Contract CONTRACT = Contract.CONTRACT;

    /**
     * The table <code>public.contract_amendment</code>.
     */
    public final ContractAmendment CONTRACT_AMENDMENT = ContractAmendment.CONTRACT_AMENDMENT;

    /**
     * The table
     * <code>public.contract_archive_statuses</code>.
     */
    public final ContractArchiveStatuses CONTRACT_ARCHIVE_STATUSES = ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES;

    /**
     * The table <code>public.contract_categories</code>.
     */
    public final ContractCategories CONTRACT_CATEGORIES = ContractCategories.CONTRACT_CATEGORIES;

    /**
     * The table
     * <code>public.contract_categories_contract</code>.
     */
    public final ContractCategoriesContract CONTRACT_CATEGORIES_CONTRACT = ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT;

    /**
     * The table
     * <code>public.contract_details_sam_gov</code>.
     */
    public final ContractDetailsSamGov CONTRACT_DETAILS_SAM_GOV = ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV;

    /**
     * The table <code>public.contract_docs</code>.
     */
    public final ContractDocs CONTRACT_DOCS = ContractDocs.CONTRACT_DOCS;

    /**
     * The table <code>public.contract_opportunity</code>.
     */
    public final ContractOpportunity CONTRACT_OPPORTUNITY = ContractOpportunity.CONTRACT_OPPORTUNITY;

    /**
     * The table <code>public.contract_owners</code>.
     */
    public final ContractOwners CONTRACT_OWNERS = ContractOwners.CONTRACT_OWNERS;

    /**
     * The table <code>public.contract_proposal</code>.
     */
    public final ContractProposal CONTRACT_PROPOSAL = ContractProposal.CONTRACT_PROPOSAL;

    /**
     * The table <code>public.contract_shredding</code>.
     */
    public final ContractShredding CONTRACT_SHREDDING = ContractShredding.CONTRACT_SHREDDING;

    /**
     * The table
     * <code>public.contract_vehicle_pattern</code>.
     */
    public final ContractVehiclePattern CONTRACT_VEHICLE_PATTERN = ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN;

    /**
     * The table
     * <code>public.custom_field_definitions</code>.
     */
    public final CustomFieldDefinitions CUSTOM_FIELD_DEFINITIONS = CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS;

    /**
     * The table
     * <code>public.custom_field_select_options</code>.
     */
    public final CustomFieldSelectOptions CUSTOM_FIELD_SELECT_OPTIONS = CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS;

    /**
     * The table
     * <code>public.custom_field_value_persons</code>.
     */
    public final CustomFieldValuePersons CUSTOM_FIELD_VALUE_PERSONS = CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS;

    /**
     * The table
     * <code>public.custom_field_value_selections</code>.
     */
    public final CustomFieldValueSelections CUSTOM_FIELD_VALUE_SELECTIONS = CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS;

    /**
     * The table <code>public.custom_field_values</code>.
     */
    public final CustomFieldValues CUSTOM_FIELD_VALUES = CustomFieldValues.CUSTOM_FIELD_VALUES;

    /**
     * The table <code>public.customer</code>.
     */
    public final Customer CUSTOMER = Customer.CUSTOMER;

    /**
     * The table <code>public.dbversionnumber</code>.
     */
    public final Dbversionnumber DBVERSIONNUMBER = Dbversionnumber.DBVERSIONNUMBER;

    /**
     * The table <code>public.dictionary</code>.
     */
    public final Dictionary DICTIONARY = Dictionary.DICTIONARY;

    /**
     * The table <code>public.dictionary_types</code>.
     */
    public final DictionaryTypes DICTIONARY_TYPES = DictionaryTypes.DICTIONARY_TYPES;

    /**
     * The table
     * <code>public.dictionary_types_dictionary</code>.
     */
    public final DictionaryTypesDictionary DICTIONARY_TYPES_DICTIONARY = DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY;

    /**
     * The table <code>public.discovery_ignore</code>.
     */
    public final DiscoveryIgnore DISCOVERY_IGNORE = DiscoveryIgnore.DISCOVERY_IGNORE;

    /**
     * The table <code>public.document_queue</code>.
     */
    public final DocumentQueue DOCUMENT_QUEUE = DocumentQueue.DOCUMENT_QUEUE;

    /**
     * The table <code>public.document_queue_status</code>.
     */
    public final DocumentQueueStatus DOCUMENT_QUEUE_STATUS = DocumentQueueStatus.DOCUMENT_QUEUE_STATUS;

    /**
     * The table
     * <code>public.document_readability_whitelist</code>.
     */
    public final DocumentReadabilityWhitelist DOCUMENT_READABILITY_WHITELIST = DocumentReadabilityWhitelist.DOCUMENT_READABILITY_WHITELIST;

    /**
     * The table <code>public.document_template</code>.
     */
    public final DocumentTemplate DOCUMENT_TEMPLATE = DocumentTemplate.DOCUMENT_TEMPLATE;

    /**
     * The table <code>public.document_type</code>.
     */
    public final DocumentType DOCUMENT_TYPE = DocumentType.DOCUMENT_TYPE;

    /**
     * The table <code>public.documents</code>.
     */
    public final Documents DOCUMENTS = Documents.DOCUMENTS;

    /**
     * The table <code>public.ebuy_settings</code>.
     */
    public final EbuySettings EBUY_SETTINGS = EbuySettings.EBUY_SETTINGS;

    /**
     * The table <code>public.entity_assignment</code>.
     */
    public final EntityAssignment ENTITY_ASSIGNMENT = EntityAssignment.ENTITY_ASSIGNMENT;

    /**
     * The table
     * <code>public.feature_flag_overrides</code>.
     */
    public final FeatureFlagOverrides FEATURE_FLAG_OVERRIDES = FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES;

    /**
     * The table <code>public.file_upload</code>.
     */
    public final FileUpload FILE_UPLOAD = FileUpload.FILE_UPLOAD;

    /**
     * The table <code>public.file_upload_chunk</code>.
     */
    public final FileUploadChunk FILE_UPLOAD_CHUNK = FileUploadChunk.FILE_UPLOAD_CHUNK;

    /**
     * The table <code>public.filter</code>.
     */
    public final Filter FILTER = Filter.FILTER;

    /**
     * The table
     * <code>public.find_a_tender_settings</code>.
     */
    public final FindATenderSettings FIND_A_TENDER_SETTINGS = FindATenderSettings.FIND_A_TENDER_SETTINGS;

    /**
     * The table <code>public.folders</code>.
     */
    public final Folders FOLDERS = Folders.FOLDERS;

    /**
     * The table
     * <code>public.hyphenation_exception_list</code>.
     */
    public final HyphenationExceptionList HYPHENATION_EXCEPTION_LIST = HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST;

    /**
     * The table
     * <code>public.inbound_email_settings</code>.
     */
    public final InboundEmailSettings INBOUND_EMAIL_SETTINGS = InboundEmailSettings.INBOUND_EMAIL_SETTINGS;

    /**
     * The table <code>public.kanban_boards</code>.
     */
    public final KanbanBoards KANBAN_BOARDS = KanbanBoards.KANBAN_BOARDS;

    /**
     * The table <code>public.kanban_columns</code>.
     */
    public final KanbanColumns KANBAN_COLUMNS = KanbanColumns.KANBAN_COLUMNS;

    /**
     * The table
     * <code>public.kanban_gate_response</code>.
     */
    public final KanbanGateResponse KANBAN_GATE_RESPONSE = KanbanGateResponse.KANBAN_GATE_RESPONSE;

    /**
     * The table <code>public.kanban_stage_move</code>.
     */
    public final KanbanStageMove KANBAN_STAGE_MOVE = KanbanStageMove.KANBAN_STAGE_MOVE;

    /**
     * The table
     * <code>public.kanban_stage_question</code>.
     */
    public final KanbanStageQuestion KANBAN_STAGE_QUESTION = KanbanStageQuestion.KANBAN_STAGE_QUESTION;

    /**
     * The table <code>public.llm_connection</code>.
     */
    public final LlmConnection LLM_CONNECTION = LlmConnection.LLM_CONNECTION;

    /**
     * The table
     * <code>public.llm_feature_assignment</code>.
     */
    public final LlmFeatureAssignment LLM_FEATURE_ASSIGNMENT = LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT;

    /**
     * The table
     * <code>public.llm_flow_setting</code>.
     */
    public final LlmFlowSetting LLM_FLOW_SETTING = LlmFlowSetting.LLM_FLOW_SETTING;

    /**
     * The table
     * <code>public.llm_legacy_config_migration</code>.
     */
    public final LlmLegacyConfigMigration LLM_LEGACY_CONFIG_MIGRATION = LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION;

    /**
     * The table
     * <code>public.llm_model_capability</code>.
     */
    public final LlmModelCapability LLM_MODEL_CAPABILITY = LlmModelCapability.LLM_MODEL_CAPABILITY;

    /**
     * The table <code>public.llm_usage_event</code>.
     */
    public final LlmUsageEvent LLM_USAGE_EVENT = LlmUsageEvent.LLM_USAGE_EVENT;

    /**
     * The table <code>public.macros</code>.
     */
    public final Macros MACROS = Macros.MACROS;

    /**
     * The table <code>public.matrix_shred</code>.
     */
    public final MatrixShred MATRIX_SHRED = MatrixShred.MATRIX_SHRED;

    /**
     * The table
     * <code>public.matrix_shred_category</code>.
     */
    public final MatrixShredCategory MATRIX_SHRED_CATEGORY = MatrixShredCategory.MATRIX_SHRED_CATEGORY;

    /**
     * The table
     * <code>public.matrix_shred_category_term</code>.
     */
    public final MatrixShredCategoryTerm MATRIX_SHRED_CATEGORY_TERM = MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM;

    /**
     * The table <code>public.matrix_shred_count</code>.
     */
    public final MatrixShredCount MATRIX_SHRED_COUNT = MatrixShredCount.MATRIX_SHRED_COUNT;

    /**
     * The table
     * <code>public.matrix_shred_document</code>.
     */
    public final MatrixShredDocument MATRIX_SHRED_DOCUMENT = MatrixShredDocument.MATRIX_SHRED_DOCUMENT;

    /**
     * The table <code>public.matrix_shred_hit</code>.
     */
    public final MatrixShredHit MATRIX_SHRED_HIT = MatrixShredHit.MATRIX_SHRED_HIT;

    /**
     * The table
     * <code>public.matrix_shred_paragraph</code>.
     */
    public final MatrixShredParagraph MATRIX_SHRED_PARAGRAPH = MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH;

    /**
     * The table <code>public.matrix_shred_term</code>.
     */
    public final MatrixShredTerm MATRIX_SHRED_TERM = MatrixShredTerm.MATRIX_SHRED_TERM;

    /**
     * The table <code>public.mcp_audit</code>.
     */
    public final McpAudit MCP_AUDIT = McpAudit.MCP_AUDIT;

    /**
     * The table <code>public.mcp_signing_key</code>.
     */
    public final McpSigningKey MCP_SIGNING_KEY = McpSigningKey.MCP_SIGNING_KEY;

    /**
     * The table
     * <code>public.mcp_support_token</code>.
     */
    public final McpSupportToken MCP_SUPPORT_TOKEN = McpSupportToken.MCP_SUPPORT_TOKEN;

    /**
     * The table
     * <code>public.mcp_support_upload_chunk</code>.
     */
    public final McpSupportUploadChunk MCP_SUPPORT_UPLOAD_CHUNK = McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK;

    /**
     * The table
     * <code>public.mcp_workflow_job</code>.
     */
    public final McpWorkflowJob MCP_WORKFLOW_JOB = McpWorkflowJob.MCP_WORKFLOW_JOB;

    /**
     * The table <code>public.misc_analysis</code>.
     */
    public final MiscAnalysis MISC_ANALYSIS = MiscAnalysis.MISC_ANALYSIS;

    /**
     * The table
     * <code>public.misc_analysis_acronym</code>.
     */
    public final MiscAnalysisAcronym MISC_ANALYSIS_ACRONYM = MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM;

    /**
     * The table
     * <code>public.misc_analysis_amendment</code>.
     */
    public final MiscAnalysisAmendment MISC_ANALYSIS_AMENDMENT = MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT;

    /**
     * The table
     * <code>public.misc_analysis_archive_statuses</code>.
     */
    public final MiscAnalysisArchiveStatuses MISC_ANALYSIS_ARCHIVE_STATUSES = MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES;

    /**
     * The table
     * <code>public.misc_analysis_docs</code>.
     */
    public final MiscAnalysisDocs MISC_ANALYSIS_DOCS = MiscAnalysisDocs.MISC_ANALYSIS_DOCS;

    /**
     * The table
     * <code>public.misc_analysis_owners</code>.
     */
    public final MiscAnalysisOwners MISC_ANALYSIS_OWNERS = MiscAnalysisOwners.MISC_ANALYSIS_OWNERS;

    /**
     * The table
     * <code>public.misc_analysis_shredding</code>.
     */
    public final MiscAnalysisShredding MISC_ANALYSIS_SHREDDING = MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING;

    /**
     * The table
     * <code>public.nextgen_document</code>.
     */
    public final NextgenDocument NEXTGEN_DOCUMENT = NextgenDocument.NEXTGEN_DOCUMENT;

    /**
     * The table
     * <code>public.nextgen_document_cell</code>.
     */
    public final NextgenDocumentCell NEXTGEN_DOCUMENT_CELL = NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL;

    /**
     * The table
     * <code>public.nextgen_document_editing_presence</code>.
     */
    public final NextgenDocumentEditingPresence NEXTGEN_DOCUMENT_EDITING_PRESENCE = NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE;

    /**
     * The table
     * <code>public.nextgen_document_image</code>.
     */
    public final NextgenDocumentImage NEXTGEN_DOCUMENT_IMAGE = NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE;

    /**
     * The table
     * <code>public.nextgen_document_paragraph</code>.
     */
    public final NextgenDocumentParagraph NEXTGEN_DOCUMENT_PARAGRAPH = NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH;

    /**
     * The table
     * <code>public.nextgen_document_types</code>.
     */
    public final NextgenDocumentTypes NEXTGEN_DOCUMENT_TYPES = NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;

    /**
     * The table
     * <code>public.nextgen_document_version</code>.
     */
    public final NextgenDocumentVersion NEXTGEN_DOCUMENT_VERSION = NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION;

    /**
     * The table <code>public.notification</code>.
     */
    public final Notification NOTIFICATION = Notification.NOTIFICATION;

    /**
     * The table
     * <code>public.notification_deadline_notice</code>.
     */
    public final NotificationDeadlineNotice NOTIFICATION_DEADLINE_NOTICE = NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE;

    /**
     * The table
     * <code>public.notification_settings</code>.
     */
    public final NotificationSettings NOTIFICATION_SETTINGS = NotificationSettings.NOTIFICATION_SETTINGS;

    /**
     * The table
     * <code>public.oauth2_authorization</code>.
     */
    public final Oauth2Authorization OAUTH2_AUTHORIZATION = Oauth2Authorization.OAUTH2_AUTHORIZATION;

    /**
     * The table
     * <code>public.oauth2_authorization_consent</code>.
     */
    public final Oauth2AuthorizationConsent OAUTH2_AUTHORIZATION_CONSENT = Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT;

    /**
     * The table
     * <code>public.oauth2_registered_client</code>.
     */
    public final Oauth2RegisteredClient OAUTH2_REGISTERED_CLIENT = Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT;

    /**
     * The table <code>public.onprem_licenses</code>.
     */
    public final OnpremLicenses ONPREM_LICENSES = OnpremLicenses.ONPREM_LICENSES;

    /**
     * The table <code>public.opportunity</code>.
     */
    public final Opportunity OPPORTUNITY = Opportunity.OPPORTUNITY;

    /**
     * The table
     * <code>public.opportunity_amendment</code>.
     */
    public final OpportunityAmendment OPPORTUNITY_AMENDMENT = OpportunityAmendment.OPPORTUNITY_AMENDMENT;

    /**
     * The table
     * <code>public.opportunity_archive_statuses</code>.
     */
    public final OpportunityArchiveStatuses OPPORTUNITY_ARCHIVE_STATUSES = OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES;

    /**
     * The table
     * <code>public.opportunity_business_alignment_ebuy</code>.
     */
    public final OpportunityBusinessAlignmentEbuy OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY = OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY;

    /**
     * The table
     * <code>public.opportunity_business_alignment_sam_gov</code>.
     */
    public final OpportunityBusinessAlignmentSamGov OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV = OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;

    /**
     * The table <code>public.opportunity_business_alignment_uk_tender</code>.
     */
    public final OpportunityBusinessAlignmentUkTender OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER = OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER;

    /**
     * The table
     * <code>public.opportunity_details_ebuy</code>.
     */
    public final OpportunityDetailsEbuy OPPORTUNITY_DETAILS_EBUY = OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY;

    /**
     * The table
     * <code>public.opportunity_details_manual</code>.
     */
    public final OpportunityDetailsManual OPPORTUNITY_DETAILS_MANUAL = OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL;

    /**
     * The table
     * <code>public.opportunity_details_ocds</code>.
     */
    public final OpportunityDetailsOcds OPPORTUNITY_DETAILS_OCDS = OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS;

    /**
     * The table
     * <code>public.opportunity_details_sam_gov</code>.
     */
    public final OpportunityDetailsSamGov OPPORTUNITY_DETAILS_SAM_GOV = OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV;

    /**
     * The table <code>public.opportunity_docs</code>.
     */
    public final OpportunityDocs OPPORTUNITY_DOCS = OpportunityDocs.OPPORTUNITY_DOCS;

    /**
     * The table
     * <code>public.opportunity_ingest_state</code>.
     */
    public final OpportunityIngestState OPPORTUNITY_INGEST_STATE = OpportunityIngestState.OPPORTUNITY_INGEST_STATE;

    /**
     * The table
     * <code>public.opportunity_kanban_position</code>.
     */
    public final OpportunityKanbanPosition OPPORTUNITY_KANBAN_POSITION = OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION;

    /**
     * The table
     * <code>public.opportunity_owners</code>.
     */
    public final OpportunityOwners OPPORTUNITY_OWNERS = OpportunityOwners.OPPORTUNITY_OWNERS;

    /**
     * The table
     * <code>public.opportunity_search_all_sam_gov</code>.
     */
    public final OpportunitySearchAllSamGov OPPORTUNITY_SEARCH_ALL_SAM_GOV = OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV;

    /**
     * The table
     * <code>public.opportunity_search_business_alignment_ebuy</code>.
     */
    public final OpportunitySearchBusinessAlignmentEbuy OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY = OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY;

    /**
     * The table
     * <code>public.opportunity_search_business_alignment_sam_gov</code>.
     */
    public final OpportunitySearchBusinessAlignmentSamGov OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV = OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;

    /**
     * The table
     * <code>public.opportunity_search_business_alignment_uk_tender</code>.
     */
    public final OpportunitySearchBusinessAlignmentUkTender OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER = OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;

    /**
     * The table
     * <code>public.opportunity_search_ebuy</code>.
     */
    public final OpportunitySearchEbuy OPPORTUNITY_SEARCH_EBUY = OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY;

    /**
     * The table
     * <code>public.opportunity_search_ebuy_workspace</code>.
     */
    public final OpportunitySearchEbuyWorkspace OPPORTUNITY_SEARCH_EBUY_WORKSPACE = OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

    /**
     * The table
     * <code>public.opportunity_search_ingest_log</code>.
     */
    public final OpportunitySearchIngestLog OPPORTUNITY_SEARCH_INGEST_LOG = OpportunitySearchIngestLog.OPPORTUNITY_SEARCH_INGEST_LOG;

    /**
     * The table
     * <code>public.opportunity_search_ocds_record</code>.
     */
    public final OpportunitySearchOcdsRecord OPPORTUNITY_SEARCH_OCDS_RECORD = OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD;

    /**
     * The table
     * <code>public.opportunity_search_ocds_release</code>.
     */
    public final OpportunitySearchOcdsRelease OPPORTUNITY_SEARCH_OCDS_RELEASE = OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE;

    /**
     * The table
     * <code>public.opportunity_search_sam_gov</code>.
     */
    public final OpportunitySearchSamGov OPPORTUNITY_SEARCH_SAM_GOV = OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV;

    /**
     * The table
     * <code>public.opportunity_shredding</code>.
     */
    public final OpportunityShredding OPPORTUNITY_SHREDDING = OpportunityShredding.OPPORTUNITY_SHREDDING;

    /**
     * The table
     * <code>public.opportunity_source_state_sam_gov</code>.
     */
    public final OpportunitySourceStateSamGov OPPORTUNITY_SOURCE_STATE_SAM_GOV = OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV;

    /**
     * The table
     * <code>public.opportunity_version</code>.
     */
    public final OpportunityVersion OPPORTUNITY_VERSION = OpportunityVersion.OPPORTUNITY_VERSION;

    /**
     * The table <code>public.organisation_ebuy</code>.
     */
    public final OrganisationEbuy ORGANISATION_EBUY = OrganisationEbuy.ORGANISATION_EBUY;

    /**
     * The table
     * <code>public.organisation_sam_gov</code>.
     */
    public final OrganisationSamGov ORGANISATION_SAM_GOV = OrganisationSamGov.ORGANISATION_SAM_GOV;

    /**
     * The table
     * <code>public.organisation_uk_tender</code>.
     */
    public final OrganisationUkTender ORGANISATION_UK_TENDER = OrganisationUkTender.ORGANISATION_UK_TENDER;

    /**
     * The table
     * <code>public.outline_document_assignment</code>.
     */
    public final OutlineDocumentAssignment OUTLINE_DOCUMENT_ASSIGNMENT = OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT;

    /**
     * The table <code>public.outline_run</code>.
     */
    public final OutlineRun OUTLINE_RUN = OutlineRun.OUTLINE_RUN;

    /**
     * The table <code>public.paragraphs</code>.
     */
    public final Paragraphs PARAGRAPHS = Paragraphs.PARAGRAPHS;

    /**
     * The table
     * <code>public.password_reset_requests</code>.
     */
    public final PasswordResetRequests PASSWORD_RESET_REQUESTS = PasswordResetRequests.PASSWORD_RESET_REQUESTS;

    /**
     * The table
     * <code>public.pgp_armor_headers</code>.
     */
    public final PgpArmorHeaders PGP_ARMOR_HEADERS = PgpArmorHeaders.PGP_ARMOR_HEADERS;

    /**
     * Call <code>public.pgp_armor_headers</code>.
     */
    public static Result<PgpArmorHeadersRecord> PGP_ARMOR_HEADERS(Configuration configuration, String arg) {
        // Runs the function at once instead of returning a query. configuration.dsl() gives a
        // DSLContext bound to that configuration's connection and dialect. selectFrom reads every
        // column of the table that the function call returns. fetch runs the statement and loads
        // all rows into memory as a Result of PgpArmorHeadersRecord, one record per row. If the
        // function yields no rows, the Result is empty, not null. Database errors surface as
        // jOOQ's unchecked DataAccessException. For example,
        // PGP_ARMOR_HEADERS(ctx.configuration(), text) returns as many records as the database
        // function produces for that text.
        return configuration.dsl().selectFrom(PgpArmorHeaders.PGP_ARMOR_HEADERS.call(arg)).fetch();
    }

    /**
     * Get <code>public.pgp_armor_headers</code> as a table.
     */
    public static PgpArmorHeaders PGP_ARMOR_HEADERS(String arg) {
        // Nothing runs here. The call returns a table expression with the string as its argument,
        // for use in from or join clauses of a query built elsewhere. Java tells this method apart
        // from the field of the same name by the parentheses. Public.PGP_ARMOR_HEADERS("x") is the
        // function applied to "x", while PUBLIC.PGP_ARMOR_HEADERS and the getTables entry are the
        // function's table without an argument. Use this overload when the argument is a plain
        // Java value known before the query is built.
        return PgpArmorHeaders.PGP_ARMOR_HEADERS.call(arg);
    }

    /**
     * Get <code>public.pgp_armor_headers</code> as a table.
     */
    public static PgpArmorHeaders PGP_ARMOR_HEADERS(Field<String> arg) {
        // Same as the String overload, except that the argument can be any SQL expression of type
        // string, not just a Java value. That allows, for example, a column of another table in
        // the same statement, so the function is applied row by row inside one query instead of
        // once per Java call. It also accepts expressions built with DSL.val or DSL.inline when
        // the caller needs control over how the value is bound or rendered. The returned table is
        // only a description; the query that contains it decides when it runs.
        return PgpArmorHeaders.PGP_ARMOR_HEADERS.call(arg);
    }

    /**
     * The table
     * <code>public.prompt_categories</code>.
     */
    public final PromptCategories PROMPT_CATEGORIES = PromptCategories.PROMPT_CATEGORIES;

    /**
     * The table
     * <code>public.prompt_category_shares</code>.
     */
    public final PromptCategoryShares PROMPT_CATEGORY_SHARES = PromptCategoryShares.PROMPT_CATEGORY_SHARES;

    /**
     * The table
     * <code>public.proofing_check_overrides</code>.
     */
    public final ProofingCheckOverrides PROOFING_CHECK_OVERRIDES = ProofingCheckOverrides.PROOFING_CHECK_OVERRIDES;

    /**
     * The table <code>public.proposal</code>.
     */
    public final Proposal PROPOSAL = Proposal.PROPOSAL;

    /**
     * The table
     * <code>public.proposal_acronym</code>.
     */
    public final ProposalAcronym PROPOSAL_ACRONYM = ProposalAcronym.PROPOSAL_ACRONYM;

    /**
     * The table <code>public.proposal_amendment</code>.
     */
    public final ProposalAmendment PROPOSAL_AMENDMENT = ProposalAmendment.PROPOSAL_AMENDMENT;

    /**
     * The table
     * <code>public.proposal_archive_statuses</code>.
     */
    public final ProposalArchiveStatuses PROPOSAL_ARCHIVE_STATUSES = ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES;

    /**
     * The table
     * <code>public.proposal_details_ebuy</code>.
     */
    public final ProposalDetailsEbuy PROPOSAL_DETAILS_EBUY = ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY;

    /**
     * The table
     * <code>public.proposal_details_manual</code>.
     */
    public final ProposalDetailsManual PROPOSAL_DETAILS_MANUAL = ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL;

    /**
     * The table
     * <code>public.proposal_details_ocds</code>.
     */
    public final ProposalDetailsOcds PROPOSAL_DETAILS_OCDS = ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS;

    /**
     * The table
     * <code>public.proposal_details_sam_gov</code>.
     */
    public final ProposalDetailsSamGov PROPOSAL_DETAILS_SAM_GOV = ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV;

    /**
     * The table <code>public.proposal_docs</code>.
     */
    public final ProposalDocs PROPOSAL_DOCS = ProposalDocs.PROPOSAL_DOCS;

    /**
     * The table
     * <code>public.proposal_kanban_position</code>.
     */
    public final ProposalKanbanPosition PROPOSAL_KANBAN_POSITION = ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;

    /**
     * The table <code>public.proposal_outline</code>.
     */
    public final ProposalOutline PROPOSAL_OUTLINE = ProposalOutline.PROPOSAL_OUTLINE;

    /**
     * The table
     * <code>public.proposal_outline_clarification</code>.
     */
    public final ProposalOutlineClarification PROPOSAL_OUTLINE_CLARIFICATION = ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION;

    /**
     * The table
     * <code>public.proposal_outline_document</code>.
     */
    public final ProposalOutlineDocument PROPOSAL_OUTLINE_DOCUMENT = ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT;

    /**
     * The table
     * <code>public.proposal_outline_document_theme</code>.
     */
    public final ProposalOutlineDocumentTheme PROPOSAL_OUTLINE_DOCUMENT_THEME = ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME;

    /**
     * The table
     * <code>public.proposal_outline_extraction_cache</code>.
     */
    public final ProposalOutlineExtractionCache PROPOSAL_OUTLINE_EXTRACTION_CACHE = ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE;

    /**
     * The table
     * <code>public.proposal_outline_item</code>.
     */
    public final ProposalOutlineItem PROPOSAL_OUTLINE_ITEM = ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM;

    /**
     * The table
     * <code>public.proposal_outline_item_owners</code>.
     */
    public final ProposalOutlineItemOwners PROPOSAL_OUTLINE_ITEM_OWNERS = ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS;

    /**
     * The table
     * <code>public.proposal_outline_item_requirement</code>.
     */
    public final ProposalOutlineItemRequirement PROPOSAL_OUTLINE_ITEM_REQUIREMENT = ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT;

    /**
     * The table
     * <code>public.proposal_outline_requirement</code>.
     */
    public final ProposalOutlineRequirement PROPOSAL_OUTLINE_REQUIREMENT = ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT;

    /**
     * The table <code>public.proposal_owners</code>.
     */
    public final ProposalOwners PROPOSAL_OWNERS = ProposalOwners.PROPOSAL_OWNERS;

    /**
     * The table <code>public.proposal_shredding</code>.
     */
    public final ProposalShredding PROPOSAL_SHREDDING = ProposalShredding.PROPOSAL_SHREDDING;

    /**
     * The table
     * <code>public.public_hostname_settings</code>.
     */
    public final PublicHostnameSettings PUBLIC_HOSTNAME_SETTINGS = PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS;

    /**
     * The table <code>public.rag_document</code>.
     */
    public final RagDocument RAG_DOCUMENT = RagDocument.RAG_DOCUMENT;

    /**
     * The table
     * <code>public.rag_document_status</code>.
     */
    public final RagDocumentStatus RAG_DOCUMENT_STATUS = RagDocumentStatus.RAG_DOCUMENT_STATUS;

    /**
     * The table
     * <code>public.readability_configuration</code>.
     */
    public final ReadabilityConfiguration READABILITY_CONFIGURATION = ReadabilityConfiguration.READABILITY_CONFIGURATION;

    /**
     * The table
     * <code>public.requirement_type</code>.
     */
    public final RequirementType REQUIREMENT_TYPE = RequirementType.REQUIREMENT_TYPE;

    /**
     * The table <code>public.roles</code>.
     */
    public final Roles ROLES = Roles.ROLES;

    /**
     * The table
     * <code>public.sam_gov_ingest_state</code>.
     */
    public final SamGovIngestState SAM_GOV_INGEST_STATE = SamGovIngestState.SAM_GOV_INGEST_STATE;

    /**
     * The table
     * <code>public.sam_gov_settings</code>.
     */
    public final SamGovSettings SAM_GOV_SETTINGS = SamGovSettings.SAM_GOV_SETTINGS;

    /**
     * The table
     * <code>public.saml_consumed_assertion</code>.
     */
    public final SamlConsumedAssertion SAML_CONSUMED_ASSERTION = SamlConsumedAssertion.SAML_CONSUMED_ASSERTION;

    /**
     * The table
     * <code>public.schema_version</code>.
     */
    public final SchemaVersion SCHEMA_VERSION = SchemaVersion.SCHEMA_VERSION;

    /**
     * The table
     * <code>public.sharepoint_allowed_sites</code>.
     */
    public final SharepointAllowedSites SHAREPOINT_ALLOWED_SITES = SharepointAllowedSites.SHAREPOINT_ALLOWED_SITES;

    /**
     * The table
     * <code>public.sharepoint_settings</code>.
     */
    public final SharepointSettings SHAREPOINT_SETTINGS = SharepointSettings.SHAREPOINT_SETTINGS;

    /**
     * The table
     * <code>public.sharepoint_site_policies</code>.
     */
    public final SharepointSitePolicies SHAREPOINT_SITE_POLICIES = SharepointSitePolicies.SHAREPOINT_SITE_POLICIES;

    /**
     * The table
     * <code>public.shredding_report</code>.
     */
    public final ShreddingReport SHREDDING_REPORT = ShreddingReport.SHREDDING_REPORT;

    /**
     * The table
     * <code>public.shredding_report_cell</code>.
     */
    public final ShreddingReportCell SHREDDING_REPORT_CELL = ShreddingReportCell.SHREDDING_REPORT_CELL;

    /**
     * The table
     * <code>public.shredding_report_cell_value</code>.
     */
    public final ShreddingReportCellValue SHREDDING_REPORT_CELL_VALUE = ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE;

    /**
     * The table
     * <code>public.shredding_report_column</code>.
     */
    public final ShreddingReportColumn SHREDDING_REPORT_COLUMN = ShreddingReportColumn.SHREDDING_REPORT_COLUMN;

    /**
     * The table
     * <code>public.shredding_report_column_value</code>.
     */
    public final ShreddingReportColumnValue SHREDDING_REPORT_COLUMN_VALUE = ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE;

    /**
     * The table
     * <code>public.shredding_report_group</code>.
     */
    public final ShreddingReportGroup SHREDDING_REPORT_GROUP = ShreddingReportGroup.SHREDDING_REPORT_GROUP;

    /**
     * The table
     * <code>public.shredding_report_paragraph</code>.
     */
    public final ShreddingReportParagraph SHREDDING_REPORT_PARAGRAPH = ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH;

    /**
     * The table
     * <code>public.shredding_report_template</code>.
     */
    public final ShreddingReportTemplate SHREDDING_REPORT_TEMPLATE = ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE;

    /**
     * The table
     * <code>public.shredding_template_column_values</code>.
     */
    public final ShreddingTemplateColumnValues SHREDDING_TEMPLATE_COLUMN_VALUES = ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES;

    /**
     * The table
     * <code>public.shredding_template_columns</code>.
     */
    public final ShreddingTemplateColumns SHREDDING_TEMPLATE_COLUMNS = ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS;

    /**
     * The table
     * <code>public.shredding_template_groups</code>.
     */
    public final ShreddingTemplateGroups SHREDDING_TEMPLATE_GROUPS = ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS;

    /**
     * The table
     * <code>public.shredding_template_migration_issue</code>.
     */
    public final ShreddingTemplateMigrationIssue SHREDDING_TEMPLATE_MIGRATION_ISSUE = ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE;

    /**
     * The table
     * <code>public.shredding_templates</code>.
     */
    public final ShreddingTemplates SHREDDING_TEMPLATES = ShreddingTemplates.SHREDDING_TEMPLATES;

    /**
     * The table
     * <code>public.sse_connections</code>.
     */
    public final SseConnections SSE_CONNECTIONS = SseConnections.SSE_CONNECTIONS;

    /**
     * The table <code>public.sse_event</code>.
     */
    public final SseEvent SSE_EVENT = SseEvent.SSE_EVENT;

    /**
     * The table <code>public.sse_flow_owner</code>.
     */
    public final SseFlowOwner SSE_FLOW_OWNER = SseFlowOwner.SSE_FLOW_OWNER;

    /**
     * The table
     * <code>public.sse_message_acknowledgments</code>.
     */
    public final SseMessageAcknowledgments SSE_MESSAGE_ACKNOWLEDGMENTS = SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS;

    /**
     * The table
     * <code>public.sse_messages</code>.
     */
    public final SseMessages SSE_MESSAGES = SseMessages.SSE_MESSAGES;

    /**
     * The table <code>public.sse_run</code>.
     */
    public final SseRun SSE_RUN = SseRun.SSE_RUN;

    /**
     * The table
     * <code>public.sse_run_audience</code>.
     */
    public final SseRunAudience SSE_RUN_AUDIENCE = SseRunAudience.SSE_RUN_AUDIENCE;

    /**
     * The table
     * <code>public.sse_subscription</code>.
     */
    public final SseSubscription SSE_SUBSCRIPTION = SseSubscription.SSE_SUBSCRIPTION;

    /**
     * The table <code>public.style_guide</code>.
     */
    public final StyleGuide STYLE_GUIDE = StyleGuide.STYLE_GUIDE;

    /**
     * The table
     * <code>public.style_guide_acronym_ignore_list</code>.
     */
    public final StyleGuideAcronymIgnoreList STYLE_GUIDE_ACRONYM_IGNORE_LIST = StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST;

    /**
     * The table
     * <code>public.style_guide_hyphenation_list</code>.
     */
    public final StyleGuideHyphenationList STYLE_GUIDE_HYPHENATION_LIST = StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST;

    /**
     * The table
     * <code>public.style_guide_readability_ignore_list</code>.
     */
    public final StyleGuideReadabilityIgnoreList STYLE_GUIDE_READABILITY_IGNORE_LIST = StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST;

    /**
     * The table
     * <code>public.style_guide_threshold</code>.
     */
    public final StyleGuideThreshold STYLE_GUIDE_THRESHOLD = StyleGuideThreshold.STYLE_GUIDE_THRESHOLD;

    /**
     * The table
     * <code>public.style_guide_watchword_list</code>.
     */
    public final StyleGuideWatchwordList STYLE_GUIDE_WATCHWORD_LIST = StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST;

    /**
     * The table
     * <code>public.system_ai_feature_toggle</code>.
     */
    public final SystemAiFeatureToggle SYSTEM_AI_FEATURE_TOGGLE = SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE;

    /**
     * The table
     * <code>public.system_ai_settings</code>.
     */
    public final SystemAiSettings SYSTEM_AI_SETTINGS = SystemAiSettings.SYSTEM_AI_SETTINGS;

    /**
     * The table <code>public.system_props</code>.
     */
    public final SystemProps SYSTEM_PROPS = SystemProps.SYSTEM_PROPS;

    /**
     * The table <code>public.system_roles</code>.
     */
    public final SystemRoles SYSTEM_ROLES = SystemRoles.SYSTEM_ROLES;

    /**
     * The table <code>public.ta_analyses</code>.
     */
    public final TaAnalyses TA_ANALYSES = TaAnalyses.TA_ANALYSES;

    /**
     * The table
     * <code>public.ta_analysis_documents</code>.
     */
    public final TaAnalysisDocuments TA_ANALYSIS_DOCUMENTS = TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS;

    /**
     * The table <code>public.ta_analysis_run</code>.
     */
    public final TaAnalysisRun TA_ANALYSIS_RUN = TaAnalysisRun.TA_ANALYSIS_RUN;

    /**
     * The table
     * <code>public.ta_analysis_status</code>.
     */
    public final TaAnalysisStatus TA_ANALYSIS_STATUS = TaAnalysisStatus.TA_ANALYSIS_STATUS;

    /**
     * The table
     * <code>public.ta_contract_hits</code>.
     */
    public final TaContractHits TA_CONTRACT_HITS = TaContractHits.TA_CONTRACT_HITS;

    /**
     * The table
     * <code>public.ta_extracted_terms</code>.
     */
    public final TaExtractedTerms TA_EXTRACTED_TERMS = TaExtractedTerms.TA_EXTRACTED_TERMS;

    /**
     * The table <code>public.unlinked_entity</code>.
     */
    public final UnlinkedEntity UNLINKED_ENTITY = UnlinkedEntity.UNLINKED_ENTITY;

    /**
     * The table
     * <code>public.unlinked_entity_docs</code>.
     */
    public final UnlinkedEntityDocs UNLINKED_ENTITY_DOCS = UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS;

    /**
     * The table
     * <code>public.usage_dashboard</code>.
     */
    public final UsageDashboard USAGE_DASHBOARD = UsageDashboard.USAGE_DASHBOARD;

    /**
     * The table
     * <code>public.user_pinned_sites</code>.
     */
    public final UserPinnedSites USER_PINNED_SITES = UserPinnedSites.USER_PINNED_SITES;

    /**
     * The table <code>public.user_roles</code>.
     */
    public final UserRoles USER_ROLES = UserRoles.USER_ROLES;

    /**
     * The table <code>public.users</code>.
     */
    public final Users USERS = Users.USERS;

    /**
     * The table
     * <code>public.users_aup_acceptance</code>.
     */
    public final UsersAupAcceptance USERS_AUP_ACCEPTANCE = UsersAupAcceptance.USERS_AUP_ACCEPTANCE;

    /**
     * The table
     * <code>public.version_analysis</code>.
     */
    public final VersionAnalysis VERSION_ANALYSIS = VersionAnalysis.VERSION_ANALYSIS;

    /**
     * The table
     * <code>public.visi_conversation</code>.
     */
    public final VisiConversation VISI_CONVERSATION = VisiConversation.VISI_CONVERSATION;

    /**
     * The table
     * <code>public.visi_conversation_turn</code>.
     */
    public final VisiConversationTurn VISI_CONVERSATION_TURN = VisiConversationTurn.VISI_CONVERSATION_TURN;

    /**
     * The table
     * <code>public.visi_pinned_prompt</code>.
     */
    public final VisiPinnedPrompt VISI_PINNED_PROMPT = VisiPinnedPrompt.VISI_PINNED_PROMPT;

    /**
     * The table
     * <code>public.visi_writer_bind_intent</code>.
     */
    public final VisiWriterBindIntent VISI_WRITER_BIND_INTENT = VisiWriterBindIntent.VISI_WRITER_BIND_INTENT;

    /**
     * The table
     * <code>public.visi_writer_retired_key</code>.
     */
    public final VisiWriterRetiredKey VISI_WRITER_RETIRED_KEY = VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY;

    /**
     * The table
     * <code>public.vt_insights_records</code>.
     */
    public final VtInsightsRecords VT_INSIGHTS_RECORDS = VtInsightsRecords.VT_INSIGHTS_RECORDS;

    /**
     * The table
     * <code>public.watch_word_lists</code>.
     */
    public final WatchWordLists WATCH_WORD_LISTS = WatchWordLists.WATCH_WORD_LISTS;

    /**
     * The table
     * <code>public.watchword_list_categories</code>.
     */
    public final WatchwordListCategories WATCHWORD_LIST_CATEGORIES = WatchwordListCategories.WATCHWORD_LIST_CATEGORIES;

    /**
     * The table
     * <code>public.watchword_list_categories_list</code>.
     */
    public final WatchwordListCategoriesList WATCHWORD_LIST_CATEGORIES_LIST = WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST;

    /**
     * The table
     * <code>public.workspace_activity</code>.
     */
    public final WorkspaceActivity WORKSPACE_ACTIVITY = WorkspaceActivity.WORKSPACE_ACTIVITY;

    /**
     * The table <code>public.workspace_currency</code>.
     */
    public final WorkspaceCurrency WORKSPACE_CURRENCY = WorkspaceCurrency.WORKSPACE_CURRENCY;

    /**
     * The table <code>public.workspace_info</code>.
     */
    public final WorkspaceInfo WORKSPACE_INFO = WorkspaceInfo.WORKSPACE_INFO;

    /**
     * The table <code>public.workspace_props</code>.
     */
    public final WorkspaceProps WORKSPACE_PROPS = WorkspaceProps.WORKSPACE_PROPS;

    /**
     * The table <code>public.workspace_users</code>.
     */
    public final WorkspaceUsers WORKSPACE_USERS = WorkspaceUsers.WORKSPACE_USERS;

    /**
     * The table <code>public.workspaces</code>.
     */
    public final Workspaces WORKSPACES = Workspaces.WORKSPACES;

    /**
     * No further instances allowed
     */
    private Public() {
        // Private, so PUBLIC is the only instance the class itself can create. The name "public"
        // is the schema name jOOQ uses when it qualifies table and sequence references in rendered
        // SQL. The catalog argument is null here. The schema's catalog is supplied instead by the
        // getCatalog override below, which reads DefaultCatalog when asked rather than at
        // construction time.
        super("public", null);
    }


    // Overrides the base class lookup because the constructor passes no catalog. Without this
    // override, callers asking for the schema's catalog would get nothing and could not navigate
    // from the schema up to DefaultCatalog.
    @Override
    public Catalog getCatalog() {
        // Reads the shared DEFAULT_CATALOG constant on every call instead of storing it in a
        // field. The same catalog object is returned each time, and DefaultCatalog is only loaded
        // when something first asks for it.
        return DefaultCatalog.DEFAULT_CATALOG;
    }

    // Final, so no subclass can change the list. The list holds every sequence jOOQ knows in this
    // schema, drawn from the Sequences class constants. Callers that enumerate schema contents,
    // such as meta lookups by name, see exactly these nine. A sequence left out of this list can
    // still be used directly through its Sequences constant in a query, but it will not show up
    // when the schema is walked.
    @Override
    public final List<Sequence<?>> getSequences() {
        // Arrays.asList builds a new fixed-size list on each call from a fresh varargs array. A
        // caller may replace elements with set on its own copy without affecting later calls, but
        // add and remove throw UnsupportedOperationException. The entries are in alphabetical
        // order, and the list has nine elements.
        return Arrays.asList(
            Sequences.AUTH_TYPE_ID_SEQ,
            Sequences.CONTRACT_DETAILS_US_GOV_CON_ID_SEQ,
            Sequences.NEXTGEN_ENTITY_ID_SEQ,
            Sequences.OPPORTUNITY_DETAILS_SIMPLE_ID_SEQ,
            Sequences.OPPORTUNITY_DETAILS_US_GOV_CON_ID_SEQ,
            Sequences.PROPOSAL_DETAILS_SIMPLE_ID_SEQ,
            Sequences.TA_OPPORTUNITY_ID_SEQ,
            Sequences.VT_DASHBOARD_DOCUMENT_STATS_ID_SEQ,
            Sequences.WORKSPACEID_SEQ);
    }

    // Final, like getSequences. It returns the schema's tables for callers that enumerate or
    // search them by name. The entries read the static table constants directly instead of this
    // object's fields. Both refer to the same objects, so they match only as long as every new
    // field also gets an entry here. The entry for pgp_armor_headers is the function's table
    // without an argument, not one of the argument-bound forms returned by the static helpers.
    @Override
    public final List<Table<?>> getTables() {
        // Builds a new fixed-size list on each call, so set changes only that caller's copy, and
        // add or remove throws UnsupportedOperationException. Entries follow the alphabetical
        // order of the class names, the same order as the fields above. That makes a table left
        // out of the list easy to spot when the list is compared with the fields.
        return Arrays.asList(
            AcronymIgnore.ACRONYM_IGNORE,
            AcronymReport.ACRONYM_REPORT,
            ActivityLog.ACTIVITY_LOG,
            AddinRefreshToken.ADDIN_REFRESH_TOKEN,
            AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN,
            AmendmentReport.AMENDMENT_REPORT,
            AuthenticationType.AUTHENTICATION_TYPE,
            Cells.CELLS,
            CloudLicenses.CLOUD_LICENSES,
            Collection.COLLECTION,
            CollectionCategories.COLLECTION_CATEGORIES,
            CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION,
            CollectionDocuments.COLLECTION_DOCUMENTS,
            CollectionEditor.COLLECTION_EDITOR,
            CollectionsSettings.COLLECTIONS_SETTINGS,
            Comment.COMMENT,
            CommentMention.COMMENT_MENTION,
            CommentTarget.COMMENT_TARGET,
            Contract.CONTRACT,
            ContractAmendment.CONTRACT_AMENDMENT,
            ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES,
            ContractCategories.CONTRACT_CATEGORIES,
            ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT,
            ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV,
            ContractDocs.CONTRACT_DOCS,
            ContractOpportunity.CONTRACT_OPPORTUNITY,
            ContractOwners.CONTRACT_OWNERS,
            ContractProposal.CONTRACT_PROPOSAL,
            ContractShredding.CONTRACT_SHREDDING,
            ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN,
            CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS,
            CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS,
            CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS,
            CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS,
            CustomFieldValues.CUSTOM_FIELD_VALUES,
            Customer.CUSTOMER,
            Dbversionnumber.DBVERSIONNUMBER,
            Dictionary.DICTIONARY,
            DictionaryTypes.DICTIONARY_TYPES,
            DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY,
            DiscoveryIgnore.DISCOVERY_IGNORE,
            DocumentQueue.DOCUMENT_QUEUE,
            DocumentQueueStatus.DOCUMENT_QUEUE_STATUS,
            DocumentReadabilityWhitelist.DOCUMENT_READABILITY_WHITELIST,
            DocumentTemplate.DOCUMENT_TEMPLATE,
            DocumentType.DOCUMENT_TYPE,
            Documents.DOCUMENTS,
            EbuySettings.EBUY_SETTINGS,
            EntityAssignment.ENTITY_ASSIGNMENT,
            FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES,
            FileUpload.FILE_UPLOAD,
            FileUploadChunk.FILE_UPLOAD_CHUNK,
            Filter.FILTER,
            FindATenderSettings.FIND_A_TENDER_SETTINGS,
            Folders.FOLDERS,
            HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST,
            InboundEmailSettings.INBOUND_EMAIL_SETTINGS,
            KanbanBoards.KANBAN_BOARDS,
            KanbanColumns.KANBAN_COLUMNS,
            KanbanGateResponse.KANBAN_GATE_RESPONSE,
            KanbanStageMove.KANBAN_STAGE_MOVE,
            KanbanStageQuestion.KANBAN_STAGE_QUESTION,
            LlmConnection.LLM_CONNECTION,
            LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT,
            LlmFlowSetting.LLM_FLOW_SETTING,
            LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION,
            LlmModelCapability.LLM_MODEL_CAPABILITY,
            LlmUsageEvent.LLM_USAGE_EVENT,
            Macros.MACROS,
            MatrixShred.MATRIX_SHRED,
            MatrixShredCategory.MATRIX_SHRED_CATEGORY,
            MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM,
            MatrixShredCount.MATRIX_SHRED_COUNT,
            MatrixShredDocument.MATRIX_SHRED_DOCUMENT,
            MatrixShredHit.MATRIX_SHRED_HIT,
            MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH,
            MatrixShredTerm.MATRIX_SHRED_TERM,
            McpAudit.MCP_AUDIT,
            McpSigningKey.MCP_SIGNING_KEY,
            McpSupportToken.MCP_SUPPORT_TOKEN,
            McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK,
            McpWorkflowJob.MCP_WORKFLOW_JOB,
            MiscAnalysis.MISC_ANALYSIS,
            MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM,
            MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT,
            MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES,
            MiscAnalysisDocs.MISC_ANALYSIS_DOCS,
            MiscAnalysisOwners.MISC_ANALYSIS_OWNERS,
            MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING,
            NextgenDocument.NEXTGEN_DOCUMENT,
            NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL,
            NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE,
            NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE,
            NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH,
            NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES,
            NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION,
            Notification.NOTIFICATION,
            NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE,
            NotificationSettings.NOTIFICATION_SETTINGS,
            Oauth2Authorization.OAUTH2_AUTHORIZATION,
            Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT,
            Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT,
            OnpremLicenses.ONPREM_LICENSES,
            Opportunity.OPPORTUNITY,
            OpportunityAmendment.OPPORTUNITY_AMENDMENT,
            OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES,
            OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY,
            OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV,
            OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER,
            OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY,
            OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL,
            OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS,
            OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV,
            OpportunityDocs.OPPORTUNITY_DOCS,
            OpportunityIngestState.OPPORTUNITY_INGEST_STATE,
            OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION,
            OpportunityOwners.OPPORTUNITY_OWNERS,
            OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV,
            OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY,
            OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV,
            OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER,
            OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY,
            OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE,
            OpportunitySearchIngestLog.OPPORTUNITY_SEARCH_INGEST_LOG,
            OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD,
            OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE,
            OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV,
            OpportunityShredding.OPPORTUNITY_SHREDDING,
            OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV,
            OpportunityVersion.OPPORTUNITY_VERSION,
            OrganisationEbuy.ORGANISATION_EBUY,
            OrganisationSamGov.ORGANISATION_SAM_GOV,
            OrganisationUkTender.ORGANISATION_UK_TENDER,
            OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT,
            OutlineRun.OUTLINE_RUN,
            Paragraphs.PARAGRAPHS,
            PasswordResetRequests.PASSWORD_RESET_REQUESTS,
            PgpArmorHeaders.PGP_ARMOR_HEADERS,
            PromptCategories.PROMPT_CATEGORIES,
            PromptCategoryShares.PROMPT_CATEGORY_SHARES,
            ProofingCheckOverrides.PROOFING_CHECK_OVERRIDES,
            Proposal.PROPOSAL,
            ProposalAcronym.PROPOSAL_ACRONYM,
            ProposalAmendment.PROPOSAL_AMENDMENT,
            ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES,
            ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY,
            ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL,
            ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS,
            ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV,
            ProposalDocs.PROPOSAL_DOCS,
            ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION,
            ProposalOutline.PROPOSAL_OUTLINE,
            ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION,
            ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT,
            ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME,
            ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE,
            ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM,
            ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS,
            ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT,
            ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT,
            ProposalOwners.PROPOSAL_OWNERS,
            ProposalShredding.PROPOSAL_SHREDDING,
            PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS,
            RagDocument.RAG_DOCUMENT,
            RagDocumentStatus.RAG_DOCUMENT_STATUS,
            ReadabilityConfiguration.READABILITY_CONFIGURATION,
            RequirementType.REQUIREMENT_TYPE,
            Roles.ROLES,
            SamGovIngestState.SAM_GOV_INGEST_STATE,
            SamGovSettings.SAM_GOV_SETTINGS,
            SamlConsumedAssertion.SAML_CONSUMED_ASSERTION,
            SchemaVersion.SCHEMA_VERSION,
            SharepointAllowedSites.SHAREPOINT_ALLOWED_SITES,
            SharepointSettings.SHAREPOINT_SETTINGS,
            SharepointSitePolicies.SHAREPOINT_SITE_POLICIES,
            ShreddingReport.SHREDDING_REPORT,
            ShreddingReportCell.SHREDDING_REPORT_CELL,
            ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE,
            ShreddingReportColumn.SHREDDING_REPORT_COLUMN,
            ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE,
            ShreddingReportGroup.SHREDDING_REPORT_GROUP,
            ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH,
            ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE,
            ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES,
            ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS,
            ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS,
            ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE,
            ShreddingTemplates.SHREDDING_TEMPLATES,
            SseConnections.SSE_CONNECTIONS,
            SseEvent.SSE_EVENT,
            SseFlowOwner.SSE_FLOW_OWNER,
            SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS,
            SseMessages.SSE_MESSAGES,
            SseRun.SSE_RUN,
            SseRunAudience.SSE_RUN_AUDIENCE,
            SseSubscription.SSE_SUBSCRIPTION,
            StyleGuide.STYLE_GUIDE,
            StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST,
            StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST,
            StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST,
            StyleGuideThreshold.STYLE_GUIDE_THRESHOLD,
            StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST,
            SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE,
            SystemAiSettings.SYSTEM_AI_SETTINGS,
            SystemProps.SYSTEM_PROPS,
            SystemRoles.SYSTEM_ROLES,
            TaAnalyses.TA_ANALYSES,
            TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS,
            TaAnalysisRun.TA_ANALYSIS_RUN,
            TaAnalysisStatus.TA_ANALYSIS_STATUS,
            TaContractHits.TA_CONTRACT_HITS,
            TaExtractedTerms.TA_EXTRACTED_TERMS,
            UnlinkedEntity.UNLINKED_ENTITY,
            UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS,
            UsageDashboard.USAGE_DASHBOARD,
            UserPinnedSites.USER_PINNED_SITES,
            UserRoles.USER_ROLES,
            Users.USERS,
            UsersAupAcceptance.USERS_AUP_ACCEPTANCE,
            VersionAnalysis.VERSION_ANALYSIS,
            VisiConversation.VISI_CONVERSATION,
            VisiConversationTurn.VISI_CONVERSATION_TURN,
            VisiPinnedPrompt.VISI_PINNED_PROMPT,
            VisiWriterBindIntent.VISI_WRITER_BIND_INTENT,
            VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY,
            VtInsightsRecords.VT_INSIGHTS_RECORDS,
            WatchWordLists.WATCH_WORD_LISTS,
            WatchwordListCategories.WATCHWORD_LIST_CATEGORIES,
            WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST,
            WorkspaceActivity.WORKSPACE_ACTIVITY,
            WorkspaceCurrency.WORKSPACE_CURRENCY,
            WorkspaceInfo.WORKSPACE_INFO,
            WorkspaceProps.WORKSPACE_PROPS,
            WorkspaceUsers.WORKSPACE_USERS,
            Workspaces.WORKSPACES
        );
    }
}
