/*
 * Copies a US government contract request onto the contract row and its details row. Dates
 * arrive as ISO yyyy-MM-dd text; a blank date clears the stored one.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;

import java.time.LocalDate;

public final class ContractMapper {

    private ContractMapper() {
    }

    /**
     * Overwrites the workspace, name and external contract id on the given contract. Other fields
     * are left as they are.
     */
    public static void mapContract(ContractDTO contract, Integer workspaceId, SamGovContractRequest request) {
        contract.setWorkspaceId(workspaceId);
        // Trims the name so surrounding spaces are not stored. A null name stays null, and an
        // all-space name becomes an empty string.
        contract.setName(request.getContractName() == null ? null : request.getContractName().trim());
        contract.setContractId(request.getContractId());
    }

    /**
     * Runs the full update mapping first, then stamps the creation date from the server's local
     * clock and the creator. The update path never touches these two fields, so an edit keeps
     * them.
     */
    public static void mapContractDetailsSamGovForCreate(ContractDetailsSamGovDTO details, SamGovContractRequest request,
                                                         String username, Integer workspaceId) {
        mapContractDetailsSamGovForUpdate(details, request, workspaceId);
        details.setCreationDate(LocalDate.now());
        details.setCreatedBy(username);
    }

    public static void mapContractDetailsSamGovForUpdate(ContractDetailsSamGovDTO details, SamGovContractRequest request,
                                                         Integer workspaceId) {
        details.setWorkspaceId(workspaceId);
        details.setCustomer(request.getCustomer());
        details.setType(request.getType());
        // Both dates go through parse. A blank or missing value therefore sets the stored date to
        // null instead of keeping the old one.
        details.setStartDate(parse(request.getContractStartDate()));
        details.setEndDate(parse(request.getContractEndDate()));
    }

    private static LocalDate parse(String date) {
        // Trims before parsing, so surrounding spaces are accepted. Text that is not in ISO
        // yyyy-MM-dd form throws DateTimeParseException.
        return date == null || date.isBlank() ? null : LocalDate.parse(date.trim());
    }
}
