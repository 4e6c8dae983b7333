/*
 * Resets status values and locks across many kinds of stored records by calling a reset or unlock
 * method on each of many repositories in one fixed sequence. The constructor only stores the
 * repositories, and all the work happens in cleanStatusOnStartup. Because that method calls every
 * repository in turn, each injected repository must be non-null before it runs. Adding a new kind
 * of lockable record means adding a constructor parameter, a field and a matching call in that
 * method.
 */
package com.calvitra.config.startup;

import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.archivestatus.repository.ArchiveStatusRepository;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.dictionary.repository.DictionaryTypesRepository;
import com.calvitra.nextgen.kanbanstages.repository.OpportunityStagesRepository;
import com.calvitra.nextgen.kanbanstages.repository.ProposalStagesRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.prompts.repository.PromptCategoriesRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineLockRepository;
import com.calvitra.proposaloutline.repository.RequirementTypeRepository;
import com.calvitra.settings.repository.AcronymIgnoreListRepository;
import com.calvitra.settings.repository.CollectionCategoriesRepository;
import com.calvitra.settings.repository.ContractCategoriesRepository;
import com.calvitra.settings.repository.DiscoveryIgnoreListRepository;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.TermListRepository;
import com.calvitra.watchwords.repository.WatchWordListRepository;
import com.calvitra.watchwords.repository.WatchwordListCategoriesRepository;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Has no state other than the repositories, and uses them only to call their reset methods.
 */
public class VTDBResetStartup {
    /**
     * The first four repositories carry qualifiers naming dbStartup beans; all the others are
     * referred to by type alone.
     */
    @Qualifier("dbStartupWorkspacePropertiesRepository")
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    @Qualifier("dbStartupFolderRepository")
    private final FolderRepository folderRepository;
    @Qualifier("dbStartupDocumentRepository")
    private final DocumentRepository documentRepository;
    @Qualifier("dbStartupDictionaryRepository")
    private final DictionaryRepository dictionaryRepository;
    /**
     * Settings repositories whose locks are cleared in cleanStatusOnStartup.
     */
    private final DiscoveryIgnoreListRepository discoveryIgnoreListRepository;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;
    private final AcronymIgnoreListRepository acronymIgnoreListRepository;
    private final DictionaryTypesRepository dictionaryTypesRepository;
    /**
     * Opportunity and proposal repositories; amendmentRepository serves both sides and is called
     * twice, once per side.
     */
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ProposalDocumentRepository proposalDocumentRepository;
    private final AmendmentRepository amendmentRepository;
    private final OpportunityShreddingReportRepository opportunityShreddingReportRepository;
    private final ProposalShreddingReportRepository proposalShreddingReportRepository;
    private final ProposalOutlineLockRepository proposalOutlineLockRepository;
    private final AcronymReportRepository acronymReportRepository;
    private final PromptCategoriesRepository promptCategoriesRepository;
    private final CollectionCategoriesRepository collectionCategoriesRepository;
    private final ContractCategoriesRepository contractCategoriesRepository;
    private final WatchWordListRepository watchWordListRepository;
    private final WatchwordListCategoriesRepository watchwordListCategoriesRepository;
    private final OpportunityStagesRepository opportunityStagesRepository;
    private final ProposalStagesRepository proposalStagesRepository;
    /**
     * Reset once for each ArchiveStatusEntityType value rather than with a single call.
     */
    private final ArchiveStatusRepository archiveStatusRepository;
    private final ShreddingTemplateRepository shreddingTemplateRepository;
    private final StyleGuideRepository styleGuideRepository;
    private final TermListRepository termListRepository;
    private final CollectionRepository collectionRepository;
    private final RequirementTypeRepository requirementTypeRepository;

    /**
     * Takes every repository in one long parameter list. Each parameter has a distinct type, so
     * the arguments cannot be swapped by accident without a compile error. No argument is checked
     * for null, so a missing repository shows up only as a NullPointerException when
     * cleanStatusOnStartup reaches it.
     */
    public VTDBResetStartup(WorkspacePropertiesRepository workspacePropertiesRepository,
                            FolderRepository folderRepository,
                            DocumentRepository documentRepository,
                            DictionaryRepository dictionaryRepository,
                            DiscoveryIgnoreListRepository discoveryIgnoreListRepository,
                            ReadabilityConfigurationRepository readabilityConfigurationRepository,
                            AcronymIgnoreListRepository acronymIgnoreListRepository,
                            DictionaryTypesRepository dictionaryTypesRepository,
                            NextgenDocumentRepository nextgenDocumentRepository,
                            ProposalDocumentRepository proposalDocumentRepository,
                            AmendmentRepository amendmentRepository,
                            OpportunityShreddingReportRepository opportunityShreddingReportRepository,
                            ProposalShreddingReportRepository proposalShreddingReportRepository,
                            ProposalOutlineLockRepository proposalOutlineLockRepository,
                            AcronymReportRepository acronymReportRepository,
                            PromptCategoriesRepository promptCategoriesRepository,
                            CollectionCategoriesRepository collectionCategoriesRepository,
                            ContractCategoriesRepository contractCategoriesRepository,
                            WatchWordListRepository watchWordListRepository,
                            WatchwordListCategoriesRepository watchwordListCategoriesRepository,
                            OpportunityStagesRepository opportunityStagesRepository,
                            ProposalStagesRepository proposalStagesRepository,
                            ArchiveStatusRepository archiveStatusRepository,
                            ShreddingTemplateRepository shreddingTemplateRepository,
                            StyleGuideRepository styleGuideRepository,
                            TermListRepository termListRepository,
                            CollectionRepository collectionRepository,
                            RequirementTypeRepository requirementTypeRepository) {
        // The assignment order differs from the parameter order but has no effect; each final
        // field must be assigned exactly once here for the class to compile.
        this.collectionRepository = collectionRepository;
        this.requirementTypeRepository = requirementTypeRepository;
        this.shreddingTemplateRepository = shreddingTemplateRepository;
        this.styleGuideRepository = styleGuideRepository;
        this.termListRepository = termListRepository;
        this.archiveStatusRepository = archiveStatusRepository;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
        this.dictionaryRepository = dictionaryRepository;
        this.discoveryIgnoreListRepository = discoveryIgnoreListRepository;
        this.readabilityConfigurationRepository = readabilityConfigurationRepository;
        this.acronymIgnoreListRepository = acronymIgnoreListRepository;
        this.dictionaryTypesRepository = dictionaryTypesRepository;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.proposalDocumentRepository = proposalDocumentRepository;
        this.amendmentRepository = amendmentRepository;
        this.opportunityShreddingReportRepository = opportunityShreddingReportRepository;
        this.proposalShreddingReportRepository = proposalShreddingReportRepository;
        this.proposalOutlineLockRepository = proposalOutlineLockRepository;
        this.acronymReportRepository = acronymReportRepository;
        this.promptCategoriesRepository = promptCategoriesRepository;
        this.collectionCategoriesRepository = collectionCategoriesRepository;
        this.contractCategoriesRepository = contractCategoriesRepository;
        this.watchWordListRepository = watchWordListRepository;
        this.watchwordListCategoriesRepository = watchwordListCategoriesRepository;
        this.opportunityStagesRepository = opportunityStagesRepository;
        this.proposalStagesRepository = proposalStagesRepository;
    }

    /**
     * Runs each reset in turn and catches nothing. An SQLException, or any other exception from
     * one repository, therefore stops the sequence, and the repositories after it are not reset
     * during that call.
     */
    public void cleanStatusOnStartup() throws SQLException {
        // Status resets come first: workspace properties, then folders and documents, which are
        // reset through separate methods on two repositories.
        this.workspacePropertiesRepository.resetAllStatusWorkspaceProperties();
        this.folderRepository.resetAllDocumentStatuses();
        this.documentRepository.resetAllDocumentStatuses();
        // From here on, each call goes to a different repository and uses no result from an
        // earlier call, so no call depends on the ones before it.
        dictionaryRepository.unlockAllDictionaries();
        discoveryIgnoreListRepository.resetAllLocks();
        readabilityConfigurationRepository.resetAllLocks();
        acronymIgnoreListRepository.resetAllLocks();
        dictionaryTypesRepository.resetAllLocks();
        // The opportunity and proposal sides have separate reset methods, so each side needs its
        // own call, including the two amendment calls on a single repository.
        nextgenDocumentRepository.resetAllOpportunityDocumentLocks();
        proposalDocumentRepository.resetAllProposalDocumentLocks();
        amendmentRepository.resetAllOpportunityAmendmentLocks();
        amendmentRepository.resetAllProposalAmendmentLocks();
        opportunityShreddingReportRepository.resetAllOpportunityShreddingLocks();
        proposalShreddingReportRepository.resetAllProposalShreddingLocks();
        proposalOutlineLockRepository.resetAllOutlineLocks();
        acronymReportRepository.resetAllReportLocks();
        promptCategoriesRepository.resetAllPromptCategoryLocks();
        collectionCategoriesRepository.resetAllLocks();
        contractCategoriesRepository.resetAllLocks();
        // Looping over values() means a newly added ArchiveStatusEntityType constant is reset
        // without editing this method; with no constants, the loop does nothing.
        for (ArchiveStatusEntityType entityType : ArchiveStatusEntityType.values()) {
            archiveStatusRepository.resetAllLocks(entityType);
        }
        // Any repository added to the constructor needs a matching call in this sequence, because
        // nothing else in the class reads these fields.
        watchWordListRepository.resetAllLocks();
        watchwordListCategoriesRepository.resetAllLocks();
        opportunityStagesRepository.resetAllStageLocks();
        proposalStagesRepository.resetAllStageLocks();
        shreddingTemplateRepository.resetAllLocks();
        styleGuideRepository.resetAllLocks();
        termListRepository.resetAllLocks();
        collectionRepository.resetAllLocks();
        requirementTypeRepository.resetAllLocks();
    }

}
