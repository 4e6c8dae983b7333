/*
 * Resolves the archive reason chosen when a record is archived or its reason edited, builds the
 * activity-log metadata for those actions, and releases a user's archive status locks.
 */
package com.calvitra.archivestatus.service;

import com.calvitra.archivestatus.ArchiveStatusDefaults;
import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.archivestatus.dto.ArchiveStatus;
import com.calvitra.archivestatus.exception.ArchiveStatusErrorCode;
import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.archivestatus.repository.ArchiveStatusRepository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ArchiveStatusService {

    private static final String METADATA_NAME = "name";
    private static final String METADATA_STATUS = "archiveStatus";
    private static final String METADATA_PREVIOUS_STATUS = "previousArchiveStatus";
    private static final String METADATA_NOTE = "archiveNote";

    private final ArchiveStatusRepository archiveStatusRepository;

    /**
     * The status the caller picked, which must be given and must belong to the workspace's list
     * for this entity kind. The note is free text and is not checked here.
     */
    public ArchiveStatus validateAndResolveReason(ArchiveStatusEntityType entityType, int workspaceId,
                                                  Integer archiveStatusId, String archiveNote)
            throws ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        if (archiveStatusId == null) {
            throw new ArchiveStatusValidationException(ArchiveStatusErrorCode.ARCHIVE_STATUS_REQUIRED,
                    "An archive status must be selected");
        }
        return archiveStatusRepository.findById(entityType, archiveStatusId, workspaceId)
                .orElseThrow(() -> new ArchiveStatusNotFoundException(archiveStatusId));
    }

    /**
     * The workspace's seeded catch-all "Other" status for this entity kind, if it still exists.
     */
    public Optional<ArchiveStatus> findSystemOther(ArchiveStatusEntityType entityType, int workspaceId) {
        return archiveStatusRepository.findAll(entityType, workspaceId).stream()
                .filter(ArchiveStatus::isSystem)
                .filter(status -> ArchiveStatusDefaults.OTHER.equals(status.getName()))
                .findFirst();
    }

    /**
     * Status name and note of an archive action; absent values are left out.
     */
    public Map<String, String> buildArchiveMetadata(String statusName, String archiveNote) {
        Map<String, String> metadata = new LinkedHashMap<>();
        putIfPresent(metadata, METADATA_STATUS, statusName);
        putIfPresent(metadata, METADATA_NOTE, archiveNote);
        return metadata;
    }

    /**
     * Item name followed by the archive metadata.
     */
    public Map<String, String> buildArchiveActivityMetadata(String itemName, String statusName, String archiveNote) {
        Map<String, String> metadata = new LinkedHashMap<>();
        putIfPresent(metadata, METADATA_NAME, itemName);
        metadata.putAll(buildArchiveMetadata(statusName, archiveNote));
        return metadata;
    }

    /**
     * Item name, the status before and after the edit, and the new note.
     */
    public Map<String, String> buildArchiveReasonEditMetadata(String itemName, String previousStatusName,
                                                              String statusName, String archiveNote) {
        Map<String, String> metadata = new LinkedHashMap<>();
        putIfPresent(metadata, METADATA_NAME, itemName);
        putIfPresent(metadata, METADATA_PREVIOUS_STATUS, previousStatusName);
        metadata.putAll(buildArchiveMetadata(statusName, archiveNote));
        return metadata;
    }

    /**
     * Sets or clears every archive status lock the user holds, across all entity kinds.
     */
    public void updateAllLocksForUser(boolean lock, String username) {
        for (ArchiveStatusEntityType entityType : ArchiveStatusEntityType.values()) {
            archiveStatusRepository.updateAllLocksForUser(entityType, lock, username);
        }
    }

    private static void putIfPresent(Map<String, String> metadata, String key, String value) {
        if (value != null) {
            metadata.put(key, value);
        }
    }
}
