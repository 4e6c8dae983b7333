/*
 * Declares jOOQ key metadata for the document store schema: each unique key names a table's
 * primary-key column, and each foreign key pairs a referencing column with one of those unique
 * keys and with the referenced column. The constants are static final and are built when the class
 * initialises, in textual order, so the primary keys come first and are already set when the
 * foreign keys read them through Keys. jOOQ consults these objects for onKey joins, for navigating
 * from a child record to its parent, and for the primary-key lookups that updatable records use on
 * store, update and delete. Every key here spans exactly one column.
 */
package com.calvitra.documentstore.db;

import com.calvitra.documentstore.db.tables.AcronymIgnore;
import com.calvitra.documentstore.db.tables.HyphenationExceptionList;
import com.calvitra.documentstore.db.tables.NextgenDocument;
import com.calvitra.documentstore.db.tables.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.ReadabilityConfiguration;
import com.calvitra.documentstore.db.tables.Roles;
import com.calvitra.documentstore.db.tables.StyleGuide;
import com.calvitra.documentstore.db.tables.StyleGuideAcronymIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideHyphenationList;
import com.calvitra.documentstore.db.tables.StyleGuideReadabilityIgnoreList;
import com.calvitra.documentstore.db.tables.StyleGuideThreshold;
import com.calvitra.documentstore.db.tables.StyleGuideWatchwordList;
import com.calvitra.documentstore.db.tables.SystemAiSettings;
import com.calvitra.documentstore.db.tables.SystemRoles;
import com.calvitra.documentstore.db.tables.TaAnalyses;
import com.calvitra.documentstore.db.tables.TaAnalysisDocuments;
import com.calvitra.documentstore.db.tables.TaAnalysisRun;
import com.calvitra.documentstore.db.tables.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.TaContractHits;
import com.calvitra.documentstore.db.tables.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.Users;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.AcronymIgnoreRecord;
import com.calvitra.documentstore.db.tables.records.HyphenationExceptionListRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentParagraphRecord;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentRecord;
import com.calvitra.documentstore.db.tables.records.ReadabilityConfigurationRecord;
import com.calvitra.documentstore.db.tables.records.RolesRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideAcronymIgnoreListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideHyphenationListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideReadabilityIgnoreListRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideThresholdRecord;
import com.calvitra.documentstore.db.tables.records.StyleGuideWatchwordListRecord;
import com.calvitra.documentstore.db.tables.records.SystemAiSettingsRecord;
import com.calvitra.documentstore.db.tables.records.SystemRolesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisDocumentsRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisRunRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisStatusRecord;
import com.calvitra.documentstore.db.tables.records.TaContractHitsRecord;
import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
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

	public static final UniqueKey<AcronymIgnoreRecord> ACRONYM_IGNORE_PKEY = Internal.createUniqueKey(
			AcronymIgnore.ACRONYM_IGNORE, DSL.name("acronym_ignore_pkey"),
			new TableField[] { AcronymIgnore.ACRONYM_IGNORE.ID }, true);
	// Referenced by both TA_ANALYSIS_DOCUMENTS and TA_CONTRACT_HITS below, so a NEXTGEN_DOCUMENT
	// row is the parent of both; the trailing true marks the constraint as enforced, as in every
	// key in this class.
	public static final UniqueKey<NextgenDocumentRecord> NEXTGEN_DOCUMENT_PKEY = Internal.createUniqueKey(
			NextgenDocument.NEXTGEN_DOCUMENT, DSL.name("nextgen_document_pkey"),
			new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
	// Target of the readability ignore list's LIST_ID link, so READABILITY_CONFIGURATION rows act
	// as the entries that a style guide's ignore list points at.
	public static final UniqueKey<ReadabilityConfigurationRecord> READABILITY_CONFIGURATION_PKEY = Internal
			.createUniqueKey(ReadabilityConfiguration.READABILITY_CONFIGURATION,
					DSL.name("readability_configuration_pkey"),
					new TableField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.ID }, true);
	// Keyed on ROLE_ID rather than a column called ID; SYSTEM_ROLES.ROLE_ID must match this
	// column's type for the foreign key at 147 to join.
	public static final UniqueKey<RolesRecord> ROLES_PKEY = Internal.createUniqueKey(Roles.ROLES,
			DSL.name("roles_pkey"), new TableField[] { Roles.ROLES.ROLE_ID }, true);
	// The hub for style-guide data: the threshold, watchword, acronym, hyphenation and readability
	// tables all hold a STYLE_GUIDE_ID that resolves through this key, so deleting or renumbering
	// a style guide touches all five.
	public static final UniqueKey<StyleGuideRecord> STYLE_GUIDE_PKEY = Internal.createUniqueKey(StyleGuide.STYLE_GUIDE,
			DSL.name("style_guide_pkey"), new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// Parent key for the text-analysis tables: documents, runs, status, contract hits and
	// extracted terms each carry a column pointing at TA_ANALYSES.ID through this constant.
	public static final UniqueKey<TaAnalysesRecord> TA_ANALYSES_PKEY = Internal.createUniqueKey(TaAnalyses.TA_ANALYSES,
			DSL.name("ta_analyses_pkey"), new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
	// Despite its constraint name, this key is declared on TA_EXTRACTED_TERMS.ID; the foreign key
	// at 200 uses it to tie each contract hit to one extracted term, so jOOQ looks it up by this
	// Java name.
	public static final UniqueKey<TaExtractedTermsRecord> TA_OPPORTUNITY_PKEY = Internal.createUniqueKey(
			TaExtractedTerms.TA_EXTRACTED_TERMS, DSL.name("ta_opportunity_pkey"),
			new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.ID }, true);
	// Users are identified by USER_NAME, not a numeric id, so SYSTEM_ROLES.USER_NAME and
	// TA_ANALYSES.CREATED_BY store the user name itself and a changed name must be carried through
	// both.
	public static final UniqueKey<UsersRecord> USERS_PKEY = Internal.createUniqueKey(Users.USERS,
			DSL.name("users_pkey"), new TableField[] { Users.USERS.USER_NAME }, true);
	// Workspaces is the top-level parent: style guides, AI settings, analyses and analysis runs
	// all point here through WORKSPACE_ID.
	public static final UniqueKey<WorkspacesRecord> WORKSPACE_ID_PK = Internal.createUniqueKey(Workspaces.WORKSPACES,
			DSL.name("workspace_id_pk"), new TableField[] { Workspaces.WORKSPACES.ID }, true);

	// -------------------------------------------------------------------------
	// FOREIGN KEY definitions
	// -------------------------------------------------------------------------

	public static final ForeignKey<StyleGuideRecord, WorkspacesRecord> STYLE_GUIDE__STYLE_GUIDE_WORKSPACE_ID_FKEY = Internal
			.createForeignKey(StyleGuide.STYLE_GUIDE, DSL.name("style_guide_workspace_id_fkey"),
					new TableField[] { StyleGuide.STYLE_GUIDE.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK,
					new TableField[] { Workspaces.WORKSPACES.ID }, true);
	// One of two links on the acronym ignore join table: this one resolves LIST_ID to an
	// ACRONYM_IGNORE row, while the constant at 101 resolves the owning style guide, so each row
	// pairs one style guide with one acronym entry.
	public static final ForeignKey<StyleGuideAcronymIgnoreListRecord, AcronymIgnoreRecord> STYLE_GUIDE_ACRONYM_IGNORE_LIST__STYLE_GUIDE_ACRONYM_IGNORE_LIST_LIST_ID_FKEY = Internal
			.createForeignKey(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST,
					DSL.name("style_guide_acronym_ignore_list_list_id_fkey"),
					new TableField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.LIST_ID },
					Keys.ACRONYM_IGNORE_PKEY, new TableField[] { AcronymIgnore.ACRONYM_IGNORE.ID }, true);
	// Second half of the acronym join table; with the key at 96 it lets jOOQ walk from a style
	// guide to its ignored acronyms in two onKey joins.
	public static final ForeignKey<StyleGuideAcronymIgnoreListRecord, StyleGuideRecord> STYLE_GUIDE_ACRONYM_IGNORE_LIST__STYLE_GUIDE_ACRONYM_IGNORE_LIST_STYLE_GUIDE_ID_FKEY = Internal
			.createForeignKey(StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST,
					DSL.name("style_guide_acronym_ignore_list_style_guide_id_fkey"),
					new TableField[] { StyleGuideAcronymIgnoreList.STYLE_GUIDE_ACRONYM_IGNORE_LIST.STYLE_GUIDE_ID },
					Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// Resolves the hyphenation join table's LIST_ID through Keys.HYPHENATION_EXCEPTION_LIST_PKEY
	// to HYPHENATION_EXCEPTION_LIST.ID; like the other foreign keys it reads that constant during
	// class initialisation, so it must already be set by then.
	public static final ForeignKey<StyleGuideHyphenationListRecord, HyphenationExceptionListRecord> STYLE_GUIDE_HYPHENATION_LIST__STYLE_GUIDE_HYPHENATION_LIST_LIST_ID_FKEY = Internal
			.createForeignKey(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST,
					DSL.name("style_guide_hyphenation_list_list_id_fkey"),
					new TableField[] { StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.LIST_ID },
					Keys.HYPHENATION_EXCEPTION_LIST_PKEY,
					new TableField[] { HyphenationExceptionList.HYPHENATION_EXCEPTION_LIST.ID }, true);
	// Pairs with the key at 106 so each hyphenation list row links one style guide to one
	// hyphenation exception entry.
	public static final ForeignKey<StyleGuideHyphenationListRecord, StyleGuideRecord> STYLE_GUIDE_HYPHENATION_LIST__STYLE_GUIDE_HYPHENATION_LIST_STYLE_GUIDE_ID_FKEY = Internal
			.createForeignKey(StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST,
					DSL.name("style_guide_hyphenation_list_style_guide_id_fkey"),
					new TableField[] {
							StyleGuideHyphenationList.STYLE_GUIDE_HYPHENATION_LIST.STYLE_GUIDE_ID },
					Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// LIST_ID on the readability ignore table points at READABILITY_CONFIGURATION.ID, not at a
	// dedicated list table, so the ignored entries are configuration rows.
	public static final ForeignKey<StyleGuideReadabilityIgnoreListRecord, ReadabilityConfigurationRecord> STYLE_GUIDE_READABILITY_IGNORE_LIST__STYLE_GUIDE_READABILITY_IGNORE_LIST_LIST_ID_FKEY = Internal
			.createForeignKey(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST,
					DSL.name("style_guide_readability_ignore_list_list_id_fkey"),
					new TableField[] {
							StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.LIST_ID },
					Keys.READABILITY_CONFIGURATION_PKEY,
					new TableField[] { ReadabilityConfiguration.READABILITY_CONFIGURATION.ID }, true);
	// Owning side of the readability ignore join table; together with 118 it forms the same
	// two-column link pattern used by the acronym and hyphenation tables.
	public static final ForeignKey<StyleGuideReadabilityIgnoreListRecord, StyleGuideRecord> STYLE_GUIDE_READABILITY_IGNORE_LIST__STYLE_GUIDE_READABILITY_IGNORE_LIST_STYLE_GUIDE_ID_FKEY = Internal
			.createForeignKey(StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST,
					DSL.name("style_guide_readability_ignore_list_style_guide_id_fkey"),
					new TableField[] {
							StyleGuideReadabilityIgnoreList.STYLE_GUIDE_READABILITY_IGNORE_LIST.STYLE_GUIDE_ID },
					Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// Only one link is declared for the threshold table, so thresholds hang directly off a style
	// guide without a second lookup table.
	public static final ForeignKey<StyleGuideThresholdRecord, StyleGuideRecord> STYLE_GUIDE_THRESHOLD__STYLE_GUIDE_THRESHOLD_STYLE_GUIDE_ID_FKEY = Internal
			.createForeignKey(StyleGuideThreshold.STYLE_GUIDE_THRESHOLD,
					DSL.name("style_guide_threshold_style_guide_id_fkey"),
					new TableField[] { StyleGuideThreshold.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID },
					Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// Like thresholds, watchwords carry a single link to their style guide and no LIST_ID lookup.
	public static final ForeignKey<StyleGuideWatchwordListRecord, StyleGuideRecord> STYLE_GUIDE_WATCHWORD_LIST__STYLE_GUIDE_WATCHWORD_LIST_STYLE_GUIDE_ID_FKEY = Internal
			.createForeignKey(StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST,
					DSL.name("style_guide_watchword_list_style_guide_id_fkey"),
					new TableField[] {
							StyleGuideWatchwordList.STYLE_GUIDE_WATCHWORD_LIST.STYLE_GUIDE_ID },
					Keys.STYLE_GUIDE_PKEY, new TableField[] { StyleGuide.STYLE_GUIDE.ID }, true);
	// Scopes AI settings to a workspace; joining SYSTEM_AI_SETTINGS onKey to WORKSPACES uses this
	// constant.
	public static final ForeignKey<SystemAiSettingsRecord, WorkspacesRecord> SYSTEM_AI_SETTINGS__SYSTEM_AI_SETTINGS_WORKSPACE_ID_FKEY = Internal
			.createForeignKey(SystemAiSettings.SYSTEM_AI_SETTINGS,
					DSL.name("system_ai_settings_workspace_id_fkey"),
					new TableField[] { SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK,
					new TableField[] { Workspaces.WORKSPACES.ID }, true);
	// SYSTEM_ROLES holds two links, this one to ROLES and the one at 151 to USERS, so each row
	// assigns one role to one user.
	public static final ForeignKey<SystemRolesRecord, RolesRecord> SYSTEM_ROLES__ROLES_SYSTEM_ROLES_FK = Internal
			.createForeignKey(SystemRoles.SYSTEM_ROLES, DSL.name("roles_system_roles_fk"),
					new TableField[] { SystemRoles.SYSTEM_ROLES.ROLE_ID }, Keys.ROLES_PKEY,
					new TableField[] { Roles.ROLES.ROLE_ID }, true);
	// The referenced column is USER_NAME because USERS_PKEY is declared on that column, not on a
	// numeric id.
	public static final ForeignKey<SystemRolesRecord, UsersRecord> SYSTEM_ROLES__USERS_SYSTEM_ROLES_FK = Internal
			.createForeignKey(SystemRoles.SYSTEM_ROLES, DSL.name("users_system_roles_fk"),
					new TableField[] { SystemRoles.SYSTEM_ROLES.USER_NAME }, Keys.USERS_PKEY,
					new TableField[] { Users.USERS.USER_NAME }, true);
	// CREATED_BY holds a user name, matching USERS_PKEY, so the creator of an analysis resolves by
	// name.
	public static final ForeignKey<TaAnalysesRecord, UsersRecord> TA_ANALYSES__FK_TA_ANALYSIS_CREATED_BY = Internal
			.createForeignKey(TaAnalyses.TA_ANALYSES, DSL.name("fk_ta_analysis_created_by"),
					new TableField[] { TaAnalyses.TA_ANALYSES.CREATED_BY }, Keys.USERS_PKEY,
					new TableField[] { Users.USERS.USER_NAME }, true);
	// An analysis reaches its workspace in one hop through this key; analysis runs also carry
	// their own workspace link at 177.
	public static final ForeignKey<TaAnalysesRecord, WorkspacesRecord> TA_ANALYSES__FK_TA_ANALYSIS_WORKSPACE = Internal
			.createForeignKey(TaAnalyses.TA_ANALYSES, DSL.name("fk_ta_analysis_workspace"),
					new TableField[] { TaAnalyses.TA_ANALYSES.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK,
					new TableField[] { Workspaces.WORKSPACES.ID }, true);
	// With the key at 168, each TA_ANALYSIS_DOCUMENTS row links one analysis to one document, so
	// an analysis can cover many documents and a document many analyses.
	public static final ForeignKey<TaAnalysisDocumentsRecord, TaAnalysesRecord> TA_ANALYSIS_DOCUMENTS__FK_TA_ANALYSIS_DOCUMENTS_ANALYSIS = Internal
			.createForeignKey(TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS,
					DSL.name("fk_ta_analysis_documents_analysis"),
					new TableField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID },
					Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
	// The column name NEXTGEN_DOCUMENT_ID pairs with NEXTGEN_DOCUMENT.ID via
	// NEXTGEN_DOCUMENT_PKEY.
	public static final ForeignKey<TaAnalysisDocumentsRecord, NextgenDocumentRecord> TA_ANALYSIS_DOCUMENTS__FK_TA_ANALYSIS_DOCUMENTS_DOCUMENT = Internal
			.createForeignKey(TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS,
					DSL.name("fk_ta_analysis_documents_document"),
					new TableField[] { TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID },
					Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
	// Runs point back to their analysis through TA_ANALYSES_ID, a plural-named column that differs
	// from TA_ANALYSIS_ID used on the documents table at 163.
	public static final ForeignKey<TaAnalysisRunRecord, TaAnalysesRecord> TA_ANALYSIS_RUN__FK_TA_ANALYSIS_RUN_ANALYSIS = Internal
			.createForeignKey(TaAnalysisRun.TA_ANALYSIS_RUN, DSL.name("fk_ta_analysis_run_analysis"),
					new TableField[] { TaAnalysisRun.TA_ANALYSIS_RUN.TA_ANALYSES_ID }, Keys.TA_ANALYSES_PKEY,
					new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
	// Runs store their own WORKSPACE_ID as well as their analysis, so a run can be joined to a
	// workspace directly instead of through TA_ANALYSES.
	public static final ForeignKey<TaAnalysisRunRecord, WorkspacesRecord> TA_ANALYSIS_RUN__FK_TA_ANALYSIS_RUN_WORKSPACE = Internal
			.createForeignKey(TaAnalysisRun.TA_ANALYSIS_RUN, DSL.name("fk_ta_analysis_run_workspace"),
					new TableField[] { TaAnalysisRun.TA_ANALYSIS_RUN.WORKSPACE_ID }, Keys.WORKSPACE_ID_PK,
					new TableField[] { Workspaces.WORKSPACES.ID }, true);
	// Status rows join to their analysis by TA_ANALYSES_ID; this is the only link declared for the
	// status table.
	public static final ForeignKey<TaAnalysisStatusRecord, TaAnalysesRecord> TA_ANALYSIS_STATUS__FK_TA_ANALYSIS_STATUS_ANALYSIS = Internal
			.createForeignKey(TaAnalysisStatus.TA_ANALYSIS_STATUS, DSL.name("fk_ta_analysis_status_analysis"),
					new TableField[] { TaAnalysisStatus.TA_ANALYSIS_STATUS.TA_ANALYSES_ID },
					Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
	// TA_CONTRACT_HITS carries four links, this one plus those at 189, 194 and 200, so a hit
	// records its analysis, document, paragraph and extracted term; joining the analysis leads on
	// to its workspace through the key at 159.
	public static final ForeignKey<TaContractHitsRecord, TaAnalysesRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_ANALYSIS = Internal
			.createForeignKey(TaContractHits.TA_CONTRACT_HITS, DSL.name("fk_ta_contract_hits_analysis"),
					new TableField[] { TaContractHits.TA_CONTRACT_HITS.TA_ANALYSES_ID },
					Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
	// Ties a hit to the contract document it was found in, via NEXTGEN_DOCUMENT_PKEY.
	public static final ForeignKey<TaContractHitsRecord, NextgenDocumentRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_CONTRACT_DOCUMENT = Internal
			.createForeignKey(TaContractHits.TA_CONTRACT_HITS,
					DSL.name("fk_ta_contract_hits_contract_document"),
					new TableField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID },
					Keys.NEXTGEN_DOCUMENT_PKEY, new TableField[] { NextgenDocument.NEXTGEN_DOCUMENT.ID }, true);
	// Resolves CONTRACT_PARAGRAPH_ID through Keys.NEXTGEN_DOCUMENT_PARAGRAPH_PKEY to a paragraph
	// row, giving a finer location than the document link at 189.
	public static final ForeignKey<TaContractHitsRecord, NextgenDocumentParagraphRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_CONTRACT_PARAGRAPH = Internal
			.createForeignKey(TaContractHits.TA_CONTRACT_HITS,
					DSL.name("fk_ta_contract_hits_contract_paragraph"),
					new TableField[] { TaContractHits.TA_CONTRACT_HITS.CONTRACT_PARAGRAPH_ID },
					Keys.NEXTGEN_DOCUMENT_PARAGRAPH_PKEY,
					new TableField[] { NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH.ID }, true);
	// Links a hit to the term that matched; the target key is TA_OPPORTUNITY_PKEY, which is
	// declared on TA_EXTRACTED_TERMS.ID.
	public static final ForeignKey<TaContractHitsRecord, TaExtractedTermsRecord> TA_CONTRACT_HITS__FK_TA_CONTRACT_HITS_EXTRACTED_TERMS = Internal
			.createForeignKey(TaContractHits.TA_CONTRACT_HITS,
					DSL.name("fk_ta_contract_hits_extracted_terms"),
					new TableField[] { TaContractHits.TA_CONTRACT_HITS.TA_EXTRACTED_TERM_ID },
					Keys.TA_OPPORTUNITY_PKEY,
					new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.ID }, true);
	// Extracted terms belong to an analysis, so a contract hit and the term it refers to both
	// point at a TA_ANALYSES row, each through its own TA_ANALYSES_ID.
	public static final ForeignKey<TaExtractedTermsRecord, TaAnalysesRecord> TA_EXTRACTED_TERMS__FK_TA_EXTRACTED_TERMS_ANALYSIS = Internal
			.createForeignKey(TaExtractedTerms.TA_EXTRACTED_TERMS,
					DSL.name("fk_ta_extracted_terms_analysis"),
					new TableField[] { TaExtractedTerms.TA_EXTRACTED_TERMS.TA_ANALYSES_ID },
					Keys.TA_ANALYSES_PKEY, new TableField[] { TaAnalyses.TA_ANALYSES.ID }, true);
}
