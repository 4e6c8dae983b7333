/*
 * Turns a stored OutlineDictionaryChoice into the dictionary the outline uses, and checks choices
 * before they are written. Resolution runs in a fixed order: the no-dictionary flag wins outright,
 * then a saved id that still names a workspace dictionary, then the workspace's current default,
 * and finally NONE. Every existence check goes through the workspace-scoped name lookup, so a
 * dictionary from another workspace counts as missing.
 */
package com.calvitra.proposaloutline.dictionary;

import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.proposaloutline.dto.OutlineDictionaryDto;
import com.calvitra.proposaloutline.dto.OutlineDictionarySource;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;

import java.sql.SQLException;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.RequiredArgsConstructor;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Owns how the outline dictionary choice becomes the dictionary an outline gets. Follows the
 * workspace default rather than snapshotting it, carries the writer's "no dictionary" override, and
 * quietly ignores (rather than erroring on) a saved dictionary the workspace no longer has.
 */
@Component
@RequiredArgsConstructor
public class OutlineDictionaryResolver {

    private final OutlineDictionaryRepository dictionaryRepository;
    private final DictionaryService dictionaryService;

    /** The dictionary this choice resolves to — "no dictionary" is a result, not an error. */
    public OutlineDictionaryDto resolve(OutlineDictionaryChoice choice, int workspaceId) {
        // Checked first, so the flag overrides any id stored alongside it.
        if (choice.noDictionary()) {
            return OutlineDictionaryDto.NONE;
        }
        // A saved id that no longer names a dictionary falls back to the workspace default rather
        // than to NONE. For example, a choice of id 7, after dictionary 7 has left the workspace,
        // resolves to the default and is tagged DEFAULT.
        return savedDictionary(choice, workspaceId).orElseGet(() -> workspaceDefault(workspaceId));
    }

    /**
     * Whether a write may store this choice. Only a *set* dictionary has to exist — {@link
     * OutlineDictionaryChoice#UNSET} stores nothing, and "no dictionary" names nothing.
     *
     * @throws OutlineConflictException ({@code UNKNOWN_DICTIONARY}) for a dictionary not in the workspace
     */
    public void requireUsable(OutlineDictionaryChoice choice, int workspaceId) {
        // Only the id is checked, whatever the flag says; a null id passes without a query.
        if (choice.dictionaryId() != null
            && dictionaryRepository.findDictionaryName(workspaceId, choice.dictionaryId()).isEmpty()) {
            throw new OutlineConflictException(OutlineErrorCode.UNKNOWN_DICTIONARY);
        }
    }

    /** The saved dictionary, or empty when the id names none in the workspace. */
    private Optional<OutlineDictionaryDto> savedDictionary(OutlineDictionaryChoice choice, int workspaceId) {
        Integer savedId = choice.dictionaryId();
        if (savedId == null) {
            return Optional.empty();
        }
        return dictionaryRepository
            .findDictionaryName(workspaceId, savedId)
            .map(name -> new OutlineDictionaryDto(savedId, name, OutlineDictionarySource.SAVED));
    }

    /** The workspace default's live dictionary, or {@code NONE} when there is no usable one. */
    private OutlineDictionaryDto workspaceDefault(int workspaceId) {
        // The default id comes from the dictionary service, but its name is read through the
        // scoped lookup, so a default that lookup cannot find also yields NONE.
        OptionalInt defaultId = findDefaultDictionaryId(workspaceId);
        if (defaultId.isEmpty()) {
            return OutlineDictionaryDto.NONE;
        }
        int id = defaultId.getAsInt();
        return dictionaryRepository
            .findDictionaryName(workspaceId, id)
            .map(name -> new OutlineDictionaryDto(id, name, OutlineDictionarySource.DEFAULT))
            .orElse(OutlineDictionaryDto.NONE);
    }

    private OptionalInt findDefaultDictionaryId(int workspaceId) {
        try {
            return dictionaryService.findDefaultDictionaryIdForWorkspace(workspaceId);
        } catch (SQLException e) {
            // Wraps the checked SQLException in jOOQ's unchecked DataAccessException, so resolve
            // needs no throws clause and the cause is kept.
            throw new DataAccessException("Could not read the default dictionary of workspace " + workspaceId, e);
        }
    }
}
