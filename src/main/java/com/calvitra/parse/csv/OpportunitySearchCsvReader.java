/*
 * Reads a delimited opportunity export into OpportunitySearchSamGovRecord objects and hands them
 * to a caller-supplied consumer in fixed-size batches. The OpportunityDataSource supplies the
 * encoding, CSV format, date patterns, timezone, debug flag and column aliases.
 * readSAMCsvInBatches first builds the date formatters and calls initColumnIndices, which maps
 * each expected column to a position, failing on a header that matches no expected column. It then
 * runs parseRecord for each row, which fills the record through the truncate, boolean, date and
 * decimal helpers. The formatters, the index fields and the counters are instance state that every
 * read resets, so one instance should read only one file at a time.
 */
package com.calvitra.parse.csv;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchSamGovRecord;
import com.calvitra.exception.UnrecognizedOpportunityCsvHeaderException;
import com.calvitra.nextgen.domain.OpportunityDataSource;
import com.calvitra.nextgen.util.OpportunityUtils;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Holds per-read state. getLocalDate and getOffsetDateTime use the formatters, which only
 * readSAMCsvInBatches assigns, so they need a read to have started first.
 */
@Slf4j
public class OpportunitySearchCsvReader {

    /**
     * Placeholder stored for the text fields that must not be null (notice id, title, description,
     * department, NAICS and classification code) when their cell is blank.
     */
    private static final String UNKNOWN="UNKNOWN";

    /**
     * Maximum length (in characters) stored for the notice id.
     */
    static final int NOTICE_ID_MAX_LENGTH = 64;

    /**
     * When true, records that are missing a posted date are rejected and counted as bad rows
     * instead of having posted_date defaulted to now.
     */
    @Setter
    private boolean rejectRowsWithoutPostedDate;

    /**
     * Cap on header names logged in the "no columns recognised" diagnostic.
     */
    private static final int MAX_LOGGED_HEADER_NAMES = 10;

    /** Per-name cap for the same diagnostic, so one long header cannot balloon a log line. */
    private static final int MAX_LOGGED_HEADER_NAME_LENGTH = 60;

    /**
     * Consulted on every row and every lookup, for the timezone, debug logging, column aliases and
     * date formats, so its settings apply to the whole read.
     */
    private final OpportunityDataSource opportunityDataSource;

    /**
     * Null until the first call to readSAMCsvInBatches, which rebuilds it from the data source's
     * date formats. The order of the list is the order in which getLocalDate tries the patterns.
     */
    private List<DateTimeFormatter> formatters;

    /**
     * Reset to 0 at the start of each read. It counts rows dropped by a thrown exception, a blank
     * Sol# or a rejected missing posted date. Rows skipped by the activeOnly filter are not
     * counted.
     */
    @Getter private int badRows;

    /** Expected column names that were not found in the header row of the current file. */
    private final List<String> unresolvedHeaderColumns = new ArrayList<>();

    /** Number of expected columns that were found in the header row of the current file. */
    private int resolvedHeaderColumns;

    public OpportunitySearchCsvReader(OpportunityDataSource opportunityDataSource){
        this.opportunityDataSource = opportunityDataSource;
    }

    // Indices for each header
//        NoticeId,Title,Sol#,Department/Ind.Agency,CGAC,Sub-Tier,FPDS Code,Office,AAC Code,PostedDate,
//        Type,BaseType,ArchiveType,ArchiveDate,SetASideCode,SetASide,ResponseDeadLine,NaicsCode,ClassificationCode,PopStreetAddress,
//        PopCity,PopState,PopZip,PopCountry,Active,AwardNumber,AwardDate,Award$,Awardee,
//        PrimaryContactTitle,PrimaryContactFullname,PrimaryContactEmail,PrimaryContactPhone,PrimaryContactFax,
//        SecondaryContactTitle,SecondaryContactFullname,SecondaryContactEmail,SecondaryContactPhone,SecondaryContactFax,
//        OrganizationType,State,City,ZipCode,CountryCode,AdditionalInfoLink,Link,Description
    private int noticeIdIdx;
    /**
     * Each index field holds the zero-based cell position that initColumnIndices assigned. This is
     * the header's own position when the name or an alias matched, otherwise the fixed default
     * from the standard column order listed above.
     */
    private int titleIdx;
    private int solIdx;
    private int deptAgencyIdx;
    private int cgacIdx;
    private int subTierIdx;
    private int fpdsCodeIdx;
    private int officeIdx;
    private int aacCodeIdx;
    private int postedDateIdx;
    private int typeIdx;
    private int baseTypeIdx;
    private int archiveTypeIdx;
    private int archiveDateIdx;
    private int setAsideCodeIdx;
    private int setAsideIdx;
    private int responseDeadlineIdx;
    private int naicsCodeIdx;
    private int classificationCodeIdx;
    private int popStreetIdx;
    private int popCityIdx;
    private int popStateIdx;
    private int popZipIdx;
    private int popCountryIdx;
    private int activeIdx;
    private int awardNumberIdx;
    private int awardDateIdx;
    private int awardAmountIdx;
    private int awardeeIdx;
    private int primaryTitleIdx;
    private int primaryFullnameIdx;
    private int primaryEmailIdx;
    private int primaryPhoneIdx;
    private int primaryFaxIdx;
    private int secondaryTitleIdx;
    private int secondaryFullnameIdx;
    private int secondaryEmailIdx;
    private int secondaryPhoneIdx;
    private int secondaryFaxIdx;
    private int orgTypeIdx;
    private int stateIdx;
    private int cityIdx;
    private int zipCodeIdx;
    private int countryCodeIdx;
    private int additionalInfoLinkIdx;
    private int linkIdx;
    private int descriptionIdx;

    /**
     * Assign an index (position) to each header in the CSV file. The default value provided is used
     * in case a particular header is not found.
     *
     * Headers found in the CSV are looked up (case insensitive) against the expected header names and
     * their defined aliases, i.e. {@link #getAllNamesForColumn(String)}.
     *
     * The column index is stored in a field for that particular CSV column, so each data element of a
     * CSV row can be read by its index.
     *
     * @param headerMap the header name to position index map read from the header row of the CSV file.
     */
    private void initColumnIndices(final Map<String,Integer> headerMap){
        // Both trackers are cleared because the same instance may read several files. Without the
        // reset, an earlier file's resolved count would stay above zero and stop
        // rejectUnrecognizedHeader from firing.
        unresolvedHeaderColumns.clear();
        resolvedHeaderColumns = 0;
        // Each lookup is independent of the others. A file with a header row that lacks only
        // "Title" still reads titles from position 1, while every other column uses its real
        // header position.
        noticeIdIdx = getHeaderIndex("NoticeId", headerMap, 0);   // Keep default to "pos on row"
        titleIdx = getHeaderIndex("Title", headerMap, 1); // same
        solIdx = getHeaderIndex("Sol#", headerMap, 2);          // same
        deptAgencyIdx = getHeaderIndex("Department/Ind.Agency", headerMap, 3);
        cgacIdx = getHeaderIndex("CGAC", headerMap, 4);
        subTierIdx = getHeaderIndex("Sub-Tier", headerMap, 5);
        fpdsCodeIdx = getHeaderIndex("FPDS Code", headerMap, 6);
        officeIdx = getHeaderIndex("Office", headerMap, 7);
        aacCodeIdx = getHeaderIndex("AAC Code", headerMap, 8);
        postedDateIdx = getHeaderIndex("PostedDate", headerMap, 9);
        typeIdx = getHeaderIndex("Type", headerMap, 10);
        baseTypeIdx = getHeaderIndex("BaseType", headerMap, 11);
        archiveTypeIdx = getHeaderIndex("ArchiveType", headerMap, 12);
        archiveDateIdx = getHeaderIndex("ArchiveDate", headerMap, 13);
        setAsideCodeIdx = getHeaderIndex("SetASideCode", headerMap, 14);
        setAsideIdx = getHeaderIndex("SetASide", headerMap, 15);
        responseDeadlineIdx = getHeaderIndex("ResponseDeadLine", headerMap, 16);
        naicsCodeIdx = getHeaderIndex("NaicsCode", headerMap, 17);
        classificationCodeIdx = getHeaderIndex("ClassificationCode", headerMap, 18);
        popStreetIdx = getHeaderIndex("PopStreetAddress", headerMap, 19);
        popCityIdx = getHeaderIndex("PopCity", headerMap, 20);
        popStateIdx = getHeaderIndex("PopState", headerMap, 21);
        popZipIdx = getHeaderIndex("PopZip", headerMap, 22);
        popCountryIdx = getHeaderIndex("PopCountry", headerMap, 23);
        activeIdx = getHeaderIndex("Active", headerMap, 24);
        awardNumberIdx = getHeaderIndex("AwardNumber", headerMap, 25);
        awardDateIdx = getHeaderIndex("AwardDate", headerMap, 26);
        awardAmountIdx = getHeaderIndex("Award$", headerMap, 27);
        awardeeIdx = getHeaderIndex("Awardee", headerMap, 28);
        primaryTitleIdx = getHeaderIndex("PrimaryContactTitle", headerMap, 29);
        primaryFullnameIdx = getHeaderIndex("PrimaryContactFullname", headerMap, 30);
        primaryEmailIdx = getHeaderIndex("PrimaryContactEmail", headerMap, 31);
        primaryPhoneIdx = getHeaderIndex("PrimaryContactPhone", headerMap, 32);
        primaryFaxIdx = getHeaderIndex("PrimaryContactFax", headerMap, 33);
        secondaryTitleIdx = getHeaderIndex("SecondaryContactTitle", headerMap, 34);
        secondaryFullnameIdx = getHeaderIndex("SecondaryContactFullname", headerMap, 35);
        secondaryEmailIdx = getHeaderIndex("SecondaryContactEmail", headerMap, 36);
        secondaryPhoneIdx = getHeaderIndex("SecondaryContactPhone", headerMap, 37);
        secondaryFaxIdx = getHeaderIndex("SecondaryContactFax", headerMap, 38);
        orgTypeIdx = getHeaderIndex("OrganizationType", headerMap, 39);
        stateIdx = getHeaderIndex("State", headerMap, 40);
        cityIdx = getHeaderIndex("City", headerMap, 41);
        zipCodeIdx = getHeaderIndex("ZipCode", headerMap, 42);
        countryCodeIdx = getHeaderIndex("CountryCode", headerMap, 43);
        additionalInfoLinkIdx = getHeaderIndex("AdditionalInfoLink", headerMap, 44);
        linkIdx = getHeaderIndex("Link", headerMap, 45);
        descriptionIdx = getHeaderIndex("Description", headerMap, 46);

        // Runs only after all 47 lookups, so the resolved and unresolved counts cover the whole
        // header.
        rejectUnrecognizedHeader(headerMap);
    }

    /**
     * Convert the defaulted positional fallback into a fail-fast rejection, or a loud warning.
     *
     * <p>{@link #getHeaderIndex} falls back to a position-based default when a column is not
     * matched against the header row. Reading a header-bearing export through that fallback stores
     * values under the wrong columns, so when none of the columns are recognised
     * ({@link #resolvedHeaderColumns} stays {@code 0}) the file is rejected, and when only some are
     * missing a warning is logged.
     *
     * @param headerMap the CSV header map (empty when the row was headerless or empty)
     * @throws UnrecognizedOpportunityCsvHeaderException when no expected columns were recognised
     */
    private void rejectUnrecognizedHeader(final Map<String, Integer> headerMap) {
        // Every expected column matched a header name or alias, so there is nothing to warn about.
        if (unresolvedHeaderColumns.isEmpty()) {
            return;
        }
        // For example, a file whose first row is data rather than names matches nothing, so all 47
        // columns are unresolved and this throws. The call sits outside the per-row try block in
        // readSAMCsvInBatches, so the exception ends the whole read.
        if (resolvedHeaderColumns == 0) {
            throw new UnrecognizedOpportunityCsvHeaderException(String.format(
                    "None of the %d expected columns were found in the CSV header row, so every column would "
                            + "be read from its default position and stored under the wrong name - "
                            + "header row read as: %s",
                    unresolvedHeaderColumns.size(), describeHeader(headerMap)));
        }
        // For example, with 45 columns matched and 2 missing, this logs "2 of 47" followed by the
        // two expected names that fell back to their default positions.
        log.warn("{} of {} expected CSV columns were not found in the header row and will be read from "
                        + "their default positions, which stores the wrong values if the file's column order "
                        + "has changed: {}",
                unresolvedHeaderColumns.size(), resolvedHeaderColumns + unresolvedHeaderColumns.size(),
                unresolvedHeaderColumns);
    }

    /** Render the (capped) CSV header names for the rejection message and log context. */
    private String describeHeader(final Map<String, Integer> headerMap) {
        // Covers the null map that getHeaderIndex also tolerates, and a file with no rows.
        if (headerMap == null || headerMap.isEmpty()) {
            return "<no header row>";
        }
        // Keeps at most the first 10 names in the map's iteration order and cuts each to 60
        // characters. A 75-character name becomes its first 60 characters followed by "...".
        return headerMap.keySet().stream()
                .limit(MAX_LOGGED_HEADER_NAMES)
                .map(name -> name.length() > MAX_LOGGED_HEADER_NAME_LENGTH
                        ? name.substring(0, MAX_LOGGED_HEADER_NAME_LENGTH) + "..." : name)
                .toList().toString();
    }

    /**
     * Process the CSV file in batches to reduce memory usage.
     * This approach processes records in configurable batches while counting all records.
     *
     * @param csvFilePath The path to the CSV file to process
     * @param batchSize The number of records to process in each batch
     * @param activeOnly When true, keep only records whose Active value is "true", "1", "Y" or "YES"
     * @param batchConsumer Consumer that receives each batch of parsed records
     * @return The number of records parsed and passed to the consumer
     * @throws IOException if there's an error reading the file
     */
    public int readSAMCsvInBatches(final String csvFilePath, final int batchSize, final boolean activeOnly,
                                   final Consumer<List<OpportunitySearchSamGovRecord>> batchConsumer) throws IOException {
        // Prepare the date time parsing formatters ahead of time
        formatters = opportunityDataSource.getDateTimeFormats()
                .stream().map(CommonUtils::buildDateTimeFormatter).toList();

        // Every progress and parse diagnostic in this class is logged only when the data source's
        // debug flag is set.
        if (opportunityDataSource.getDebug()) {
            log.info("Starting to read CSV file: {}", csvFilePath);
        }

        // total counts every non-empty record, including those filtered out as inactive. processed
        // counts only records added to a batch.
        int total = 0;
        int processed = 0;
        badRows = 0;
        // batchSize is also the initial list capacity, so it must not be negative. With 0, the
        // size check below passes after every add and each record is delivered alone.
        List<OpportunitySearchSamGovRecord> batch = new ArrayList<>(batchSize);

        // BOMInputStream drops a leading byte order mark, so it cannot become part of the first
        // header name and stop that name from matching. Both resources are closed in reverse
        // order, even when a consumer or the header check throws.
        try (Reader reader = new InputStreamReader(new BOMInputStream(Files.newInputStream(Path.of(csvFilePath))),
                Charset.forName(opportunityDataSource.getEncoding()));
             CSVParser csvParser = new CSVParser(reader,
                     CSVUtils.csvFormatFromString(opportunityDataSource.getFormat())
                             .withFirstRecordAsHeader()
                             .withIgnoreHeaderCase()
                             .withIgnoreEmptyLines(true)
                             .withTrim()
                             .withQuote('"')) // force the quote char
        ) {
            // The header map comes from the first record. Because header case is ignored, the
            // lowercased names from getAllNamesForColumn match headers written in any case.
            initColumnIndices(csvParser.getHeaderMap());
            // Computed once per file and truncated to whole minutes, so every row that falls back
            // to "now" for its posted date gets the same value.
            OffsetDateTime now = OffsetDateTime.now(opportunityDataSource.getTimezone()).truncatedTo(ChronoUnit.MINUTES);

            for (CSVRecord csvRecord : csvParser) {
                // Incremented before the active filter, so it also serves as the 1-based data row
                // number (header excluded) passed on for parse diagnostics.
                total++;
                OpportunitySearchSamGovRecord osRecord;

                try {
                    if (activeOnly) {
                        // active only filters out records whose Active value is not recognised as true
                        final boolean active = getBooleanValue(csvRecord.get(activeIdx));
                        if (!active) {
                            continue;
                        }
                    }

                    osRecord = parseRecord(csvRecord, now, total);
                    // parseRecord returns null for a blank Sol#, or for a missing or unparseable
                    // posted date when rejectRowsWithoutPostedDate is set.
                    if (osRecord == null) {
                        badRows++;
                        continue;
                    }
                }catch (Exception e){
                    // date parsing and number parsing is graceful and stores null for missing or bad values,
                    // but any other failure is counted as a bad row and processing continues
                    badRows++;
                    // The exception is neither logged nor rethrown, so a short or malformed row
                    // only shows up in the badRows count.
                    continue;
                }

                batch.add(osRecord);
                processed++;

                // The check runs after every add, so a batch never holds more than batchSize
                // records when batchSize is positive.
                if (batch.size() >= batchSize) {
                    // Hand the full batch to the consumer and start a fresh one
                    List<OpportunitySearchSamGovRecord> fullBatch = batch;
                    batch = new ArrayList<>(batchSize);
                    batchConsumer.accept(fullBatch);
                }
            }

            // Process any remaining records in the final batch
            if (!batch.isEmpty()) {
                // The final partial batch. For a file with no data rows, the consumer is never
                // called.
                batchConsumer.accept(batch);
            }
        }

        if (opportunityDataSource.getDebug()) {
            log.info("Processed {} records, including {} good and excluding {} bad records (corrupted or records with no 'Sol#')",
                total, processed, badRows);
        }
        // Excludes both bad rows and rows skipped by the activeOnly filter.
        return processed;
    }

    /**
     * Convenience method that processes the CSV file and returns all records in memory.
     * Uses batch processing internally but collects all records into a single list.
     *
     * @deprecated Use {@link #readSAMCsvInBatches(String, int, boolean, Consumer)} to avoid loading all records
     * into memory.
     *
     * @param csvFilePath The path to the CSV file to process
     * @return List of all parsed records
     * @throws IOException if there's an error reading the file
     */
    @Deprecated
    public List<OpportunitySearchSamGovRecord> readSAMCsvToRecords(final String csvFilePath) throws IOException {
        // Collects every record in memory, and reads with activeOnly false, so inactive rows are
        // included.
        List<OpportunitySearchSamGovRecord> records = new ArrayList<>();
        // A batch size of 1000 only limits how often addAll runs. The whole file still ends up in
        // records.
        readSAMCsvInBatches(csvFilePath, 1000, false,
                records::addAll);
        return records;
    }

    private OpportunitySearchSamGovRecord parseRecord(final CSVRecord csvRecord, final OffsetDateTime now,
                                                      final int rowNumber) {
        // The value is cut to 255 characters before the blank check. A blank or missing Sol# makes
        // the row count as bad.
        String solNumber = truncateLength(255, csvRecord.get(solIdx));
        if (solNumber == null || solNumber.isBlank()){
            return null;
        }

        OpportunitySearchSamGovRecord osRecord = new OpportunitySearchSamGovRecord();

        // data record values that must not be null
        osRecord.setSolNumber(solNumber);
        // Blank notice ids become UNKNOWN. Longer ids are cut to NOTICE_ID_MAX_LENGTH characters
        // before being trimmed.
        osRecord.setNoticeId(truncateLengthOrDefault(NOTICE_ID_MAX_LENGTH, csvRecord.get(noticeIdIdx), UNKNOWN));
        osRecord.setTitle(truncateLengthOrDefault(1000, csvRecord.get(titleIdx), UNKNOWN));

        // default is empty which is a poor description
        final String description = csvRecord.get(descriptionIdx);
        // The description is neither truncated nor passed through truncateLength. The parser's
        // trim setting has already stripped surrounding whitespace, so isBlank here catches empty
        // cells.
        osRecord.setDescription(description.isBlank() ? UNKNOWN : description);

        // Default these values to UNKNOWN string if value is null or empty
        osRecord.setDepartmentAgency(truncateLengthOrDefault(255, csvRecord.get(deptAgencyIdx), UNKNOWN));
        osRecord.setNaicsCode(truncateLengthOrDefault(10, csvRecord.get(naicsCodeIdx), UNKNOWN));
        osRecord.setClassificationCode(truncateLengthOrDefault(10, csvRecord.get(classificationCodeIdx), UNKNOWN));


        // An unparseable value returns null exactly like a blank one, so both are treated as a
        // missing posted date.
        OffsetDateTime postedDate = getOffsetDateTime(csvRecord.get(postedDateIdx), rowNumber);
        if (postedDate == null && rejectRowsWithoutPostedDate) {
            // rows without a posted date are rejected rather than defaulted to now
            return null;
        }
        // For example, a row with PostedDate "n/a" is stored with the per-file "now" minute unless
        // rejection is enabled.
        osRecord.setPostedDate(postedDate != null ? postedDate : now);

        // No default applies, so a blank or unparseable deadline is stored as null.
        OffsetDateTime responseDeadline = getOffsetDateTime(csvRecord.get(responseDeadlineIdx), rowNumber);
        osRecord.setResponseDeadline(responseDeadline);

        // optional record elements default to null if empty
        osRecord.setCgac(truncateLength(10, csvRecord.get(cgacIdx)));
        osRecord.setOffice(truncateLength(255, csvRecord.get(officeIdx)));
        osRecord.setPopStreetAddress(truncateLength(500, csvRecord.get(popStreetIdx)));
        osRecord.setPopCity(truncateLength(100, csvRecord.get(popCityIdx)));
        osRecord.setPopState(truncateLength(10, csvRecord.get(popStateIdx)));
        osRecord.setPopZip(truncateLength(20, csvRecord.get(popZipIdx)));
        osRecord.setPopCountry(truncateLength(10, csvRecord.get(popCountryIdx)));
        osRecord.setSetAsideCode(truncateLength(20, csvRecord.get(setAsideCodeIdx)));
        osRecord.setSetAside(truncateLength(255, csvRecord.get(setAsideIdx)));
        osRecord.setOrganizationType(truncateLength(50, csvRecord.get(orgTypeIdx)));

        // map the Active column to the active column
        osRecord.setActive(getBooleanValue(csvRecord.get(activeIdx)));

        // Additional contact information
        osRecord.setPrimaryContactTitle(truncateLength(200, csvRecord.get(primaryTitleIdx)));
        osRecord.setPrimaryContactFullname(truncateLength(200, csvRecord.get(primaryFullnameIdx)));
        osRecord.setPrimaryContactEmail(truncateLength(255, csvRecord.get(primaryEmailIdx)));
        osRecord.setPrimaryContactPhone(truncateLength(50, csvRecord.get(primaryPhoneIdx)));
        osRecord.setPrimaryContactFax(truncateLength(50, csvRecord.get(primaryFaxIdx)));
        osRecord.setSecondaryContactTitle(truncateLength(200, csvRecord.get(secondaryTitleIdx)));
        osRecord.setSecondaryContactFullname(truncateLength(200, csvRecord.get(secondaryFullnameIdx)));
        osRecord.setSecondaryContactEmail(truncateLength(255, csvRecord.get(secondaryEmailIdx)));
        osRecord.setSecondaryContactPhone(truncateLength(50, csvRecord.get(secondaryPhoneIdx)));
        osRecord.setSecondaryContactFax(truncateLength(50, csvRecord.get(secondaryFaxIdx)));

        // Additional fields
        osRecord.setSubTier(truncateLength(255, csvRecord.get(subTierIdx)));
        osRecord.setZipCode(truncateLength(20, csvRecord.get(zipCodeIdx)));
        osRecord.setAwardNumber(truncateLength(255, csvRecord.get(awardNumberIdx)));
        // Uses the same formatter list as the timestamps, so a full timestamp here is reduced to
        // its date in the data source timezone.
        osRecord.setAwardDate(getLocalDate(csvRecord.get(awardDateIdx), rowNumber));
        // Returns null for unparseable amounts or for amounts too large for the column, without
        // rejecting the row.
        osRecord.setAwardAmount(getBigDecimal(csvRecord.get(awardAmountIdx), rowNumber));
        osRecord.setAwardee(truncateLength(255, csvRecord.get(awardeeIdx)));
        osRecord.setFpdsCode(truncateLength(50, csvRecord.get(fpdsCodeIdx)));
        osRecord.setAacCode(truncateLength(50, csvRecord.get(aacCodeIdx)));
        osRecord.setType(truncateLength(50, csvRecord.get(typeIdx)));
        osRecord.setArchiveDate(getLocalDate(csvRecord.get(archiveDateIdx), rowNumber));
        osRecord.setState(truncateLength(10, csvRecord.get(stateIdx)));
        osRecord.setCity(truncateLength(100, csvRecord.get(cityIdx)));
        osRecord.setCountryCode(truncateLength(10, csvRecord.get(countryCodeIdx)));
        osRecord.setBaseType(truncateLength(100, csvRecord.get(baseTypeIdx)));
        osRecord.setArchiveType(truncateLength(50, csvRecord.get(archiveTypeIdx)));

        // blank links are stored as null
        String link = csvRecord.get(linkIdx);
        // Links are not length-limited, only nulled when blank.
        osRecord.setLink(link.isBlank() ? null : link);

        String additionalInfoLink = csvRecord.get(additionalInfoLinkIdx);
        osRecord.setAdditionalInfoLink(additionalInfoLink.isBlank() ? null : additionalInfoLink);

        return osRecord;
    }

    /**
     * For example, truncateLengthOrDefault(10, "   ", UNKNOWN) returns UNKNOWN, while a
     * 12-character value returns its first 10 characters trimmed.
     */
    private String truncateLengthOrDefault(final int maxLength, final String value, final String defaultValue){
        String result = truncateLength(maxLength, value);
        return result != null ? result : defaultValue;
    }

    // the values "true", "1", "Y" and "YES" (letters in any case) are deemed true.
    private Boolean getBooleanValue(final String value){
        // A blank or missing cell counts as false.
        if (value == null || value.isBlank()) {
            return false;
        }
        // Boolean.parseBoolean ignores case, so "TRUE" and "true" both pass. "1" must match
        // exactly. "yes" passes, while "0", "no" and "N" are false.
        return Boolean.parseBoolean(value) || "1".equals(value) ||
                "Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value);
    }

    /**
     * Largest exclusive value accepted for {@code opportunity_search_samgov.award_amount},
     * a {@code NUMERIC(15,2)} column that tops out at {@code 10^13}.
     */
    private static final BigDecimal AWARD_AMOUNT_MAX_EXCLUSIVE = new BigDecimal("10000000000000");

    /**
     * Blank yields null. Parsing is delegated, and any NumberFormatException becomes null so one
     * bad amount never drops the row.
     */
    private BigDecimal getBigDecimal(final String value, final int rowNumber){
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            BigDecimal parsed = OpportunityUtils.parseBigDecimal(value);
            // Compares the value rounded to 2 places, as the column would store it.
            // 9999999999999.994 rounds down and is kept, while 9999999999999.996 rounds to 10^13
            // and is rejected. The kept value is returned unrounded.
            if (parsed == null
                    || parsed.setScale(2, RoundingMode.HALF_UP).abs().compareTo(AWARD_AMOUNT_MAX_EXCLUSIVE) < 0) {
                return parsed;
            }
            // Logged at warn level regardless of the debug flag, since the row is kept with its
            // amount lost.
            log.warn("award_amount '{}' on row {} exceeds NUMERIC(15,2) capacity - storing null", value, rowNumber);
            return null;
        } catch (NumberFormatException e) {
            // Plain parse failures are only reported in debug mode.
            if (opportunityDataSource.getDebug()) {
                log.info("Unable to decimal number value '{}' using any installed formatters on row {}",
                        value, rowNumber);
            }
            return null;
        }
    }

    /**
     * Blank yields null. Otherwise each configured formatter is applied through CommonUtils with
     * the data source timezone. A null result means no formatter accepted the value.
     */
    public OffsetDateTime getOffsetDateTime(final String offsetDateTimeString, final int rowNumber){
        if (offsetDateTimeString == null || offsetDateTimeString.isBlank()) {
            return null;
        }

        OffsetDateTime dt = CommonUtils.getOffsetDateTime(offsetDateTimeString, formatters,
                opportunityDataSource.getTimezone(), false);
        if (dt == null) {
            if (opportunityDataSource.getDebug()) {
                log.info("Unable to parse offset date time value '{}' using any installed formatters on row {}",
                        offsetDateTimeString, rowNumber);
            }
        }
        return dt;
    }

    /**
     * Get the index of an expected header name, where the header name may differ from what is
     * in the CSV data. The CSV headers are looked up _ignoring case_, including the aliases configured
     * for the column. If not found, the default index is used instead.
     *
     * @param definedHeaderName the actual expected name of the columns, i.e. "NoticeId".
     * @param headerMap the actual headers found in the CSV file
     * @param defaultIndex the index to use in case the header is not found
     * @return the index of the header column that contains the data, or the index default
     */
    private int getHeaderIndex(final String definedHeaderName, final Map<String,Integer> headerMap, final int defaultIndex) {
        // A null header map skips the search, so every column takes its default and is recorded as
        // unresolved.
        if (headerMap != null){
            // The expected name is tried first and then the aliases in their configured order. The
            // first one present in the header wins.
            List<String> columnNames = getAllNamesForColumn(definedHeaderName);
            for(String columnName : columnNames){
                Integer ndx = headerMap.get(columnName);
                if (ndx != null){
                    if (opportunityDataSource.getDebug()) {
                        log.info("Header name '{}' for '{}' assigned to index {}", columnName, definedHeaderName, ndx);
                    }
                    // Counted once per expected column, because the method returns on the first
                    // matching name.
                    resolvedHeaderColumns++;
                    return ndx;
                }
            }
        }
        // Recorded by expected name, not alias, for the warning and exception raised by
        // rejectUnrecognizedHeader.
        unresolvedHeaderColumns.add(definedHeaderName);
        if (opportunityDataSource.getDebug()) {
            log.info("Header name '{}' or aliases for header not found in CSV file defaulting to index {}", definedHeaderName, defaultIndex);
        }
        return defaultIndex;
    }

    /**
     * Tries each formatter in list order and returns the result of the first that parses. A
     * pattern that parses but cannot be converted throws, and the next pattern is tried.
     */
    public LocalDate getLocalDate(final String localDateString, final int rowNumber) {
        if (localDateString == null || localDateString.isBlank()) {
            return null;
        }
        for(DateTimeFormatter f : formatters) {
            try {
                TemporalAccessor ta = f.parse(localDateString);
                // With neither a time of day nor an instant, the value is a plain date. For
                // example, "2023-12-01" becomes that date unchanged.
                if (!ta.isSupported(ChronoField.HOUR_OF_DAY) && !ta.isSupported(ChronoField.INSTANT_SECONDS)) {
                    // if no hour then it is likely a LocalDate, i.e. "2023-12-01"
                    return LocalDate.from(ta);
                } else if (ta.isSupported(ChronoField.INSTANT_SECONDS)){
                    // A value carrying an instant is moved into the data source timezone before
                    // the date is taken. For example, "2023-12-01T02:00Z" read in a zone five
                    // hours behind UTC gives 2023-11-30.
                    return Instant.from(ta).atZone(opportunityDataSource.getTimezone()).toLocalDate();
                } else if (ta.isSupported(ChronoField.OFFSET_SECONDS)){
                    // An offset without a resolvable instant keeps the date as written at that
                    // offset.
                    return OffsetDateTime.from(ta).toLocalDate();
                }
                // timezone was not specified so use one from data source timezone
                return LocalDateTime.from(ta).atZone(opportunityDataSource.getTimezone()).toLocalDate();
            } catch (Exception e) {
                // Continue to the next formatter on failure
            }
        }
        // Only reached when no formatter produced a date. The row is kept with a null date.
        if (opportunityDataSource.getDebug()) {
            log.info("Unable to parse date value '{}' using any installed formatters on row {}",
                    localDateString, rowNumber);
        }
        return null;
    }

    /**
     * Blank input yields null, so callers can apply their own default.
     */
    private String truncateLength(final int lengthToTruncate, final String str) {
        if (str == null || str.isBlank()) {
            return null;
        }

        // Cuts to the limit first and then trims, so the result can be shorter than the limit. For
        // example, with limit 5, "ab   cd" becomes "ab   " and then "ab".
        String result = str.length() > lengthToTruncate ? str.substring(0, lengthToTruncate) : str;
        return result.trim();
    }

    public List<String> getAllNamesForColumn(final String originalColumnName) {
        List<String> allNames = new ArrayList<>();
        // Names are lowercased, and the alias map is looked up by the lowercased expected name.
        // "NoticeId" therefore gives ["noticeid"] followed by any lowercased aliases configured
        // under "noticeid".
        allNames.add(originalColumnName.toLowerCase());
        List<String> aliases = opportunityDataSource.getColumnAliases().get(originalColumnName.toLowerCase());
        // With no aliases configured, only the expected name itself is tried.
        if (aliases != null) {
            aliases.stream().map(String::toLowerCase).forEach(allNames::add);
        }
        return allNames;
    }
}
