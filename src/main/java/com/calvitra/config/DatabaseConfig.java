/*
 * Runs the database startup sequence as four bean methods chained by @DependsOn: a version check,
 * Flyway migrations, the schema-template migration and a reset of status fields across many
 * repositories. Each step builds a startup helper, runs it and returns null, so these beans exist
 * only to force the order. The steps share the continueMigration flag. An exception in the version
 * check, or a false result from Flyway, clears it, and every later step then does nothing. A
 * version mismatch or a failed template migration only logs, so later steps still run.
 */
package com.calvitra.config;

import com.calvitra.archivestatus.repository.ArchiveStatusRepository;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.config.startup.DbVersionNumberRepository;
import com.calvitra.config.startup.DictionaryRepository;
import com.calvitra.config.startup.DocumentRepository;
import com.calvitra.config.startup.FlywayStartup;
import com.calvitra.config.startup.FolderRepository;
import com.calvitra.config.startup.SchemaRepository;
import com.calvitra.config.startup.VTDBMigratorStartup;
import com.calvitra.config.startup.VTDBResetStartup;
import com.calvitra.config.startup.VTDBTemplateStartup;
import com.calvitra.config.startup.WorkspacePropertiesRepository;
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
import com.calvitra.utils.CommonUtils;
import com.calvitra.watchwords.repository.WatchWordListRepository;
import com.calvitra.watchwords.repository.WatchwordListCategoriesRepository;

import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;

@Configuration
@Slf4j
public class DatabaseConfig {

    // Set to false when a startup migration step fails, skipping the remaining steps
    private boolean continueMigration = true;

    /**
     * Checks the database version at startup.
     *
     * @param publicDataSource Primary data source
     * @param dbVersionNumberRepository Repository holding the database version
     * @return Always null; the bean only orders the startup sequence
     */
    @Deprecated
    @Bean
    public VTDBMigratorStartup vtDBMigrationStartup(DataSource publicDataSource,
                                                    @Qualifier("dbStartupDbVersionNumberRepository") DbVersionNumberRepository dbVersionNumberRepository) {
        // Any exception from building the migrator or checking the version lands in the catch
        // below and clears the flag.
        try {
            // This is logged before any database access, so it appears even when the check below
            // throws.
            log.info("\n\nDB @ Startup Spring\n\n");
            // checkDbVersion compares the database against this value. A mismatch logs an error
            // but leaves continueMigration true, so Flyway and the later steps still run.
            String finalVtDbMigrationVersion = "6.2.2.1";

            VTDBMigratorStartup dbMigrator = new VTDBMigratorStartup(
                    publicDataSource,
                    dbVersionNumberRepository
            );

            if (!dbMigrator.checkDbVersion(finalVtDbMigrationVersion)) {
                log.error("VERSION MISMATCH! Need VtDocsMigrator run in 'dbupgrade' stage");
            }

        } catch (Exception e) {
            continueMigration = false; // Skip all future migration code unless we have correct DB version
            // The exception is logged, not rethrown, so the context keeps starting but skips every
            // later migration step.
            log.error(CommonUtils.getStackTrace(e));
        }

        return null; // No longer needed dummy bean
    }

    /**
     * Runs the Flyway migrations, prior to the migration of the schema template.
     *
     * @param publicDataSource Primary data source
     * @return Always null; the bean only orders the startup sequence
     */
    @Bean
    @Lazy(false) // We need this NOW
    @DependsOn("vtDBMigrationStartup")
    public FlywayStartup flywayStartup(DataSource publicDataSource) {
        // Skipped when the version check threw. Otherwise migrateFlyway's result becomes the flag,
        // so false here stops the template and reset steps.
        if (continueMigration) {
            FlywayStartup flywayStartup = new FlywayStartup(publicDataSource);
            continueMigration = flywayStartup.migrateFlyway();
        }

        return null; // No longer needed dummy bean
    }

    /**
     * Migrates the schema template script after Flyway has run.
     *
     * @param publicDataSource Primary data source
     * @param schemaRepository Repository used for the schema template
     * @return Always null; the bean only orders the startup sequence
     */
    @Bean
    @DependsOn("flywayStartup") // We need Flyway to fully run first
    public VTDBTemplateStartup vtDBMigrationTemplate(DataSource publicDataSource,
                                                     SchemaRepository schemaRepository) {
        // Runs only when both earlier steps left the flag true.
        if (continueMigration) {
            VTDBTemplateStartup dbTemplate = new VTDBTemplateStartup(publicDataSource, schemaRepository);

            // A false result is logged but does not clear the flag, so the status reset below
            // still runs against the schema as it stands.
            if (!dbTemplate.migrateTemplateScript()) {
                log.error("Failed to migrate template script");
            }
        }

        return null; // No longer needed dummy bean
    }

    /**
     * Performs a reset of the status fields for each of the elements in the tree. This will be launched
     * at the very end of the startup sequence.
     *
     * @return Dummy bean to keep Spring on track
     */
    @Bean
    @DependsOn("vtDBMigrationTemplate") // We need the template code to run before we call this
    public VTDBResetStartup cleanStatusOnStartup(@Qualifier("dbStartupDocumentRepository") DocumentRepository documentRepository,
                                                 @Qualifier("dbStartupFolderRepository") FolderRepository folderRepository,
                                                 @Qualifier("dbStartupDictionaryRepository") DictionaryRepository dictionaryRepository,
                                                 @Qualifier("dbStartupWorkspacePropertiesRepository") WorkspacePropertiesRepository workspacePropertiesRepository,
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
        // With the flag false, no reset happens. Spring has still created every repository
        // parameter above, because the method needs them to be called.
        if (continueMigration) {
            try {
                // The arguments follow the constructor's order, not this method's parameter order.
                // The four qualified dbStartup repositories come first as workspace properties,
                // folder, document, dictionary, then the rest as listed.
                VTDBResetStartup vtDBResetStartup = new VTDBResetStartup(workspacePropertiesRepository,
                        folderRepository, documentRepository, dictionaryRepository,
                        discoveryIgnoreListRepository, readabilityConfigurationRepository,
                        acronymIgnoreListRepository, dictionaryTypesRepository,
                        nextgenDocumentRepository, proposalDocumentRepository, amendmentRepository,
                        opportunityShreddingReportRepository, proposalShreddingReportRepository,
                        proposalOutlineLockRepository, acronymReportRepository,
                        promptCategoriesRepository, collectionCategoriesRepository, contractCategoriesRepository,
                        watchWordListRepository, watchwordListCategoriesRepository, opportunityStagesRepository,
                        proposalStagesRepository, archiveStatusRepository, shreddingTemplateRepository,
                        styleGuideRepository, termListRepository, collectionRepository,
                        requirementTypeRepository);

                // Called directly while Spring builds this bean, so the reset finishes before
                // anything that depends on cleanStatusOnStartup is created.
                vtDBResetStartup.cleanStatusOnStartup();
            }
            catch (SQLException e) {
                // Only SQLException is caught, and startup then continues. Any other exception
                // from the reset propagates out of this bean method and stops the context.
                log.error(CommonUtils.getStackTrace(e));
            }
        }

        return null; // No longer needed dummy bean
    }

}
