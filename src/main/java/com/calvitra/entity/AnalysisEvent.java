/*
 * The analysis events recorded in a folder's statistics history (EventID of a Change), and which of
 * them change the terms found in documents. 1 adds a document and 10 re-analyses one; the 400s are
 * dictionary changes: 400 and 401 concern the folder's dictionary, 402 a document's dictionary.
 */
package com.calvitra.entity;

import java.util.Set;

public final class AnalysisEvent {

    public static final int DOCUMENT_ADDED = 1;
    public static final int DOCUMENT_REANALYSED = 10;
    public static final int FOLDER_CREATED = 11;
    public static final int FOLDER_DICTIONARY_CHANGED = 400;
    public static final int FOLDER_DICTIONARY_UPDATED = 401;
    public static final int DOCUMENT_DICTIONARY_CHANGED = 402;

    private static final Set<Integer> DOCUMENT_TERM_EVENTS = Set.of(DOCUMENT_ADDED, DOCUMENT_REANALYSED,
            DOCUMENT_DICTIONARY_CHANGED);
    private static final Set<Integer> FOLDER_TERM_EVENTS = Set.of(FOLDER_DICTIONARY_CHANGED, FOLDER_DICTIONARY_UPDATED);

    private AnalysisEvent() {
    }

    /**
     * The history text of an event: the document (or folder) it concerns, what happened and who
     * did it, for example "Document 'a.docx' added by jo".
     */
    public static String generateEventDescription(int eventId, String name, String oldValue, String newValue,
                                                   String username) {
        String what = switch (eventId) {
            case DOCUMENT_ADDED -> String.format("Document '%s' added", name);
            case DOCUMENT_REANALYSED -> String.format("Document '%s' re-analysed", name);
            case FOLDER_CREATED -> String.format("Folder '%s' created", name);
            case FOLDER_DICTIONARY_CHANGED, DOCUMENT_DICTIONARY_CHANGED ->
                    String.format("Dictionary of '%s' changed from '%s' to '%s'", name, oldValue, newValue);
            case FOLDER_DICTIONARY_UPDATED -> String.format("Dictionary of '%s' updated", name);
            default -> String.format("'%s' changed", name);
        };
        return username == null || username.isBlank() ? what : what + " by " + username;
    }

    /** Events that (re)associate a document with its own dictionary's terms. */
    public static boolean isDocumentTermAssociationEvent(int eventId) {
        return DOCUMENT_TERM_EVENTS.contains(eventId);
    }

    /** Events that change which folder dictionary terms are found. */
    public static boolean isFolderTermsEvent(int eventId) {
        return FOLDER_TERM_EVENTS.contains(eventId);
    }
}
