/*
 * Checked exception for restoring or editing the archive reason of a contract that is not archived.
 */
package com.calvitra.nextgen.exception;

public class ContractNotArchivedException extends Exception {
    public ContractNotArchivedException(int contractId) {
        super("Contract " + contractId + " is not archived");
    }
}
