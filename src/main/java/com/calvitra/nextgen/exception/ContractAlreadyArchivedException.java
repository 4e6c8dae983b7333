/*
 * Checked exception for archiving a contract that is already archived.
 */
package com.calvitra.nextgen.exception;

public class ContractAlreadyArchivedException extends Exception {
    public ContractAlreadyArchivedException(int contractId) {
        super("Contract " + contractId + " is already archived");
    }
}
