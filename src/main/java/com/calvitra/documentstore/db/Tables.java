/*
 * Gathers every generated jOOQ table of the document store schema as static constants, so queries
 * can name a table as Tables.USERS or, after a static import of this class, as plain USERS. Each
 * constant is read from the singleton field of its own table class, so this class adds no table
 * objects of its own and both spellings reach the same instance. One entry, PGP_ARMOR_HEADERS, is
 * a table-valued function. Alongside its constant, three overloads bind its single text argument
 * and either return the parameterised table for use inside a larger query or run a select on it at
 * once through a Configuration. No mutable state is kept here. The only ordering is Java's rule
 * that static fields are initialised top to bottom the first time the class is used.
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

import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Result;

/**
 * Convenience access to all tables.
 */
public class Tables {

    /**
     * Java runs these initialisers in textual order the first time Tables is touched, so reading
     * any single constant loads this class and every table class named below, beginning with
     * AcronymIgnore. The field holds AcronymIgnore.ACRONYM_IGNORE itself, so Tables.ACRONYM_IGNORE
     * == AcronymIgnore.ACRONYM_IGNORE is true and either reference can be used in a query with the
     * same result.
     */
    public static final AcronymIgnore ACRONYM_IGNORE = AcronymIgnore.ACRONYM_IGNORE;

    /**
     * Every constant is final, so no code can point it at another table. To use one table twice in
     * a single query, as in a self join, take an alias with as(...) for at least one side, because
     * two plain references to the same constant render the same table name and the columns cannot
     * be told apart.
     */
    public static final AcronymReport ACRONYM_REPORT = AcronymReport.ACRONYM_REPORT;

    /**
     * Constant names come from the table class name split at each capital letter into upper snake
     * case. ActivityLog gives ACTIVITY_LOG, and AddinRefreshToken on the next line gives
     * ADDIN_REFRESH_TOKEN. A new table class added under the tables package should get a constant
     * here in the same alphabetical place and spelling.
     */
    public static final ActivityLog ACTIVITY_LOG = ActivityLog.ACTIVITY_LOG;

    public static final AddinRefreshToken ADDIN_REFRESH_TOKEN = AddinRefreshToken.ADDIN_REFRESH_TOKEN;

    /**
     * ADDIN_REFRESH_TOKEN and ADDIN_SHAREPOINT_TOKEN share a prefix but are separate classes with
     * separate columns. This class declares no relation between them, so any link must come from
     * the queries that use them.
     */
    public static final AddinSharepointToken ADDIN_SHAREPOINT_TOKEN = AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN;

    public static final AmendmentReport AMENDMENT_REPORT = AmendmentReport.AMENDMENT_REPORT;

    public static final AuthenticationType AUTHENTICATION_TYPE = AuthenticationType.AUTHENTICATION_TYPE;

    /**
     * Plural and singular class names are kept exactly as they are, so this constant is CELLS
     * while NEXTGEN_DOCUMENT_CELL and SHREDDING_REPORT_CELL further down are singular. A search
     * for a table has to use the exact spelling.
     */
    public static final Cells CELLS = Cells.CELLS;

    public static final CloudLicenses CLOUD_LICENSES = CloudLicenses.CLOUD_LICENSES;

    /**
     * Collection here is the table class imported from the tables package, not
     * java.util.Collection. A file that imports this class and the java.util type under the same
     * simple name will not compile until one of them is written fully qualified.
     */
    public static final Collection COLLECTION = Collection.COLLECTION;

    public static final CollectionCategories COLLECTION_CATEGORIES = CollectionCategories.COLLECTION_CATEGORIES;

    /**
     * COLLECTION_CATEGORIES_COLLECTION repeats the names of COLLECTION_CATEGORIES and COLLECTION.
     * DICTIONARY_TYPES_DICTIONARY and WATCHWORD_LIST_CATEGORIES_LIST further down follow the same
     * pattern. Each is exposed like any other table, and nothing in this class connects it to the
     * tables whose names it repeats.
     */
    public static final CollectionCategoriesCollection COLLECTION_CATEGORIES_COLLECTION = CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION;

    public static final CollectionDocuments COLLECTION_DOCUMENTS = CollectionDocuments.COLLECTION_DOCUMENTS;

    public static final CollectionEditor COLLECTION_EDITOR = CollectionEditor.COLLECTION_EDITOR;

    public static final CollectionsSettings COLLECTIONS_SETTINGS = CollectionsSettings.COLLECTIONS_SETTINGS;

    /**
     * Comment is again the imported table class. Code that also uses another type named Comment
     * has to qualify one of them, since the import at the top decides what the short name means in
     * this package.
     */
    public static final Comment COMMENT = Comment.COMMENT;

    public static final CommentMention COMMENT_MENTION = CommentMention.COMMENT_MENTION;

    public static final CommentTarget COMMENT_TARGET = CommentTarget.COMMENT_TARGET;

    /**
     * CONTRACT starts a set of suffixes that recurs under OPPORTUNITY, PROPOSAL and MISC_ANALYSIS,
     * each of which has its own _AMENDMENT, _ARCHIVE_STATUSES, _DOCS, _OWNERS and _SHREDDING
     * constant. These are distinct classes with their own column fields. Code copied from one set
     * to another must swap both the table constant and every column reference taken from it.
     */
    public static final Contract CONTRACT = Contract.CONTRACT;

    public static final ContractAmendment CONTRACT_AMENDMENT = ContractAmendment.CONTRACT_AMENDMENT;

    public static final ContractArchiveStatuses CONTRACT_ARCHIVE_STATUSES = ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES;

    public static final ContractCategories CONTRACT_CATEGORIES = ContractCategories.CONTRACT_CATEGORIES;

    public static final ContractCategoriesContract CONTRACT_CATEGORIES_CONTRACT = ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT;

    /**
     * The SamGov part of a class name becomes _SAM_GOV in the constant. The same split appears in
     * OPPORTUNITY_DETAILS_SAM_GOV, PROPOSAL_DETAILS_SAM_GOV, ORGANISATION_SAM_GOV and
     * SAM_GOV_SETTINGS, so searching this class for that suffix lists every table that carries it.
     */
    public static final ContractDetailsSamGov CONTRACT_DETAILS_SAM_GOV = ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV;

    public static final ContractDocs CONTRACT_DOCS = ContractDocs.CONTRACT_DOCS;

    /**
     * CONTRACT_OPPORTUNITY and CONTRACT_PROPOSAL further down join the names of two other tables
     * each. Like every entry here they are plain table constants, and any keys they share with
     * CONTRACT, OPPORTUNITY or PROPOSAL are defined in the table classes, not in this file.
     */
    public static final ContractOpportunity CONTRACT_OPPORTUNITY = ContractOpportunity.CONTRACT_OPPORTUNITY;

    public static final ContractOwners CONTRACT_OWNERS = ContractOwners.CONTRACT_OWNERS;

    public static final ContractProposal CONTRACT_PROPOSAL = ContractProposal.CONTRACT_PROPOSAL;

    public static final ContractShredding CONTRACT_SHREDDING = ContractShredding.CONTRACT_SHREDDING;

    public static final ContractVehiclePattern CONTRACT_VEHICLE_PATTERN = ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN;

    /**
     * The five CUSTOM_FIELD_ constants sit together only because of alphabetical order.
     * Declaration order changes nothing but the order in which their classes are initialised when
     * Tables loads.
     */
    public static final CustomFieldDefinitions CUSTOM_FIELD_DEFINITIONS = CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS;

    public static final CustomFieldSelectOptions CUSTOM_FIELD_SELECT_OPTIONS = CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS;

    public static final CustomFieldValuePersons CUSTOM_FIELD_VALUE_PERSONS = CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS;

    public static final CustomFieldValueSelections CUSTOM_FIELD_VALUE_SELECTIONS = CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS;

    public static final CustomFieldValues CUSTOM_FIELD_VALUES = CustomFieldValues.CUSTOM_FIELD_VALUES;

    /**
     * CUSTOMER and the nearby CUSTOM_FIELD_ constants differ by a single word boundary.
     * CustomFieldDefinitions splits into CUSTOM_FIELD_DEFINITIONS, while Customer has no inner
     * capital and stays a single word.
     */
    public static final Customer CUSTOMER = Customer.CUSTOMER;

    /**
     * The class name Dbversionnumber has no inner capitals, so its constant has no underscores at
     * all, unlike SCHEMA_VERSION further down. Both are ordinary table constants, and this class
     * treats neither of them specially.
     */
    public static final Dbversionnumber DBVERSIONNUMBER = Dbversionnumber.DBVERSIONNUMBER;

    public static final Dictionary DICTIONARY = Dictionary.DICTIONARY;

    public static final DictionaryTypes DICTIONARY_TYPES = DictionaryTypes.DICTIONARY_TYPES;

    public static final DictionaryTypesDictionary DICTIONARY_TYPES_DICTIONARY = DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY;

    public static final DiscoveryIgnore DISCOVERY_IGNORE = DiscoveryIgnore.DISCOVERY_IGNORE;

    /**
     * DOCUMENT_QUEUE and DOCUMENT_QUEUE_STATUS are separate tables. A query that needs columns
     * from both must join them explicitly, since this class only supplies the table references.
     */
    public static final DocumentQueue DOCUMENT_QUEUE = DocumentQueue.DOCUMENT_QUEUE;

    public static final DocumentQueueStatus DOCUMENT_QUEUE_STATUS = DocumentQueueStatus.DOCUMENT_QUEUE_STATUS;

    public static final DocumentReadabilityWhitelist DOCUMENT_READABILITY_WHITELIST = DocumentReadabilityWhitelist.DOCUMENT_READABILITY_WHITELIST;

    public static final DocumentTemplate DOCUMENT_TEMPLATE = DocumentTemplate.DOCUMENT_TEMPLATE;

    public static final DocumentType DOCUMENT_TYPE = DocumentType.DOCUMENT_TYPE;

    /**
     * DOCUMENTS is plural while DOCUMENT_TEMPLATE and DOCUMENT_TYPE just above are singular,
     * following the class names exactly. The plural form is the one to use for this table in
     * queries.
     */
    public static final Documents DOCUMENTS = Documents.DOCUMENTS;

    public static final EbuySettings EBUY_SETTINGS = EbuySettings.EBUY_SETTINGS;

    public static final EntityAssignment ENTITY_ASSIGNMENT = EntityAssignment.ENTITY_ASSIGNMENT;

    public static final FeatureFlagOverrides FEATURE_FLAG_OVERRIDES = FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES;

    /**
     * FILE_UPLOAD and FILE_UPLOAD_CHUNK are two constants for two classes.
     * MCP_SUPPORT_UPLOAD_CHUNK further down is a third, unrelated class despite the shared words.
     */
    public static final FileUpload FILE_UPLOAD = FileUpload.FILE_UPLOAD;

    public static final FileUploadChunk FILE_UPLOAD_CHUNK = FileUploadChunk.FILE_UPLOAD_CHUNK;

    /**
     * Filter is the imported table class. Like Collection and Comment, its short name is fixed by
     * the import at the top, so code that also needs another type named Filter must qualify one of
     * them.
     */
    public static final Filter FILTER = Filter.FILTER;

    public static final FindATenderSettings FIND_A_TENDER_SETTINGS = FindATenderSettings.FIND_A_TENDER_SETTINGS;

    public static final Folders FOLDERS = Folders.FOLDERS;

    public static final HyphenationExceptionList HYPHENATION_EXCEPTION_LIST = HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST;

    public static final InboundEmailSettings INBOUND_EMAIL_SETTINGS = InboundEmailSettings.INBOUND_EMAIL_SETTINGS;

    /**
     * The five KANBAN_ constants start a group that continues in OPPORTUNITY_KANBAN_POSITION and
     * PROPOSAL_KANBAN_POSITION, which sort under their own first word instead. Searching for
     * KANBAN finds all seven.
     */
    public static final KanbanBoards KANBAN_BOARDS = KanbanBoards.KANBAN_BOARDS;

    public static final KanbanColumns KANBAN_COLUMNS = KanbanColumns.KANBAN_COLUMNS;

    public static final KanbanGateResponse KANBAN_GATE_RESPONSE = KanbanGateResponse.KANBAN_GATE_RESPONSE;

    public static final KanbanStageMove KANBAN_STAGE_MOVE = KanbanStageMove.KANBAN_STAGE_MOVE;

    public static final KanbanStageQuestion KANBAN_STAGE_QUESTION = KanbanStageQuestion.KANBAN_STAGE_QUESTION;

    /**
     * The six LLM_ constants follow the same naming rule as the rest. LlmLegacyConfigMigration,
     * for example, gives LLM_LEGACY_CONFIG_MIGRATION, with the leading capital L of each word
     * marking a split.
     */
    public static final LlmConnection LLM_CONNECTION = LlmConnection.LLM_CONNECTION;

    public static final LlmFeatureAssignment LLM_FEATURE_ASSIGNMENT = LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT;

    public static final LlmFlowSetting LLM_FLOW_SETTING = LlmFlowSetting.LLM_FLOW_SETTING;

    public static final LlmLegacyConfigMigration LLM_LEGACY_CONFIG_MIGRATION = LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION;

    public static final LlmModelCapability LLM_MODEL_CAPABILITY = LlmModelCapability.LLM_MODEL_CAPABILITY;

    public static final LlmUsageEvent LLM_USAGE_EVENT = LlmUsageEvent.LLM_USAGE_EVENT;

    public static final Macros MACROS = Macros.MACROS;

    /**
     * MATRIX_SHRED heads eight constants that share its prefix, running through MATRIX_SHRED_TERM.
     * They are unrelated to the CONTRACT_SHREDDING family of tables, apart from the similar words.
     */
    public static final MatrixShred MATRIX_SHRED = MatrixShred.MATRIX_SHRED;

    public static final MatrixShredCategory MATRIX_SHRED_CATEGORY = MatrixShredCategory.MATRIX_SHRED_CATEGORY;

    public static final MatrixShredCategoryTerm MATRIX_SHRED_CATEGORY_TERM = MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM;

    public static final MatrixShredCount MATRIX_SHRED_COUNT = MatrixShredCount.MATRIX_SHRED_COUNT;

    public static final MatrixShredDocument MATRIX_SHRED_DOCUMENT = MatrixShredDocument.MATRIX_SHRED_DOCUMENT;

    public static final MatrixShredHit MATRIX_SHRED_HIT = MatrixShredHit.MATRIX_SHRED_HIT;

    public static final MatrixShredParagraph MATRIX_SHRED_PARAGRAPH = MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH;

    public static final MatrixShredTerm MATRIX_SHRED_TERM = MatrixShredTerm.MATRIX_SHRED_TERM;

    /**
     * The five MCP_ constants follow the same naming rule. McpSupportUploadChunk gives
     * MCP_SUPPORT_UPLOAD_CHUNK, one underscore for each inner capital.
     */
    public static final McpAudit MCP_AUDIT = McpAudit.MCP_AUDIT;

    public static final McpSigningKey MCP_SIGNING_KEY = McpSigningKey.MCP_SIGNING_KEY;

    public static final McpSupportToken MCP_SUPPORT_TOKEN = McpSupportToken.MCP_SUPPORT_TOKEN;

    public static final McpSupportUploadChunk MCP_SUPPORT_UPLOAD_CHUNK = McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK;

    public static final McpWorkflowJob MCP_WORKFLOW_JOB = McpWorkflowJob.MCP_WORKFLOW_JOB;

    /**
     * MISC_ANALYSIS carries the same suffix set as CONTRACT plus _ACRONYM, which it shares with
     * PROPOSAL_ACRONYM. The suffix sets are therefore not identical across the four families, so
     * code that loops over them must not assume each has every suffix.
     */
    public static final MiscAnalysis MISC_ANALYSIS = MiscAnalysis.MISC_ANALYSIS;

    public static final MiscAnalysisAcronym MISC_ANALYSIS_ACRONYM = MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM;

    public static final MiscAnalysisAmendment MISC_ANALYSIS_AMENDMENT = MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT;

    public static final MiscAnalysisArchiveStatuses MISC_ANALYSIS_ARCHIVE_STATUSES = MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES;

    public static final MiscAnalysisDocs MISC_ANALYSIS_DOCS = MiscAnalysisDocs.MISC_ANALYSIS_DOCS;

    public static final MiscAnalysisOwners MISC_ANALYSIS_OWNERS = MiscAnalysisOwners.MISC_ANALYSIS_OWNERS;

    public static final MiscAnalysisShredding MISC_ANALYSIS_SHREDDING = MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING;

    /**
     * The seven NEXTGEN_DOCUMENT constants are separate from DOCUMENTS and PARAGRAPHS.
     * NEXTGEN_DOCUMENT_PARAGRAPH and PARAGRAPHS are different classes with their own columns.
     */
    public static final NextgenDocument NEXTGEN_DOCUMENT = NextgenDocument.NEXTGEN_DOCUMENT;

    public static final NextgenDocumentCell NEXTGEN_DOCUMENT_CELL = NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL;

    public static final NextgenDocumentEditingPresence NEXTGEN_DOCUMENT_EDITING_PRESENCE = NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE;

    public static final NextgenDocumentImage NEXTGEN_DOCUMENT_IMAGE = NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE;

    public static final NextgenDocumentParagraph NEXTGEN_DOCUMENT_PARAGRAPH = NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH;

    public static final NextgenDocumentTypes NEXTGEN_DOCUMENT_TYPES = NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;

    public static final NextgenDocumentVersion NEXTGEN_DOCUMENT_VERSION = NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION;

    /**
     * NOTIFICATION, NOTIFICATION_DEADLINE_NOTICE and NOTIFICATION_SETTINGS are separate constants,
     * sorted together only by their shared prefix.
     */
    public static final Notification NOTIFICATION = Notification.NOTIFICATION;

    public static final NotificationDeadlineNotice NOTIFICATION_DEADLINE_NOTICE = NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE;

    public static final NotificationSettings NOTIFICATION_SETTINGS = NotificationSettings.NOTIFICATION_SETTINGS;

    /**
     * Digits stay attached to the word before them, so Oauth2Authorization becomes
     * OAUTH2_AUTHORIZATION, not OAUTH_2_AUTHORIZATION. The two constants after it follow the same
     * rule.
     */
    public static final Oauth2Authorization OAUTH2_AUTHORIZATION = Oauth2Authorization.OAUTH2_AUTHORIZATION;

    public static final Oauth2AuthorizationConsent OAUTH2_AUTHORIZATION_CONSENT = Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT;

    public static final Oauth2RegisteredClient OAUTH2_REGISTERED_CLIENT = Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT;

    /**
     * ONPREM_LICENSES and CLOUD_LICENSES near the top are separate classes, and this class does
     * not relate them in any way.
     */
    public static final OnpremLicenses ONPREM_LICENSES = OnpremLicenses.ONPREM_LICENSES;

    /**
     * OPPORTUNITY begins the largest group in this class, running through OPPORTUNITY_VERSION. It
     * includes the shared suffix set described at CONTRACT, plus per-source tables whose names end
     * in _EBUY, _SAM_GOV, _UK_TENDER, _OCDS or _MANUAL.
     */
    public static final Opportunity OPPORTUNITY = Opportunity.OPPORTUNITY;

    public static final OpportunityAmendment OPPORTUNITY_AMENDMENT = OpportunityAmendment.OPPORTUNITY_AMENDMENT;

    public static final OpportunityArchiveStatuses OPPORTUNITY_ARCHIVE_STATUSES = OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES;

    /**
     * Business alignment comes in three parallel tables, for Ebuy, SamGov and UkTender. A matching
     * OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_ set further down has the same three endings, and all
     * six are distinct classes.
     */
    public static final OpportunityBusinessAlignmentEbuy OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY = OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY;

    public static final OpportunityBusinessAlignmentSamGov OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV = OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;

    public static final OpportunityBusinessAlignmentUkTender OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER = OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER;

    /**
     * The four OPPORTUNITY_DETAILS_ endings, _EBUY, _MANUAL, _OCDS and _SAM_GOV, are mirrored one
     * for one by the PROPOSAL_DETAILS_ constants further down. CONTRACT has only the _SAM_GOV
     * variant.
     */
    public static final OpportunityDetailsEbuy OPPORTUNITY_DETAILS_EBUY = OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY;

    public static final OpportunityDetailsManual OPPORTUNITY_DETAILS_MANUAL = OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL;

    public static final OpportunityDetailsOcds OPPORTUNITY_DETAILS_OCDS = OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS;

    public static final OpportunityDetailsSamGov OPPORTUNITY_DETAILS_SAM_GOV = OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV;

    public static final OpportunityDocs OPPORTUNITY_DOCS = OpportunityDocs.OPPORTUNITY_DOCS;

    public static final OpportunityIngestState OPPORTUNITY_INGEST_STATE = OpportunityIngestState.OPPORTUNITY_INGEST_STATE;

    public static final OpportunityKanbanPosition OPPORTUNITY_KANBAN_POSITION = OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION;

    public static final OpportunityOwners OPPORTUNITY_OWNERS = OpportunityOwners.OPPORTUNITY_OWNERS;

    /**
     * The OPPORTUNITY_SEARCH_ constants, through OPPORTUNITY_SEARCH_SAM_GOV, form their own
     * alphabetical run. OPPORTUNITY_SEARCH_ALL_SAM_GOV and OPPORTUNITY_SEARCH_SAM_GOV are two
     * different classes that differ only by the word All.
     */
    public static final OpportunitySearchAllSamGov OPPORTUNITY_SEARCH_ALL_SAM_GOV = OpportunitySearchAllSamGov.OPPORTUNITY_SEARCH_ALL_SAM_GOV;

    public static final OpportunitySearchBusinessAlignmentEbuy OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY = OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY;

    public static final OpportunitySearchBusinessAlignmentSamGov OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV = OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;

    public static final OpportunitySearchBusinessAlignmentUkTender OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER = OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;

    public static final OpportunitySearchEbuy OPPORTUNITY_SEARCH_EBUY = OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY;

    public static final OpportunitySearchEbuyWorkspace OPPORTUNITY_SEARCH_EBUY_WORKSPACE = OpportunitySearchEbuyWorkspace.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

    public static final OpportunitySearchIngestLog OPPORTUNITY_SEARCH_INGEST_LOG = OpportunitySearchIngestLog.OPPORTUNITY_SEARCH_INGEST_LOG;

    public static final OpportunitySearchOcdsRecord OPPORTUNITY_SEARCH_OCDS_RECORD = OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD;

    public static final OpportunitySearchOcdsRelease OPPORTUNITY_SEARCH_OCDS_RELEASE = OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE;

    public static final OpportunitySearchSamGov OPPORTUNITY_SEARCH_SAM_GOV = OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV;

    public static final OpportunityShredding OPPORTUNITY_SHREDDING = OpportunityShredding.OPPORTUNITY_SHREDDING;

    /**
     * OPPORTUNITY_SOURCE_STATE_SAM_GOV, OPPORTUNITY_INGEST_STATE and SAM_GOV_INGEST_STATE are
     * three separate state tables whose names overlap. The correct one has to be picked by its
     * exact constant.
     */
    public static final OpportunitySourceStateSamGov OPPORTUNITY_SOURCE_STATE_SAM_GOV = OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV;

    public static final OpportunityVersion OPPORTUNITY_VERSION = OpportunityVersion.OPPORTUNITY_VERSION;

    /**
     * ORGANISATION uses the spelling of the class name, so searching for ORGANIZATION finds none
     * of these three constants.
     */
    public static final OrganisationEbuy ORGANISATION_EBUY = OrganisationEbuy.ORGANISATION_EBUY;

    public static final OrganisationSamGov ORGANISATION_SAM_GOV = OrganisationSamGov.ORGANISATION_SAM_GOV;

    public static final OrganisationUkTender ORGANISATION_UK_TENDER = OrganisationUkTender.ORGANISATION_UK_TENDER;

    /**
     * OUTLINE_DOCUMENT_ASSIGNMENT and OUTLINE_RUN sort under O. The PROPOSAL_OUTLINE_ constants
     * further down sort under P, so a search for OUTLINE is needed to find them all.
     */
    public static final OutlineDocumentAssignment OUTLINE_DOCUMENT_ASSIGNMENT = OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT;

    public static final OutlineRun OUTLINE_RUN = OutlineRun.OUTLINE_RUN;

    public static final Paragraphs PARAGRAPHS = Paragraphs.PARAGRAPHS;

    public static final PasswordResetRequests PASSWORD_RESET_REQUESTS = PasswordResetRequests.PASSWORD_RESET_REQUESTS;

    /**
     * This constant is the function table with no argument bound. The three methods below share
     * its name, which Java allows because fields and methods are looked up separately.
     * PGP_ARMOR_HEADERS without parentheses is this field, and with parentheses it is one of the
     * overloads, chosen by argument type.
     */
    public static final PgpArmorHeaders PGP_ARMOR_HEADERS = PgpArmorHeaders.PGP_ARMOR_HEADERS;

    /**
     * Call the table-valued function <code>pgp_armor_headers</code> and fetch its rows.
     */
    public static Result<PgpArmorHeadersRecord> PGP_ARMOR_HEADERS(
          Configuration configuration
        , String in) {
        // Binds in as the function argument, wraps the call in a select of all its columns, and
        // runs it at once on the connection that configuration provides. fetch reads every
        // returned row into the Result, so this call blocks until the database answers. A failing
        // statement surfaces here as a jOOQ DataAccessException rather than later.
        return configuration.dsl().selectFrom(PgpArmorHeaders.PGP_ARMOR_HEADERS.call(in)).fetch();
    }

    /**
     * Get <code>pgp_armor_headers</code> as a table.
     */
    public static PgpArmorHeaders PGP_ARMOR_HEADERS(String in) {
        // Unlike the Configuration overload, this one runs nothing. It returns the function table
        // with in bound as its argument, to be placed in the from clause or a join of a query that
        // is built and executed elsewhere.
        return PgpArmorHeaders.PGP_ARMOR_HEADERS.call(in);
    }

    /**
     * Get <code>pgp_armor_headers</code> as a table.
     */
    public static PgpArmorHeaders PGP_ARMOR_HEADERS(Field<String> in) {
        // Takes the argument as a Field, so it can be a column or expression from the same query,
        // such as a column of a table joined earlier, instead of a fixed string. The returned
        // table is again unexecuted, and its value depends on the row the expression is evaluated
        // against.
        return PgpArmorHeaders.PGP_ARMOR_HEADERS.call(in);
    }

    /**
     * PROMPT_CATEGORIES is plural while PROMPT_CATEGORY_SHARES uses Category in the singular,
     * exactly as in the class names PromptCategories and PromptCategoryShares.
     */
    public static final PromptCategories PROMPT_CATEGORIES = PromptCategories.PROMPT_CATEGORIES;

    public static final PromptCategoryShares PROMPT_CATEGORY_SHARES = PromptCategoryShares.PROMPT_CATEGORY_SHARES;

    public static final ProofingCheckOverrides PROOFING_CHECK_OVERRIDES = ProofingCheckOverrides.PROOFING_CHECK_OVERRIDES;

    /**
     * PROPOSAL has the CONTRACT suffix set plus _ACRONYM, and its _DETAILS_ tables mirror those of
     * OPPORTUNITY. It also has its own _KANBAN_POSITION and a long _OUTLINE group.
     */
    public static final Proposal PROPOSAL = Proposal.PROPOSAL;

    public static final ProposalAcronym PROPOSAL_ACRONYM = ProposalAcronym.PROPOSAL_ACRONYM;

    public static final ProposalAmendment PROPOSAL_AMENDMENT = ProposalAmendment.PROPOSAL_AMENDMENT;

    public static final ProposalArchiveStatuses PROPOSAL_ARCHIVE_STATUSES = ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES;

    public static final ProposalDetailsEbuy PROPOSAL_DETAILS_EBUY = ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY;

    public static final ProposalDetailsManual PROPOSAL_DETAILS_MANUAL = ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL;

    public static final ProposalDetailsOcds PROPOSAL_DETAILS_OCDS = ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS;

    public static final ProposalDetailsSamGov PROPOSAL_DETAILS_SAM_GOV = ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV;

    public static final ProposalDocs PROPOSAL_DOCS = ProposalDocs.PROPOSAL_DOCS;

    public static final ProposalKanbanPosition PROPOSAL_KANBAN_POSITION = ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;

    /**
     * The ten PROPOSAL_OUTLINE constants include two requirement tables,
     * PROPOSAL_OUTLINE_ITEM_REQUIREMENT and PROPOSAL_OUTLINE_REQUIREMENT, and REQUIREMENT_TYPE
     * further down is a third class. Their names differ only by the ITEM_ part, so a query must
     * use the exact one it needs.
     */
    public static final ProposalOutline PROPOSAL_OUTLINE = ProposalOutline.PROPOSAL_OUTLINE;

    public static final ProposalOutlineClarification PROPOSAL_OUTLINE_CLARIFICATION = ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION;

    public static final ProposalOutlineDocument PROPOSAL_OUTLINE_DOCUMENT = ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT;

    public static final ProposalOutlineDocumentTheme PROPOSAL_OUTLINE_DOCUMENT_THEME = ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME;

    public static final ProposalOutlineExtractionCache PROPOSAL_OUTLINE_EXTRACTION_CACHE = ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE;

    public static final ProposalOutlineItem PROPOSAL_OUTLINE_ITEM = ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM;

    /**
     * PROPOSAL_OUTLINE_ITEM_OWNERS follows the _OWNERS suffix used by the entity families but
     * belongs to the outline group. It is a class separate from PROPOSAL_OWNERS.
     */
    public static final ProposalOutlineItemOwners PROPOSAL_OUTLINE_ITEM_OWNERS = ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS;

    public static final ProposalOutlineItemRequirement PROPOSAL_OUTLINE_ITEM_REQUIREMENT = ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT;

    public static final ProposalOutlineRequirement PROPOSAL_OUTLINE_REQUIREMENT = ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT;

    public static final ProposalOwners PROPOSAL_OWNERS = ProposalOwners.PROPOSAL_OWNERS;

    public static final ProposalShredding PROPOSAL_SHREDDING = ProposalShredding.PROPOSAL_SHREDDING;

    /**
     * PUBLIC_HOSTNAME_SETTINGS is one of many per-feature _SETTINGS tables, alongside EBUY_,
     * FIND_A_TENDER_, INBOUND_EMAIL_, NOTIFICATION_, SAM_GOV_, SHAREPOINT_ and SYSTEM_AI_. Each
     * has its own class, and this file does not group them.
     */
    public static final PublicHostnameSettings PUBLIC_HOSTNAME_SETTINGS = PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS;

    /**
     * RAG_DOCUMENT and RAG_DOCUMENT_STATUS are separate classes from DOCUMENTS. Code moving
     * between them has to change both the table constant and its column references.
     */
    public static final RagDocument RAG_DOCUMENT = RagDocument.RAG_DOCUMENT;

    public static final RagDocumentStatus RAG_DOCUMENT_STATUS = RagDocumentStatus.RAG_DOCUMENT_STATUS;

    public static final ReadabilityConfiguration READABILITY_CONFIGURATION = ReadabilityConfiguration.READABILITY_CONFIGURATION;

    public static final RequirementType REQUIREMENT_TYPE = RequirementType.REQUIREMENT_TYPE;

    public static final Roles ROLES = Roles.ROLES;

    /**
     * SAM_GOV_INGEST_STATE and SAM_GOV_SETTINGS are the only constants that start with SAM_GOV.
     * The many other SamGov tables carry it as a suffix and sort under their first word.
     */
    public static final SamGovIngestState SAM_GOV_INGEST_STATE = SamGovIngestState.SAM_GOV_INGEST_STATE;

    public static final SamGovSettings SAM_GOV_SETTINGS = SamGovSettings.SAM_GOV_SETTINGS;

    /**
     * SamlConsumedAssertion gives SAML_CONSUMED_ASSERTION because Saml is written with a single
     * capital. SamGov, by contrast, has two capitals and splits into SAM_GOV.
     */
    public static final SamlConsumedAssertion SAML_CONSUMED_ASSERTION = SamlConsumedAssertion.SAML_CONSUMED_ASSERTION;

    public static final SchemaVersion SCHEMA_VERSION = SchemaVersion.SCHEMA_VERSION;

    /**
     * The three SHAREPOINT_ constants sit together, while ADDIN_SHAREPOINT_TOKEN and
     * USER_PINNED_SITES sort elsewhere by their first word.
     */
    public static final SharepointAllowedSites SHAREPOINT_ALLOWED_SITES = SharepointAllowedSites.SHAREPOINT_ALLOWED_SITES;

    public static final SharepointSettings SHAREPOINT_SETTINGS = SharepointSettings.SHAREPOINT_SETTINGS;

    public static final SharepointSitePolicies SHAREPOINT_SITE_POLICIES = SharepointSitePolicies.SHAREPOINT_SITE_POLICIES;

    /**
     * SHREDDING_REPORT_ and SHREDDING_TEMPLATE_ are parallel groups with cell, column, column
     * value and group tables, and the two groups do not line up exactly. The report side has CELL,
     * CELL_VALUE and PARAGRAPH, which the template side lacks. The template side pluralises its
     * names, COLUMNS against COLUMN, and adds MIGRATION_ISSUE.
     */
    public static final ShreddingReport SHREDDING_REPORT = ShreddingReport.SHREDDING_REPORT;

    public static final ShreddingReportCell SHREDDING_REPORT_CELL = ShreddingReportCell.SHREDDING_REPORT_CELL;

    public static final ShreddingReportCellValue SHREDDING_REPORT_CELL_VALUE = ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE;

    public static final ShreddingReportColumn SHREDDING_REPORT_COLUMN = ShreddingReportColumn.SHREDDING_REPORT_COLUMN;

    public static final ShreddingReportColumnValue SHREDDING_REPORT_COLUMN_VALUE = ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE;

    public static final ShreddingReportGroup SHREDDING_REPORT_GROUP = ShreddingReportGroup.SHREDDING_REPORT_GROUP;

    public static final ShreddingReportParagraph SHREDDING_REPORT_PARAGRAPH = ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH;

    /**
     * SHREDDING_REPORT_TEMPLATE and SHREDDING_TEMPLATES are different classes, one singular and
     * sorted in the report group, the other plural and closing the template group.
     */
    public static final ShreddingReportTemplate SHREDDING_REPORT_TEMPLATE = ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE;

    public static final ShreddingTemplateColumnValues SHREDDING_TEMPLATE_COLUMN_VALUES = ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES;

    public static final ShreddingTemplateColumns SHREDDING_TEMPLATE_COLUMNS = ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS;

    public static final ShreddingTemplateGroups SHREDDING_TEMPLATE_GROUPS = ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS;

    public static final ShreddingTemplateMigrationIssue SHREDDING_TEMPLATE_MIGRATION_ISSUE = ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE;

    public static final ShreddingTemplates SHREDDING_TEMPLATES = ShreddingTemplates.SHREDDING_TEMPLATES;

    /**
     * The eight SSE_ constants follow the shared naming rule. Only SSE_CONNECTIONS,
     * SSE_MESSAGE_ACKNOWLEDGMENTS and SSE_MESSAGES are plural.
     */
    public static final SseConnections SSE_CONNECTIONS = SseConnections.SSE_CONNECTIONS;

    public static final SseEvent SSE_EVENT = SseEvent.SSE_EVENT;

    public static final SseFlowOwner SSE_FLOW_OWNER = SseFlowOwner.SSE_FLOW_OWNER;

    public static final SseMessageAcknowledgments SSE_MESSAGE_ACKNOWLEDGMENTS = SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS;

    public static final SseMessages SSE_MESSAGES = SseMessages.SSE_MESSAGES;

    public static final SseRun SSE_RUN = SseRun.SSE_RUN;

    public static final SseRunAudience SSE_RUN_AUDIENCE = SseRunAudience.SSE_RUN_AUDIENCE;

    public static final SseSubscription SSE_SUBSCRIPTION = SseSubscription.SSE_SUBSCRIPTION;

    /**
     * STYLE_GUIDE heads five STYLE_GUIDE_ lists and thresholds. HYPHENATION_EXCEPTION_LIST,
     * WATCH_WORD_LISTS and DOCUMENT_READABILITY_WHITELIST are separate classes that sort elsewhere
     * despite similar names.
     */
    public static final StyleGuide STYLE_GUIDE = StyleGuide.STYLE_GUIDE;

    public static final StyleGuideAcronymIgnoreList STYLE_GUIDE_ACRONYM_IGNORE_LIST = StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST;

    public static final StyleGuideHyphenationList STYLE_GUIDE_HYPHENATION_LIST = StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST;

    public static final StyleGuideReadabilityIgnoreList STYLE_GUIDE_READABILITY_IGNORE_LIST = StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST;

    public static final StyleGuideThreshold STYLE_GUIDE_THRESHOLD = StyleGuideThreshold.STYLE_GUIDE_THRESHOLD;

    /**
     * STYLE_GUIDE_WATCHWORD_LIST writes Watchword as one word, like WATCHWORD_LIST_CATEGORIES.
     * WATCH_WORD_LISTS splits it into two because its class name is WatchWordLists.
     */
    public static final StyleGuideWatchwordList STYLE_GUIDE_WATCHWORD_LIST = StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST;

    /**
     * SYSTEM_AI_FEATURE_TOGGLE and FEATURE_FLAG_OVERRIDES further up are separate classes, sorted
     * apart by their first word.
     */
    public static final SystemAiFeatureToggle SYSTEM_AI_FEATURE_TOGGLE = SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE;

    public static final SystemAiSettings SYSTEM_AI_SETTINGS = SystemAiSettings.SYSTEM_AI_SETTINGS;

    public static final SystemProps SYSTEM_PROPS = SystemProps.SYSTEM_PROPS;

    public static final SystemRoles SYSTEM_ROLES = SystemRoles.SYSTEM_ROLES;

    /**
     * The six TA_ constants mix plural and singular: TA_ANALYSES and TA_ANALYSIS_DOCUMENTS differ
     * in one word form, so the exact spelling matters when picking one.
     */
    public static final TaAnalyses TA_ANALYSES = TaAnalyses.TA_ANALYSES;

    public static final TaAnalysisDocuments TA_ANALYSIS_DOCUMENTS = TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS;

    public static final TaAnalysisRun TA_ANALYSIS_RUN = TaAnalysisRun.TA_ANALYSIS_RUN;

    public static final TaAnalysisStatus TA_ANALYSIS_STATUS = TaAnalysisStatus.TA_ANALYSIS_STATUS;

    public static final TaContractHits TA_CONTRACT_HITS = TaContractHits.TA_CONTRACT_HITS;

    public static final TaExtractedTerms TA_EXTRACTED_TERMS = TaExtractedTerms.TA_EXTRACTED_TERMS;

    /**
     * UNLINKED_ENTITY and UNLINKED_ENTITY_DOCS pair up in the same way as the _DOCS tables of the
     * entity families, but they are declared here like any other table.
     */
    public static final UnlinkedEntity UNLINKED_ENTITY = UnlinkedEntity.UNLINKED_ENTITY;

    public static final UnlinkedEntityDocs UNLINKED_ENTITY_DOCS = UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS;

    public static final UsageDashboard USAGE_DASHBOARD = UsageDashboard.USAGE_DASHBOARD;

    public static final UserPinnedSites USER_PINNED_SITES = UserPinnedSites.USER_PINNED_SITES;

    /**
     * USER_ROLES and SYSTEM_ROLES are separate from ROLES. USERS is plural while USER_ROLES and
     * USER_PINNED_SITES use the singular, following each class name.
     */
    public static final UserRoles USER_ROLES = UserRoles.USER_ROLES;

    public static final Users USERS = Users.USERS;

    /**
     * UsersAupAcceptance keeps the plural Users, giving USERS_AUP_ACCEPTANCE rather than
     * USER_AUP_ACCEPTANCE.
     */
    public static final UsersAupAcceptance USERS_AUP_ACCEPTANCE = UsersAupAcceptance.USERS_AUP_ACCEPTANCE;

    public static final VersionAnalysis VERSION_ANALYSIS = VersionAnalysis.VERSION_ANALYSIS;

    /**
     * The five VISI_ constants follow the shared naming rule. VisiWriterRetiredKey gives
     * VISI_WRITER_RETIRED_KEY.
     */
    public static final VisiConversation VISI_CONVERSATION = VisiConversation.VISI_CONVERSATION;

    public static final VisiConversationTurn VISI_CONVERSATION_TURN = VisiConversationTurn.VISI_CONVERSATION_TURN;

    public static final VisiPinnedPrompt VISI_PINNED_PROMPT = VisiPinnedPrompt.VISI_PINNED_PROMPT;

    public static final VisiWriterBindIntent VISI_WRITER_BIND_INTENT = VisiWriterBindIntent.VISI_WRITER_BIND_INTENT;

    public static final VisiWriterRetiredKey VISI_WRITER_RETIRED_KEY = VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY;

    public static final VtInsightsRecords VT_INSIGHTS_RECORDS = VtInsightsRecords.VT_INSIGHTS_RECORDS;

    /**
     * WATCH_WORD_LISTS has the split form, while WATCHWORD_LIST_CATEGORIES and
     * WATCHWORD_LIST_CATEGORIES_LIST below have the joined form. All three come straight from
     * their class names, so a search for either spelling finds only some of them.
     */
    public static final WatchWordLists WATCH_WORD_LISTS = WatchWordLists.WATCH_WORD_LISTS;

    public static final WatchwordListCategories WATCHWORD_LIST_CATEGORIES = WatchwordListCategories.WATCHWORD_LIST_CATEGORIES;

    public static final WatchwordListCategoriesList WATCHWORD_LIST_CATEGORIES_LIST = WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST;

    /**
     * The six WORKSPACE constants are plural or singular as their classes are. WORKSPACES on the
     * last line is the plural one, and WORKSPACE_USERS is separate from USERS.
     */
    public static final WorkspaceActivity WORKSPACE_ACTIVITY = WorkspaceActivity.WORKSPACE_ACTIVITY;

    public static final WorkspaceCurrency WORKSPACE_CURRENCY = WorkspaceCurrency.WORKSPACE_CURRENCY;

    public static final WorkspaceInfo WORKSPACE_INFO = WorkspaceInfo.WORKSPACE_INFO;

    public static final WorkspaceProps WORKSPACE_PROPS = WorkspaceProps.WORKSPACE_PROPS;

    public static final WorkspaceUsers WORKSPACE_USERS = WorkspaceUsers.WORKSPACE_USERS;

    /**
     * Last initializer in the class. If any table class named above throws during its own static
     * setup, Tables fails to initialise as well. The first use then throws
     * ExceptionInInitializerError, and every later use in the same class loader throws
     * NoClassDefFoundError, so the first error is the one to read.
     */
    public static final Workspaces WORKSPACES = Workspaces.WORKSPACES;
}
