/*
 * Loads opportunity rows from CSV files into the opportunity search table, then brings each
 * workspace's stored opportunities, their proposals and their business alignment scores up to date
 * from those rows. A SAM.gov ingest reads its file twice. The first read counts usable rows and
 * finds the oldest posted date for each sol_number. A file with too few rows is rejected at that
 * point. Otherwise only that source file's rows are deleted and the file is read again, each batch
 * being inserted in its own transaction. A PIEE ingest clears and reloads its rows in one
 * transaction. Workspace sync should run after ingest, and a run that passes refreshView=false
 * must end with refreshSamGovOpportunitySearchView.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchSamGovRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.ebuy.service.ContractPatternDiscoveryService;
import com.calvitra.exception.EmptyOpportunityCsvException;
import com.calvitra.exception.OpportunitySearchIngestException;
import com.calvitra.nextgen.domain.OpportunityDataSource;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.enums.SamGovOrganisationProperty;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.enums.OpportunitySearchOrigin;
import com.calvitra.nextgen.enums.SamGovSyncedField;
import com.calvitra.nextgen.repository.OpportunityDetailsSamGovRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.repository.ProposalDetailsSamGovRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.SamGovOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;
import com.calvitra.nextgen.util.EntityUtils;
import com.calvitra.nextgen.util.OpportunityUtils;
import com.calvitra.notification.opportunityupdated.OpportunityChange;
import com.calvitra.parse.csv.OpportunitySearchCsvReader;
import com.calvitra.systemadmin.repository.WorkspaceRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Lombok's constructor injects only the final fields. opportunityDataSources is field-injected,
 * and csvReaderFactory stays null unless it is assigned from the same package.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunitySearchCsvIngesterService {

    private final ContractPatternDiscoveryService contractPatternDiscoveryService;

    private final SamGovOrganisationRepository samGovOrganisationRepository;
    private final OpportunitySearchSamGovRepository opportunitySearchSamGovRepository;
    private final OpportunityDetailsSamGovRepository opportunityDetailsSamGovRepository;
    private final ProposalDetailsSamGovRepository proposalDetailsSamGovRepository;
    private final ProposalRepository proposalRepository;
    private final WorkspaceRepository workspaceRepository;
    private final SamGovOpportunityBusinessAlignmentRepository opportunityBusinessAlignmentRepository;
    /**
     * Scores the rows of the ingested source files for a workspace's organisation; syncWorkspace
     * calls it before syncOpportunities rescores the workspace's own opportunities.
     */
    private final SamGovOpportunitySearchBusinessAlignmentService samGovOpportunitySearchBusinessAlignmentService;
    private final BusinessAlignmentService businessAlignmentService;
    /**
     * The single template for every transaction boundary here: each SAM.gov insert batch, each
     * source-file clear, the PIEE fill-in, the whole PIEE replace and each workspace sync.
     */
    private final TransactionTemplate transactionTemplate;
    private final OpportunityRepository opportunityRepository;
    private final SamGovOpportunityChangeService samGovOpportunityChangeService;
    private final OpportunityVersionService opportunityVersionService;

    /**
     * Looked up by the data source string the caller passes; a name missing from the map yields
     * null, and that null is what the reader factory receives.
     */
    @Autowired
    Map<String, OpportunityDataSource> opportunityDataSources;

    /**
     * When this is null, both ingest methods fall back to the OpportunitySearchCsvReader
     * constructor, so a new reader is built for every call.
     */
    Function<OpportunityDataSource, OpportunitySearchCsvReader> csvReaderFactory;

    /**
     * Supplier for the timezone used to interpret stored dates when comparing and copying synced fields.
     */
    Supplier<ZoneId> storedZone = ZoneId::systemDefault;

    /**
     * The only data source name with an implemented ingest; the PIEE ingest also builds its reader
     * from this entry's configuration.
     */
    private static final String SAM_DATA_SOURCE = "sam";

    /**
     * Used for both reads of a file, the scan and the insert pass. In the SAM.gov path each insert
     * batch of this size commits separately.
     */
    @Value("${opportunity.csv.ingestion.batch-size:1000}")
    int batchSize;

    /**
     * The fewest usable rows an ingested file must yield before it may replace the existing data
     * set. A file that parses but yields fewer rows than this is treated as corrupt or empty and
     * rejected before existing rows are cleared. Defaults to 1, which rejects only a fully empty
     * file. A value below 1 is treated as 1.
     */
    @Value("${opportunity.csv.ingestion.min-rows:1}")
    int minimumIngestRows;

    // When PIEE is disabled the fill-in is skipped and any leftover PIEE rows are cleared.
    @Value("${opportunity.datasource.piee.enabled:true}")
    boolean pieeEnabled = true;

    /**
     * Source-file labels on imported opportunity rows. SAM.gov rows carry the active CSV's file name
     * and PIEE rows the PIEE CSV's, so each file's rows can be replaced independently.
     */
    public static final String ACTIVE_SOURCE_FILE = "sam_gov_active.csv";
    /**
     * replacePieeRows stamps and deletes rows by this label, and
     * refreshPieeVersionsAfterSamGovIngest deletes them when PIEE is disabled.
     */
    public static final String PIEE_SOURCE_FILE = "piee_active.csv";

    /**
     * Treats the file as the active SAM.gov file: active rows only, overwrite on conflict, and a
     * view refresh at the end.
     */
    public void ingestOpportunitySearchCSV(String opportunityDataSource, String fileLocation) throws IOException {
        ingestOpportunitySearchCSV(opportunityDataSource, fileLocation, ACTIVE_SOURCE_FILE, true);
    }

    /**
     * Always refreshes the view; use the five-argument overload to defer it.
     */
    public void ingestOpportunitySearchCSV(String opportunityDataSource, String fileLocation,
                                           String sourceFile, boolean activeOnly) throws IOException {
        ingestOpportunitySearchCSV(opportunityDataSource, fileLocation, sourceFile, activeOnly, true);
    }

    /**
     * @param refreshView whether to refresh the opportunity_search_all_sam_gov view at the end of
     *                    the ingest. Callers ingesting several files back-to-back pass false on all
     *                    but the last file so the view is rebuilt once against the final data set.
     */
    public void ingestOpportunitySearchCSV(String opportunityDataSource, String fileLocation,
                                           String sourceFile, boolean activeOnly, boolean refreshView)
            throws IOException {
        log.info("Ingesting opportunities from file {} (sourceFile={}, activeOnly={})",
                fileLocation, sourceFile, activeOnly);
        Function<OpportunityDataSource, OpportunitySearchCsvReader> readerFactory = csvReaderFactory != null ?
                csvReaderFactory : OpportunitySearchCsvReader::new;
        // A data source name that is not configured passes null to the factory; the constant-first
        // comparison below then sends any name other than "sam" to the warning branch.
        OpportunitySearchCsvReader csvReader = readerFactory.apply(opportunityDataSources.get(opportunityDataSource));

        if (SAM_DATA_SOURCE.equals(opportunityDataSource)) {
            // Only the active file's batches are inserted with overwriteOnConflict=true; any other
            // source file passes false to insertBatch.
            boolean overwriteOnConflict = ACTIVE_SOURCE_FILE.equals(sourceFile);

            // This scan runs before any delete. It uses the same activeOnly filter as the insert
            // pass, so the counted rows and the date map match the rows that will be inserted.
            PostedDateScan scan = collectOldestPostedDates(csvReader, fileLocation, batchSize, activeOnly);
            // Throws EmptyOpportunityCsvException while this source file's existing rows are still
            // in place.
            rejectFileWithTooFewRows(fileLocation, sourceFile, scan.usableRows());
            Map<String, OffsetDateTime> oldestPostedDateMap = scan.oldestPostedDates();

            // Replace only this file's own rows; rows of other source files are preserved.
            clearRowsForSourceFile(sourceFile);

            long startProcess = System.nanoTime();
            // Counters live in atomics because the batch lambda can only capture effectively final
            // locals.
            AtomicInteger totalInserted = new AtomicInteger(0);
            // A set, so an award number repeated across rows or batches reaches prefix detection
            // only once.
            Set<String> awardNumbers = new HashSet<>();

            // Second read of the same file; it returns the number of rows it processed, which is
            // only logged.
            int totalProcessed = csvReader.readSAMCsvInBatches(fileLocation, batchSize, activeOnly, batch -> {
                // Must run before the insert so that the derived created date and any cleared
                // posted date are what gets stored.
                processRecordsWithCreatedDate(batch, oldestPostedDateMap);
                batch.forEach(oppSearchSamGovRec -> {
                    oppSearchSamGovRec.setSourceFile(sourceFile);
                    if (oppSearchSamGovRec.getAwardNumber() != null) {
                        awardNumbers.add(oppSearchSamGovRec.getAwardNumber());
                    }
                });
                // Each batch commits on its own. The delete above has already committed, so if a
                // later batch throws, the earlier batches stay in the table and the remaining
                // steps below do not run.
                Integer inserted = transactionTemplate.execute(status -> opportunitySearchSamGovRepository.insertBatch(batch, overwriteOnConflict));
                // TransactionTemplate.execute can return null, so only a non-null batch count is
                // added.
                if (inserted != null) {
                    totalInserted.addAndGet(inserted);
                }
            });

            // Runs once, after every batch, with the distinct award numbers of this file.
            contractPatternDiscoveryService.detectAndStoreUnknownPrefixes(new ArrayList<>(awardNumbers));

            log.info("Processed {} records from CSV (sourceFile={}), inserted {} successfully, rejected {} as bad rows, time taken {} second(s)",
                    totalProcessed, sourceFile, totalInserted.get(), csvReader.getBadRows(),
                    (System.nanoTime() - startProcess) / 1e9);

            oldestPostedDateMap.clear(); // we need to clear this memory when finished processing

            // Re-derive the PIEE versions now the SAM.gov rows for this ingest are in place.
            refreshPieeVersionsAfterSamGovIngest();

            // When false, the caller must publish the data later through
            // refreshSamGovOpportunitySearchView.
            if (refreshView) {
                opportunitySearchSamGovRepository.refreshOpportunitySearchAllSamGovView();
            }
        } else {
            // No exception is thrown and nothing is cleared, so an unsupported source leaves the
            // existing data untouched.
            log.warn("No CSV ingest is implemented for data source {} - nothing ingested from {}", opportunityDataSource, fileLocation);
        }
    }

    /**
     * Fills in the PIEE versions from the freshly ingested SAM.gov rows, in its own transaction.
     * Failures are logged and swallowed, so the SAM.gov data is still published without the fill-in.
     */
    private void refreshPieeVersionsAfterSamGovIngest() {
        // With PIEE disabled the fill-in is skipped entirely.
        if (!pieeEnabled) {
            // PIEE is off - clear any PIEE rows left behind.
            clearRowsForSourceFile(PIEE_SOURCE_FILE);
            return;
        }
        try {
            // This runs in its own transaction, so a failed fill-in rolls back only its own work
            // and never the SAM.gov batches that are already committed.
            transactionTemplate.executeWithoutResult(status ->
                    opportunitySearchSamGovRepository.fillInPieeVersionsFromSamGovIfPresent());
        } catch (RuntimeException e) {
            // Only runtime exceptions are swallowed here, and the caller then goes on to refresh
            // the view.
            log.error("PIEE fill-in failed after the SAM.gov ingest; publishing the SAM.gov data without it", e);
        }
    }

    /**
     * Replaces the PIEE-sourced rows with the rows of the given PIEE CSV.
     *
     * <p>Each row is tagged {@code origin = PIEE} and {@code piee_notice_id = sol_number}. The
     * existing PIEE rows are cleared and the file reloaded in one transaction. A file yielding too
     * few usable rows is rejected before anything is cleared.
     *
     * @throws IOException if the file cannot be read, as for {@link #ingestOpportunitySearchCSV}.
     */
    public void ingestPieeCsv(String fileLocation) throws IOException {
        log.info("Ingesting PIEE opportunities from file {}", fileLocation);
        Function<OpportunityDataSource, OpportunitySearchCsvReader> readerFactory = csvReaderFactory != null ?
                csvReaderFactory : OpportunitySearchCsvReader::new;
        // PIEE rows are parsed with the same "sam" data source configuration as SAM.gov rows.
        OpportunitySearchCsvReader csvReader = readerFactory.apply(opportunityDataSources.get(SAM_DATA_SOURCE));

        // PIEE rows without a posted date are rejected at the reader.
        csvReader.setRejectRowsWithoutPostedDate(true);

        // Scanned only to count usable rows; the oldest posted dates are not applied to PIEE rows.
        PostedDateScan scan = collectOldestPostedDates(csvReader, fileLocation, batchSize, false);
        // The reader is told to reject rows without a posted date before this scan. The scan also
        // uses the same activeOnly=false as replacePieeRows, so the count it checks matches the
        // rows the reload would insert.
        rejectFileWithTooFewRows(fileLocation, PIEE_SOURCE_FILE, scan.usableRows());

        long startedNs = System.nanoTime();
        AtomicInteger totalInserted = new AtomicInteger(0);
        // Both counters are set inside the transaction lambda and read afterwards for the log.
        AtomicInteger totalProcessed = new AtomicInteger(0);

        // If anything inside fails, the transaction rolls back. Exceptions other than the wrapped
        // IOException reach the caller unchanged, and in either case the view refresh below is
        // skipped.
        try {
            // Clear and reload are one transaction: a mid-ingest failure rolls back to the
            // previous rows.
            transactionTemplate.executeWithoutResult(status -> replacePieeRows(csvReader, fileLocation,
                    totalInserted, totalProcessed));
        } catch (UncheckedIOException e) {
            // The batch callback can only throw unchecked; restore the checked signature callers expect.
            throw e.getCause();
        }

        log.info("Replaced PIEE rows in {} second(s): processed {}, inserted {}, rejected {} as bad rows",
                (System.nanoTime() - startedNs) / 1e9, totalProcessed.get(), totalInserted.get(),
                csvReader.getBadRows());

        // Always refreshed after a successful replace; this path has no deferred-refresh option.
        opportunitySearchSamGovRepository.refreshOpportunitySearchAllSamGovView();
    }

    /**
     * Runs inside the transaction opened by ingestPieeCsv. It fills both counters through the
     * atomics passed in, so the caller can log them after the transaction ends.
     */
    private void replacePieeRows(OpportunitySearchCsvReader csvReader, String fileLocation,
                                 AtomicInteger totalInserted, AtomicInteger totalProcessed) {
        // Lock against a concurrent PIEE fill-in before clearing and reloading the rows.
        opportunitySearchSamGovRepository.lockPieeFillIn();
        // The delete happens after the lock and before the first insert, so every PIEE row present
        // afterwards comes from this file.
        clearRowsForSourceFile(PIEE_SOURCE_FILE);

        try {
            // activeOnly=false reads every row the reader accepts, with no active-only filter.
            totalProcessed.set(csvReader.readSAMCsvInBatches(fileLocation, batchSize, false, batch -> {
                batch.forEach(pieeRecord -> {
                    pieeRecord.setSourceFile(PIEE_SOURCE_FILE);
                    // PIEE rows carry their own origin, and piee_notice_id is pinned to sol_number.
                    pieeRecord.setOrigin(OpportunitySearchOrigin.PIEE.name());
                    // Set row by row before insert, so each row's piee_notice_id equals its own
                    // sol_number; a row with a null sol_number gets a null notice id.
                    pieeRecord.setPieeNoticeId(pieeRecord.getSolNumber());
                });
                // PIEE batches always insert with overwriteOnConflict=false.
                totalInserted.addAndGet(opportunitySearchSamGovRepository.insertBatch(batch, false));
            }));
        } catch (IOException e) {
            // The lambda cannot throw a checked IOException, so it is wrapped here and unwrapped
            // again in ingestPieeCsv.
            throw new UncheckedIOException(e);
        }

        // Fill in the PIEE versions once, against the finished set of PIEE rows.
        opportunitySearchSamGovRepository.fillInPieeVersionsFromSamGov();
    }

    /**
     * Rejects an ingest that parsed successfully but produced too few usable rows to trust as a
     * fresh snapshot - the "download succeeded but the file is empty or corrupt" case. This must
     * be called BEFORE the existing rows for the source file are deleted in clearRowsForSourceFile:
     * by then the current data set is already gone, so this check could only fail the run rather
     * than preserve the data. Safe to call after collectOldestPostedDates, which reads the same
     * file but doesn't modify any persisted state.
     */
    private void rejectFileWithTooFewRows(String fileLocation, String sourceFile, int usableRows) {
        // Any minimum below 1 is raised to 1. For example, minimumIngestRows=0 gives
        // requiredRows=1, so only a file with no usable rows fails; minimumIngestRows=500 with 499
        // usable rows throws.
        int requiredRows = Math.max(minimumIngestRows, 1);
        if (usableRows < requiredRows) {
            throw new EmptyOpportunityCsvException(String.format(
                    "CSV %s (sourceFile=%s) parsed successfully but yielded %d usable row(s), fewer than the "
                            + "required %d - aborting before existing rows are cleared so the current data set "
                            + "is preserved",
                    fileLocation, sourceFile, usableRows, requiredRows));
        }
    }

    /**
     * Deletes, in a transaction, every row labelled with the given source file and leaves rows of
     * other files alone. It is used by the SAM.gov ingest, by the PIEE replace and when PIEE is
     * disabled.
     */
    private void clearRowsForSourceFile(String sourceFile) {
        long startClear = System.nanoTime();
        try {
            transactionTemplate.executeWithoutResult(status -> {
                try {
                    // deleteBySourceFile throws the checked SQLException, which cannot leave the
                    // lambda, so it is wrapped as OpportunitySearchIngestException.
                    opportunitySearchSamGovRepository.deleteBySourceFile(sourceFile);
                } catch (SQLException e) {
                    throw new OpportunitySearchIngestException("Error clearing opportunity search tables", e);
                }
            });
        } catch (Exception e) {
            // Anything thrown by the template, including the inner
            // OpportunitySearchIngestException, is wrapped again. Callers always see this type,
            // with the original error further down the cause chain.
            throw new OpportunitySearchIngestException("Error clearing opportunity search tables", e);
        }
        log.info("Cleared existing rows for sourceFile={}, time taken {} second(s)", sourceFile, (System.nanoTime() - startClear) / 1e9);
    }

    /**
     * Refreshes opportunity_search_all_sam_gov to reflect the latest ingested data.
     * Must be called after one or more ingestOpportunitySearchCSV(..., refreshView=false)
     * calls to publish the new data in a single refresh, instead of refreshing after each
     * intermediate file.
     */
    public void refreshSamGovOpportunitySearchView() {
        opportunitySearchSamGovRepository.refreshOpportunitySearchAllSamGovView();
    }

    /**
     * Order matters here. The synced fields are copied onto the DTO first, then its details are
     * stored, and then proposals are compared against the updated DTO.
     */
    private void syncOpportunity(OpportunitySearchSamGov opportunitySearch, OpportunityFullDTO opportunityFullDTO) {
        SamGovSyncedField.applyAll(opportunitySearch, opportunityFullDTO, storedZone.get());
        opportunityDetailsSamGovRepository.updateOpportunityDetailsSamGov(opportunityFullDTO);
        syncProposals(opportunityFullDTO);
    }

    /**
     * Walks every proposal of the opportunity and rewrites only those that EntityUtils reports as
     * differing from the opportunity.
     */
    public void syncProposals(OpportunityFullDTO opportunityFullDTO) {
        // try-with-resources closes the repository stream even when an update throws partway
        // through.
        try (Stream<ProposalFullDTO> stream =
                     proposalDetailsSamGovRepository.streamAllByOpportunity(opportunityFullDTO.getOpportunityDTO().getId())
        ) {
            stream.forEach(
                    proposal -> {
                        if (EntityUtils.isChanged(opportunityFullDTO, proposal)) {
                            ProposalFullDTO proposalFullDTO = EntityUtils.syncProposal(opportunityFullDTO, proposal);
                            // syncProposal may return null, in which case this proposal is left
                            // unchanged.
                            if (proposalFullDTO != null) {
                                // The proposal row is updated under the opportunity's workspace
                                // id, and then its SAM.gov details row is updated.
                                proposalRepository.updateProposal(
                                        opportunityFullDTO.getOpportunityDTO().getWorkspaceId(), proposalFullDTO.getProposalDTO());
                                proposalDetailsSamGovRepository.updateProposalDetails(proposalFullDTO.getProposalDetailsDTO());
                            }
                        }
                    });
        }
    }

    /**
     * @param ingestedSourceFiles the data-source files ingested in this run; passed on to
     *                            {@link SamGovOpportunitySearchBusinessAlignmentService#scoreIngestedSourceFiles}.
     */
    public void syncWorkspaces(Collection<String> ingestedSourceFiles) {
        // Each workspace is synced in its own transaction, so one workspace's failure does not
        // undo another's.
        Iterator<WorkspacesRecord> it = workspaceRepository.findAll().iterator();
        while (it.hasNext()) {
            WorkspacesRecord workspacesRecord = it.next();
            transactionTemplate.executeWithoutResult(status -> {
                try {
                    syncWorkspace(workspacesRecord.getId(), ingestedSourceFiles);
                } catch (SQLException | RuntimeException exception) {
                    log.error("Failed to sync workspace {}", workspacesRecord.getId(), exception);
                    status.setRollbackOnly();
                }
            });
        }
    }

    /**
     * @param ingestedSourceFiles as for {@link #syncWorkspaces}.
     */
    public void syncWorkspace(Integer workspaceId, Collection<String> ingestedSourceFiles) throws SQLException {
        // A workspace with no SAM.gov organisation has nothing to score against and takes the
        // unscored path.
        SamGovOrganisation organisation = samGovOrganisationRepository.findByWorkspace(workspaceId);
        if (organisation != null) {
            // The ingested source files are scored before the workspace's own opportunities are
            // synced and rescored.
            samGovOpportunitySearchBusinessAlignmentService.scoreIngestedSourceFiles(organisation, workspaceId,
                    ingestedSourceFiles);
            syncOpportunities(organisation, workspaceId);
        } else {
            syncOpportunitiesWithoutScoring(workspaceId);
        }
    }

    /**
     * Syncs each non-simple opportunity of the workspace from its source row (see
     * {@link #syncFromSource}) without scoring it, for workspaces that have no organisation to score
     * against. SIMPLE opportunities are skipped.
     */
    void syncOpportunitiesWithoutScoring(Integer workspaceId) {
        try (Stream<OpportunityFullDTO> stream =
                     opportunityRepository.streamSamGovAndManualUsGovConByWorkspace(workspaceId)
        ) {
            stream.forEach(opportunity -> {
                // valueOf throws IllegalArgumentException for a type string that is not an
                // EntityTypes constant, and that ends the whole stream.
                EntityTypes opportunityType = EntityTypes.valueOf(opportunity.getOpportunityDTO().getOpportunityType());
                if (opportunityType.equals(EntityTypes.SIMPLE)) {
                    return;
                }
                // The returned row is ignored here because this path computes no scores.
                syncFromSource(opportunity);
            });
        }
    }

    private static boolean isSamGovSourced(OpportunityFullDTO opportunity) {
        // Constant-first equals, so an opportunity with a null source counts as not
        // SAM.gov-sourced.
        return EntitySource.SAM_GOV.name().equals(opportunity.getOpportunityDTO().getOpportunitySource());
    }

    /**
     * Returns the newest search row for the opportunity's external id, or empty when the
     * opportunity is not SAM.gov-sourced or has no row. The row is returned even when nothing was
     * synced, so syncOpportunities can still score from it. Depending on the transition, the
     * method may update the stored opportunity and its proposals, record versions and send change
     * notifications.
     */
    private Optional<OpportunitySearchSamGov> syncFromSource(OpportunityFullDTO opportunity) {
        if (!isSamGovSourced(opportunity)) {
            return Optional.empty();
        } else {
            // Most recent version across every source file, not just sam_gov_active.csv.
            Optional<OpportunitySearchSamGov> opportunitySearchOptional =
                    opportunitySearchSamGovRepository.findOpportunitySearchBySolNumberMostRecent(
                            opportunity.getOpportunityDetailsDTO().getExternalId());
            if (opportunitySearchOptional.isEmpty()) {
                return Optional.empty();
            }
            OpportunitySearchSamGov opportunitySearch = opportunitySearchOptional.get();
            SamGovOpportunityChangeService.SourceTransition transition =
                    samGovOpportunityChangeService.classify(opportunity, opportunitySearch);

            // The row is still returned, so alignment scoring uses it even though the stored
            // opportunity is left as it is.
            if (transition == SamGovOpportunityChangeService.SourceTransition.OLDER_VERSION) {
                // An older version arriving late: nothing is synced or recorded.
                return opportunitySearchOptional;
            }

            // Stored dates are read in storedZone when compared, so the zone affects which date
            // fields count as changed.
            List<SamGovSyncedField.SyncedFieldChange> changes = SamGovSyncedField.changes(opportunitySearch, opportunity, storedZone.get());

            // If a handover changes content fields, it falls through to the full path below as
            // NEW_VERSION, with a diff, an amendment check and notifications.
            if (transition == SamGovOpportunityChangeService.SourceTransition.SILENT_HANDOVER
                    && !SamGovSyncedField.contentOnly(changes).isEmpty()) {
                // A handover that changed content fields is treated as a new version.
                transition = SamGovOpportunityChangeService.SourceTransition.NEW_VERSION;
            }

            if (transition == SamGovOpportunityChangeService.SourceTransition.SILENT_HANDOVER) {
                // A source handover with no content change: refresh the opportunity's columns and
                // record the source version, without change notifications.
                if (!changes.isEmpty()) {
                    syncOpportunity(opportunitySearch, opportunity);
                }
                samGovOpportunityChangeService.recordSourceVersion(opportunity, opportunitySearch);
                // A silent handover carries no import run id and sends no notifications.
                opportunityVersionService.recordSync(opportunity, opportunitySearch, transition, changes,
                        Optional.empty());
                return opportunitySearchOptional;
            }

            // Capture the diff before syncOpportunity overwrites the row. Notifications are sent
            // only after the version is recorded, keyed to it.
            List<OpportunityChange> notifiedChanges = List.of();
            // diff has to be taken before syncOpportunity, because applyAll overwrites the DTO
            // fields the diff compares.
            if (!changes.isEmpty()) {
                notifiedChanges = samGovOpportunityChangeService.diff(opportunitySearch, opportunity);
                syncOpportunity(opportunitySearch, opportunity);
            }

            // The amendment check runs after the sync, whether or not fields changed. Its optional
            // run id is stored with the version.
            Optional<UUID> importRunId = samGovOpportunityChangeService.checkForAmendment(opportunity, opportunitySearch);

            // Recorded whether or not fields changed.
            Optional<Long> versionId = opportunityVersionService.recordSync(opportunity, opportunitySearch, transition,
                    changes, importRunId);

            // Notifications are sent only when fields changed, and they carry the version id
            // recorded just above, which may be empty.
            if (!changes.isEmpty()) {
                samGovOpportunityChangeService.notifyChanges(opportunity, notifiedChanges, versionId);
            }
            return opportunitySearchOptional;
        }
    }

    /**
     * Deletes every alignment row of the workspace and then inserts one per non-SIMPLE
     * opportunity, so SIMPLE opportunities end up with no row. Under syncWorkspaces, any exception
     * rolls the delete back with the rest of the workspace.
     */
    public void syncOpportunities(SamGovOrganisation organisation, Integer workspaceId) throws SQLException {
        opportunityBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);
        try (Stream<OpportunityFullDTO> stream =
                     opportunityRepository.streamSamGovAndManualUsGovConByWorkspace(workspaceId)
        ) {
            stream.forEach(opportunity -> {
                EntityTypes opportunityType = EntityTypes.valueOf(opportunity.getOpportunityDTO().getOpportunityType());
                if (opportunityType.equals(EntityTypes.SIMPLE)) {
                    return;
                }
                // The cast assumes that every non-SIMPLE opportunity streamed here carries SAM.gov
                // details. Any other details type throws ClassCastException and stops the stream.
                OpportunityDetailsSamGovDTO opportunityDetailsSamGovDTO = (OpportunityDetailsSamGovDTO) opportunity.getOpportunityDetailsDTO();

                // Called before scoring because it may rewrite the stored details and proposals,
                // and its returned row decides which data the scores come from.
                Optional<OpportunitySearchSamGov> opportunitySearchOptional = syncFromSource(opportunity);

                int contractTypeScore;
                int setAsideScore;
                int naicsScore;
                int departmentAgencyScore;
                int classificationCodeOrProductServiceCodeScore;
                int subTierScore;
                int officeScore;
                int officeLocationScore;
                int placeOfPerformanceScore;

                if (opportunitySearchOptional.isPresent()) {
                    // Score from live data so business alignment reflects the current source data
                    OpportunitySearchSamGov opportunitySearch = opportunitySearchOptional.get();
                    contractTypeScore = OpportunityUtils.scoreContribution(organisation.getContractTypes(), opportunitySearch.getType());
                    setAsideScore = OpportunityUtils.scoreContribution(organisation.getSetAsides(), opportunitySearch.getSetAside());
                    naicsScore = OpportunityUtils.scoreContribution(organisation.getNaicsCodes(), opportunitySearch.getNaicsCode());
                    departmentAgencyScore = OpportunityUtils.scoreContribution(organisation.getDepartmentAgencies(), opportunitySearch.getDepartmentAgency());
                    classificationCodeOrProductServiceCodeScore = OpportunityUtils.scoreContribution(organisation.getClassificationCodes(), opportunitySearch.getClassificationCode());
                    subTierScore = OpportunityUtils.scoreSubTier(organisation.getSubTiers(), opportunitySearch.getSubTier());
                    officeScore = OpportunityUtils.scorePartialMatch(organisation.getOffices(), opportunitySearch.getOffice());
                    // From the live row, office location is scored from the city, state, country
                    // code and zip fields, and place of performance from the pop fields.
                    officeLocationScore = OpportunityUtils.scoreOfficeLocation(organisation.getOfficeLocation(),
                            opportunitySearch.getCity(), opportunitySearch.getState(), opportunitySearch.getCountryCode(), opportunitySearch.getZipCode());
                    placeOfPerformanceScore = OpportunityUtils.scorePlaceOfPerformance(organisation.getPlaceOfPerformance(),
                            opportunitySearch.getPopStreetAddress(), opportunitySearch.getPopCity(), opportunitySearch.getPopState(), opportunitySearch.getPopCountry(),
                            opportunitySearch.getPopZip());
                } else {
                    // If we can't find the opportunity in live data, score from the stored opportunity details.
                    contractTypeScore = OpportunityUtils.scoreContribution(organisation.getContractTypes(), opportunityDetailsSamGovDTO.getType());
                    classificationCodeOrProductServiceCodeScore = OpportunityUtils.scoreContribution(organisation.getClassificationCodes(), opportunityDetailsSamGovDTO.getClassificationCode());
                    setAsideScore = OpportunityUtils.scoreContribution(organisation.getSetAsides(), opportunityDetailsSamGovDTO.getSetAside());
                    naicsScore = OpportunityUtils.scoreContribution(organisation.getNaicsCodes(), opportunityDetailsSamGovDTO.getNaicsCode());
                    departmentAgencyScore = OpportunityUtils.scoreContribution(organisation.getDepartmentAgencies(), opportunityDetailsSamGovDTO.getDepartmentAgency());
                    subTierScore = OpportunityUtils.scoreSubTier(organisation.getSubTiers(), opportunityDetailsSamGovDTO.getSubTier());
                    officeScore = OpportunityUtils.scorePartialMatch(organisation.getOffices(), opportunityDetailsSamGovDTO.getOffice());
                    // As from the live row, office location is scored from the stored city,
                    // state, country code and zip fields.
                    officeLocationScore = OpportunityUtils.scoreOfficeLocation(organisation.getOfficeLocation(),
                            opportunityDetailsSamGovDTO.getCity(), opportunityDetailsSamGovDTO.getState(), opportunityDetailsSamGovDTO.getCountryCode(), opportunityDetailsSamGovDTO.getZipCode());
                    placeOfPerformanceScore = OpportunityUtils.scorePlaceOfPerformance(organisation.getPlaceOfPerformance(),
                            opportunityDetailsSamGovDTO.getPopStreetAddress(), opportunityDetailsSamGovDTO.getPopCity(), opportunityDetailsSamGovDTO.getPopState(), opportunityDetailsSamGovDTO.getPopCountry(), opportunityDetailsSamGovDTO.getPopZip());
                }

                try {
                    SamGovBusinessAlignmentScore scores = SamGovBusinessAlignmentScore.builder()
                            .classificationScore(classificationCodeOrProductServiceCodeScore)
                            .contractTypeScore(contractTypeScore)
                            .setAsideScore(setAsideScore)
                            .naicsScore(naicsScore)
                            .departmentAgencyScore(departmentAgencyScore)
                            .subTierScore(subTierScore)
                            .officeScore(officeScore)
                            .officeLocationScore(officeLocationScore)
                            .placeOfPerformanceScore(placeOfPerformanceScore)
                            .build();

                    // The nine scores are keyed by database column name so that
                    // calculateTotalScore can match them against the organisation's enabled
                    // fields.
                    Map<String, Integer> scoreMap = buildScoreMap(scores);
                    int totalScore = businessAlignmentService.calculateTotalScore(scoreMap, organisation.getEnabledFields());
                    opportunityBusinessAlignmentRepository.insert(
                            opportunity.getOpportunityDTO().getId(),
                            scores,
                            totalScore);
                } catch (SQLException e) {
                    // insert throws SQLException, which cannot leave the forEach lambda, so it is
                    // rethrown unchecked.
                    throw new OpportunitySearchIngestException(e);
                }
            });
        }
    }

    /**
     * Scans the CSV once to build a mapping of sol_number to the oldest posted_date associated
     * with it. Returns the count of usable rows alongside the map so the caller can reject a
     * file yielding too few usable rows (see rejectFileWithTooFewRows) before it clears any
     * existing data.
     *
     * <p>{@code activeOnly} should match the filter the ingest pass will use for the same file,
     * so that the map is built from the same rows the ingest pass sees.
     */
    private PostedDateScan collectOldestPostedDates(OpportunitySearchCsvReader csvReader,
                                                    String fileLocation,
                                                    int batchSize,
                                                    boolean activeOnly) throws IOException {
        log.info("Building oldest-posted-date map from {}", fileLocation);

        long startedNs = System.nanoTime();

        // HashMap accepts a null key, so all rows with a null sol_number share one entry.
        Map<String, OffsetDateTime> oldestPostedDateMap = new HashMap<>();

        // usableRows is the count the reader returns. Rows without a posted date still count as
        // usable but add nothing to the map.
        int usableRows = csvReader.readSAMCsvInBatches(fileLocation, batchSize, activeOnly, batch -> {
            for (OpportunitySearchSamGovRecord opportunitySearchSamGovRecord : batch) {
                String solNumber = opportunitySearchSamGovRecord.getSolNumber();
                OffsetDateTime postedDate = opportunitySearchSamGovRecord.getPostedDate();
                if (postedDate != null) {
                    // Keeps the earliest date per sol_number. For example, rows for sol "A" posted
                    // at T2 and then at T1, with T1 earlier, leave A mapped to T1. A later row
                    // equal to T1 leaves the entry unchanged.
                    oldestPostedDateMap.compute(solNumber, (key, existingDate) -> {
                        if (existingDate == null || postedDate.isBefore(existingDate)) {
                            return postedDate;
                        }
                        return existingDate;
                    });
                }
            }
        });

        log.info("Built oldest-posted-date map for {} sol_numbers from {} usable row(s) in {} second(s)",
                oldestPostedDateMap.size(), usableRows, (System.nanoTime() - startedNs) / 1e9);

        // The caller uses the count for the too-few-rows guard and the map for created dates.
        return new PostedDateScan(usableRows, oldestPostedDateMap);
    }

    /**
     * Outcome of the vintage scan: how many usable rows the file yielded and the oldest
     * {@code posted_date} per {@code sol_number}. The row count is the signal the ingest guard needs to
     * distinguish a usable file from a corrupt or empty one - see
     * {@link OpportunitySearchCsvIngesterService#rejectFileWithTooFewRows}.
     */
    private record PostedDateScan(int usableRows, Map<String, OffsetDateTime> oldestPostedDates) {
    }

    /**
     * Processes the {@link OpportunitySearchSamGovRecord} objects in a CSV being processed.
     * If a record has a posted date and its sol_number is found in the oldest posted date map, its
     * created date is set to that oldest posted date. If its own posted date is the oldest one, its
     * posted date is then cleared.
     *
     * @param batch a batch of records read from the CSV
     * @param oldestPostedDateMap a map of sol_numbers and the oldest posted date found for each sol_number
     */
    private void processRecordsWithCreatedDate(List<OpportunitySearchSamGovRecord> batch, Map<String, OffsetDateTime> oldestPostedDateMap) {
        // Example: sol "A" has rows posted at T1 and at T2, with T1 the oldest. Both rows get
        // createdDate=T1, and the T1 row's postedDate becomes null, while the T2 row keeps T2. If
        // two rows share the oldest date, both are cleared. Rows without a posted date are left
        // untouched.
        for (OpportunitySearchSamGovRecord opportunitySearchSamGovRecord : batch) {
            String solNumber = opportunitySearchSamGovRecord.getSolNumber();
            OffsetDateTime postedDate = opportunitySearchSamGovRecord.getPostedDate();

            // The map comes from the scan of the same file with the same filter, so every row with
            // a posted date here has an entry.
            OffsetDateTime oldestPostedDate = oldestPostedDateMap.get(solNumber);

            if (oldestPostedDate != null && postedDate != null) {
                opportunitySearchSamGovRecord.setCreatedDate(oldestPostedDate);
                if (postedDate.equals(oldestPostedDate)) {
                    opportunitySearchSamGovRecord.setPostedDate(null);
                }
            }
        }
    }

    /**
     * Map.of rejects null values, so a missing score becomes 0. It also throws on duplicate keys,
     * so the nine properties must map to distinct column names.
     */
    private Map<String, Integer> buildScoreMap(SamGovBusinessAlignmentScore score) {
        return Map.of(
                SamGovOrganisationProperty.CLASSIFICATION_CODES.getDbColumnName(), score.getClassificationScore() != null ? score.getClassificationScore() : 0,
                SamGovOrganisationProperty.CONTRACT_TYPES.getDbColumnName(), score.getContractTypeScore() != null ? score.getContractTypeScore() : 0,
                SamGovOrganisationProperty.SET_ASIDES.getDbColumnName(), score.getSetAsideScore() != null ? score.getSetAsideScore() : 0,
                SamGovOrganisationProperty.NAICS_CODES.getDbColumnName(), score.getNaicsScore() != null ? score.getNaicsScore() : 0,
                SamGovOrganisationProperty.DEPARTMENT_AGENCIES.getDbColumnName(), score.getDepartmentAgencyScore() != null ? score.getDepartmentAgencyScore() : 0,
                SamGovOrganisationProperty.SUB_TIERS.getDbColumnName(), score.getSubTierScore() != null ? score.getSubTierScore() : 0,
                SamGovOrganisationProperty.OFFICES.getDbColumnName(), score.getOfficeScore() != null ? score.getOfficeScore() : 0,
                SamGovOrganisationProperty.OFFICE_LOCATION.getDbColumnName(), score.getOfficeLocationScore() != null ? score.getOfficeLocationScore() : 0,
                SamGovOrganisationProperty.PLACE_OF_PERFORMANCE.getDbColumnName(), score.getPlaceOfPerformanceScore() != null ? score.getPlaceOfPerformanceScore() : 0
        );
    }
}
