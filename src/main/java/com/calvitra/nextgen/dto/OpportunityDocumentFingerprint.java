/*
 * Identity of a document already on an opportunity: id, name and content hash, used to skip
 * importing the same file twice.
 */
package com.calvitra.nextgen.dto;

public record OpportunityDocumentFingerprint(Integer id, String name, String sha256) {
}
