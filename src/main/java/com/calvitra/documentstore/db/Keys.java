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
import com.calvitra.documentstore.db.tables.OpportunityKanbanPosition;
import com.calvitra.documentstore.db.tables.OpportunityOwners;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentEbuy;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentSamGov;
import com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentUkTender;
import com.calvitra.documentstore.db.tables.OpportunitySearchIngestLog;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRelease;
import com.calvitra.documentstore.db.tables.OpportunityShredding;
import com.calvitra.documentstore.db.tables.OpportunitySourceStateSamGov;
import com.calvitra.documentstore.db.tables.OpportunityVersion;
import com.calvitra.documentstore.db.tables.OrganisationEbuy;
import com.calvitra.documentstore.db.tables.OrganisationSamGov;
import com.calvitra.documentstore.db.tables.OrganisationUkTender;
import com.calvitra.documentstore.db.tables.OutlineDocumentAssignment;
import com.calvitra.documentstore.db.tables.Paragraphs;
import com.calvitra.documentstore.db.tables.PasswordResetRequests;
import com.calvitra.documentstore.db.tables.PromptCategories;
import com.calvitra.documentstore.db.tables.PromptCategoryShares;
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
import com.calvitra.documentstore.db.tables.SharepointSettings;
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
import com.calvitra.documentstore.db.tables.SystemRoles;
import com.calvitra.documentstore.db.tables.TaAnalyses;
import com.calvitra.documentstore.db.tables.TaAnalysisDocuments;
import com.calvitra.documentstore.db.tables.TaAnalysisRun;
import com.calvitra.documentstore.db.tables.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.TaContractHits;
import com.calvitra.documentstore.db.tables.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.UnlinkedEntity;
import com.calvitra.documentstore.db.tables.UnlinkedEntityDocs;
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
import com.calvitra.documentstore.db.tables.WorkspaceProps;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.AcronymIgnoreRecord;
import com.calvitra.documentstore.db.tables.records.AcronymReportRecord;
import com.calvitra.documentstore.db.tables.records.ActivityLogRecord;
import com.calvitra.documentstore.db.tables.records.AddinRefreshTokenRecord;
import com.calvitra.documentstore.db.tables.records.AddinSharepointTokenRecord;
import com.calvitra.documentstore.db.tables.records.AmendmentReportRecord;
import com.calvitra.documentstore.db.tables.records.AuthenticationTypeRecord;
import com.calvitra.documentstore.db.tables.records.CellsRecord;
import com.calvitra.documentstore.db.tables.records.CloudLicensesRecord;
import com.calvitra.documentstore.db.tables.records.CollectionCategoriesCollectionRecord;
import com.calvitra.documentstore.db.tables.records.CollectionCategoriesRecord;
import com.calvitra.documentstore.db.tables.records.CollectionDocumentsRecord;
import com.calvitra.documentstore.db.tables.records.CollectionEditorRecord;
import com.calvitra.documentstore.db.tables.records.CollectionRecord;
import com.calvitra.documentstore.db.tables.records.CollectionsSettingsRecord;
import com.calvitra.documentstore.db.tables.records.CommentMentionRecord;
import com.calvitra.documentstore.db.tables.records.CommentRecord;
import com.calvitra.documentstore.db.tables.records.CommentTargetRecord;
import com.calvitra.documentstore.db.tables.records.ContractAmendmentRecord;
import com.calvitra.documentstore.db.tables.records.ContractArchiveStatusesRecord;
import com.calvitra.documentstore.db.tables.records.ContractCategoriesContractRecord;
import com.calvitra.documentstore.db.tables.records.ContractCategoriesRecord;
import com.calvitra.documentstore.db.tables.records.ContractDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.ContractDocsRecord;
import com.calvitra.documentstore.db.tables.records.ContractOpportunityRecord;
import com.calvitra.documentstore.db.tables.records.ContractOwnersRecord;
import com.calvitra.documentstore.db.tables.records.ContractProposalRecord;
import com.calvitra.documentstore.db.tables.records.ContractRecord;
import com.calvitra.documentstore.db.tables.records.ContractShreddingRecord;
import com.calvitra.documentstore.db.tables.records.ContractVehiclePatternRecord;
import com.calvitra.documentstore.db.tables.records.CustomFieldDefinitionsRecord;
import com.calvitra.documentstore.db.tables.records.CustomFieldSelectOptionsRecord;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuePersonsRecord;
import com.calvitra.documentstore.db.tables.records.CustomFieldValueSelectionsRecord;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuesRecord;
import com.calvitra.documentstore.db.tables.records.CustomerRecord;
import com.calvitra.documentstore.db.tables.records.DbversionnumberRecord;
import com.calvitra.documentstore.db.tables.records.DictionaryRecord;
import com.calvitra.documentstore.db.tables.records.DictionaryTypesDictionaryRecord;
import com.calvitra.documentstore.db.tables.records.DictionaryTypesRecord;
import com.calvitra.documentstore.db.tables.records.DiscoveryIgnoreRecord;
import com.calvitra.documentstore.db.tables.records.DocumentQueueRecord;
import com.calvitra.documentstore.db.tables.records.DocumentQueueStatusRecord;
import com.calvitra.documentstore.db.tables.records.DocumentTemplateRecord;
import com.calvitra.documentstore.db.tables.records.DocumentTypeRecord;
import com.calvitra.documentstore.db.tables.records.DocumentsRecord;
import com.calvitra.documentstore.db.tables.records.EbuySettingsRecord;
import com.calvitra.documentstore.db.tables.records.EntityAssignmentRecord;
import com.calvitra.documentstore.db.tables.records.FeatureFlagOverridesRecord;
import com.calvitra.documentstore.db.tables.records.FileUploadChunkRecord;
import com.calvitra.documentstore.db.tables.records.FileUploadRecord;
import com.calvitra.documentstore.db.tables.records.FilterRecord;
import com.calvitra.documentstore.db.tables.records.FindATenderSettingsRecord;
import com.calvitra.documentstore.db.tables.records.FoldersRecord;
import com.calvitra.documentstore.db.tables.records.HyphenationExceptionListRecord;
import com.calvitra.documentstore.db.tables.records.InboundEmailSettingsRecord;
import com.calvitra.documentstore.db.tables.records.KanbanBoardsRecord;
import com.calvitra.documentstore.db.tables.records.KanbanColumnsRecord;
import com.calvitra.documentstore.db.tables.records.KanbanGateResponseRecord;
import com.calvitra.documentstore.db.tables.records.KanbanStageMoveRecord;
import com.calvitra.documentstore.db.tables.records.KanbanStageQuestionRecord;
import com.calvitra.documentstore.db.tables.records.LlmConnectionRecord;
import com.calvitra.documentstore.db.tables.records.LlmFeatureAssignmentRecord;
import com.calvitra.documentstore.db.tables.records.LlmFlowSettingRecord;
import com.calvitra.documentstore.db.tables.records.LlmLegacyConfigMigrationRecord;
import com.calvitra.documentstore.db.tables.records.LlmModelCapabilityRecord;
import com.calvitra.documentstore.db.tables.records.LlmUsageEventRecord;
import com.calvitra.documentstore.db.tables.records.MacrosRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredCategoryRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredCategoryTermRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredCountRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredDocumentRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredHitRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredParagraphRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.documentstore.db.tables.records.MatrixShredTermRecord;
import com.calvitra.documentstore.db.tables.records.McpAuditRecord;
import com.calvitra.documentstore.db.tables.records.McpSigningKeyRecord;
import com.calvitra.documentstore.db.tables.records.McpSupportTokenRecord;
import com.calvitra.documentstore.db.tables.records.McpSupportUploadChunkRecord;
import com.calvitra.documentstore.db.tables.records.McpWorkflowJobRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisAcronymRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisAmendmentRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisArchiveStatusesRecord;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisDocsRecord;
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
import com.calvitra.documentstore.db.tables.records.NotificationDeadlineNoticeRecord;
import com.calvitra.documentstore.db.tables.records.NotificationRecord;
import com.calvitra.documentstore.db.tables.records.NotificationSettingsRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2AuthorizationConsentRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2AuthorizationRecord;
import com.calvitra.documentstore.db.tables.records.Oauth2RegisteredClientRecord;
import com.calvitra.documentstore.db.tables.records.OnpremLicensesRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityAmendmentRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityArchiveStatusesRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentEbuyRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentUkTenderRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsEbuyRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsManualRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsOcdsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityDocsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityKanbanPositionRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityOwnersRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentEbuyRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchIngestLogRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchOcdsRecordRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchOcdsReleaseRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityShreddingRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySourceStateSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;
import com.calvitra.documentstore.db.tables.records.OrganisationEbuyRecord;
import com.calvitra.documentstore.db.tables.records.OrganisationSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OrganisationUkTenderRecord;
import com.calvitra.documentstore.db.tables.records.OutlineDocumentAssignmentRecord;
import com.calvitra.documentstore.db.tables.records.ParagraphsRecord;
import com.calvitra.documentstore.db.tables.records.PasswordResetRequestsRecord;
import com.calvitra.documentstore.db.tables.records.PromptCategoriesRecord;
import com.calvitra.documentstore.db.tables.records.PromptCategorySharesRecord;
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
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemOwnersRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemRequirementRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineRequirementRecord;
import com.calvitra.documentstore.db.tables.records.ProposalOwnersRecord;
import com.calvitra.documentstore.db.tables.records.ProposalRecord;
import com.calvitra.documentstore.db.tables.records.ProposalShreddingRecord;
import com.calvitra.documentstore.db.tables.records.PublicHostnameSettingsRecord;
import com.calvitra.documentstore.db.tables.records.RagDocumentRecord;
import com.calvitra.documentstore.db.tables.records.RagDocumentStatusRecord;
import com.calvitra.documentstore.db.tables.records.ReadabilityConfigurationRecord;
import com.calvitra.documentstore.db.tables.records.RequirementTypeRecord;
import com.calvitra.documentstore.db.tables.records.RolesRecord;
import com.calvitra.documentstore.db.tables.records.SamGovIngestStateRecord;
import com.calvitra.documentstore.db.tables.records.SamGovSettingsRecord;
import com.calvitra.documentstore.db.tables.records.SamlConsumedAssertionRecord;
import com.calvitra.documentstore.db.tables.records.SchemaVersionRecord;
import com.calvitra.documentstore.db.tables.records.SharepointSettingsRecord;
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
import com.calvitra.documentstore.db.tables.records.SseFlowOwnerRecord;
import com.calvitra.documentstore.db.tables.records.SseMessageAcknowledgmentsRecord;
import com.calvitra.documentstore.db.tables.records.SseMessagesRecord;
import com.calvitra.documentstore.db.tables.records.SseRunAudienceRecord;
import com.calvitra.documentstore.db.tables.records.SseRunRecord;
import com.calvitra.documentstore.db.tables.records.SseSubscriptionRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideAcronymIgnoreListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideHyphenationListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideReadabilityIgnoreListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideThresholdRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideWatchwordListRecord;
import com.calvitra.documentstore.db.tables.records.SystemAiFeatureToggleRecord;
import com.calvitra.documentstore.db.tables.records.SystemAiSettingsRecord;
import com.calvitra.documentstore.db.tables.records.SystemRolesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisDocumentsRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisRunRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisStatusRecord;
import com.calvitra.documentstore.db.tables.records.TaContractHitsRecord;
import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;
import com.calvitra.documentstore.db.tables.records.UnlinkedEntityDocsRecord;
import com.calvitra.documentstore.db.tables.records.UnlinkedEntityRecord;
import com.calvitra.documentstore.db.tables.records.UserPinnedSitesRecord;
import com.calvitra.documentstore.db.tables.records.UserRolesRecord;
import com.calvitra.documentstore.db.tables.records.UsersAupAcceptanceRecord;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
import com.calvitra.documentstore.db.tables.records.VersionAnalysisRecord;
import com.calvitra.documentstore.db.tables.records.VisiConversationRecord;
import com.calvitra.documentstore.db.tables.records.VisiConversationTurnRecord;
import com.calvitra.documentstore.db.tables.records.VisiPinnedPromptRecord;
import com.calvitra.documentstore.db.tables.records.VisiWriterBindIntentRecord;
import com.calvitra.documentstore.db.tables.records.VisiWriterRetiredKeyRecord;
import com.calvitra.documentstore.db.tables.records.VtInsightsRecordsRecord;
import com.calvitra.documentstore.db.tables.records.WatchWordListsRecord;
import com.calvitra.documentstore.db.tables.records.WatchwordListCategoriesListRecord;
import com.calvitra.documentstore.db.tables.records.WatchwordListCategoriesRecord;
import com.calvitra.documentstore.db.tables.records.WorkspaceActivityRecord;
import com.calvitra.documentstore.db.tables.records.WorkspaceCurrencyRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacePropsRecord;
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

    public static final UniqueKey<AcronymIgnoreRecord> ACRONYM_IGNORE_PKEY = Internal.createUniqueKey( AcronymIgnore.ACRONYM_IGNORE, DSL.name("acronym_ignore_pkey"), new TableField[] { AcronymIgnore.ACRONYM_IGNORE.ID }, true);
    public static final UniqueKey<AcronymReportRecord> ACRONYM_REPORT_PKEY = Internal.createUniqueKey(AcronymReport.ACRONYM_REPORT, DSL.name("acronym_report_pkey"), new TableField[] { AcronymReport.ACRONYM_REPORT.ID }, true);
    public static final UniqueKey<ActivityLogRecord> ACTIVITY_LOG_PKEY = Internal.createUniqueKey(ActivityLog.ACTIVITY_LOG, DSL.name("activity_log_pkey"), new TableField[] { ActivityLog.ACTIVITY_LOG.ID }, true);
    public static final UniqueKey<AddinRefreshTokenRecord> ADDIN_REFRESH_TOKEN_PKEY = Internal.createUniqueKey(AddinRefreshToken.ADDIN_REFRESH_TOKEN, DSL.name("addin_refresh_token_pkey"), new TableField[] { AddinRefreshToken.ADDIN_REFRESH_TOKEN.ID }, true);
    public static final UniqueKey<AddinSharepointTokenRecord> ADDIN_SHAREPOINT_TOKEN_PKEY = Internal.createUniqueKey(AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN, DSL.name("addin_sharepoint_token_pkey"), new TableField[] { AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN.ID }, true);
    // Each unique key passes four things: the table object, the constraint name as spelled in the
    // database, the key columns as an array, and true to mark it enforced. A one-element array
    // means a single-column key on ID. Adding a column would make the key composite, and every
    // foreign key pointing at it would then need a column array of the same length and order.
    public static final UniqueKey<AmendmentReportRecord> AMENDMENT_REPORT_PKEY = Internal.createUniqueKey(AmendmentReport.AMENDMENT_REPORT, DSL.name("amendment_report_pkey"), new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
    public static final UniqueKey<AuthenticationTypeRecord> AUTHENTICATION_TYPE_PKEY = Internal.createUniqueKey(AuthenticationType.AUTHENTICATION_TYPE, DSL.name("authentication_type_pkey"), new TableField[] { AuthenticationType.AUTHENTICATION_TYPE.ID }, true);
    public static final UniqueKey<CellsRecord> CELLS_PKEY = Internal.createUniqueKey(Cells.CELLS, DSL.name("cells_pkey"), new TableField[] { Cells.CELLS.ID }, true);
    public static final UniqueKey<CloudLicensesRecord> CLOUD_LICENSES_PKEY = Internal.createUniqueKey(CloudLicenses.CLOUD_LICENSES, DSL.name("cloud_licenses_pkey"), new TableField[] { CloudLicenses.CLOUD_LICENSES.ID }, true);
    public static final UniqueKey<CollectionsSettingsRecord> COLLECTIONS_SETTINGS_PKEY = Internal.createUniqueKey(CollectionsSettings.COLLECTIONS_SETTINGS, DSL.name("collections_settings_pkey"), new TableField[] { CollectionsSettings.COLLECTIONS_SETTINGS.ID }, true);
    public static final UniqueKey<CollectionCategoriesCollectionRecord> COLLECTION_CATEGORIES_COLLECTION_PKEY = Internal.createUniqueKey(CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION, DSL.name("collection_categories_collection_pkey"), new TableField[] { CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION.COLLECTION_ID, CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION.COLLECTION_CATEGORIES_ID }, true);
    public static final UniqueKey<CollectionCategoriesRecord> COLLECTION_CATEGORIES_PKEY = Internal.createUniqueKey(CollectionCategories.COLLECTION_CATEGORIES, DSL.name("collection_categories_pkey"), new TableField[] { CollectionCategories.COLLECTION_CATEGORIES.ID }, true);
    public static final UniqueKey<CollectionDocumentsRecord> COLLECTION_DOCUMENTS_PKEY = Internal.createUniqueKey(CollectionDocuments.COLLECTION_DOCUMENTS, DSL.name("collection_documents_pkey"), new TableField[] { CollectionDocuments.COLLECTION_DOCUMENTS.COLLECTION_ID, CollectionDocuments.COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID }, true);
    public static final UniqueKey<CollectionEditorRecord> COLLECTION_EDITOR_PKEY = Internal.createUniqueKey(CollectionEditor.COLLECTION_EDITOR, DSL.name("collection_editor_pkey"), new TableField[] { CollectionEditor.COLLECTION_EDITOR.ID }, true);
    public static final UniqueKey<CollectionEditorRecord> COLLECTION_EDITOR_UNIQUE = Internal.createUniqueKey(CollectionEditor.COLLECTION_EDITOR, DSL.name("collection_editor_unique"), new TableField[] { CollectionEditor.COLLECTION_EDITOR.COLLECTION_ID, CollectionEditor.COLLECTION_EDITOR.WORKSPACE_USER_ID }, true);
    public static final UniqueKey<CollectionRecord> COLLECTION_PKEY = Internal.createUniqueKey(Collection.COLLECTION, DSL.name("collection_pkey"), new TableField[] { Collection.COLLECTION.ID }, true);
    public static final UniqueKey<CommentMentionRecord> COMMENT_MENTION_PKEY = Internal.createUniqueKey(CommentMention.COMMENT_MENTION, DSL.name("comment_mention_pkey"), new TableField[] { CommentMention.COMMENT_MENTION.COMMENT_ID, CommentMention.COMMENT_MENTION.MENTIONED_USER_NAME }, true);
    public static final UniqueKey<CommentRecord> COMMENT_PKEY = Internal.createUniqueKey(Comment.COMMENT, DSL.name("comment_pkey"), new TableField[] { Comment.COMMENT.ID }, true);
    public static final UniqueKey<CommentTargetRecord> COMMENT_TARGET_PKEY = Internal.createUniqueKey(CommentTarget.COMMENT_TARGET, DSL.name("comment_target_pkey"), new TableField[] { CommentTarget.COMMENT_TARGET.ID }, true);
    public static final UniqueKey<ContractAmendmentRecord> CONTRACT_AMENDMENT_PKEY = Internal.createUniqueKey(ContractAmendment.CONTRACT_AMENDMENT, DSL.name("contract_amendment_pkey"), new TableField[] { ContractAmendment.CONTRACT_AMENDMENT.CONTRACT_ID, ContractAmendment.CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID }, true);
    public static final UniqueKey<ContractArchiveStatusesRecord> CONTRACT_ARCHIVE_STATUSES_PKEY = Internal.createUniqueKey(ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES, DSL.name("contract_archive_statuses_pkey"), new TableField[] { ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES.ID }, true);
    public static final UniqueKey<ContractArchiveStatusesRecord> CONTRACT_ARCHIVE_STATUSES_WORKSPACE_ID_NAME_KEY = Internal.createUniqueKey(ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES, DSL.name("contract_archive_statuses_workspace_id_name_key"), new TableField[] { ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES.WORKSPACE_ID, ContractArchiveStatuses.CONTRACT_ARCHIVE_STATUSES.NAME }, true);
    public static final UniqueKey<ContractCategoriesContractRecord> CONTRACT_CATEGORIES_CONTRACT_PKEY = Internal.createUniqueKey(ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT, DSL.name("contract_categories_contract_pkey"), new TableField[] { ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT.CONTRACT_ID, ContractCategoriesContract.CONTRACT_CATEGORIES_CONTRACT.CONTRACT_CATEGORIES_ID }, true);
    public static final UniqueKey<ContractCategoriesRecord> CONTRACT_CATEGORIES_PKEY = Internal.createUniqueKey(ContractCategories.CONTRACT_CATEGORIES, DSL.name("contract_categories_pkey"), new TableField[] { ContractCategories.CONTRACT_CATEGORIES.ID }, true);
    public static final UniqueKey<ContractDetailsSamGovRecord> CONTRACT_DETAILS_SAM_GOV_PKEY = Internal.createUniqueKey(ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV, DSL.name("contract_details_sam_gov_pkey"), new TableField[] { ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV.ID }, true);
    public static final UniqueKey<ContractDocsRecord> CONTRACT_DOCS_PKEY = Internal.createUniqueKey(ContractDocs.CONTRACT_DOCS, DSL.name("contract_docs_pkey"), new TableField[] { ContractDocs.CONTRACT_DOCS.CONTRACT_ID, ContractDocs.CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<ContractOpportunityRecord> CONTRACT_OPPORTUNITY_PKEY = Internal.createUniqueKey(ContractOpportunity.CONTRACT_OPPORTUNITY, DSL.name("contract_opportunity_pkey"), new TableField[] { ContractOpportunity.CONTRACT_OPPORTUNITY.OPPORTUNITY_ID, ContractOpportunity.CONTRACT_OPPORTUNITY.CONTRACT_ID }, true);
    public static final UniqueKey<ContractOwnersRecord> CONTRACT_OWNERS_PKEY = Internal.createUniqueKey(ContractOwners.CONTRACT_OWNERS, DSL.name("contract_owners_pkey"), new TableField[] { ContractOwners.CONTRACT_OWNERS.CONTRACT_ID, ContractOwners.CONTRACT_OWNERS.WORKSPACE_USER_ID }, true);
    public static final UniqueKey<ContractRecord> CONTRACT_PKEY = Internal.createUniqueKey(Contract.CONTRACT, DSL.name("contract_pkey"), new TableField[] { Contract.CONTRACT.ID }, true);
    public static final UniqueKey<ContractProposalRecord> CONTRACT_PROPOSAL_PKEY = Internal.createUniqueKey(ContractProposal.CONTRACT_PROPOSAL, DSL.name("contract_proposal_pkey"), new TableField[] { ContractProposal.CONTRACT_PROPOSAL.PROPOSAL_ID, ContractProposal.CONTRACT_PROPOSAL.CONTRACT_ID }, true);
    public static final UniqueKey<ContractShreddingRecord> CONTRACT_SHREDDING_PKEY = Internal.createUniqueKey(ContractShredding.CONTRACT_SHREDDING, DSL.name("contract_shredding_pkey"), new TableField[] { ContractShredding.CONTRACT_SHREDDING.CONTRACT_ID, ContractShredding.CONTRACT_SHREDDING.SHREDDING_REPORT_ID }, true);
    public static final UniqueKey<ContractVehiclePatternRecord> CONTRACT_VEHICLE_PATTERN_PKEY = Internal.createUniqueKey(ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN, DSL.name("contract_vehicle_pattern_pkey"), new TableField[] { ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN.ID }, true);
    public static final UniqueKey<ContractVehiclePatternRecord> CONTRACT_VEHICLE_PATTERN_PREFIX_KEY = Internal.createUniqueKey(ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN, DSL.name("contract_vehicle_pattern_prefix_key"), new TableField[] { ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN.PREFIX }, true);
    // This is the target of the customer link on manual proposal details. A details row with
    // customer ID 17 matches only the customer row whose ID is 17.
    public static final UniqueKey<CustomerRecord> CUSTOMER_PKEY = Internal.createUniqueKey(Customer.CUSTOMER, DSL.name("customer_pkey"), new TableField[] { Customer.CUSTOMER.ID }, true);
    public static final UniqueKey<CustomFieldDefinitionsRecord> CUSTOM_FIELD_DEFINITIONS_PKEY = Internal.createUniqueKey(CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS, DSL.name("custom_field_definitions_pkey"), new TableField[] { CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.ID }, true);
    public static final UniqueKey<CustomFieldSelectOptionsRecord> CUSTOM_FIELD_SELECT_OPTIONS_PKEY = Internal.createUniqueKey(CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS, DSL.name("custom_field_select_options_pkey"), new TableField[] { CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS.ID }, true);
    public static final UniqueKey<CustomFieldValuesRecord> CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_ENTITY_ID_KEY = Internal.createUniqueKey(CustomFieldValues.CUSTOM_FIELD_VALUES, DSL.name("custom_field_values_field_definition_id_entity_id_key"), new TableField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.FIELD_DEFINITION_ID, CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_ID }, true);
    public static final UniqueKey<CustomFieldValuesRecord> CUSTOM_FIELD_VALUES_PKEY = Internal.createUniqueKey(CustomFieldValues.CUSTOM_FIELD_VALUES, DSL.name("custom_field_values_pkey"), new TableField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.ID }, true);
    public static final UniqueKey<CustomFieldValuePersonsRecord> CUSTOM_FIELD_VALUE_PERSONS_PKEY = Internal.createUniqueKey(CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS, DSL.name("custom_field_value_persons_pkey"), new TableField[] { CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS.VALUE_ID, CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS.USER_ID }, true);
    public static final UniqueKey<CustomFieldValueSelectionsRecord> CUSTOM_FIELD_VALUE_SELECTIONS_PKEY = Internal.createUniqueKey(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS, DSL.name("custom_field_value_selections_pkey"), new TableField[] { CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS.VALUE_ID, CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS.OPTION_ID }, true);
    public static final UniqueKey<DbversionnumberRecord> DBVERSIONNUMBER_PKEY = Internal.createUniqueKey(Dbversionnumber.DBVERSIONNUMBER, DSL.name("dbversionnumber_pkey"), new TableField[] { Dbversionnumber.DBVERSIONNUMBER.VERSION_NUMBER }, true);
    // In this class, only the outline's dictionary link refers to this key.
    public static final UniqueKey<DictionaryRecord> DICTIONARY_PKEY = Internal.createUniqueKey(Dictionary.DICTIONARY, DSL.name("dictionary_pkey"), new TableField[] { Dictionary.DICTIONARY.ID }, true);
    public static final UniqueKey<DictionaryTypesDictionaryRecord> DICTIONARY_TYPES_DICTIONARY_PKEY = Internal.createUniqueKey(DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY, DSL.name("dictionary_types_dictionary_pkey"), new TableField[] { DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_ID, DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_TYPES_ID }, true);
    public static final UniqueKey<DictionaryTypesRecord> DICTIONARY_TYPES_PKEY = Internal.createUniqueKey(DictionaryTypes.DICTIONARY_TYPES, DSL.name("dictionary_types_pkey"), new TableField[] { DictionaryTypes.DICTIONARY_TYPES.ID }, true);
    public static final UniqueKey<DiscoveryIgnoreRecord> DISCOVERY_IGNORE_PKEY = Internal.createUniqueKey(DiscoveryIgnore.DISCOVERY_IGNORE, DSL.name("discovery_ignore_pkey"), new TableField[] { DiscoveryIgnore.DISCOVERY_IGNORE.ID }, true);
    public static final UniqueKey<DocumentsRecord> DOCUMENTS_FOLDER_ID_NAME_KEY = Internal.createUniqueKey(Documents.DOCUMENTS, DSL.name("documents_folder_id_name_key"), new TableField[] { Documents.DOCUMENTS.FOLDER_ID, Documents.DOCUMENTS.NAME }, true);
    public static final UniqueKey<DocumentsRecord> DOCUMENTS_PKEY = Internal.createUniqueKey(Documents.DOCUMENTS, DSL.name("documents_pkey"), new TableField[] { Documents.DOCUMENTS.ID }, true);
    public static final UniqueKey<DocumentQueueRecord> DOCUMENT_QUEUE_PKEY = Internal.createUniqueKey(DocumentQueue.DOCUMENT_QUEUE, DSL.name("document_queue_pkey"), new TableField[] { DocumentQueue.DOCUMENT_QUEUE.ID }, true);
    public static final UniqueKey<DocumentQueueStatusRecord> DOCUMENT_QUEUE_STATUS_PKEY = Internal.createUniqueKey(DocumentQueueStatus.DOCUMENT_QUEUE_STATUS, DSL.name("document_queue_status_pkey"), new TableField[] { DocumentQueueStatus.DOCUMENT_QUEUE_STATUS.ID }, true);
    public static final UniqueKey<DocumentTemplateRecord> DOCUMENT_TEMPLATE_PKEY = Internal.createUniqueKey(DocumentTemplate.DOCUMENT_TEMPLATE, DSL.name("document_template_pkey"), new TableField[] { DocumentTemplate.DOCUMENT_TEMPLATE.ID }, true);
    // Single-column primary key on document_type.id; the trailing true marks the constraint as
    // enforced, as on every key here. The document_type_id_fkey of nextgen_document_types points at
    // this key.
    public static final UniqueKey<DocumentTypeRecord> DOCUMENT_TYPE_PKEY = Internal.createUniqueKey(DocumentType.DOCUMENT_TYPE, DSL.name("document_type_pkey"), new TableField[] { DocumentType.DOCUMENT_TYPE.ID }, true);
    public static final UniqueKey<EbuySettingsRecord> EBUY_SETTINGS_PKEY = Internal.createUniqueKey(EbuySettings.EBUY_SETTINGS, DSL.name("ebuy_settings_pkey"), new TableField[] { EbuySettings.EBUY_SETTINGS.ID }, true);
    public static final UniqueKey<EntityAssignmentRecord> ENTITY_ASSIGNMENT_PKEY = Internal.createUniqueKey(EntityAssignment.ENTITY_ASSIGNMENT, DSL.name("entity_assignment_pkey"), new TableField[] { EntityAssignment.ENTITY_ASSIGNMENT.ENTITY_TYPE, EntityAssignment.ENTITY_ASSIGNMENT.ENTITY_ID, EntityAssignment.ENTITY_ASSIGNMENT.USER_ID }, true);
    public static final UniqueKey<FeatureFlagOverridesRecord> FEATURE_FLAG_OVERRIDES_PKEY = Internal.createUniqueKey(FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES, DSL.name("feature_flag_overrides_pkey"), new TableField[] { FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES.PUBLIC_NAME }, true);
    public static final UniqueKey<FileUploadChunkRecord> FILE_UPLOAD_CHUNK_PKEY = Internal.createUniqueKey(FileUploadChunk.FILE_UPLOAD_CHUNK, DSL.name("file_upload_chunk_pkey"), new TableField[] { FileUploadChunk.FILE_UPLOAD_CHUNK.ID }, true);
    public static final UniqueKey<FileUploadRecord> FILE_UPLOAD_PKEY = Internal.createUniqueKey(FileUpload.FILE_UPLOAD, DSL.name("file_upload_pkey"), new TableField[] { FileUpload.FILE_UPLOAD.ID }, true);
    public static final UniqueKey<FilterRecord> FILTER_PKEY = Internal.createUniqueKey(Filter.FILTER, DSL.name("filter_pkey"), new TableField[] { Filter.FILTER.ID }, true);
    public static final UniqueKey<FindATenderSettingsRecord> FIND_A_TENDER_SETTINGS_PKEY = Internal.createUniqueKey(FindATenderSettings.FIND_A_TENDER_SETTINGS, DSL.name("find_a_tender_settings_pkey"), new TableField[] { FindATenderSettings.FIND_A_TENDER_SETTINGS.ID }, true);
    public static final UniqueKey<FoldersRecord> FOLDERS_PKEY = Internal.createUniqueKey(Folders.FOLDERS, DSL.name("folders_pkey"), new TableField[] { Folders.FOLDERS.ID }, true);
    public static final UniqueKey<FoldersRecord> FOLDERS_WORKSPACE_ID_NAME_KEY = Internal.createUniqueKey(Folders.FOLDERS, DSL.name("folders_workspace_id_name_key"), new TableField[] { Folders.FOLDERS.WORKSPACE_ID, Folders.FOLDERS.NAME }, true);
    public static final UniqueKey<HyphenationExceptionListRecord> HYPHENATION_EXCEPTION_LIST_PKEY = Internal.createUniqueKey(HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST, DSL.name("hyphenation_exception_list_pkey"), new TableField[] { HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST.ID }, true);
    public static final UniqueKey<InboundEmailSettingsRecord> INBOUND_EMAIL_SETTINGS_PKEY = Internal.createUniqueKey(InboundEmailSettings.INBOUND_EMAIL_SETTINGS, DSL.name("inbound_email_settings_pkey"), new TableField[] { InboundEmailSettings.INBOUND_EMAIL_SETTINGS.ID }, true);
    public static final UniqueKey<KanbanBoardsRecord> KANBAN_BOARDS_PKEY = Internal.createUniqueKey(KanbanBoards.KANBAN_BOARDS, DSL.name("kanban_boards_pkey"), new TableField[] { KanbanBoards.KANBAN_BOARDS.ID }, true);
    // Kanban positions point at this key through their column ID.
    public static final UniqueKey<KanbanColumnsRecord> KANBAN_COLUMNS_PKEY = Internal.createUniqueKey(KanbanColumns.KANBAN_COLUMNS, DSL.name("kanban_columns_pkey"), new TableField[] { KanbanColumns.KANBAN_COLUMNS.ID }, true);
    public static final UniqueKey<KanbanGateResponseRecord> KANBAN_GATE_RESPONSE_PKEY = Internal.createUniqueKey(KanbanGateResponse.KANBAN_GATE_RESPONSE, DSL.name("kanban_gate_response_pkey"), new TableField[] { KanbanGateResponse.KANBAN_GATE_RESPONSE.ID }, true);
    public static final UniqueKey<KanbanStageMoveRecord> KANBAN_STAGE_MOVE_PKEY = Internal.createUniqueKey(KanbanStageMove.KANBAN_STAGE_MOVE, DSL.name("kanban_stage_move_pkey"), new TableField[] { KanbanStageMove.KANBAN_STAGE_MOVE.ID }, true);
    public static final UniqueKey<KanbanStageQuestionRecord> KANBAN_STAGE_QUESTION_PKEY = Internal.createUniqueKey(KanbanStageQuestion.KANBAN_STAGE_QUESTION, DSL.name("kanban_stage_question_pkey"), new TableField[] { KanbanStageQuestion.KANBAN_STAGE_QUESTION.ID }, true);
    public static final UniqueKey<LlmConnectionRecord> LLM_CONNECTION_PKEY = Internal.createUniqueKey(LlmConnection.LLM_CONNECTION, DSL.name("llm_connection_pkey"), new TableField[] { LlmConnection.LLM_CONNECTION.ID }, true);
    public static final UniqueKey<LlmFeatureAssignmentRecord> LLM_FEATURE_ASSIGNMENT_PKEY = Internal.createUniqueKey(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, DSL.name("llm_feature_assignment_pkey"), new TableField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.ID }, true);
    public static final UniqueKey<LlmFlowSettingRecord> LLM_FLOW_SETTING_PKEY = Internal.createUniqueKey(LlmFlowSetting.LLM_FLOW_SETTING, DSL.name("llm_flow_setting_pkey"), new TableField[] { LlmFlowSetting.LLM_FLOW_SETTING.PROVIDER, LlmFlowSetting.LLM_FLOW_SETTING.MODEL, LlmFlowSetting.LLM_FLOW_SETTING.FLOW_NAME }, true);
    public static final UniqueKey<LlmLegacyConfigMigrationRecord> LLM_LEGACY_CONFIG_MIGRATION_PKEY = Internal.createUniqueKey(LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION, DSL.name("llm_legacy_config_migration_pkey"), new TableField[] { LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION.ID }, true);
    public static final UniqueKey<LlmModelCapabilityRecord> LLM_MODEL_CAPABILITY_PKEY = Internal.createUniqueKey(LlmModelCapability.LLM_MODEL_CAPABILITY, DSL.name("llm_model_capability_pkey"), new TableField[] { LlmModelCapability.LLM_MODEL_CAPABILITY.PROVIDER, LlmModelCapability.LLM_MODEL_CAPABILITY.MODEL }, true);
    public static final UniqueKey<LlmUsageEventRecord> LLM_USAGE_EVENT_EVENT_ID_KEY = Internal.createUniqueKey(LlmUsageEvent.LLM_USAGE_EVENT, DSL.name("llm_usage_event_event_id_key"), new TableField[] { LlmUsageEvent.LLM_USAGE_EVENT.EVENT_ID }, true);
    public static final UniqueKey<LlmUsageEventRecord> LLM_USAGE_EVENT_PKEY = Internal.createUniqueKey(LlmUsageEvent.LLM_USAGE_EVENT, DSL.name("llm_usage_event_pkey"), new TableField[] { LlmUsageEvent.LLM_USAGE_EVENT.ID }, true);
    public static final UniqueKey<MacrosRecord> MACROS_PKEY = Internal.createUniqueKey(Macros.MACROS, DSL.name("macros_pkey"), new TableField[] { Macros.MACROS.ID }, true);
    public static final UniqueKey<MatrixShredCategoryRecord> MATRIX_SHRED_CATEGORY_PKEY = Internal.createUniqueKey(MatrixShredCategory.MATRIX_SHRED_CATEGORY, DSL.name("matrix_shred_category_pkey"), new TableField[] { MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID }, true);
    public static final UniqueKey<MatrixShredCategoryRecord> MATRIX_SHRED_CATEGORY_POSITION_UQ = Internal.createUniqueKey(MatrixShredCategory.MATRIX_SHRED_CATEGORY, DSL.name("matrix_shred_category_position_uq"), new TableField[] { MatrixShredCategory.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID, MatrixShredCategory.MATRIX_SHRED_CATEGORY.POSITION }, true);
    public static final UniqueKey<MatrixShredCategoryTermRecord> MATRIX_SHRED_CATEGORY_TERM_PKEY = Internal.createUniqueKey(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, DSL.name("matrix_shred_category_term_pkey"), new TableField[] { MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID, MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.TERM_ID }, true);
    public static final UniqueKey<MatrixShredCountRecord> MATRIX_SHRED_COUNT_PKEY = Internal.createUniqueKey(MatrixShredCount.MATRIX_SHRED_COUNT, DSL.name("matrix_shred_count_pkey"), new TableField[] { MatrixShredCount.MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID, MatrixShredCount.MATRIX_SHRED_COUNT.TERM_ID }, true);
    public static final UniqueKey<MatrixShredDocumentRecord> MATRIX_SHRED_DOCUMENT_PKEY = Internal.createUniqueKey(MatrixShredDocument.MATRIX_SHRED_DOCUMENT, DSL.name("matrix_shred_document_pkey"), new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID }, true);
    public static final UniqueKey<MatrixShredDocumentRecord> MATRIX_SHRED_DOCUMENT_POSITION_UQ = Internal.createUniqueKey(MatrixShredDocument.MATRIX_SHRED_DOCUMENT, DSL.name("matrix_shred_document_position_uq"), new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID, MatrixShredDocument.MATRIX_SHRED_DOCUMENT.POSITION }, true);
    public static final UniqueKey<MatrixShredHitRecord> MATRIX_SHRED_HIT_PKEY = Internal.createUniqueKey(MatrixShredHit.MATRIX_SHRED_HIT, DSL.name("matrix_shred_hit_pkey"), new TableField[] { MatrixShredHit.MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID, MatrixShredHit.MATRIX_SHRED_HIT.ORDINAL }, true);
    public static final UniqueKey<MatrixShredParagraphRecord> MATRIX_SHRED_PARAGRAPH_PKEY = Internal.createUniqueKey(MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH, DSL.name("matrix_shred_paragraph_pkey"), new TableField[] { MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID }, true);
    public static final UniqueKey<MatrixShredRecord> MATRIX_SHRED_PKEY = Internal.createUniqueKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_pkey"), new TableField[] { MatrixShred.MATRIX_SHRED.ID }, true);
    public static final UniqueKey<MatrixShredTermRecord> MATRIX_SHRED_TERM_PKEY = Internal.createUniqueKey(MatrixShredTerm.MATRIX_SHRED_TERM, DSL.name("matrix_shred_term_pkey"), new TableField[] { MatrixShredTerm.MATRIX_SHRED_TERM.ID }, true);
    public static final UniqueKey<McpAuditRecord> MCP_AUDIT_PKEY = Internal.createUniqueKey(McpAudit.MCP_AUDIT, DSL.name("mcp_audit_pkey"), new TableField[] { McpAudit.MCP_AUDIT.ID }, true);
    public static final UniqueKey<McpSigningKeyRecord> MCP_SIGNING_KEY_PKEY = Internal.createUniqueKey(McpSigningKey.MCP_SIGNING_KEY, DSL.name("mcp_signing_key_pkey"), new TableField[] { McpSigningKey.MCP_SIGNING_KEY.KID }, true);
    public static final UniqueKey<McpSupportTokenRecord> MCP_SUPPORT_TOKEN_PKEY = Internal.createUniqueKey(McpSupportToken.MCP_SUPPORT_TOKEN, DSL.name("mcp_support_token_pkey"), new TableField[] { McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID }, true);
    public static final UniqueKey<McpSupportUploadChunkRecord> MCP_SUPPORT_UPLOAD_CHUNK_PKEY = Internal.createUniqueKey(McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK, DSL.name("mcp_support_upload_chunk_pkey"), new TableField[] { McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID, McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX }, true);
    public static final UniqueKey<McpWorkflowJobRecord> MCP_WORKFLOW_JOB_PKEY = Internal.createUniqueKey(McpWorkflowJob.MCP_WORKFLOW_JOB, DSL.name("mcp_workflow_job_pkey"), new TableField[] { McpWorkflowJob.MCP_WORKFLOW_JOB.ID }, true);
    public static final UniqueKey<MiscAnalysisAcronymRecord> MISC_ANALYSIS_ACRONYM_PKEY = Internal.createUniqueKey(MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM, DSL.name("misc_analysis_acronym_pkey"), new TableField[] { MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID, MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID }, true);
    public static final UniqueKey<MiscAnalysisAmendmentRecord> MISC_ANALYSIS_AMENDMENT_PKEY = Internal.createUniqueKey(MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT, DSL.name("misc_analysis_amendment_pkey"), new TableField[] { MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID, MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID }, true);
    public static final UniqueKey<MiscAnalysisArchiveStatusesRecord> MISC_ANALYSIS_ARCHIVE_STATUSES_PKEY = Internal.createUniqueKey(MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES, DSL.name("misc_analysis_archive_statuses_pkey"), new TableField[] { MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES.ID }, true);
    public static final UniqueKey<MiscAnalysisArchiveStatusesRecord> MISC_ANALYSIS_ARCHIVE_STATUSES_WORKSPACE_ID_NAME_KEY = Internal.createUniqueKey(MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES, DSL.name("misc_analysis_archive_statuses_workspace_id_name_key"), new TableField[] { MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES.WORKSPACE_ID, MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES.NAME }, true);
    public static final UniqueKey<MiscAnalysisDocsRecord> MISC_ANALYSIS_DOCS_PKEY = Internal.createUniqueKey(MiscAnalysisDocs.MISC_ANALYSIS_DOCS, DSL.name("misc_analysis_docs_pkey"), new TableField[] { MiscAnalysisDocs.MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MiscAnalysisDocs.MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<MiscAnalysisOwnersRecord> MISC_ANALYSIS_OWNERS_PKEY = Internal.createUniqueKey(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS, DSL.name("misc_analysis_owners_pkey"), new TableField[] { MiscAnalysisOwners.MISC_ANALYSIS_OWNERS.MISC_ANALYSIS_ID, MiscAnalysisOwners.MISC_ANALYSIS_OWNERS.WORKSPACE_USER_ID }, true);
    // Primary key on misc_analysis.id, target of two link tables: misc_analysis_owners and
    // misc_analysis_shredding.
    public static final UniqueKey<MiscAnalysisRecord> MISC_ANALYSIS_PKEY = Internal.createUniqueKey(MiscAnalysis.MISC_ANALYSIS, DSL.name("misc_analysis_pkey"), new TableField[] { MiscAnalysis.MISC_ANALYSIS.ID }, true);
    public static final UniqueKey<MiscAnalysisShreddingRecord> MISC_ANALYSIS_SHREDDING_PKEY = Internal.createUniqueKey(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING, DSL.name("misc_analysis_shredding_pkey"), new TableField[] { MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID, MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID }, true);
    public static final UniqueKey<NextgenDocumentCellRecord> NEXTGEN_DOCUMENT_CELL_PKEY = Internal.createUniqueKey(NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL, DSL.name("nextgen_document_cell_pkey"), new TableField[] { NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL.ID }, true);
    public static final UniqueKey<NextgenDocumentImageRecord> NEXTGEN_DOCUMENT_IMAGE_PKEY = Internal.createUniqueKey(NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE, DSL.name("nextgen_document_image_pkey"), new TableField[] { NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE.ID }, true);
    public static final UniqueKey<NextgenDocumentParagraphRecord> NEXTGEN_DOCUMENT_PARAGRAPH_PKEY = Internal.createUniqueKey(NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH, DSL.name("nextgen_document_paragraph_pkey"), new TableField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.ID }, true);
    // Primary key on nextgen_document.id and the most referenced key here: cell, editing presence,
    // image, paragraph, types and version rows all carry a document id that must match a row here.
    public static final UniqueKey<NextgenDocumentRecord> NEXTGEN_DOCUMENT_PKEY = Internal.createUniqueKey(NextgenDocument.NEXTGEN_DOCUMENT, DSL.name("nextgen_document_pkey"), new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    public static final UniqueKey<NextgenDocumentTypesRecord> NEXTGEN_DOCUMENT_TYPES_PKEY = Internal.createUniqueKey(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES, DSL.name("nextgen_document_types_pkey"), new TableField[] { NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID, NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID }, true);
    public static final UniqueKey<NextgenDocumentVersionRecord> NEXTGEN_DOCUMENT_VERSION_PKEY = Internal.createUniqueKey(NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION, DSL.name("nextgen_document_version_pkey"), new TableField[] { NextgenDocumentVersion.NEXTGEN_DOCUMENT_VERSION.ID }, true);
    // Primary key of the opportunity table, although both the Java constant and the SQL constraint
    // are named nextgen_entity_pkey; code that looks up the opportunity key by constraint name must
    // use this name. The opportunity_amendment foreign key further down references it.
    public static final UniqueKey<OpportunityRecord> NEXTGEN_ENTITY_PKEY = Internal.createUniqueKey(Opportunity.OPPORTUNITY, DSL.name("nextgen_entity_pkey"), new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final UniqueKey<NotificationDeadlineNoticeRecord> NOTIFICATION_DEADLINE_NOTICE_PKEY = Internal.createUniqueKey(NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE, DSL.name("notification_deadline_notice_pkey"), new TableField[] { NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE.ENTITY_TYPE, NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE.ENTITY_ID, NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE.NOTICE_KIND, NotificationDeadlineNotice.NOTIFICATION_DEADLINE_NOTICE.DEADLINE_AT }, true);
    public static final UniqueKey<NotificationRecord> NOTIFICATION_PKEY = Internal.createUniqueKey(Notification.NOTIFICATION, DSL.name("notification_pkey"), new TableField[] { Notification.NOTIFICATION.ID }, true);
    public static final UniqueKey<NotificationSettingsRecord> NOTIFICATION_SETTINGS_PKEY = Internal.createUniqueKey(NotificationSettings.NOTIFICATION_SETTINGS, DSL.name("notification_settings_pkey"), new TableField[] { NotificationSettings.NOTIFICATION_SETTINGS.WORKSPACE_ID }, true);
    public static final UniqueKey<Oauth2AuthorizationConsentRecord> OAUTH2_AUTHORIZATION_CONSENT_PKEY = Internal.createUniqueKey(Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT, DSL.name("oauth2_authorization_consent_pkey"), new TableField[] { Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT.REGISTERED_CLIENT_ID, Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT.PRINCIPAL_NAME }, true);
    public static final UniqueKey<Oauth2AuthorizationRecord> OAUTH2_AUTHORIZATION_PKEY = Internal.createUniqueKey(Oauth2Authorization.OAUTH2_AUTHORIZATION, DSL.name("oauth2_authorization_pkey"), new TableField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.ID }, true);
    public static final UniqueKey<Oauth2RegisteredClientRecord> OAUTH2_REGISTERED_CLIENT_PKEY = Internal.createUniqueKey(Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT, DSL.name("oauth2_registered_client_pkey"), new TableField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.ID }, true);
    public static final UniqueKey<OnpremLicensesRecord> ONPREM_LICENSES_PKEY = Internal.createUniqueKey(OnpremLicenses.ONPREM_LICENSES, DSL.name("onprem_licenses_pkey"), new TableField[] { OnpremLicenses.ONPREM_LICENSES.ID }, true);
    public static final UniqueKey<OpportunityAmendmentRecord> OPPORTUNITY_AMENDMENT_PKEY = Internal.createUniqueKey(OpportunityAmendment.OPPORTUNITY_AMENDMENT, DSL.name("opportunity_amendment_pkey"), new TableField[] { OpportunityAmendment.OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID, OpportunityAmendment.OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID }, true);
    public static final UniqueKey<OpportunityArchiveStatusesRecord> OPPORTUNITY_ARCHIVE_STATUSES_PKEY = Internal.createUniqueKey(OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES, DSL.name("opportunity_archive_statuses_pkey"), new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.ID }, true);
    public static final UniqueKey<OpportunityArchiveStatusesRecord> OPPORTUNITY_ARCHIVE_STATUSES_WORKSPACE_ID_NAME_KEY = Internal.createUniqueKey(OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES, DSL.name("opportunity_archive_statuses_workspace_id_name_key"), new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.WORKSPACE_ID, OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.NAME }, true);
    public static final UniqueKey<OpportunityBusinessAlignmentEbuyRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY_PKEY = Internal.createUniqueKey(OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY, DSL.name("opportunity_business_alignment_ebuy_pkey"), new TableField[] { OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityBusinessAlignmentSamGovRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV_PKEY = Internal.createUniqueKey(OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV, DSL.name("opportunity_business_alignment_sam_gov_pkey"), new TableField[] { OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityBusinessAlignmentUkTenderRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER_PKEY = Internal.createUniqueKey(OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER, DSL.name("opportunity_business_alignment_uk_tender_pkey"), new TableField[] { OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityDetailsEbuyRecord> OPPORTUNITY_DETAILS_EBUY_PKEY = Internal.createUniqueKey(OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY, DSL.name("opportunity_details_ebuy_pkey"), new TableField[] { OpportunityDetailsEbuy.OPPORTUNITY_DETAILS_EBUY.ID }, true);
    public static final UniqueKey<OpportunityDetailsManualRecord> OPPORTUNITY_DETAILS_MANUAL_PKEY = Internal.createUniqueKey(OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL, DSL.name("opportunity_details_manual_pkey"), new TableField[] { OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityDetailsOcdsRecord> OPPORTUNITY_DETAILS_OCDS_PKEY = Internal.createUniqueKey(OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS, DSL.name("opportunity_details_ocds_pkey"), new TableField[] { OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityDetailsSamGovRecord> OPPORTUNITY_DETAILS_SAM_GOV_PKEY = Internal.createUniqueKey(OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV, DSL.name("opportunity_details_sam_gov_pkey"), new TableField[] { OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityDocsRecord> OPPORTUNITY_DOCS_PKEY = Internal.createUniqueKey(OpportunityDocs.OPPORTUNITY_DOCS, DSL.name("opportunity_docs_pkey"), new TableField[] { OpportunityDocs.OPPORTUNITY_DOCS.OPPORTUNITY_ID, OpportunityDocs.OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<OpportunityKanbanPositionRecord> OPPORTUNITY_KANBAN_POSITION_PKEY = Internal.createUniqueKey(OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION, DSL.name("opportunity_kanban_position_pkey"), new TableField[] { OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityOwnersRecord> OPPORTUNITY_OWNERS_PKEY = Internal.createUniqueKey(OpportunityOwners.OPPORTUNITY_OWNERS, DSL.name("opportunity_owners_pkey"), new TableField[] { OpportunityOwners.OPPORTUNITY_OWNERS.OPPORTUNITY_ID, OpportunityOwners.OPPORTUNITY_OWNERS.WORKSPACE_USER_ID }, true);
    public static final UniqueKey<OpportunitySearchBusinessAlignmentEbuyRecord> OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY_UQ = Internal.createUniqueKey(OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY, DSL.name("opportunity_search_business_alignment_ebuy_uq"), new TableField[] { OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.WORKSPACE_ID, OpportunitySearchBusinessAlignmentEbuy.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.REQUEST_ID }, true);
    public static final UniqueKey<OpportunitySearchBusinessAlignmentSamGovRecord> OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV_UQ = Internal.createUniqueKey(OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV, DSL.name("opportunity_search_business_alignment_sam_gov_uq"), new TableField[] { OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID, OpportunitySearchBusinessAlignmentSamGov.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.NOTICE_ID }, true);
    public static final UniqueKey<OpportunitySearchBusinessAlignmentUkTenderRecord> OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER_PKEY = Internal.createUniqueKey(OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER, DSL.name("opportunity_search_business_alignment_uk_tender_pkey"), new TableField[] { OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID }, true);
    public static final UniqueKey<OpportunitySearchBusinessAlignmentUkTenderRecord> OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER_UQ = Internal.createUniqueKey(OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER, DSL.name("opportunity_search_business_alignment_uk_tender_uq"), new TableField[] { OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID, OpportunitySearchBusinessAlignmentUkTender.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID }, true);
    public static final UniqueKey<OpportunitySearchIngestLogRecord> OPPORTUNITY_SEARCH_INGEST_LOG_PKEY = Internal.createUniqueKey(OpportunitySearchIngestLog.OPPORTUNITY_SEARCH_INGEST_LOG, DSL.name("opportunity_search_ingest_log_pkey"), new TableField[] { OpportunitySearchIngestLog.OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE }, true);
    public static final UniqueKey<OpportunitySearchOcdsRecordRecord> OPPORTUNITY_SEARCH_OCDS_RECORD_PKEY = Internal.createUniqueKey(OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, DSL.name("opportunity_search_ocds_record_pkey"), new TableField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.ID }, true);
    public static final UniqueKey<OpportunitySearchOcdsRecordRecord> OPPORTUNITY_SEARCH_OCDS_RECORD_SOURCE_CODE_OCID_KEY = Internal.createUniqueKey(OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD, DSL.name("opportunity_search_ocds_record_source_code_ocid_key"), new TableField[] { OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE_CODE, OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD.OCID }, true);
    public static final UniqueKey<OpportunitySearchOcdsReleaseRecord> OPPORTUNITY_SEARCH_OCDS_RELEASE_SOURCE_CODE_RELEASE_ID_KEY = Internal.createUniqueKey(OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE, DSL.name("opportunity_search_ocds_release_source_code_release_id_key"), new TableField[] { OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.SOURCE_CODE, OpportunitySearchOcdsRelease.OPPORTUNITY_SEARCH_OCDS_RELEASE.RELEASE_ID }, true);
    public static final UniqueKey<OpportunityShreddingRecord> OPPORTUNITY_SHREDDING_PKEY = Internal.createUniqueKey(OpportunityShredding.OPPORTUNITY_SHREDDING, DSL.name("opportunity_shredding_pkey"), new TableField[] { OpportunityShredding.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID, OpportunityShredding.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID }, true);
    public static final UniqueKey<OpportunitySourceStateSamGovRecord> OPPORTUNITY_SOURCE_STATE_SAM_GOV_PKEY = Internal.createUniqueKey(OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV, DSL.name("opportunity_source_state_sam_gov_pkey"), new TableField[] { OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV.OPPORTUNITY_ID }, true);
    public static final UniqueKey<OpportunityVersionRecord> OPPORTUNITY_VERSION_OPPORTUNITY_VERSION_NO_KEY = Internal.createUniqueKey(OpportunityVersion.OPPORTUNITY_VERSION, DSL.name("opportunity_version_opportunity_version_no_key"), new TableField[] { OpportunityVersion.OPPORTUNITY_VERSION.OPPORTUNITY_ID, OpportunityVersion.OPPORTUNITY_VERSION.VERSION_NO }, true);
    public static final UniqueKey<OpportunityVersionRecord> OPPORTUNITY_VERSION_PKEY = Internal.createUniqueKey(OpportunityVersion.OPPORTUNITY_VERSION, DSL.name("opportunity_version_pkey"), new TableField[] { OpportunityVersion.OPPORTUNITY_VERSION.ID }, true);
    public static final UniqueKey<OrganisationEbuyRecord> ORGANISATION_EBUY_PKEY = Internal.createUniqueKey(OrganisationEbuy.ORGANISATION_EBUY, DSL.name("organisation_ebuy_pkey"), new TableField[] { OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID }, true);
    public static final UniqueKey<OrganisationSamGovRecord> ORGANISATION_SAM_GOV_PKEY = Internal.createUniqueKey(OrganisationSamGov.ORGANISATION_SAM_GOV, DSL.name("organisation_sam_gov_pkey"), new TableField[] { OrganisationSamGov.ORGANISATION_SAM_GOV.WORKSPACE_ID }, true);
    public static final UniqueKey<OrganisationUkTenderRecord> ORGANISATION_UK_TENDER_PKEY = Internal.createUniqueKey(OrganisationUkTender.ORGANISATION_UK_TENDER, DSL.name("organisation_uk_tender_pkey"), new TableField[] { OrganisationUkTender.ORGANISATION_UK_TENDER.WORKSPACE_ID }, true);
    public static final UniqueKey<OutlineDocumentAssignmentRecord> OUTLINE_DOCUMENT_ASSIGNMENT_PKEY = Internal.createUniqueKey(OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT, DSL.name("outline_document_assignment_pkey"), new TableField[] { OutlineDocumentAssignment.OUTLINE_DOCUMENT_ASSIGNMENT.ID }, true);
    public static final UniqueKey<ParagraphsRecord> PARAGRAPHS_PKEY = Internal.createUniqueKey(Paragraphs.PARAGRAPHS, DSL.name("paragraphs_pkey"), new TableField[] { Paragraphs.PARAGRAPHS.ID }, true);
    public static final UniqueKey<PasswordResetRequestsRecord> PASSWORD_RESET_REQUESTS_PKEY = Internal.createUniqueKey(PasswordResetRequests.PASSWORD_RESET_REQUESTS, DSL.name("password_reset_requests_pkey"), new TableField[] { PasswordResetRequests.PASSWORD_RESET_REQUESTS.ID }, true);
    public static final UniqueKey<PasswordResetRequestsRecord> PASSWORD_RESET_REQUESTS_TOKEN_HASH_KEY = Internal.createUniqueKey(PasswordResetRequests.PASSWORD_RESET_REQUESTS, DSL.name("password_reset_requests_token_hash_key"), new TableField[] { PasswordResetRequests.PASSWORD_RESET_REQUESTS.TOKEN_HASH }, true);
    public static final UniqueKey<PromptCategoriesRecord> PROMPT_CATEGORIES_PKEY = Internal.createUniqueKey(PromptCategories.PROMPT_CATEGORIES, DSL.name("prompt_categories_pkey"), new TableField[] { PromptCategories.PROMPT_CATEGORIES.ID }, true);
    public static final UniqueKey<PromptCategorySharesRecord> PROMPT_CATEGORY_SHARES_PKEY = Internal.createUniqueKey(PromptCategoryShares.PROMPT_CATEGORY_SHARES, DSL.name("prompt_category_shares_pkey"), new TableField[] { PromptCategoryShares.PROMPT_CATEGORY_SHARES.ID }, true);
    public static final UniqueKey<ProposalAcronymRecord> PROPOSAL_ACRONYM_PKEY = Internal.createUniqueKey(ProposalAcronym.PROPOSAL_ACRONYM, DSL.name("proposal_acronym_pkey"), new TableField[] { ProposalAcronym.PROPOSAL_ACRONYM.PROPOSAL_ID, ProposalAcronym.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID }, true);
    public static final UniqueKey<ProposalAmendmentRecord> PROPOSAL_AMENDMENT_PKEY = Internal.createUniqueKey(ProposalAmendment.PROPOSAL_AMENDMENT, DSL.name("proposal_amendment_pkey"), new TableField[] { ProposalAmendment.PROPOSAL_AMENDMENT.PROPOSAL_ID, ProposalAmendment.PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID }, true);
    public static final UniqueKey<ProposalArchiveStatusesRecord> PROPOSAL_ARCHIVE_STATUSES_PKEY = Internal.createUniqueKey(ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES, DSL.name("proposal_archive_statuses_pkey"), new TableField[] { ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES.ID }, true);
    public static final UniqueKey<ProposalArchiveStatusesRecord> PROPOSAL_ARCHIVE_STATUSES_WORKSPACE_ID_NAME_KEY = Internal.createUniqueKey(ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES, DSL.name("proposal_archive_statuses_workspace_id_name_key"), new TableField[] { ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID, ProposalArchiveStatuses.PROPOSAL_ARCHIVE_STATUSES.NAME }, true);
    public static final UniqueKey<ProposalDetailsEbuyRecord> PROPOSAL_DETAILS_EBUY_PKEY = Internal.createUniqueKey(ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY, DSL.name("proposal_details_ebuy_pkey"), new TableField[] { ProposalDetailsEbuy.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID }, true);
    public static final UniqueKey<ProposalDetailsManualRecord> PROPOSAL_DETAILS_MANUAL_PKEY = Internal.createUniqueKey(ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL, DSL.name("proposal_details_manual_pkey"), new TableField[] { ProposalDetailsManual.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID }, true);
    public static final UniqueKey<ProposalDetailsOcdsRecord> PROPOSAL_DETAILS_OCDS_PKEY = Internal.createUniqueKey(ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS, DSL.name("proposal_details_ocds_pkey"), new TableField[] { ProposalDetailsOcds.PROPOSAL_DETAILS_OCDS.PROPOSAL_ID }, true);
    public static final UniqueKey<ProposalDetailsSamGovRecord> PROPOSAL_DETAILS_SAM_GOV_PKEY = Internal.createUniqueKey(ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV, DSL.name("proposal_details_sam_gov_pkey"), new TableField[] { ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID }, true);
    public static final UniqueKey<ProposalDocsRecord> PROPOSAL_DOCS_PKEY = Internal.createUniqueKey(ProposalDocs.PROPOSAL_DOCS, DSL.name("proposal_docs_pkey"), new TableField[] { ProposalDocs.PROPOSAL_DOCS.PROPOSAL_ID, ProposalDocs.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<ProposalKanbanPositionRecord> PROPOSAL_KANBAN_POSITION_PKEY = Internal.createUniqueKey(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION, DSL.name("proposal_kanban_position_pkey"), new TableField[] { ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.PROPOSAL_ID }, true);
    public static final UniqueKey<ProposalOutlineClarificationRecord> PROPOSAL_OUTLINE_CLARIFICATION_PKEY = Internal.createUniqueKey(ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION, DSL.name("proposal_outline_clarification_pkey"), new TableField[] { ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION.ID }, true);
    public static final UniqueKey<ProposalOutlineDocumentRecord> PROPOSAL_OUTLINE_DOCUMENT_PKEY = Internal.createUniqueKey(ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, DSL.name("proposal_outline_document_pkey"), new TableField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.ID }, true);
    public static final UniqueKey<ProposalOutlineExtractionCacheRecord> PROPOSAL_OUTLINE_EXTRACTION_CACHE_PKEY = Internal.createUniqueKey(ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE, DSL.name("proposal_outline_extraction_cache_pkey"), new TableField[] { ProposalOutlineExtractionCache.PROPOSAL_OUTLINE_EXTRACTION_CACHE.ID }, true);
    public static final UniqueKey<ProposalOutlineItemOwnersRecord> PROPOSAL_OUTLINE_ITEM_OWNERS_PKEY = Internal.createUniqueKey(ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS, DSL.name("proposal_outline_item_owners_pkey"), new TableField[] { ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID, ProposalOutlineItemOwners.PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID }, true);
    public static final UniqueKey<ProposalOutlineItemRecord> PROPOSAL_OUTLINE_ITEM_PKEY = Internal.createUniqueKey(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM, DSL.name("proposal_outline_item_pkey"), new TableField[] { ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM.ID }, true);
    public static final UniqueKey<ProposalOutlineItemRequirementRecord> PROPOSAL_OUTLINE_ITEM_REQUIREMENT_PKEY = Internal.createUniqueKey(ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT, DSL.name("proposal_outline_item_requirement_pkey"), new TableField[] { ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.OUTLINE_ITEM_ID, ProposalOutlineItemRequirement.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID }, true);
    // Clarifications, outline documents and outline document themes point here through their
    // proposal outline ID.
    public static final UniqueKey<ProposalOutlineRecord> PROPOSAL_OUTLINE_PKEY = Internal.createUniqueKey(ProposalOutline.PROPOSAL_OUTLINE, DSL.name("proposal_outline_pkey"), new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    public static final UniqueKey<ProposalOutlineRequirementRecord> PROPOSAL_OUTLINE_REQUIREMENT_PKEY = Internal.createUniqueKey(ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT, DSL.name("proposal_outline_requirement_pkey"), new TableField[] { ProposalOutlineRequirement.PROPOSAL_OUTLINE_REQUIREMENT.ID }, true);
    public static final UniqueKey<ProposalOwnersRecord> PROPOSAL_OWNERS_PKEY = Internal.createUniqueKey(ProposalOwners.PROPOSAL_OWNERS, DSL.name("proposal_owners_pkey"), new TableField[] { ProposalOwners.PROPOSAL_OWNERS.PROPOSAL_ID, ProposalOwners.PROPOSAL_OWNERS.WORKSPACE_USER_ID }, true);
    // Eight child tables refer to this key through their proposal ID: acronyms, amendments, the
    // four details tables, docs and kanban positions.
    public static final UniqueKey<ProposalRecord> PROPOSAL_PKEY = Internal.createUniqueKey(Proposal.PROPOSAL, DSL.name("proposal_pkey"), new TableField[] { Proposal.PROPOSAL.ID }, true);
    public static final UniqueKey<ProposalShreddingRecord> PROPOSAL_SHREDDING_PKEY = Internal.createUniqueKey(ProposalShredding.PROPOSAL_SHREDDING, DSL.name("proposal_shredding_pkey"), new TableField[] { ProposalShredding.PROPOSAL_SHREDDING.PROPOSAL_ID, ProposalShredding.PROPOSAL_SHREDDING.SHREDDING_REPORT_ID }, true);
    public static final UniqueKey<PublicHostnameSettingsRecord> PUBLIC_HOSTNAME_SETTINGS_PKEY = Internal.createUniqueKey(PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS, DSL.name("public_hostname_settings_pkey"), new TableField[] { PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS.ID }, true);
    public static final UniqueKey<RagDocumentRecord> RAG_DOCUMENT_PKEY = Internal.createUniqueKey(RagDocument.RAG_DOCUMENT, DSL.name("rag_document_pkey"), new TableField[] { RagDocument.RAG_DOCUMENT.ID }, true);
    public static final UniqueKey<RagDocumentStatusRecord> RAG_DOCUMENT_STATUS_PKEY = Internal.createUniqueKey(RagDocumentStatus.RAG_DOCUMENT_STATUS, DSL.name("rag_document_status_pkey"), new TableField[] { RagDocumentStatus.RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID }, true);
    // Target of the readability ignore list's LIST_ID link, so READABILITY_CONFIGURATION rows act
    // as the entries that a style guide's ignore list points at.
    public static final UniqueKey<ReadabilityConfigurationRecord> READABILITY_CONFIGURATION_PKEY = Internal .createUniqueKey(ReadabilityConfiguration.READABILITY_CONFIGURATION, DSL.name("readability_configuration_pkey"), new TableField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.ID }, true);
    public static final UniqueKey<RequirementTypeRecord> REQUIREMENT_TYPE_PKEY = Internal.createUniqueKey(RequirementType.REQUIREMENT_TYPE, DSL.name("requirement_type_pkey"), new TableField[] { RequirementType.REQUIREMENT_TYPE.ID }, true);
    // Keyed on ROLE_ID rather than a column called ID; SYSTEM_ROLES.ROLE_ID must match this
    // column's type for the foreign key at 147 to join.
    public static final UniqueKey<RolesRecord> ROLES_PKEY = Internal.createUniqueKey(Roles.ROLES, DSL.name("roles_pkey"), new TableField[] { Roles.ROLES.ROLE_ID }, true);
    public static final UniqueKey<RolesRecord> ROLES_ROLE_NAME_KEY = Internal.createUniqueKey(Roles.ROLES, DSL.name("roles_role_name_key"), new TableField[] { Roles.ROLES.ROLE_NAME }, true);
    public static final UniqueKey<SamlConsumedAssertionRecord> SAML_CONSUMED_ASSERTION_PKEY = Internal.createUniqueKey(SamlConsumedAssertion.SAML_CONSUMED_ASSERTION, DSL.name("saml_consumed_assertion_pkey"), new TableField[] { SamlConsumedAssertion.SAML_CONSUMED_ASSERTION.ASSERTION_ID }, true);
    public static final UniqueKey<SamGovIngestStateRecord> SAM_GOV_INGEST_STATE_PKEY = Internal.createUniqueKey(SamGovIngestState.SAM_GOV_INGEST_STATE, DSL.name("sam_gov_ingest_state_pkey"), new TableField[] { SamGovIngestState.SAM_GOV_INGEST_STATE.ID }, true);
    public static final UniqueKey<SamGovSettingsRecord> SAM_GOV_SETTINGS_PKEY = Internal.createUniqueKey(SamGovSettings.SAM_GOV_SETTINGS, DSL.name("sam_gov_settings_pkey"), new TableField[] { SamGovSettings.SAM_GOV_SETTINGS.ID }, true);
    public static final UniqueKey<SchemaVersionRecord> SCHEMA_VERSION_PK = Internal.createUniqueKey(SchemaVersion.SCHEMA_VERSION, DSL.name("schema_version_pk"), new TableField[] { SchemaVersion.SCHEMA_VERSION.INSTALLED_RANK }, true);
    public static final UniqueKey<SharepointSettingsRecord> SHAREPOINT_SETTINGS_PKEY = Internal.createUniqueKey(SharepointSettings.SHAREPOINT_SETTINGS, DSL.name("sharepoint_settings_pkey"), new TableField[] { SharepointSettings.SHAREPOINT_SETTINGS.SCOPE_KEY }, true);
    // Cell rows are keyed by ID alone. The cell-value foreign key on CELL_ID resolves against this
    // constant, so it has to stay declared above that foreign key.
    public static final UniqueKey<ShreddingReportCellRecord> SHREDDING_REPORT_CELL_PKEY = Internal.createUniqueKey(ShreddingReportCell.SHREDDING_REPORT_CELL, DSL.name("shredding_report_cell_pkey"), new TableField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.ID }, true);
    public static final UniqueKey<ShreddingReportCellValueRecord> SHREDDING_REPORT_CELL_VALUE_PKEY = Internal.createUniqueKey(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, DSL.name("shredding_report_cell_value_pkey"), new TableField[] { ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.ID }, true);
    public static final UniqueKey<ShreddingReportColumnRecord> SHREDDING_REPORT_COLUMN_PKEY = Internal.createUniqueKey(ShreddingReportColumn.SHREDDING_REPORT_COLUMN, DSL.name("shredding_report_column_pkey"), new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID }, true);
    public static final UniqueKey<ShreddingReportColumnRecord> SHREDDING_REPORT_COLUMN_REPORT_NAME_KEY = Internal.createUniqueKey(ShreddingReportColumn.SHREDDING_REPORT_COLUMN, DSL.name("shredding_report_column_report_name_key"), new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NAME_KEY }, true);
    public static final UniqueKey<ShreddingReportColumnValueRecord> SHREDDING_REPORT_COLUMN_VALUE_PKEY = Internal.createUniqueKey(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, DSL.name("shredding_report_column_value_pkey"), new TableField[] { ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.ID }, true);
    public static final UniqueKey<ShreddingReportGroupRecord> SHREDDING_REPORT_GROUP_PKEY = Internal.createUniqueKey(ShreddingReportGroup.SHREDDING_REPORT_GROUP, DSL.name("shredding_report_group_pkey"), new TableField[] { ShreddingReportGroup.SHREDDING_REPORT_GROUP.ID }, true);
    public static final UniqueKey<ShreddingReportParagraphRecord> SHREDDING_REPORT_PARAGRAPH_PKEY = Internal.createUniqueKey(ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, DSL.name("shredding_report_paragraph_pkey"), new TableField[] { ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID }, true);
    // Primary key on shredding_report.id, referenced from misc_analysis_shredding.
    public static final UniqueKey<ShreddingReportRecord> SHREDDING_REPORT_PKEY = Internal.createUniqueKey(ShreddingReport.SHREDDING_REPORT, DSL.name("shredding_report_pkey"), new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    public static final UniqueKey<ShreddingReportTemplateRecord> SHREDDING_REPORT_TEMPLATE_PKEY = Internal.createUniqueKey(ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE, DSL.name("shredding_report_template_pkey"), new TableField[] { ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID }, true);
    // Template groups and template columns both reference this key on ID. The templates table in
    // turn points at workspaces through WORKSPACE_ID and the workspace key below.
    public static final UniqueKey<ShreddingTemplatesRecord> SHREDDING_TEMPLATES_PKEY = Internal.createUniqueKey(ShreddingTemplates.SHREDDING_TEMPLATES, DSL.name("shredding_templates_pkey"), new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    public static final UniqueKey<ShreddingTemplatesRecord> SHREDDING_TEMPLATES_WORKSPACE_NAME_KEY = Internal.createUniqueKey(ShreddingTemplates.SHREDDING_TEMPLATES, DSL.name("shredding_templates_workspace_name_key"), new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID, ShreddingTemplates.SHREDDING_TEMPLATES.NAME_KEY }, true);
    public static final UniqueKey<ShreddingTemplateColumnsRecord> SHREDDING_TEMPLATE_COLUMNS_PKEY = Internal.createUniqueKey(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, DSL.name("shredding_template_columns_pkey"), new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID }, true);
    public static final UniqueKey<ShreddingTemplateColumnValuesRecord> SHREDDING_TEMPLATE_COLUMN_VALUES_PKEY = Internal.createUniqueKey(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, DSL.name("shredding_template_column_values_pkey"), new TableField[] { ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.ID }, true);
    public static final UniqueKey<ShreddingTemplateGroupsRecord> SHREDDING_TEMPLATE_GROUPS_PKEY = Internal.createUniqueKey(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, DSL.name("shredding_template_groups_pkey"), new TableField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID }, true);
    public static final UniqueKey<ShreddingTemplateMigrationIssueRecord> SHREDDING_TEMPLATE_MIGRATION_ISSUE_PKEY = Internal.createUniqueKey(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE, DSL.name("shredding_template_migration_issue_pkey"), new TableField[] { ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.ID }, true);
    // This is the one key of sse_connections declared here, on CONNECTION_ID. Both message and
    // acknowledgment foreign keys on connections target this column, so joins match on
    // CONNECTION_ID, not on any other identifier.
    public static final UniqueKey<SseConnectionsRecord> SSE_CONNECTIONS_CONNECTION_ID_KEY = Internal.createUniqueKey(SseConnections.SSE_CONNECTIONS, DSL.name("sse_connections_connection_id_key"), new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    public static final UniqueKey<SseConnectionsRecord> SSE_CONNECTIONS_PKEY = Internal.createUniqueKey(SseConnections.SSE_CONNECTIONS, DSL.name("sse_connections_pkey"), new TableField[] { SseConnections.SSE_CONNECTIONS.ID }, true);
    public static final UniqueKey<SseEventRecord> SSE_EVENT_EVENT_ID_KEY = Internal.createUniqueKey(SseEvent.SSE_EVENT, DSL.name("sse_event_event_id_key"), new TableField[] { SseEvent.SSE_EVENT.EVENT_ID }, true);
    public static final UniqueKey<SseEventRecord> SSE_EVENT_PKEY = Internal.createUniqueKey(SseEvent.SSE_EVENT, DSL.name("sse_event_pkey"), new TableField[] { SseEvent.SSE_EVENT.RUN_ID, SseEvent.SSE_EVENT.SEQUENCE_NO }, true);
    public static final UniqueKey<SseFlowOwnerRecord> SSE_FLOW_OWNER_PKEY = Internal.createUniqueKey(SseFlowOwner.SSE_FLOW_OWNER, DSL.name("sse_flow_owner_pkey"), new TableField[] { SseFlowOwner.SSE_FLOW_OWNER.FLOW_ID }, true);
    // Same arrangement for messages: MESSAGE_ID is the single-column key that acknowledgments
    // reference.
    public static final UniqueKey<SseMessagesRecord> SSE_MESSAGES_MESSAGE_ID_KEY = Internal.createUniqueKey(SseMessages.SSE_MESSAGES, DSL.name("sse_messages_message_id_key"), new TableField[] { SseMessages.SSE_MESSAGES.MESSAGE_ID }, true);
    public static final UniqueKey<SseMessagesRecord> SSE_MESSAGES_PKEY = Internal.createUniqueKey(SseMessages.SSE_MESSAGES, DSL.name("sse_messages_pkey"), new TableField[] { SseMessages.SSE_MESSAGES.ID }, true);
    public static final UniqueKey<SseMessageAcknowledgmentsRecord> SSE_MESSAGE_ACKNOWLEDGMENTS_PKEY = Internal.createUniqueKey(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, DSL.name("sse_message_acknowledgments_pkey"), new TableField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.ID }, true);
    public static final UniqueKey<SseRunAudienceRecord> SSE_RUN_AUDIENCE_PKEY = Internal.createUniqueKey(SseRunAudience.SSE_RUN_AUDIENCE, DSL.name("sse_run_audience_pkey"), new TableField[] { SseRunAudience.SSE_RUN_AUDIENCE.RUN_ID, SseRunAudience.SSE_RUN_AUDIENCE.USER_ID }, true);
    public static final UniqueKey<SseRunRecord> SSE_RUN_IDENTITY_KEY = Internal.createUniqueKey(SseRun.SSE_RUN, DSL.name("sse_run_identity_key"), new TableField[] { SseRun.SSE_RUN.FLOW_TYPE, SseRun.SSE_RUN.WORKSPACE_ID, SseRun.SSE_RUN.RESOURCE_TYPE, SseRun.SSE_RUN.RESOURCE_ID, SseRun.SSE_RUN.ATTEMPT_KEY }, true);
    // Runs are keyed by RUN_ID rather than an ID column. Event, audience and subscription rows all
    // join to a run through this one column.
    public static final UniqueKey<SseRunRecord> SSE_RUN_PKEY = Internal.createUniqueKey(SseRun.SSE_RUN, DSL.name("sse_run_pkey"), new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    public static final UniqueKey<SseSubscriptionRecord> SSE_SUBSCRIPTION_CONNECTION_ID_KEY = Internal.createUniqueKey(SseSubscription.SSE_SUBSCRIPTION, DSL.name("sse_subscription_connection_id_key"), new TableField[] { SseSubscription.SSE_SUBSCRIPTION.CONNECTION_ID }, true);
    public static final UniqueKey<SseSubscriptionRecord> SSE_SUBSCRIPTION_PKEY = Internal.createUniqueKey(SseSubscription.SSE_SUBSCRIPTION, DSL.name("sse_subscription_pkey"), new TableField[] { SseSubscription.SSE_SUBSCRIPTION.SUBSCRIPTION_ID }, true);
    public static final UniqueKey<StyleGuideAcronymIgnoreListRecord> STYLE_GUIDE_ACRONYM_IGNORE_LIST_PKEY = Internal.createUniqueKey(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, DSL.name("style_guide_acronym_ignore_list_pkey"), new TableField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID, StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID }, true);
    public static final UniqueKey<StyleGuideHyphenationListRecord> STYLE_GUIDE_HYPHENATION_LIST_PKEY = Internal.createUniqueKey(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, DSL.name("style_guide_hyphenation_list_pkey"), new TableField[] { StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID, StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID }, true);
    // Primary key on style_guide.id; an opportunity's STYLE_GUIDE_ID must match a row here.
    public static final UniqueKey<StyleGuideRecord> STYLE_GUIDE_PKEY = Internal.createUniqueKey(StyleGuide.STYLE_GUIDE, DSL.name("style_guide_pkey"), new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    public static final UniqueKey<StyleGuideReadabilityIgnoreListRecord> STYLE_GUIDE_READABILITY_IGNORE_LIST_PKEY = Internal.createUniqueKey(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, DSL.name("style_guide_readability_ignore_list_pkey"), new TableField[] { StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID, StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID }, true);
    public static final UniqueKey<StyleGuideRecord> STYLE_GUIDE_STYLE_GUIDE_UUID_KEY = Internal.createUniqueKey(StyleGuide.STYLE_GUIDE, DSL.name("style_guide_style_guide_uuid_key"), new TableField[] { StyleGuide.STYLE_GUIDE.STYLE_GUIDE_UUID }, true);
    public static final UniqueKey<StyleGuideThresholdRecord> STYLE_GUIDE_THRESHOLD_PKEY = Internal.createUniqueKey(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD, DSL.name("style_guide_threshold_pkey"), new TableField[] { StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID, StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.PROP_NAME }, true);
    public static final UniqueKey<StyleGuideWatchwordListRecord> STYLE_GUIDE_WATCHWORD_LIST_PKEY = Internal.createUniqueKey(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST, DSL.name("style_guide_watchword_list_pkey"), new TableField[] { StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID, StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.WATCH_WORD_LIST_ID }, true);
    public static final UniqueKey<SystemAiFeatureToggleRecord> SYSTEM_AI_FEATURE_TOGGLE_PKEY = Internal.createUniqueKey(SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE, DSL.name("system_ai_feature_toggle_pkey"), new TableField[] { SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE.FEATURE }, true);
    public static final UniqueKey<SystemAiSettingsRecord> SYSTEM_AI_SETTINGS_PKEY = Internal.createUniqueKey(SystemAiSettings.SYSTEM_AI_SETTINGS, DSL.name("system_ai_settings_pkey"), new TableField[] { SystemAiSettings.SYSTEM_AI_SETTINGS.ID }, true);
    public static final UniqueKey<SystemRolesRecord> SYSTEM_ROLES_PKEY = Internal.createUniqueKey(SystemRoles.SYSTEM_ROLES, DSL.name("system_roles_pkey"), new TableField[] { SystemRoles.SYSTEM_ROLES.USER_NAME, SystemRoles.SYSTEM_ROLES.ROLE_ID }, true);
    // Parent key for the text-analysis tables: documents, runs, status, contract hits and
    // extracted terms each carry a column pointing at TA_ANALYSES.ID through this constant.
    public static final UniqueKey<TaAnalysesRecord> TA_ANALYSES_PKEY = Internal.createUniqueKey(TaAnalyses.TA_ANALYSES, DSL.name("ta_analyses_pkey"), new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    public static final UniqueKey<TaAnalysisDocumentsRecord> TA_ANALYSIS_DOCUMENTS_PKEY = Internal.createUniqueKey(TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS, DSL.name("ta_analysis_documents_pkey"), new TableField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID, TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<TaAnalysisStatusRecord> TA_ANALYSIS_STATUS_PKEY = Internal.createUniqueKey(TaAnalysisStatus.TA_ANALYSIS_STATUS, DSL.name("ta_analysis_status_pkey"), new TableField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.ID }, true);
    // Despite its constraint name, this key is declared on TA_EXTRACTED_TERMS.ID; the foreign key
    // at 200 uses it to tie each contract hit to one extracted term, so jOOQ looks it up by this
    // Java name.
    public static final UniqueKey<TaExtractedTermsRecord> TA_OPPORTUNITY_PKEY = Internal.createUniqueKey( TaExtractedTerms.TA_EXTRACTED_TERMS, DSL.name("ta_opportunity_pkey"), new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.ID }, true);
    public static final UniqueKey<UnlinkedEntityDocsRecord> UNLINKED_ENTITY_DOCS_PKEY = Internal.createUniqueKey(UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS, DSL.name("unlinked_entity_docs_pkey"), new TableField[] { UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID, UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID }, true);
    public static final UniqueKey<UnlinkedEntityRecord> UNLINKED_ENTITY_PKEY = Internal.createUniqueKey(UnlinkedEntity.UNLINKED_ENTITY, DSL.name("unlinked_entity_pkey"), new TableField[] { UnlinkedEntity.UNLINKED_ENTITY.ID }, true);
    public static final UniqueKey<UsersAupAcceptanceRecord> USERS_AUP_ACCEPTANCE_PKEY = Internal.createUniqueKey(UsersAupAcceptance.USERS_AUP_ACCEPTANCE, DSL.name("users_aup_acceptance_pkey"), new TableField[] { UsersAupAcceptance.USERS_AUP_ACCEPTANCE.USER_NAME, UsersAupAcceptance.USERS_AUP_ACCEPTANCE.AUP_VERSION }, true);
    // Users are identified by USER_NAME, not a numeric id, so SYSTEM_ROLES.USER_NAME and
    // TA_ANALYSES.CREATED_BY store the user name itself and a changed name must be carried through
    // both.
    public static final UniqueKey<UsersRecord> USERS_PKEY = Internal.createUniqueKey(Users.USERS, DSL.name("users_pkey"), new TableField[] { Users.USERS.USER_NAME }, true);
    public static final UniqueKey<UserPinnedSitesRecord> USER_PINNED_SITES_PKEY = Internal.createUniqueKey(UserPinnedSites.USER_PINNED_SITES, DSL.name("user_pinned_sites_pkey"), new TableField[] { UserPinnedSites.USER_PINNED_SITES.ID }, true);
    public static final UniqueKey<UserRolesRecord> USER_ROLES_PKEY = Internal.createUniqueKey(UserRoles.USER_ROLES, DSL.name("user_roles_pkey"), new TableField[] { UserRoles.USER_ROLES.WORKSPACE_USER_ID, UserRoles.USER_ROLES.ROLE_ID }, true);
    public static final UniqueKey<VersionAnalysisRecord> VERSION_ANALYSIS_PKEY = Internal.createUniqueKey(VersionAnalysis.VERSION_ANALYSIS, DSL.name("version_analysis_pkey"), new TableField[] { VersionAnalysis.VERSION_ANALYSIS.ID }, true);
    public static final UniqueKey<VisiConversationRecord> VISI_CONVERSATION_PKEY = Internal.createUniqueKey(VisiConversation.VISI_CONVERSATION, DSL.name("visi_conversation_pkey"), new TableField[] { VisiConversation.VISI_CONVERSATION.ID }, true);
    public static final UniqueKey<VisiConversationTurnRecord> VISI_CONVERSATION_TURN_PKEY = Internal.createUniqueKey(VisiConversationTurn.VISI_CONVERSATION_TURN, DSL.name("visi_conversation_turn_pkey"), new TableField[] { VisiConversationTurn.VISI_CONVERSATION_TURN.ID }, true);
    public static final UniqueKey<VisiConversationTurnRecord> VISI_CONVERSATION_TURN_SEQ_UNIQ = Internal.createUniqueKey(VisiConversationTurn.VISI_CONVERSATION_TURN, DSL.name("visi_conversation_turn_seq_uniq"), new TableField[] { VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID, VisiConversationTurn.VISI_CONVERSATION_TURN.SEQ }, true);
    public static final UniqueKey<VisiPinnedPromptRecord> VISI_PINNED_PROMPT_PKEY = Internal.createUniqueKey(VisiPinnedPrompt.VISI_PINNED_PROMPT, DSL.name("visi_pinned_prompt_pkey"), new TableField[] { VisiPinnedPrompt.VISI_PINNED_PROMPT.WORKSPACE_USER_ID, VisiPinnedPrompt.VISI_PINNED_PROMPT.CATEGORY_ID, VisiPinnedPrompt.VISI_PINNED_PROMPT.PROMPT_TITLE }, true);
    public static final UniqueKey<VisiWriterBindIntentRecord> VISI_WRITER_BIND_INTENT_PKEY = Internal.createUniqueKey(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, DSL.name("visi_writer_bind_intent_pkey"), new TableField[] { VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID, VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.CONVERSATION_KEY }, true);
    public static final UniqueKey<VisiWriterRetiredKeyRecord> VISI_WRITER_RETIRED_KEY_PKEY = Internal.createUniqueKey(VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY, DSL.name("visi_writer_retired_key_pkey"), new TableField[] { VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.OWNER_WORKSPACE_USER_ID, VisiWriterRetiredKey.VISI_WRITER_RETIRED_KEY.CONVERSATION_KEY }, true);
    public static final UniqueKey<VtInsightsRecordsRecord> VT_INSIGHTS_RECORDS_PKEY = Internal.createUniqueKey(VtInsightsRecords.VT_INSIGHTS_RECORDS, DSL.name("vt_insights_records_pkey"), new TableField[] { VtInsightsRecords.VT_INSIGHTS_RECORDS.ID }, true);
    public static final UniqueKey<WatchwordListCategoriesListRecord> WATCHWORD_LIST_CATEGORIES_LIST_PKEY = Internal.createUniqueKey(WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST, DSL.name("watchword_list_categories_list_pkey"), new TableField[] { WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID, WatchwordListCategoriesList.WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID }, true);
    public static final UniqueKey<WatchwordListCategoriesRecord> WATCHWORD_LIST_CATEGORIES_PKEY = Internal.createUniqueKey(WatchwordListCategories.WATCHWORD_LIST_CATEGORIES, DSL.name("watchword_list_categories_pkey"), new TableField[] { WatchwordListCategories.WATCHWORD_LIST_CATEGORIES.ID }, true);
    public static final UniqueKey<WatchWordListsRecord> WATCH_WORD_LISTS_PKEY = Internal.createUniqueKey(WatchWordLists.WATCH_WORD_LISTS, DSL.name("watch_word_lists_pkey"), new TableField[] { WatchWordLists.WATCH_WORD_LISTS.ID }, true);
    public static final UniqueKey<WorkspaceActivityRecord> WORKSPACE_ACTIVITY_PKEY = Internal.createUniqueKey(WorkspaceActivity.WORKSPACE_ACTIVITY, DSL.name("workspace_activity_pkey"), new TableField[] { WorkspaceActivity.WORKSPACE_ACTIVITY.ID }, true);
    public static final UniqueKey<WorkspaceCurrencyRecord> WORKSPACE_CURRENCY_PKEY = Internal.createUniqueKey(WorkspaceCurrency.WORKSPACE_CURRENCY, DSL.name("workspace_currency_pkey"), new TableField[] { WorkspaceCurrency.WORKSPACE_CURRENCY.ID }, true);
    // Primary key on workspaces.id, named workspace_id_pk rather than following the _pkey pattern.
    // Notification, notification settings, opportunity and opportunity archive statuses all
    // reference it.
    public static final UniqueKey<WorkspacesRecord> WORKSPACE_ID_PK = Internal.createUniqueKey(Workspaces.WORKSPACES, DSL.name("workspace_id_pk"), new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final UniqueKey<WorkspacePropsRecord> WORKSPACE_PROPS_PKEY = Internal.createUniqueKey(WorkspaceProps.WORKSPACE_PROPS, DSL.name("workspace_props_pkey"), new TableField[] { WorkspaceProps.WORKSPACE_PROPS.WORKSPACE_ID, WorkspaceProps.WORKSPACE_PROPS.PROP_NAME }, true);
    // Primary key on workspace_users.id. Four foreign keys point here: the misc owners user, the
    // notification actor and recipient, and the notification settings updated_by column.
    public static final UniqueKey<WorkspaceUsersRecord> WORKSPACE_USERS_ID_PK = Internal.createUniqueKey(WorkspaceUsers.WORKSPACE_USERS, DSL.name("workspace_users_id_pk"), new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<CollectionCategoriesCollectionRecord, CollectionCategoriesRecord> COLLECTION_CATEGORIES_COLLECTION__COLLECTION_CATEGORIES_ID_COLLECTION_CATEGORIES_FKEY = Internal.createForeignKey(CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION, DSL.name("collection_categories_id_collection_categories_fkey"), new TableField[] { CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION.COLLECTION_CATEGORIES_ID }, Keys.COLLECTION_CATEGORIES_PKEY, new TableField[] { CollectionCategories.COLLECTION_CATEGORIES.ID }, true);
    public static final ForeignKey<CollectionCategoriesCollectionRecord, CollectionRecord> COLLECTION_CATEGORIES_COLLECTION__COLLECTION_ID_COLLECTION_FKEY = Internal.createForeignKey(CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION, DSL.name("collection_id_collection_fkey"), new TableField[] { CollectionCategoriesCollection.COLLECTION_CATEGORIES_COLLECTION.COLLECTION_ID }, Keys.COLLECTION_PKEY, new TableField[] { Collection.COLLECTION.ID }, true);
    public static final ForeignKey<CollectionCategoriesRecord, WorkspacesRecord> COLLECTION_CATEGORIES__COLLECTION_CATEGORIES_WORKSPACE_FKEY = Internal.createForeignKey(CollectionCategories.COLLECTION_CATEGORIES, DSL.name("collection_categories_workspace_fkey"), new TableField[] { CollectionCategories.COLLECTION_CATEGORIES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<CollectionDocumentsRecord, CollectionRecord> COLLECTION_DOCUMENTS__FK_COLLECTION_DOCUMENTS_COLLECTION = Internal.createForeignKey(CollectionDocuments.COLLECTION_DOCUMENTS, DSL.name("fk_collection_documents_collection"), new TableField[] { CollectionDocuments.COLLECTION_DOCUMENTS.COLLECTION_ID }, Keys.COLLECTION_PKEY, new TableField[] { Collection.COLLECTION.ID }, true);
    public static final ForeignKey<CollectionDocumentsRecord, RagDocumentRecord> COLLECTION_DOCUMENTS__FK_COLLECTION_DOCUMENTS_RAG_DOCUMENT = Internal.createForeignKey(CollectionDocuments.COLLECTION_DOCUMENTS, DSL.name("fk_collection_documents_rag_document"), new TableField[] { CollectionDocuments.COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID }, Keys.RAG_DOCUMENT_PKEY, new TableField[] { RagDocument.RAG_DOCUMENT.ID }, true);
    public static final ForeignKey<CollectionEditorRecord, WorkspaceUsersRecord> COLLECTION_EDITOR__COLLECTION_EDITOR_ADDED_BY_FKEY = Internal.createForeignKey(CollectionEditor.COLLECTION_EDITOR, DSL.name("collection_editor_added_by_fkey"), new TableField[] { CollectionEditor.COLLECTION_EDITOR.ADDED_BY }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<CollectionEditorRecord, CollectionRecord> COLLECTION_EDITOR__COLLECTION_EDITOR_COLLECTION_ID_FKEY = Internal.createForeignKey(CollectionEditor.COLLECTION_EDITOR, DSL.name("collection_editor_collection_id_fkey"), new TableField[] { CollectionEditor.COLLECTION_EDITOR.COLLECTION_ID }, Keys.COLLECTION_PKEY, new TableField[] { Collection.COLLECTION.ID }, true);
    public static final ForeignKey<CollectionEditorRecord, WorkspaceUsersRecord> COLLECTION_EDITOR__COLLECTION_EDITOR_WORKSPACE_USER_ID_FKEY = Internal.createForeignKey(CollectionEditor.COLLECTION_EDITOR, DSL.name("collection_editor_workspace_user_id_fkey"), new TableField[] { CollectionEditor.COLLECTION_EDITOR.WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<CollectionRecord, WorkspaceUsersRecord> COLLECTION__COLLECTION_CREATED_BY_FK = Internal.createForeignKey(Collection.COLLECTION, DSL.name("collection_created_by_fk"), new TableField[] { Collection.COLLECTION.CREATED_BY_WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<CollectionRecord, WorkspaceUsersRecord> COLLECTION__COLLECTION_LAST_UPDATED_BY_FK = Internal.createForeignKey(Collection.COLLECTION, DSL.name("collection_last_updated_by_fk"), new TableField[] { Collection.COLLECTION.LAST_UPDATED_BY }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<CollectionRecord, WorkspaceUsersRecord> COLLECTION__COLLECTION_OWNER_USER_FK = Internal.createForeignKey(Collection.COLLECTION, DSL.name("collection_owner_user_fk"), new TableField[] { Collection.COLLECTION.WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<CommentMentionRecord, CommentRecord> COMMENT_MENTION__COMMENT_MENTION_COMMENT_ID_FKEY = Internal.createForeignKey(CommentMention.COMMENT_MENTION, DSL.name("comment_mention_comment_id_fkey"), new TableField[] { CommentMention.COMMENT_MENTION.COMMENT_ID }, Keys.COMMENT_PKEY, new TableField[] { Comment.COMMENT.ID }, true);
    public static final ForeignKey<CommentTargetRecord, MatrixShredRecord> COMMENT_TARGET__COMMENT_TARGET_MATRIX_SHRED_FK = Internal.createForeignKey(CommentTarget.COMMENT_TARGET, DSL.name("comment_target_matrix_shred_fk"), new TableField[] { CommentTarget.COMMENT_TARGET.MATRIX_SHRED_ID }, Keys.MATRIX_SHRED_PKEY, new TableField[] { MatrixShred.MATRIX_SHRED.ID }, true);
    public static final ForeignKey<CommentRecord, CommentRecord> COMMENT__COMMENT_PARENT_ID_FKEY = Internal.createForeignKey(Comment.COMMENT, DSL.name("comment_parent_id_fkey"), new TableField[] { Comment.COMMENT.PARENT_ID }, Keys.COMMENT_PKEY, new TableField[] { Comment.COMMENT.ID }, true);
    public static final ForeignKey<CommentRecord, CommentTargetRecord> COMMENT__COMMENT_TARGET_ID_FKEY = Internal.createForeignKey(Comment.COMMENT, DSL.name("comment_target_id_fkey"), new TableField[] { Comment.COMMENT.TARGET_ID }, Keys.COMMENT_TARGET_PKEY, new TableField[] { CommentTarget.COMMENT_TARGET.ID }, true);
    public static final ForeignKey<CustomFieldDefinitionsRecord, WorkspacesRecord> CUSTOM_FIELD_DEFINITIONS__CUSTOM_FIELD_DEFINITIONS_WORKSPACE_ID_FKEY = Internal.createForeignKey(CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS, DSL.name("custom_field_definitions_workspace_id_fkey"), new TableField[] { CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<CustomFieldSelectOptionsRecord, CustomFieldDefinitionsRecord> CUSTOM_FIELD_SELECT_OPTIONS__CUSTOM_FIELD_SELECT_OPTIONS_FIELD_DEFINITION_ID_FKEY = Internal.createForeignKey(CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS, DSL.name("custom_field_select_options_field_definition_id_fkey"), new TableField[] { CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS.FIELD_DEFINITION_ID }, Keys.CUSTOM_FIELD_DEFINITIONS_PKEY, new TableField[] { CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.ID }, true);
    public static final ForeignKey<CustomFieldValuesRecord, CustomFieldDefinitionsRecord> CUSTOM_FIELD_VALUES__CUSTOM_FIELD_VALUES_FIELD_DEFINITION_ID_FKEY = Internal.createForeignKey(CustomFieldValues.CUSTOM_FIELD_VALUES, DSL.name("custom_field_values_field_definition_id_fkey"), new TableField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.FIELD_DEFINITION_ID }, Keys.CUSTOM_FIELD_DEFINITIONS_PKEY, new TableField[] { CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS.ID }, true);
    public static final ForeignKey<CustomFieldValuePersonsRecord, CustomFieldValuesRecord> CUSTOM_FIELD_VALUE_PERSONS__CUSTOM_FIELD_VALUE_PERSONS_VALUE_ID_FKEY = Internal.createForeignKey(CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS, DSL.name("custom_field_value_persons_value_id_fkey"), new TableField[] { CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS.VALUE_ID }, Keys.CUSTOM_FIELD_VALUES_PKEY, new TableField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.ID }, true);
    public static final ForeignKey<CustomFieldValueSelectionsRecord, CustomFieldSelectOptionsRecord> CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_OPTION_ID_FKEY = Internal.createForeignKey(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS, DSL.name("custom_field_value_selections_option_id_fkey"), new TableField[] { CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS.OPTION_ID }, Keys.CUSTOM_FIELD_SELECT_OPTIONS_PKEY, new TableField[] { CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS.ID }, true);
    public static final ForeignKey<CustomFieldValueSelectionsRecord, CustomFieldValuesRecord> CUSTOM_FIELD_VALUE_SELECTIONS__CUSTOM_FIELD_VALUE_SELECTIONS_VALUE_ID_FKEY = Internal.createForeignKey(CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS, DSL.name("custom_field_value_selections_value_id_fkey"), new TableField[] { CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS.VALUE_ID }, Keys.CUSTOM_FIELD_VALUES_PKEY, new TableField[] { CustomFieldValues.CUSTOM_FIELD_VALUES.ID }, true);
    public static final ForeignKey<DocumentsRecord, FoldersRecord> DOCUMENTS__DOCUMENTS_FOLDER_ID_FKEY = Internal.createForeignKey(Documents.DOCUMENTS, DSL.name("documents_folder_id_fkey"), new TableField[] { Documents.DOCUMENTS.FOLDER_ID }, Keys.FOLDERS_PKEY, new TableField[] { Folders.FOLDERS.ID }, true);
    public static final ForeignKey<FileUploadChunkRecord, FileUploadRecord> FILE_UPLOAD_CHUNK__FILE_UPLOAD_CHUNK_FILE_UPLOAD_ID_FKEY = Internal.createForeignKey(FileUploadChunk.FILE_UPLOAD_CHUNK, DSL.name("file_upload_chunk_file_upload_id_fkey"), new TableField[] { FileUploadChunk.FILE_UPLOAD_CHUNK.FILE_UPLOAD_ID }, Keys.FILE_UPLOAD_PKEY, new TableField[] { FileUpload.FILE_UPLOAD.ID }, true);
    public static final ForeignKey<FoldersRecord, FoldersRecord> FOLDERS__FOLDERS_PARENT_ID_FKEY = Internal.createForeignKey(Folders.FOLDERS, DSL.name("folders_parent_id_fkey"), new TableField[] { Folders.FOLDERS.PARENT_ID }, Keys.FOLDERS_PKEY, new TableField[] { Folders.FOLDERS.ID }, true);
    public static final ForeignKey<KanbanGateResponseRecord, KanbanStageMoveRecord> KANBAN_GATE_RESPONSE__KANBAN_GATE_RESPONSE_MOVE_ID_FKEY = Internal.createForeignKey(KanbanGateResponse.KANBAN_GATE_RESPONSE, DSL.name("kanban_gate_response_move_id_fkey"), new TableField[] { KanbanGateResponse.KANBAN_GATE_RESPONSE.MOVE_ID }, Keys.KANBAN_STAGE_MOVE_PKEY, new TableField[] { KanbanStageMove.KANBAN_STAGE_MOVE.ID }, true);
    public static final ForeignKey<KanbanStageQuestionRecord, KanbanColumnsRecord> KANBAN_STAGE_QUESTION__KANBAN_STAGE_QUESTION_COLUMN_ID_FKEY = Internal.createForeignKey(KanbanStageQuestion.KANBAN_STAGE_QUESTION, DSL.name("kanban_stage_question_column_id_fkey"), new TableField[] { KanbanStageQuestion.KANBAN_STAGE_QUESTION.COLUMN_ID }, Keys.KANBAN_COLUMNS_PKEY, new TableField[] { KanbanColumns.KANBAN_COLUMNS.ID }, true);
    public static final ForeignKey<LlmFeatureAssignmentRecord, LlmConnectionRecord> LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_CONNECTION = Internal.createForeignKey(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, DSL.name("fk_llm_feature_assignment_connection"), new TableField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.CONNECTION_ID }, Keys.LLM_CONNECTION_PKEY, new TableField[] { LlmConnection.LLM_CONNECTION.ID }, true);
    public static final ForeignKey<LlmFeatureAssignmentRecord, WorkspacesRecord> LLM_FEATURE_ASSIGNMENT__FK_LLM_FEATURE_ASSIGNMENT_WORKSPACE = Internal.createForeignKey(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT, DSL.name("fk_llm_feature_assignment_workspace"), new TableField[] { LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<LlmUsageEventRecord, WorkspacesRecord> LLM_USAGE_EVENT__LLM_USAGE_EVENT_WORKSPACE_FK = Internal.createForeignKey(LlmUsageEvent.LLM_USAGE_EVENT, DSL.name("llm_usage_event_workspace_fk"), new TableField[] { LlmUsageEvent.LLM_USAGE_EVENT.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<MacrosRecord, WorkspacesRecord> MACROS__WORKSPACE_ID_FK = Internal.createForeignKey(Macros.MACROS, DSL.name("workspace_id_fk"), new TableField[] { Macros.MACROS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<MatrixShredCategoryTermRecord, MatrixShredCategoryRecord> MATRIX_SHRED_CATEGORY_TERM__MATRIX_SHRED_CATEGORY_TERM_CATEGORY_FKEY = Internal.createForeignKey(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, DSL.name("matrix_shred_category_term_category_fkey"), new TableField[] { MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID }, Keys.MATRIX_SHRED_CATEGORY_PKEY, new TableField[] { MatrixShredCategory.MATRIX_SHRED_CATEGORY.ID }, true);
    public static final ForeignKey<MatrixShredCategoryTermRecord, MatrixShredTermRecord> MATRIX_SHRED_CATEGORY_TERM__MATRIX_SHRED_CATEGORY_TERM_TERM_FKEY = Internal.createForeignKey(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM, DSL.name("matrix_shred_category_term_term_fkey"), new TableField[] { MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM.TERM_ID }, Keys.MATRIX_SHRED_TERM_PKEY, new TableField[] { MatrixShredTerm.MATRIX_SHRED_TERM.ID }, true);
    public static final ForeignKey<MatrixShredCategoryRecord, MatrixShredRecord> MATRIX_SHRED_CATEGORY__MATRIX_SHRED_CATEGORY_MATRIX_SHRED_FKEY = Internal.createForeignKey(MatrixShredCategory.MATRIX_SHRED_CATEGORY, DSL.name("matrix_shred_category_matrix_shred_fkey"), new TableField[] { MatrixShredCategory.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID }, Keys.MATRIX_SHRED_PKEY, new TableField[] { MatrixShred.MATRIX_SHRED.ID }, true);
    public static final ForeignKey<MatrixShredCountRecord, MatrixShredDocumentRecord> MATRIX_SHRED_COUNT__MATRIX_SHRED_COUNT_DOCUMENT_FKEY = Internal.createForeignKey(MatrixShredCount.MATRIX_SHRED_COUNT, DSL.name("matrix_shred_count_document_fkey"), new TableField[] { MatrixShredCount.MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID }, Keys.MATRIX_SHRED_DOCUMENT_PKEY, new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID }, true);
    public static final ForeignKey<MatrixShredCountRecord, MatrixShredTermRecord> MATRIX_SHRED_COUNT__MATRIX_SHRED_COUNT_TERM_FKEY = Internal.createForeignKey(MatrixShredCount.MATRIX_SHRED_COUNT, DSL.name("matrix_shred_count_term_fkey"), new TableField[] { MatrixShredCount.MATRIX_SHRED_COUNT.TERM_ID }, Keys.MATRIX_SHRED_TERM_PKEY, new TableField[] { MatrixShredTerm.MATRIX_SHRED_TERM.ID }, true);
    public static final ForeignKey<MatrixShredDocumentRecord, MatrixShredRecord> MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_MATRIX_SHRED_FKEY = Internal.createForeignKey(MatrixShredDocument.MATRIX_SHRED_DOCUMENT, DSL.name("matrix_shred_document_matrix_shred_fkey"), new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID }, Keys.MATRIX_SHRED_PKEY, new TableField[] { MatrixShred.MATRIX_SHRED.ID }, true);
    public static final ForeignKey<MatrixShredDocumentRecord, NextgenDocumentRecord> MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_NEXTGEN_DOCUMENT_FKEY = Internal.createForeignKey(MatrixShredDocument.MATRIX_SHRED_DOCUMENT, DSL.name("matrix_shred_document_nextgen_document_fkey"), new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    public static final ForeignKey<MatrixShredHitRecord, MatrixShredDocumentRecord> MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_DOCUMENT_FKEY = Internal.createForeignKey(MatrixShredHit.MATRIX_SHRED_HIT, DSL.name("matrix_shred_hit_document_fkey"), new TableField[] { MatrixShredHit.MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID }, Keys.MATRIX_SHRED_DOCUMENT_PKEY, new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID }, true);
    public static final ForeignKey<MatrixShredHitRecord, MatrixShredParagraphRecord> MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_PARAGRAPH_FKEY = Internal.createForeignKey(MatrixShredHit.MATRIX_SHRED_HIT, DSL.name("matrix_shred_hit_paragraph_fkey"), new TableField[] { MatrixShredHit.MATRIX_SHRED_HIT.PARAGRAPH_ID }, Keys.MATRIX_SHRED_PARAGRAPH_PKEY, new TableField[] { MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID }, true);
    public static final ForeignKey<MatrixShredHitRecord, MatrixShredTermRecord> MATRIX_SHRED_HIT__MATRIX_SHRED_HIT_TERM_FKEY = Internal.createForeignKey(MatrixShredHit.MATRIX_SHRED_HIT, DSL.name("matrix_shred_hit_term_fkey"), new TableField[] { MatrixShredHit.MATRIX_SHRED_HIT.TERM_ID }, Keys.MATRIX_SHRED_TERM_PKEY, new TableField[] { MatrixShredTerm.MATRIX_SHRED_TERM.ID }, true);
    public static final ForeignKey<MatrixShredParagraphRecord, MatrixShredDocumentRecord> MATRIX_SHRED_PARAGRAPH__MATRIX_SHRED_PARAGRAPH_DOCUMENT_FKEY = Internal.createForeignKey(MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH, DSL.name("matrix_shred_paragraph_document_fkey"), new TableField[] { MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID }, Keys.MATRIX_SHRED_DOCUMENT_PKEY, new TableField[] { MatrixShredDocument.MATRIX_SHRED_DOCUMENT.ID }, true);
    public static final ForeignKey<MatrixShredTermRecord, MatrixShredRecord> MATRIX_SHRED_TERM__MATRIX_SHRED_TERM_MATRIX_SHRED_FKEY = Internal.createForeignKey(MatrixShredTerm.MATRIX_SHRED_TERM, DSL.name("matrix_shred_term_matrix_shred_fkey"), new TableField[] { MatrixShredTerm.MATRIX_SHRED_TERM.MATRIX_SHRED_ID }, Keys.MATRIX_SHRED_PKEY, new TableField[] { MatrixShred.MATRIX_SHRED.ID }, true);
    public static final ForeignKey<MatrixShredRecord, ContractRecord> MATRIX_SHRED__MATRIX_SHRED_CONTRACT_FKEY = Internal.createForeignKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_contract_fkey"), new TableField[] { MatrixShred.MATRIX_SHRED.CONTRACT_ID }, Keys.CONTRACT_PKEY, new TableField[] { Contract.CONTRACT.ID }, true);
    public static final ForeignKey<MatrixShredRecord, DictionaryRecord> MATRIX_SHRED__MATRIX_SHRED_DICTIONARY_FKEY = Internal.createForeignKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_dictionary_fkey"), new TableField[] { MatrixShred.MATRIX_SHRED.DICTIONARY_ID }, Keys.DICTIONARY_PKEY, new TableField[] { Dictionary.DICTIONARY.ID }, true);
    public static final ForeignKey<MatrixShredRecord, MiscAnalysisRecord> MATRIX_SHRED__MATRIX_SHRED_MISC_ANALYSIS_FKEY = Internal.createForeignKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_misc_analysis_fkey"), new TableField[] { MatrixShred.MATRIX_SHRED.MISC_ANALYSIS_ID }, Keys.MISC_ANALYSIS_PKEY, new TableField[] { MiscAnalysis.MISC_ANALYSIS.ID }, true);
    public static final ForeignKey<MatrixShredRecord, OpportunityRecord> MATRIX_SHRED__MATRIX_SHRED_OPPORTUNITY_FKEY = Internal.createForeignKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_opportunity_fkey"), new TableField[] { MatrixShred.MATRIX_SHRED.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<MatrixShredRecord, ProposalRecord> MATRIX_SHRED__MATRIX_SHRED_PROPOSAL_FKEY = Internal.createForeignKey(MatrixShred.MATRIX_SHRED, DSL.name("matrix_shred_proposal_fkey"), new TableField[] { MatrixShred.MATRIX_SHRED.PROPOSAL_ID }, Keys.PROPOSAL_PKEY, new TableField[] { Proposal.PROPOSAL.ID }, true);
    public static final ForeignKey<McpSupportUploadChunkRecord, McpSupportTokenRecord> MCP_SUPPORT_UPLOAD_CHUNK__MCP_SUPPORT_UPLOAD_CHUNK_TOKEN_ID_FKEY = Internal.createForeignKey(McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK, DSL.name("mcp_support_upload_chunk_token_id_fkey"), new TableField[] { McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID }, Keys.MCP_SUPPORT_TOKEN_PKEY, new TableField[] { McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID }, true);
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
    // The user who last changed a notification settings row must exist in workspace_users.
    public static final ForeignKey<NotificationSettingsRecord, WorkspaceUsersRecord> NOTIFICATION_SETTINGS__NOTIFICATION_SETTINGS_UPDATED_BY_FKEY = Internal.createForeignKey(NotificationSettings.NOTIFICATION_SETTINGS, DSL.name("notification_settings_updated_by_fkey"), new TableField[] { NotificationSettings.NOTIFICATION_SETTINGS.UPDATED_BY }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    // Scopes notification settings to a workspace through WORKSPACE_ID.
    public static final ForeignKey<NotificationSettingsRecord, WorkspacesRecord> NOTIFICATION_SETTINGS__NOTIFICATION_SETTINGS_WORKSPACE_FKEY = Internal.createForeignKey(NotificationSettings.NOTIFICATION_SETTINGS, DSL.name("notification_settings_workspace_fkey"), new TableField[] { NotificationSettings.NOTIFICATION_SETTINGS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Notification has two foreign keys to workspace_users, the actor here and the recipient next.
    // Because both link the same pair of tables, a jOOQ onKey() join between notification and
    // workspace_users is ambiguous and must name one of these constants or its fields.
    public static final ForeignKey<NotificationRecord, WorkspaceUsersRecord> NOTIFICATION__NOTIFICATION_ACTOR_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_actor_fkey"), new TableField[] { Notification.NOTIFICATION.ACTOR_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    // Recipient side of the pair above. Actor and recipient may hold the same or different user ids;
    // both must exist in workspace_users.
    public static final ForeignKey<NotificationRecord, WorkspaceUsersRecord> NOTIFICATION__NOTIFICATION_RECIPIENT_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_recipient_fkey"), new TableField[] { Notification.NOTIFICATION.RECIPIENT_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    // Scopes each notification to a workspace, alongside the two user references above.
    public static final ForeignKey<NotificationRecord, WorkspacesRecord> NOTIFICATION__NOTIFICATION_WORKSPACE_FKEY = Internal.createForeignKey(Notification.NOTIFICATION, DSL.name("notification_workspace_fkey"), new TableField[] { Notification.NOTIFICATION.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Consents reference the same registered client key as authorizations, so both tables depend on
    // a client row existing first.
    public static final ForeignKey<Oauth2AuthorizationConsentRecord, Oauth2RegisteredClientRecord> OAUTH2_AUTHORIZATION_CONSENT__FK_OAUTH2_AUTHORIZATION_CONSENT_CLIENT = Internal.createForeignKey(Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT, DSL.name("fk_oauth2_authorization_consent_client"), new TableField[] { Oauth2AuthorizationConsent.OAUTH2_AUTHORIZATION_CONSENT.REGISTERED_CLIENT_ID }, Keys.OAUTH2_REGISTERED_CLIENT_PKEY, new TableField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.ID }, true);
    // Authorizations reference a registered client through REGISTERED_CLIENT_ID, checked against
    // OAUTH2_REGISTERED_CLIENT_PKEY.
    public static final ForeignKey<Oauth2AuthorizationRecord, Oauth2RegisteredClientRecord> OAUTH2_AUTHORIZATION__FK_OAUTH2_AUTHORIZATION_CLIENT = Internal.createForeignKey(Oauth2Authorization.OAUTH2_AUTHORIZATION, DSL.name("fk_oauth2_authorization_client"), new TableField[] { Oauth2Authorization.OAUTH2_AUTHORIZATION.REGISTERED_CLIENT_ID }, Keys.OAUTH2_REGISTERED_CLIENT_PKEY, new TableField[] { Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT.ID }, true);
    // With the next constant, this makes opportunity_amendment a link between opportunities and
    // amendment reports; this side requires the report id to exist in amendment_report.
    public static final ForeignKey<OpportunityAmendmentRecord, AmendmentReportRecord> OPPORTUNITY_AMENDMENT__OPPORTUNITY_AMENDMENT_AMENDMENT_REPORT_ID_FKEY = Internal.createForeignKey(OpportunityAmendment.OPPORTUNITY_AMENDMENT, DSL.name("opportunity_amendment_amendment_report_id_fkey"), new TableField[] { OpportunityAmendment.OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID }, Keys.AMENDMENT_REPORT_PKEY, new TableField[] { AmendmentReport.AMENDMENT_REPORT.ID }, true);
    // The opportunity side reads NEXTGEN_ENTITY_PKEY, which is the opportunity table's primary key
    // under its other name, and compares against Opportunity.OPPORTUNITY.ID.
    public static final ForeignKey<OpportunityAmendmentRecord, OpportunityRecord> OPPORTUNITY_AMENDMENT__OPPORTUNITY_AMENDMENT_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityAmendment.OPPORTUNITY_AMENDMENT, DSL.name("opportunity_amendment_opportunity_id_fkey"), new TableField[] { OpportunityAmendment.OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    // Archive statuses are defined per workspace, so each status row's WORKSPACE_ID must match
    // workspaces.id.
    public static final ForeignKey<OpportunityArchiveStatusesRecord, WorkspacesRecord> OPPORTUNITY_ARCHIVE_STATUSES__OPPORTUNITY_ARCHIVE_STATUSES_WORKSPACE_FKEY = Internal.createForeignKey(OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES, DSL.name("opportunity_archive_statuses_workspace_fkey"), new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<OpportunityBusinessAlignmentEbuyRecord, OpportunityRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY__OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY, DSL.name("opportunity_business_alignment_ebuy_opportunity_id_fkey"), new TableField[] { OpportunityBusinessAlignmentEbuy.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityBusinessAlignmentSamGovRecord, OpportunityRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV__OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV, DSL.name("opportunity_business_alignment_sam_gov_opportunity_id_fkey"), new TableField[] { OpportunityBusinessAlignmentSamGov.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityBusinessAlignmentUkTenderRecord, OpportunityRecord> OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER__OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER, DSL.name("opportunity_business_alignment_uk_tender_opportunity_id_fkey"), new TableField[] { OpportunityBusinessAlignmentUkTender.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityDetailsManualRecord, OpportunityRecord> OPPORTUNITY_DETAILS_MANUAL__OPPORTUNITY_DETAILS_MANUAL_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL, DSL.name("opportunity_details_manual_opportunity_id_fkey"), new TableField[] { OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityDetailsOcdsRecord, OpportunityRecord> OPPORTUNITY_DETAILS_OCDS__OPPORTUNITY_DETAILS_OCDS_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS, DSL.name("opportunity_details_ocds_opportunity_id_fkey"), new TableField[] { OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityDetailsSamGovRecord, OpportunityRecord> OPPORTUNITY_DETAILS_SAM_GOV__OPPORTUNITY_DETAILS_SAM_GOV_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV, DSL.name("opportunity_details_sam_gov_opportunity_id_fkey"), new TableField[] { OpportunityDetailsSamGov.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    public static final ForeignKey<OpportunityVersionRecord, OpportunityRecord> OPPORTUNITY_VERSION__OPPORTUNITY_VERSION_OPPORTUNITY_ID_FKEY = Internal.createForeignKey(OpportunityVersion.OPPORTUNITY_VERSION, DSL.name("opportunity_version_opportunity_id_fkey"), new TableField[] { OpportunityVersion.OPPORTUNITY_VERSION.OPPORTUNITY_ID }, Keys.NEXTGEN_ENTITY_PKEY, new TableField[] { Opportunity.OPPORTUNITY.ID }, true);
    // An opportunity's archive status must match a row in opportunity_archive_statuses. Since those
    // statuses carry their own workspace reference, an opportunity reaches a workspace both directly
    // and through its status.
    public static final ForeignKey<OpportunityRecord, OpportunityArchiveStatusesRecord> OPPORTUNITY__OPPORTUNITY_ARCHIVE_STATUS_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_archive_status_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.ARCHIVE_STATUS_ID }, Keys.OPPORTUNITY_ARCHIVE_STATUSES_PKEY, new TableField[] { OpportunityArchiveStatuses.OPPORTUNITY_ARCHIVE_STATUSES.ID }, true);
    // Links an opportunity to the style guide it uses, through STYLE_GUIDE_ID.
    public static final ForeignKey<OpportunityRecord, StyleGuideRecord> OPPORTUNITY__OPPORTUNITY_STYLE_GUIDE_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_style_guide_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    // Direct workspace reference of an opportunity, checked against workspace_id_pk.
    public static final ForeignKey<OpportunityRecord, WorkspacesRecord> OPPORTUNITY__OPPORTUNITY_WORKSPACE_ID_FKEY = Internal.createForeignKey(Opportunity.OPPORTUNITY, DSL.name("opportunity_workspace_id_fkey"), new TableField[] { Opportunity.OPPORTUNITY.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<OrganisationEbuyRecord, WorkspacesRecord> ORGANISATION_EBUY__ORGANISATION_EBUY_WORKSPACE_ID_FKEY = Internal.createForeignKey(OrganisationEbuy.ORGANISATION_EBUY, DSL.name("organisation_ebuy_workspace_id_fkey"), new TableField[] { OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<ParagraphsRecord, DocumentsRecord> PARAGRAPHS__PARAGRAPHS_DOC_ID_FKEY = Internal.createForeignKey(Paragraphs.PARAGRAPHS, DSL.name("paragraphs_doc_id_fkey"), new TableField[] { Paragraphs.PARAGRAPHS.DOC_ID }, Keys.DOCUMENTS_PKEY, new TableField[] { Documents.DOCUMENTS.ID }, true);
    public static final ForeignKey<PromptCategorySharesRecord, PromptCategoriesRecord> PROMPT_CATEGORY_SHARES__PROMPT_CATEGORY_SHARES_CATEGORY_ID_FKEY = Internal.createForeignKey(PromptCategoryShares.PROMPT_CATEGORY_SHARES, DSL.name("prompt_category_shares_category_id_fkey"), new TableField[] { PromptCategoryShares.PROMPT_CATEGORY_SHARES.CATEGORY_ID }, Keys.PROMPT_CATEGORIES_PKEY, new TableField[] { PromptCategories.PROMPT_CATEGORIES.ID }, true);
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
    // Clarifications belong to an outline through PROPOSAL_OUTLINE_ID, targeting
    // PROPOSAL_OUTLINE_PKEY.
    public static final ForeignKey<ProposalOutlineClarificationRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_CLARIFICATION__PROPOSAL_OUTLINE_CLARIFICATION_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION, DSL.name("proposal_outline_clarification_outline_fkey"), new TableField[] { ProposalOutlineClarification.PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // Outline document themes have the same two-parent shape as outline documents. This key covers
    // the nextgen document side.
    public static final ForeignKey<ProposalOutlineDocumentThemeRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_DOCUMENT_THEME__PROPOSAL_OUTLINE_DOCUMENT_THEME_DOCUMENT_FKEY = Internal.createForeignKey(ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME, DSL.name("proposal_outline_document_theme_document_fkey"), new TableField[] { ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // The outline side of outline document themes, again through PROPOSAL_OUTLINE_ID.
    public static final ForeignKey<ProposalOutlineDocumentThemeRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_DOCUMENT_THEME__PROPOSAL_OUTLINE_DOCUMENT_THEME_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME, DSL.name("proposal_outline_document_theme_outline_fkey"), new TableField[] { ProposalOutlineDocumentTheme.PROPOSAL_OUTLINE_DOCUMENT_THEME.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
    // Outline documents pair an outline with a nextgen document. This key covers the document
    // side.
    public static final ForeignKey<ProposalOutlineDocumentRecord, NextgenDocumentRecord> PROPOSAL_OUTLINE_DOCUMENT__PROPOSAL_OUTLINE_DOCUMENT_DOCUMENT_FKEY = Internal.createForeignKey(ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, DSL.name("proposal_outline_document_document_fkey"), new TableField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // The outline side of the outline document pairing. It uses the same PROPOSAL_OUTLINE_ID
    // column name as clarifications.
    public static final ForeignKey<ProposalOutlineDocumentRecord, ProposalOutlineRecord> PROPOSAL_OUTLINE_DOCUMENT__PROPOSAL_OUTLINE_DOCUMENT_OUTLINE_FKEY = Internal.createForeignKey(ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT, DSL.name("proposal_outline_document_outline_fkey"), new TableField[] { ProposalOutlineDocument.PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID }, Keys.PROPOSAL_OUTLINE_PKEY, new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.ID }, true);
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
    // Outlines point at a dictionary through DICTIONARY_ID. The outline is the child here even
    // though other tables below are children of the outline.
    public static final ForeignKey<ProposalOutlineRecord, DictionaryRecord> PROPOSAL_OUTLINE__PROPOSAL_OUTLINE_DICTIONARY_ID_FKEY = Internal.createForeignKey(ProposalOutline.PROPOSAL_OUTLINE, DSL.name("proposal_outline_dictionary_id_fkey"), new TableField[] { ProposalOutline.PROPOSAL_OUTLINE.DICTIONARY_ID }, Keys.DICTIONARY_PKEY, new TableField[] { Dictionary.DICTIONARY.ID }, true);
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
    public static final ForeignKey<ShreddingReportCellRecord, ShreddingReportRecord> SHREDDING_REPORT_CELL__NEXTGEN_CELLS_DOCUMENT_ID_FKEY = Internal.createForeignKey(ShreddingReportCell.SHREDDING_REPORT_CELL, DSL.name("nextgen_cells_document_id_fkey"), new TableField[] { ShreddingReportCell.SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Column values hang off report columns by COLUMN_ID. They are separate from cell values,
    // which carry their own COLUMN_ID.
    public static final ForeignKey<ShreddingReportColumnValueRecord, ShreddingReportColumnRecord> SHREDDING_REPORT_COLUMN_VALUE__SHREDDING_REPORT_COLUMN_VALUE_COLUMN_FKEY = Internal.createForeignKey(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, DSL.name("shredding_report_column_value_column_fkey"), new TableField[] { ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID }, Keys.SHREDDING_REPORT_COLUMN_PKEY, new TableField[] { ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID }, true);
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
    // This is the top of the template chain: workspace, template, group, column, column value.
    // Each template row references a workspace through WORKSPACE_ID and WORKSPACE_ID_PK.
    public static final ForeignKey<ShreddingTemplatesRecord, WorkspacesRecord> SHREDDING_TEMPLATES__SHREDDING_TEMPLATES_WORKSPACE_FKEY = Internal.createForeignKey(ShreddingTemplates.SHREDDING_TEMPLATES, DSL.name("shredding_templates_workspace_fkey"), new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Template columns reference template groups through GROUP_ID, the same nesting used for
    // report columns and report groups.
    public static final ForeignKey<ShreddingTemplateColumnsRecord, ShreddingTemplateGroupsRecord> SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_GROUP_FKEY = Internal.createForeignKey(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, DSL.name("shredding_template_columns_group_fkey"), new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.GROUP_ID }, Keys.SHREDDING_TEMPLATE_GROUPS_PKEY, new TableField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID }, true);
    // Template columns also reference their template directly through TEMPLATE_ID. A column can
    // therefore be reached from a template without going through a group.
    public static final ForeignKey<ShreddingTemplateColumnsRecord, ShreddingTemplatesRecord> SHREDDING_TEMPLATE_COLUMNS__SHREDDING_TEMPLATE_COLUMNS_TEMPLATE_FKEY = Internal.createForeignKey(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, DSL.name("shredding_template_columns_template_fkey"), new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID }, Keys.SHREDDING_TEMPLATES_PKEY, new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    // The template side mirrors the report side: template column values reference template columns
    // by COLUMN_ID through SHREDDING_TEMPLATE_COLUMNS_PKEY.
    public static final ForeignKey<ShreddingTemplateColumnValuesRecord, ShreddingTemplateColumnsRecord> SHREDDING_TEMPLATE_COLUMN_VALUES__SHREDDING_TEMPLATE_COLUMN_VALUES_COLUMN_FKEY = Internal.createForeignKey(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, DSL.name("shredding_template_column_values_column_fkey"), new TableField[] { ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID }, Keys.SHREDDING_TEMPLATE_COLUMNS_PKEY, new TableField[] { ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID }, true);
    // Template groups reference their template through TEMPLATE_ID, against
    // SHREDDING_TEMPLATES_PKEY declared above.
    public static final ForeignKey<ShreddingTemplateGroupsRecord, ShreddingTemplatesRecord> SHREDDING_TEMPLATE_GROUPS__SHREDDING_TEMPLATE_GROUPS_TEMPLATE_FKEY = Internal.createForeignKey(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, DSL.name("shredding_template_groups_template_fkey"), new TableField[] { ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID }, Keys.SHREDDING_TEMPLATES_PKEY, new TableField[] { ShreddingTemplates.SHREDDING_TEMPLATES.ID }, true);
    // Migration issue rows reference a report, not a template: SHREDDING_REPORT_ID points at the
    // report ID.
    public static final ForeignKey<ShreddingTemplateMigrationIssueRecord, ShreddingReportRecord> SHREDDING_TEMPLATE_MIGRATION_ISSUE__SHREDDING_TEMPLATE_MIGRATION_ISSUE_REPORT_FKEY = Internal.createForeignKey(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE, DSL.name("shredding_template_migration_issue_report_fkey"), new TableField[] { ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SHREDDING_REPORT_ID }, Keys.SHREDDING_REPORT_PKEY, new TableField[] { ShreddingReport.SHREDDING_REPORT.ID }, true);
    // Events reference runs by RUN_ID through SSE_RUN_PKEY.
    public static final ForeignKey<SseEventRecord, SseRunRecord> SSE_EVENT__SSE_EVENT_RUN_ID_FKEY = Internal.createForeignKey(SseEvent.SSE_EVENT, DSL.name("sse_event_run_id_fkey"), new TableField[] { SseEvent.SSE_EVENT.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // Messages reference their connection by CONNECTION_ID. An acknowledgment thus reaches a
    // connection both directly and through its message.
    public static final ForeignKey<SseMessagesRecord, SseConnectionsRecord> SSE_MESSAGES__SSE_MESSAGES_CONNECTION_ID_FKEY = Internal.createForeignKey(SseMessages.SSE_MESSAGES, DSL.name("sse_messages_connection_id_fkey"), new TableField[] { SseMessages.SSE_MESSAGES.CONNECTION_ID }, Keys.SSE_CONNECTIONS_CONNECTION_ID_KEY, new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    // Acknowledgments reference a connection by CONNECTION_ID, matched against the unique key on
    // that column.
    public static final ForeignKey<SseMessageAcknowledgmentsRecord, SseConnectionsRecord> SSE_MESSAGE_ACKNOWLEDGMENTS__SSE_MESSAGE_ACKNOWLEDGMENTS_CONNECTION_ID_FKEY = Internal.createForeignKey(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, DSL.name("sse_message_acknowledgments_connection_id_fkey"), new TableField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID }, Keys.SSE_CONNECTIONS_CONNECTION_ID_KEY, new TableField[] { SseConnections.SSE_CONNECTIONS.CONNECTION_ID }, true);
    // Each acknowledgment also references a message by MESSAGE_ID. One acknowledgment row
    // therefore links one connection and one message.
    public static final ForeignKey<SseMessageAcknowledgmentsRecord, SseMessagesRecord> SSE_MESSAGE_ACKNOWLEDGMENTS__SSE_MESSAGE_ACKNOWLEDGMENTS_MESSAGE_ID_FKEY = Internal.createForeignKey(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, DSL.name("sse_message_acknowledgments_message_id_fkey"), new TableField[] { SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID }, Keys.SSE_MESSAGES_MESSAGE_ID_KEY, new TableField[] { SseMessages.SSE_MESSAGES.MESSAGE_ID }, true);
    // Audience rows reference a run by RUN_ID through SSE_RUN_PKEY.
    public static final ForeignKey<SseRunAudienceRecord, SseRunRecord> SSE_RUN_AUDIENCE__SSE_RUN_AUDIENCE_RUN_ID_FKEY = Internal.createForeignKey(SseRunAudience.SSE_RUN_AUDIENCE, DSL.name("sse_run_audience_run_id_fkey"), new TableField[] { SseRunAudience.SSE_RUN_AUDIENCE.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // Subscriptions are the third table keyed to SSE_RUN_PKEY by RUN_ID. As in every constant
    // here, the trailing true is jOOQ's enforced flag, declaring the constraint as enforced by the
    // database.
    public static final ForeignKey<SseSubscriptionRecord, SseRunRecord> SSE_SUBSCRIPTION__SSE_SUBSCRIPTION_RUN_ID_FKEY = Internal.createForeignKey(SseSubscription.SSE_SUBSCRIPTION, DSL.name("sse_subscription_run_id_fkey"), new TableField[] { SseSubscription.SSE_SUBSCRIPTION.RUN_ID }, Keys.SSE_RUN_PKEY, new TableField[] { SseRun.SSE_RUN.RUN_ID }, true);
    // One of two links on the acronym ignore join table: this one resolves LIST_ID to an
    // ACRONYM_IGNORE row, while the constant at 101 resolves the owning style guide, so each row
    // pairs one style guide with one acronym entry.
    public static final ForeignKey<StyleGuideAcronymIgnoreListRecord, AcronymIgnoreRecord> STYLE_GUIDE_ACRONYM_IGNORE_LIST__STYLE_GUIDE_ACRONYM_IGNORE_LIST_LIST_ID_FKEY = Internal .createForeignKey(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, DSL.name("style_guide_acronym_ignore_list_list_id_fkey"), new TableField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID }, Keys.ACRONYM_IGNORE_PKEY, new TableField[] { AcronymIgnore.ACRONYM_IGNORE.ID }, true);
    // Second half of the acronym join table; with the key at 96 it lets jOOQ walk from a style
    // guide to its ignored acronyms in two onKey joins.
    public static final ForeignKey<StyleGuideAcronymIgnoreListRecord, StyleGuideRecord> STYLE_GUIDE_ACRONYM_IGNORE_LIST__STYLE_GUIDE_ACRONYM_IGNORE_LIST_STYLE_GUIDE_ID_FKEY = Internal .createForeignKey(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST, DSL.name("style_guide_acronym_ignore_list_style_guide_id_fkey"), new TableField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    // Resolves the hyphenation join table's LIST_ID through Keys.HYPHENATION_EXCEPTION_LIST_PKEY
    // to HYPHENATION_EXCEPTION_LIST.ID; like the other foreign keys it reads that constant during
    // class initialisation, so it must already be set by then.
    public static final ForeignKey<StyleGuideHyphenationListRecord, HyphenationExceptionListRecord> STYLE_GUIDE_HYPHENATION_LIST__STYLE_GUIDE_HYPHENATION_LIST_LIST_ID_FKEY = Internal .createForeignKey(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, DSL.name("style_guide_hyphenation_list_list_id_fkey"), new TableField[] { StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID }, Keys.HYPHENATION_EXCEPTION_LIST_PKEY, new TableField[] { HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST.ID }, true);
    // Pairs with the key at 106 so each hyphenation list row links one style guide to one
    // hyphenation exception entry.
    public static final ForeignKey<StyleGuideHyphenationListRecord, StyleGuideRecord> STYLE_GUIDE_HYPHENATION_LIST__STYLE_GUIDE_HYPHENATION_LIST_STYLE_GUIDE_ID_FKEY = Internal .createForeignKey(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST, DSL.name("style_guide_hyphenation_list_style_guide_id_fkey"), new TableField[] { StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    // LIST_ID on the readability ignore table points at READABILITY_CONFIGURATION.ID, not at a
    // dedicated list table, so the ignored entries are configuration rows.
    public static final ForeignKey<StyleGuideReadabilityIgnoreListRecord, ReadabilityConfigurationRecord> STYLE_GUIDE_READABILITY_IGNORE_LIST__STYLE_GUIDE_READABILITY_IGNORE_LIST_LIST_ID_FKEY = Internal .createForeignKey(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, DSL.name("style_guide_readability_ignore_list_list_id_fkey"), new TableField[] { StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID }, Keys.READABILITY_CONFIGURATION_PKEY, new TableField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.ID }, true);
    // Owning side of the readability ignore join table; together with 118 it forms the same
    // two-column link pattern used by the acronym and hyphenation tables.
    public static final ForeignKey<StyleGuideReadabilityIgnoreListRecord, StyleGuideRecord> STYLE_GUIDE_READABILITY_IGNORE_LIST__STYLE_GUIDE_READABILITY_IGNORE_LIST_STYLE_GUIDE_ID_FKEY = Internal .createForeignKey(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST, DSL.name("style_guide_readability_ignore_list_style_guide_id_fkey"), new TableField[] { StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    // Only one link is declared for the threshold table, so thresholds hang directly off a style
    // guide without a second lookup table.
    public static final ForeignKey<StyleGuideThresholdRecord, StyleGuideRecord> STYLE_GUIDE_THRESHOLD__STYLE_GUIDE_THRESHOLD_STYLE_GUIDE_ID_FKEY = Internal .createForeignKey(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD, DSL.name("style_guide_threshold_style_guide_id_fkey"), new TableField[] { StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    // Like thresholds, watchwords carry a single link to their style guide and no LIST_ID lookup.
    public static final ForeignKey<StyleGuideWatchwordListRecord, StyleGuideRecord> STYLE_GUIDE_WATCHWORD_LIST__STYLE_GUIDE_WATCHWORD_LIST_STYLE_GUIDE_ID_FKEY = Internal .createForeignKey(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST, DSL.name("style_guide_watchword_list_style_guide_id_fkey"), new TableField[] { StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID }, Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
    public static final ForeignKey<StyleGuideRecord, WorkspacesRecord> STYLE_GUIDE__STYLE_GUIDE_WORKSPACE_ID_FKEY = Internal .createForeignKey(StyleGuide.STYLE_GUIDE, DSL.name("style_guide_workspace_id_fkey"), new TableField[] { StyleGuide.STYLE_GUIDE.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Scopes AI settings to a workspace; joining SYSTEM_AI_SETTINGS onKey to WORKSPACES uses this
    // constant.
    public static final ForeignKey<SystemAiSettingsRecord, WorkspacesRecord> SYSTEM_AI_SETTINGS__SYSTEM_AI_SETTINGS_WORKSPACE_ID_FKEY = Internal .createForeignKey(SystemAiSettings.SYSTEM_AI_SETTINGS, DSL.name("system_ai_settings_workspace_id_fkey"), new TableField[] { SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // SYSTEM_ROLES holds two links, this one to ROLES and the one at 151 to USERS, so each row
    // assigns one role to one user.
    public static final ForeignKey<SystemRolesRecord, RolesRecord> SYSTEM_ROLES__ROLES_SYSTEM_ROLES_FK = Internal .createForeignKey(SystemRoles.SYSTEM_ROLES, DSL.name("roles_system_roles_fk"), new TableField[] { SystemRoles.SYSTEM_ROLES.ROLE_ID }, Keys.ROLES_PKEY, new TableField[] { Roles.ROLES.ROLE_ID }, true);
    // The referenced column is USER_NAME because USERS_PKEY is declared on that column, not on a
    // numeric id.
    public static final ForeignKey<SystemRolesRecord, UsersRecord> SYSTEM_ROLES__USERS_SYSTEM_ROLES_FK = Internal .createForeignKey(SystemRoles.SYSTEM_ROLES, DSL.name("users_system_roles_fk"), new TableField[] { SystemRoles.SYSTEM_ROLES.USER_NAME }, Keys.USERS_PKEY, new TableField[] { Users.USERS.USER_NAME }, true);
    // CREATED_BY holds a user name, matching USERS_PKEY, so the creator of an analysis resolves by
    // name.
    public static final ForeignKey<TaAnalysesRecord, UsersRecord> TA_ANALYSES__FK_TA_ANALYSIS_CREATED_BY = Internal .createForeignKey(TaAnalyses.TA_ANALYSES, DSL.name("fk_ta_analysis_created_by"), new TableField[] { TaAnalyses.TA_ANALYSES.CREATED_BY }, Keys.USERS_PKEY, new TableField[] { Users.USERS.USER_NAME }, true);
    // An analysis reaches its workspace in one hop through this key; analysis runs also carry
    // their own workspace link at 177.
    public static final ForeignKey<TaAnalysesRecord, WorkspacesRecord> TA_ANALYSES__FK_TA_ANALYSIS_WORKSPACE = Internal .createForeignKey(TaAnalyses.TA_ANALYSES, DSL.name("fk_ta_analysis_workspace"), new TableField[] { TaAnalyses.TA_ANALYSES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // With the key at 168, each TA_ANALYSIS_DOCUMENTS row links one analysis to one document, so
    // an analysis can cover many documents and a document many analyses.
    public static final ForeignKey<TaAnalysisDocumentsRecord, TaAnalysesRecord> TA_ANALYSIS_DOCUMENTS__FK_TA_ANALYSIS_DOCUMENTS_ANALYSIS = Internal .createForeignKey(TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS, DSL.name("fk_ta_analysis_documents_analysis"), new TableField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID }, Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    // The column name NEXTGEN_DOCUMENT_ID pairs with NEXTGEN_DOCUMENT.ID via
    // NEXTGEN_DOCUMENT_PKEY.
    public static final ForeignKey<TaAnalysisDocumentsRecord, NextgenDocumentRecord> TA_ANALYSIS_DOCUMENTS__FK_TA_ANALYSIS_DOCUMENTS_DOCUMENT = Internal .createForeignKey(TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS, DSL.name("fk_ta_analysis_documents_document"), new TableField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // Runs point back to their analysis through TA_ANALYSES_ID, a plural-named column that differs
    // from TA_ANALYSIS_ID used on the documents table at 163.
    public static final ForeignKey<TaAnalysisRunRecord, TaAnalysesRecord> TA_ANALYSIS_RUN__FK_TA_ANALYSIS_RUN_ANALYSIS = Internal .createForeignKey(TaAnalysisRun.TA_ANALYSIS_RUN, DSL.name("fk_ta_analysis_run_analysis"), new TableField[] { TaAnalysisRun.TA_ANALYSIS_RUN.TA_ANALYSES_ID }, Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    // Runs store their own WORKSPACE_ID as well as their analysis, so a run can be joined to a
    // workspace directly instead of through TA_ANALYSES.
    public static final ForeignKey<TaAnalysisRunRecord, WorkspacesRecord> TA_ANALYSIS_RUN__FK_TA_ANALYSIS_RUN_WORKSPACE = Internal .createForeignKey(TaAnalysisRun.TA_ANALYSIS_RUN, DSL.name("fk_ta_analysis_run_workspace"), new TableField[] { TaAnalysisRun.TA_ANALYSIS_RUN.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    // Status rows join to their analysis by TA_ANALYSES_ID; this is the only link declared for the
    // status table.
    public static final ForeignKey<TaAnalysisStatusRecord, TaAnalysesRecord> TA_ANALYSIS_STATUS__FK_TA_ANALYSIS_STATUS_ANALYSIS = Internal .createForeignKey(TaAnalysisStatus.TA_ANALYSIS_STATUS, DSL.name("fk_ta_analysis_status_analysis"), new TableField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.TA_ANALYSES_ID }, Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    // TA_CONTRACT_HITS carries four links, this one plus those at 189, 194 and 200, so a hit
    // records its analysis, document, paragraph and extracted term; joining the analysis leads on
    // to its workspace through the key at 159.
    public static final ForeignKey<TaContractHitsRecord, TaAnalysesRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_ANALYSIS = Internal .createForeignKey(TaContractHits.TA_CONTRACT_HITS, DSL.name("fk_ta_contract_hits_analysis"), new TableField[] { TaContractHits.TA_CONTRACT_HITS.TA_ANALYSES_ID }, Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    // Ties a hit to the contract document it was found in, via NEXTGEN_DOCUMENT_PKEY.
    public static final ForeignKey<TaContractHitsRecord, NextgenDocumentRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_CONTRACT_DOCUMENT = Internal .createForeignKey(TaContractHits.TA_CONTRACT_HITS, DSL.name("fk_ta_contract_hits_contract_document"), new TableField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID }, Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
    // Resolves CONTRACT_PARAGRAPH_ID through Keys.NEXTGEN_DOCUMENT_PARAGRAPH_PKEY to a paragraph
    // row, giving a finer location than the document link at 189.
    public static final ForeignKey<TaContractHitsRecord, NextgenDocumentParagraphRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_CONTRACT_PARAGRAPH = Internal .createForeignKey(TaContractHits.TA_CONTRACT_HITS, DSL.name("fk_ta_contract_hits_contract_paragraph"), new TableField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_PARAGRAPH_ID }, Keys.NEXTGEN_DOCUMENT_PARAGRAPH_PKEY, new TableField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.ID }, true);
    // Links a hit to the term that matched; the target key is TA_OPPORTUNITY_PKEY, which is
    // declared on TA_EXTRACTED_TERMS.ID.
    public static final ForeignKey<TaContractHitsRecord, TaExtractedTermsRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_EXTRACTED_TERMS = Internal .createForeignKey(TaContractHits.TA_CONTRACT_HITS, DSL.name("fk_ta_contract_hits_extracted_terms"), new TableField[] { TaContractHits.TA_CONTRACT_HITS.TA_EXTRACTED_TERM_ID }, Keys.TA_OPPORTUNITY_PKEY, new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.ID }, true);
    // Extracted terms belong to an analysis, so a contract hit and the term it refers to both
    // point at a TA_ANALYSES row, each through its own TA_ANALYSES_ID.
    public static final ForeignKey<TaExtractedTermsRecord, TaAnalysesRecord> TA_EXTRACTED_TERMS__FK_TA_EXTRACTED_TERMS_ANALYSIS = Internal .createForeignKey(TaExtractedTerms.TA_EXTRACTED_TERMS, DSL.name("fk_ta_extracted_terms_analysis"), new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.TA_ANALYSES_ID }, Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
    public static final ForeignKey<VisiConversationTurnRecord, VisiConversationRecord> VISI_CONVERSATION_TURN__VISI_CONVERSATION_TURN_CONVERSATION_FKEY = Internal.createForeignKey(VisiConversationTurn.VISI_CONVERSATION_TURN, DSL.name("visi_conversation_turn_conversation_fkey"), new TableField[] { VisiConversationTurn.VISI_CONVERSATION_TURN.CONVERSATION_ID }, Keys.VISI_CONVERSATION_PKEY, new TableField[] { VisiConversation.VISI_CONVERSATION.ID }, true);
    public static final ForeignKey<VisiConversationRecord, WorkspaceUsersRecord> VISI_CONVERSATION__VISI_CONVERSATION_OWNER_FKEY = Internal.createForeignKey(VisiConversation.VISI_CONVERSATION, DSL.name("visi_conversation_owner_fkey"), new TableField[] { VisiConversation.VISI_CONVERSATION.OWNER_WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<VisiConversationRecord, WorkspacesRecord> VISI_CONVERSATION__VISI_CONVERSATION_WORKSPACE_FKEY = Internal.createForeignKey(VisiConversation.VISI_CONVERSATION, DSL.name("visi_conversation_workspace_fkey"), new TableField[] { VisiConversation.VISI_CONVERSATION.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
    public static final ForeignKey<VisiPinnedPromptRecord, PromptCategoriesRecord> VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_CATEGORY_ID_FKEY = Internal.createForeignKey(VisiPinnedPrompt.VISI_PINNED_PROMPT, DSL.name("visi_pinned_prompt_category_id_fkey"), new TableField[] { VisiPinnedPrompt.VISI_PINNED_PROMPT.CATEGORY_ID }, Keys.PROMPT_CATEGORIES_PKEY, new TableField[] { PromptCategories.PROMPT_CATEGORIES.ID }, true);
    public static final ForeignKey<VisiPinnedPromptRecord, WorkspaceUsersRecord> VISI_PINNED_PROMPT__VISI_PINNED_PROMPT_WORKSPACE_USER_ID_FKEY = Internal.createForeignKey(VisiPinnedPrompt.VISI_PINNED_PROMPT, DSL.name("visi_pinned_prompt_workspace_user_id_fkey"), new TableField[] { VisiPinnedPrompt.VISI_PINNED_PROMPT.WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<VisiWriterBindIntentRecord, WorkspaceUsersRecord> VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_OWNER_FKEY = Internal.createForeignKey(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, DSL.name("visi_writer_bind_intent_owner_fkey"), new TableField[] { VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.OWNER_WORKSPACE_USER_ID }, Keys.WORKSPACE_USERS_ID_PK, new TableField[] { WorkspaceUsers.WORKSPACE_USERS.ID }, true);
    public static final ForeignKey<VisiWriterBindIntentRecord, WorkspacesRecord> VISI_WRITER_BIND_INTENT__VISI_WRITER_BIND_INTENT_WORKSPACE_FKEY = Internal.createForeignKey(VisiWriterBindIntent.VISI_WRITER_BIND_INTENT, DSL.name("visi_writer_bind_intent_workspace_fkey"), new TableField[] { VisiWriterBindIntent.VISI_WRITER_BIND_INTENT.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK, new TableField[] { Workspaces.WORKSPACES.ID }, true);
}
