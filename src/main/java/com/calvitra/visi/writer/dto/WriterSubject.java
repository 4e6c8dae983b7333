/*
 * Models a writer subject identity and derives from it a stable SHA-256 digest and a map of page
 * parameters. An absent documentId marks the identity as a draft, whatever the owner fields hold.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The identity of a Visi Writer subject: owner type, owner id, and document
 * id, each optional.
 */
public record WriterSubject(String ownerType, Integer ownerId, String documentId) {

    /**
     * The {@code pageId} Writer-sourced conversations carry.
     */
    public static final String PAGE_ID = "writer";

    /**
     * The document id a new, unsaved document arrives with.
     */
    public static final String NEW_DOCUMENT = "new";

    /**
     * The identity with no owner and no document.
     */
    public static final WriterSubject DRAFT = new WriterSubject(null, null, null);

    /**
     * Page parameter keys.
     */
    static final String OWNER_TYPE_PARAM = "ownerType";
    static final String OWNER_ID_PARAM = "ownerId";
    static final String DOCUMENT_ID_PARAM = "documentId";

    @JsonIgnore
    public boolean isDraft() {
        return documentId == null;
    }

    @JsonIgnore
    public Integer documentIdAsInt() {
        // Integer.valueOf throws NumberFormatException when documentId is not a decimal integer,
        // such as NEW_DOCUMENT.
        return documentId == null ? null : Integer.valueOf(documentId);
    }

    /**
     * A SHA-256 digest over the identity. Each field is marked absent or
     * prefixed as present and then delimited, so an absent field and an
     * empty one serialize differently.
     */
    public String digest() {
        // For ownerType "PROPOSAL", ownerId 7 and no documentId, the material is "PPROPOSAL", NUL,
        // "P7", NUL, "N", NUL, which is then hashed to 64 lowercase hex characters.
        StringBuilder material = new StringBuilder();
        append(material, ownerType);
        append(material, ownerId == null ? null : String.valueOf(ownerId));
        append(material, documentId);
        return DigestUtils.sha256Hex(material.toString());
    }

    private static final char FIELD_DELIMITER = '\0';
    private static final String ABSENT_FIELD = "N";
    private static final String PRESENT_PREFIX = "P";

    private static void append(StringBuilder material, String value) {
        // Every value, present or not, is followed by the NUL delimiter, so each field's marker
        // always starts right after the previous delimiter.
        material.append(value == null ? ABSENT_FIELD : PRESENT_PREFIX + value).append(FIELD_DELIMITER);
    }

    /**
     * The page parameters for this identity; only present fields are included.
     */
    public Map<String, String> pageParams() {
        // LinkedHashMap keeps the order ownerType, ownerId, documentId; DRAFT gives an empty map.
        Map<String, String> params = new LinkedHashMap<>();
        if (ownerType != null) {
            params.put(OWNER_TYPE_PARAM, ownerType);
        }
        if (ownerId != null) {
            params.put(OWNER_ID_PARAM, String.valueOf(ownerId));
        }
        if (documentId != null) {
            params.put(DOCUMENT_ID_PARAM, documentId);
        }
        return params;
    }
}
