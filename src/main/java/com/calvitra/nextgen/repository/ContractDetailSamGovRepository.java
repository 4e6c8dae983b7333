/*
 * Reads and writes contracts and their SAM.gov detail rows through jOOQ. Every finder starts from
 * one shared select, adds its own filter, and passes the flat rows to populateResult. That method
 * folds the rows into one ContractManagement per contract id, each with its list of documents. The
 * archive methods set or clear the archive columns, and each checks the contract's current archive
 * state first. insert writes the contract row before the detail row, because the detail row needs
 * the contract's generated id.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED;
import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractAmendment.CONTRACT_AMENDMENT;
import static com.calvitra.documentstore.db.tables.ContractDocs.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.tables.ContractShredding.CONTRACT_SHREDDING;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;

import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Result;
import org.jooq.SelectJoinStep;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository class that contains methods that updates and deletes contract details using the
 * database context that entails an insert and update on the database.
 */
@SuppressWarnings("checkstyle:MissingJavadocMethod")
@Repository
@Slf4j
public class ContractDetailSamGovRepository {

    private final DSLContext dslContext;
    private final StyleGuideRepository styleGuideRepository;
    // fields
    private static String contractName = "contractName";
    /**
     * These strings are column aliases. The shared select assigns them and populateResult reads
     * them back by name, so the two sides must use the same string or the read will not find the
     * column.
     */
    private static String contractNumberField = "contractNumber";
    private static String contractIdField = "contractId";
    private static String customer = "customer";
    private static String type = "type";
    private static String startDate = "startDate";
    private static String endDate = "endDate";
    private static String documentIdField = "documentId";
    private static String documentName = "documentName";
    private static String documentSource = "documentSource";
    private static String documentType = "documentType";
    private static String uploadDate = "uploadDate";
    private static String uploadedBy = "uploadedBy";
    private static String detailsId = "detailsId";
    private static String documentCountField = "documentCount";
    private static String shreddingCountField = "shreddingReportCount";
    private static String matrixShredCountField = "matrixShredCount";
    private static String amendmentCountField = "amendmentReportCount";
    private static String writingCountField = "writingAndEditingCount";
    private static String creationDate = "creationDate";
    private static String archivedAt = "archivedAt";
    private static String archivedBy = "archivedBy";
    private static String createdBy = "createdBy";
    private static String archiveStatusId = "archiveStatusId";
    private static String archiveStatusName = "archiveStatusName";
    private static String archiveNote = "archiveNote";
    /**
     * jOOQ fills {0} with the field passed to DSL.field. The date comes back as yyyy-MM-dd text,
     * which parseLocalDate turns back into a LocalDate with LocalDate.parse.
     */
    private static String dateFormat = "to_char({0}, 'YYYY-MM-DD')";
    /**
     * The contract id is appended to this prefix, so a missing id 7 gives the message "No contract
     * found for: 7".
     */
    private static String errorMessage = "No contract found for: ";

    @Autowired
    public ContractDetailSamGovRepository(DSLContext dslContext,
                                          StyleGuideRepository styleGuideRepository) {
        this.dslContext = dslContext;
        this.styleGuideRepository = styleGuideRepository;
    }

    /**
     * Builds the select without a where clause, and callers add their own filter. Because of the
     * left joins, a contract with three completed documents produces three rows, each repeating
     * the contract columns. A contract with no documents produces one row whose document columns
     * are null. The counts are correlated subqueries keyed on CONTRACT.ID, so this fan-out does
     * not inflate them.
     */
    private SelectJoinStep<?> selectContractDocumentFieldsFromContract() {
        // Counts only linked documents that pass hasCompletedProcessingStatus, the same condition
        // the main join uses. This keeps the count in line with the documents listed.
        Field<Integer> documentCount =
        DSL.selectCount()
                .from(CONTRACT_DOCS)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .where(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .and(NextgenDocumentRepository.hasCompletedProcessingStatus(dslContext))
                .asField(documentCountField);

        // Counts completed linked documents whose type name equals
        // DocumentTypeEnum.RESEARCH.name(). It reaches the type name through
        // NEXTGEN_DOCUMENT_TYPES and DOCUMENT_TYPE.
        Field<Integer> writingCount =
        DSL.selectCount()
                .from(CONTRACT_DOCS)
                .join(NEXTGEN_DOCUMENT)
                .on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .and(DOCUMENT_TYPE.NAME.eq(DocumentTypeEnum.RESEARCH.name()))
                .and(NextgenDocumentRepository.hasCompletedProcessingStatus(dslContext))
                .asField(writingCountField);

        // The shredding, matrix shred and amendment counts use no processing status filter. Each
        // one simply counts that table's rows for the contract.
        Field<Integer> shreddingCount =
        DSL.selectCount()
                .from(CONTRACT_SHREDDING)
                .where(CONTRACT_SHREDDING.CONTRACT_ID.eq(CONTRACT.ID))
                .asField(shreddingCountField);

        var matrixShredCount =
        DSL.selectCount()
               .from(MATRIX_SHRED)
               .where(MATRIX_SHRED.CONTRACT_ID.eq(CONTRACT.ID))
               .asField(matrixShredCountField);

        var amendmentCount =
        DSL.selectCount()
               .from(CONTRACT_AMENDMENT)
               .where(CONTRACT_AMENDMENT.CONTRACT_ID.eq(CONTRACT.ID))
               .asField(amendmentCountField);

        // The processing status condition sits in the ON clause of the NEXTGEN_DOCUMENT left join,
        // not in a where clause. A contract whose documents are all incomplete therefore still
        // appears, with null document columns, and is not dropped. Start, end and creation dates
        // use the ISO format so they can be parsed back. The upload date uses a display format and
        // is passed on only as text.
        return dslContext
                .select(CONTRACT.ID.as(contractIdField),
                        CONTRACT.NAME.as(contractName),
                        CONTRACT.CONTRACT_ID.as(contractNumberField),
                        CONTRACT.ARCHIVED_AT.as(archivedAt),
                        CONTRACT.ARCHIVED_BY.as(archivedBy),
                        CONTRACT.CREATED_BY.as(createdBy),
                        CONTRACT.ARCHIVE_STATUS_ID.as(archiveStatusId),
                        CONTRACT.ARCHIVE_NOTE.as(archiveNote),
                        CONTRACT_ARCHIVE_STATUSES.NAME.as(archiveStatusName),
                        CONTRACT_DETAILS_SAM_GOV.ID.as(detailsId),
                        CONTRACT_DETAILS_SAM_GOV.CUSTOMER.as(customer),
                        CONTRACT_DETAILS_SAM_GOV.TYPE.as(type),
                        DSL.field(dateFormat, String.class,
                                CONTRACT_DETAILS_SAM_GOV.START_DATE)
                                .as(startDate),
                        DSL.field(dateFormat, String.class,
                                      CONTRACT_DETAILS_SAM_GOV.END_DATE)
                                .as(endDate),
                        DSL.field(dateFormat, String.class,
                                      CONTRACT_DETAILS_SAM_GOV.CREATION_DATE)
                                .as(creationDate),
                        NEXTGEN_DOCUMENT.ID.as(documentIdField),
                        NEXTGEN_DOCUMENT.NAME.as(documentName),
                        DOCUMENT_TYPE.NAME.as(documentType),
                        DSL.field("to_char({0}, 'DD Mon YYYY')", String.class,
                                      NEXTGEN_DOCUMENT.CREATION_DATE)
                                .as(uploadDate),
                        NEXTGEN_DOCUMENT.CREATED_BY.as(uploadedBy),
                        NEXTGEN_DOCUMENT.SOURCE.as(documentSource),
                        documentCount, writingCount,
                        shreddingCount,matrixShredCount,amendmentCount)
                .from(CONTRACT)
                .leftJoin(CONTRACT_DETAILS_SAM_GOV)
                .on(CONTRACT_DETAILS_SAM_GOV.CONTRACT_ID.eq(CONTRACT.ID))
                .leftJoin(CONTRACT_ARCHIVE_STATUSES)
                .on(CONTRACT_ARCHIVE_STATUSES.ID.eq(CONTRACT.ARCHIVE_STATUS_ID))
                .leftJoin(CONTRACT_DOCS)
                .on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .leftJoin(NEXTGEN_DOCUMENT)
                .on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .and(NextgenDocumentRepository.hasCompletedProcessingStatus(dslContext))
                .leftJoin(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .leftJoin(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID));
    }

    /**
     * The first row seen for a contract id builds its ContractManagement. Later rows for that id
     * only add documents. The caller's LinkedHashMap keeps contracts in the order the database
     * returned them, and the query sets no ORDER BY.
     */
    private void populateResult(Result<?> result,
            Map<Integer, ContractManagement> contractsMap) {
        result.forEach(contractRecord -> {
            Integer contractId = contractRecord.get(contractIdField, Integer.class);
            // Rows without a contract id are skipped, so they never create an entry.
            if (contractId == null) return;

            // Contract-level fields and counts are read from the first row for each id only. The
            // joins repeat the same values on every row of that contract, so the later rows are
            // not needed for them.
            var contract = contractsMap.computeIfAbsent(contractId, id -> {
                ContractManagement contractManagement = new ContractManagement();
                var contractDTO = new ContractDTO();
                contractDTO.setId(id);
                contractDTO.setName(contractRecord.get(contractName, String.class));
                contractDTO
                        .setContractId(contractRecord.get(contractNumberField, String.class));
                contractDTO.setArchivedAt(
                        contractRecord.get(archivedAt, LocalDateTime.class));
                contractDTO.setArchivedBy(contractRecord.get(archivedBy, String.class));
                contractDTO.setArchiveStatusId(
                        contractRecord.get(archiveStatusId, Integer.class));
                contractDTO.setArchiveNote(contractRecord.get(archiveNote, String.class));
                contractDTO.setArchiveStatusName(
                        contractRecord.get(archiveStatusName, String.class));
                contractDTO.setCreatedBy(contractRecord.get(createdBy, String.class));
                contractDTO.setDocumentCount(
                        contractRecord.get(documentCountField, Integer.class));
                contractDTO.setShreddingReportCount(
                            contractRecord.get(shreddingCountField, Integer.class));
                contractDTO.setMatrixShredCount(
                        contractRecord.get(matrixShredCountField, Integer.class));
                contractDTO.setAmendmentReportCount(
                        contractRecord.get(amendmentCountField, Integer.class));
                contractDTO.setWritingAndEditingCount(
                        contractRecord.get(writingCountField, Integer.class));
                contractManagement.setContractDTO(contractDTO);

                // The detail DTO is always built, even when the left join found no SAM.gov row. In
                // that case its id and fields are null and parseLocalDate returns null for the
                // dates.
                var contractDetail = new ContractDetailsSamGovDTO();
                contractDetail.setId(contractRecord.get(detailsId, Integer.class));
                contractDetail.setContractId(contractId);
                contractDetail.setCustomer(contractRecord.get(customer, String.class));
                contractDetail.setType(contractRecord.get(type, String.class));
                contractDetail.setStartDate(
                        parseLocalDate(contractRecord.get(startDate, String.class)));
                contractDetail
                        .setEndDate(
                                parseLocalDate(contractRecord.get(endDate, String.class)));
                contractDetail.setCreationDate(
                        parseLocalDate(contractRecord.get(creationDate, String.class)));
                contractDetail
                        .setCreatedBy(contractRecord.get(createdBy, String.class));
                contractManagement.setContractDetailsDTO(contractDetail);

                // Every contract starts with an empty list, so the add below works for all of
                // them. A contract with no completed documents is returned with an empty list.
                contractManagement.setDocuments(new ArrayList<>());

                return contractManagement;
            });

            // A null document id means this row came from a contract with no matching document, so
            // no document is added.
            Integer documentId = contractRecord.get(documentIdField, Integer.class);
            if (documentId != null) {
                var doc = new NextgenDocument();
                doc.setId(documentId);
                doc.setName(contractRecord.get(documentName, String.class));
                doc.setType(contractRecord.get(documentType,String.class));
                doc.setUploadDate(contractRecord.get(uploadDate, String.class));
                doc.setUploadedBy(contractRecord.get(uploadedBy, String.class));
                doc.setSource(contractRecord.get(documentSource, String.class));
                contract.getDocuments().add(doc);
            }

        });
    }

    /**
     * Returns only active contracts (ARCHIVED_AT null) in the workspace. The list is empty when
     * there are none.
     */
    public List<ContractManagement> findByWorkspaceId(Integer workspaceId) {
        Map<Integer, ContractManagement> contractsMap = new LinkedHashMap<>();

        var result = selectContractDocumentFieldsFromContract()
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId)
                        .and(CONTRACT.ARCHIVED_AT.isNull()))
                .fetch();

        populateResult(result, contractsMap);
        return new ArrayList<>(contractsMap.values());
    }

    /**
     * The mirror of findByWorkspaceId: returns only the workspace's archived contracts, with their
     * documents and counts.
     */
    public List<ContractManagement> findArchivedByWorkspaceId(Integer workspaceId) {
        Map<Integer, ContractManagement> contractsMap = new LinkedHashMap<>();

        var result = selectContractDocumentFieldsFromContract()
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ARCHIVED_AT.isNotNull())
                .fetch();

        populateResult(result, contractsMap);
        return new ArrayList<>(contractsMap.values());
    }

    /**
     * Counts active contracts only. A count query always returns one row, so fetchOne yields a
     * value and 0 for an empty workspace.
     */
    public int countByWorkspaceId(Integer workspaceId) {
        return dslContext.selectCount()
                .from(CONTRACT)
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ARCHIVED_AT.isNull())
                .fetchOne(0, int.class);
    }

    /**
     * Filters on the contract number text, not the primary key. It returns a list, which holds
     * every active contract in the workspace with that number and is empty if none match.
     */
    public List<ContractManagement> findByWorkspaceIdAndContractId(Integer workspaceId,
                                                                   String contractNumber) {
        Map<Integer, ContractManagement> contractsMap
                = new LinkedHashMap<>();

        var result = selectContractDocumentFieldsFromContract()
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId)
                        .and(CONTRACT.CONTRACT_ID.eq(contractNumber))
                        .and(CONTRACT.ARCHIVED_AT.isNull()))
                .fetch();

        populateResult(result, contractsMap);
        return new ArrayList<>(contractsMap.values());
    }

    /**
     * Filters on the primary key, so the list holds at most one contract. It is empty if the
     * contract is absent, archived or in another workspace.
     */
    public List<ContractManagement> findByWorkspaceIdAndContractId(Integer workspaceId,
                                                                   Integer id) {
        Map<Integer, ContractManagement> contractsMap = new LinkedHashMap<>();

        var result = selectContractDocumentFieldsFromContract()
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId)
                        .and(CONTRACT.ID.eq(id))
                        .and(CONTRACT.ARCHIVED_AT.isNull()))
                .fetch();

        populateResult(result, contractsMap);
        return new ArrayList<>(contractsMap.values());
    }

    /**
     * Unlike the overloads above, this does not filter on archive state, so archived contracts are
     * found too. If nothing matches in the workspace, it throws IllegalArgumentException instead
     * of returning null.
     */
    public ContractManagement findByWorkspaceIdAndId(Integer workspaceId,
                                                     Integer id) {
        Map<Integer, ContractManagement> contractsMap = new LinkedHashMap<>();

        var result = selectContractDocumentFieldsFromContract()
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId)
                           .and(CONTRACT.ID.eq(id)))
                .fetch();

        populateResult(result, contractsMap);
        return new ArrayList<>(contractsMap.values()).stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException(errorMessage + id));
    }

    /**
     * Checks whether a contract with the given ID exists in the database.
     *
     * @param contractId the ID of the contract to check
     * @return true if the contract exists, false otherwise
     */
    public boolean existsById(int contractId) {
        // Checks only the primary key. Workspace and archive state are not considered.
        return dslContext.fetchExists(
                dslContext.selectFrom(CONTRACT)
                        .where(CONTRACT.ID.eq(contractId)));
    }

    /**
     * The ARCHIVED_AT null guard means a second call on an already archived contract matches no
     * row. The first archive time and user are kept, and no error is raised. The timestamp comes
     * from the application's clock, not the database's.
     */
    public void archiveContract(int workspaceId, int contractId,
            String archivedByUser, Integer archiveStatusId, String archiveNote) {
        dslContext.update(CONTRACT)
                .set(CONTRACT.ARCHIVED_AT, OffsetDateTime.now())
                .set(CONTRACT.ARCHIVED_BY, archivedByUser)
                .set(CONTRACT.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(CONTRACT.ARCHIVE_NOTE, archiveNote)
                .where(CONTRACT.ID.eq(contractId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ARCHIVED_AT.isNull())
                .execute();
    }

    /**
     * Changes only the status and note, and has no archive-state guard. The archive time and user
     * are left as they are.
     */
    public void updateArchiveReason(int workspaceId, int contractId,
            Integer archiveStatusId, String archiveNote) {
        dslContext.update(CONTRACT)
                .set(CONTRACT.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(CONTRACT.ARCHIVE_NOTE, archiveNote)
                .where(CONTRACT.ID.eq(contractId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Clears all four archive columns together. The ARCHIVED_AT not-null guard makes a call on an
     * active contract match nothing.
     */
    public void unarchiveContract(int workspaceId, int contractId) {
        dslContext.update(CONTRACT)
                .setNull(CONTRACT.ARCHIVED_AT)
                .setNull(CONTRACT.ARCHIVED_BY)
                .setNull(CONTRACT.ARCHIVE_STATUS_ID)
                .setNull(CONTRACT.ARCHIVE_NOTE)
                .where(CONTRACT.ID.eq(contractId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ARCHIVED_AT.isNotNull())
                .execute();
    }

    /**
     * findByContractIdAndDocumentId.
     * @param contractId int
     * @param docId int
     * @param workspaceId int
     * @return Map
     */
    public Map<String, byte[]> findByContractIdAndDocumentId(
            int contractId, int docId, int workspaceId) {
        // Returns the document's name mapped to its content bytes. The joins require the document
        // to be linked to this contract and the contract to be in this workspace. Otherwise the
        // map is empty.
        return dslContext.select(NEXTGEN_DOCUMENT.NAME,
                                 NEXTGEN_DOCUMENT.CONTENT)
                .from(NEXTGEN_DOCUMENT)
                .join(CONTRACT_DOCS)
                .on(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(CONTRACT)
                .on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.ID.eq(contractId))
                .and(NEXTGEN_DOCUMENT.ID.eq(docId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .fetchMap(NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.CONTENT);
    }


    /**
     * Groups active contracts by customer. Because of the left join, contracts without a SAM.gov
     * row fall into a group whose customer is null.
     */
    public ContractSummaryDTO summarizeByWorkspaceId(Integer workspaceId) {
        List<ContractSummaryDTO.CustomerCountDTO> byCustomer = dslContext
                .select(CONTRACT_DETAILS_SAM_GOV.CUSTOMER, DSL.count())
                .from(CONTRACT)
                .leftJoin(CONTRACT_DETAILS_SAM_GOV)
                .on(CONTRACT_DETAILS_SAM_GOV.CONTRACT_ID.eq(CONTRACT.ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ARCHIVED_AT.isNull())
                .groupBy(CONTRACT_DETAILS_SAM_GOV.CUSTOMER)
                .fetch(rec -> new ContractSummaryDTO.CustomerCountDTO(
                        rec.get(CONTRACT_DETAILS_SAM_GOV.CUSTOMER),
                        rec.get(DSL.count())
                ));

        // The total is the sum of the group counts. For example, groups of 2, 3 and 1 give 6.
        int total = byCustomer.stream()
                .mapToInt(ContractSummaryDTO.CustomerCountDTO::count).sum();
        return new ContractSummaryDTO(total, byCustomer);
    }

    /**
     * Deletes only when both the workspace and the id match. Any other pair deletes nothing.
     */
    public void delete(int workspaceId, int contractId) {
        dslContext.deleteFrom(CONTRACT)
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ID.eq(contractId))
                .execute();
    }

    /**
     * Inserts the contract row and the detail row inside one Spring transaction. If storing the
     * details fails, the contract insert is rolled back as well.
     */
    @Transactional
    public int insert(ContractManagement contract) {
        // newRecord copies the DTO's properties into the matching CONTRACT columns.
        var contractRecord = dslContext.newRecord(CONTRACT, contract.getContractDTO());
        // The contract gets the default style guide of its own workspace, whatever the DTO holds.
        contractRecord.setStyleGuideId(
                styleGuideRepository.findDefaultId(
                        contract.getContractDTO().getWorkspaceId()
                )
        );
        // store() runs the INSERT and loads the generated id back into the record, which the next
        // line reads.
        contractRecord.store();
        Integer generatedContractId = contractRecord.getId();
        // The cast requires the details to be a ContractDetailsSamGovDTO. Any other type fails
        // here with a ClassCastException, before any detail row is written.
        ContractDetailsSamGovDTO details = (ContractDetailsSamGovDTO) contract.getContractDetailsDTO();
        // The generated id must be set before the detail record is built. Otherwise the detail row
        // would not point at the new contract.
        details.setContractId(generatedContractId);
        var detailsRecord = dslContext.newRecord(CONTRACT_DETAILS_SAM_GOV, details);
        detailsRecord.store();
        return generatedContractId;
    }

    @Transactional
    public void update(ContractManagement contract) {
        // update() writes by primary key, so the DTO must carry the contract id. All properties
        // copied from the DTO are written, so a null property clears its column.
        var contractRecord = dslContext.newRecord(CONTRACT, contract.getContractDTO());
        contractRecord.update();
        // The detail row is updated by its own id, in the same transaction as the contract row.
        var detailsRecord = dslContext.newRecord(CONTRACT_DETAILS_SAM_GOV, contract.getContractDetailsDTO());
        detailsRecord.update();
    }

    /**
     * Null or blank input gives null. Any other text must be an ISO date such as the dateFormat
     * output, or LocalDate.parse throws DateTimeParseException.
     */
    private static LocalDate parseLocalDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        return LocalDate.parse(dateStr);
    }
}
