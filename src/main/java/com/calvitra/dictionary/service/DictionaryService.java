/*
 * Dictionaries of the current workspace (or of a given one): listed, created, changed and deleted
 * (each change recorded in the activity log), and as used by analysis: the default dictionary, a
 * dictionary with its content, and the flat list of terms analysis searches for.
 */
package com.calvitra.dictionary.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.repository.DictionaryRepository;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.service.dictionary.model.DictionaryGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DictionaryService {

    private static final String DICTIONARY_NOT_FOUND = "Dictionary not found";

    private final DictionaryRepository dictionaryRepository;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    /** The current workspace's dictionaries, without their content. */
    public List<Dictionary> getDictionaries() {
        return dictionaryRepository.getDictionariesByWorkspace(workspaceId());
    }

    /** Stores a new dictionary in the current workspace and returns it as stored. */
    public Dictionary createDictionary(Dictionary dictionary) throws DictionaryNotFoundException {
        dictionary.setWorkspaceId(workspaceId());
        assignTermIds(dictionary);
        int id = dictionaryRepository.createDictionary(dictionary, username());
        recordActivity(ActionType.CREATE, ActivityEventDescription.CONFIG_DICTIONARIES_CREATE, id, dictionary.getName());
        return getDictionaryById(id);
    }

    /**
     * Replaces name, description and content of a dictionary of the current workspace. Its hash
     * changes with its content, so analyses made with the earlier content show as out of date.
     */
    public Dictionary updateDictionary(Integer dictionaryId, Dictionary dictionary) throws DictionaryNotFoundException {
        getDictionaryById(dictionaryId);
        dictionary.setId(dictionaryId);
        dictionary.setWorkspaceId(workspaceId());
        assignTermIds(dictionary);
        dictionaryRepository.updateDictionary(dictionary, username());
        recordActivity(ActionType.UPDATE, ActivityEventDescription.CONFIG_DICTIONARIES_UPDATE, dictionaryId, dictionary.getName());
        return getDictionaryById(dictionaryId);
    }

    public void deleteDictionary(Integer dictionaryId) throws DictionaryNotFoundException {
        Dictionary dictionary = getDictionaryById(dictionaryId);
        dictionaryRepository.deleteDictionary(workspaceId(), dictionaryId);
        recordActivity(ActionType.DELETE, ActivityEventDescription.CONFIG_DICTIONARIES_DELETE, dictionaryId, dictionary.getName());
    }

    /** A dictionary of the current workspace with its content. */
    public Dictionary getDictionaryById(Integer dictionaryId) throws DictionaryNotFoundException {
        if (dictionaryId == null) {
            throw new DictionaryNotFoundException(DICTIONARY_NOT_FOUND);
        }
        Dictionary dictionary = dictionaryRepository.getDictionaryById(workspaceId(), dictionaryId);
        if (dictionary == null) {
            throw new DictionaryNotFoundException(DICTIONARY_NOT_FOUND);
        }
        return dictionary;
    }

    /**
     * The dictionary, or the workspace's default one when no id is given; an empty dictionary when
     * the workspace has none.
     */
    public Dictionary getDictionaryWithDefaultDictionaryById(Integer dictionaryId) throws DictionaryNotFoundException {
        Integer id = dictionaryId;
        if (id == null || id <= 0) {
            id = getDefaultDictionaryId();
        }
        if (id == null) {
            return Dictionary.builder().dictionaryContent(new DictionaryContent()).build();
        }
        return getDictionaryById(id);
    }

    /** The current workspace's default dictionary, or null when it has none. */
    public Integer getDefaultDictionaryId() {
        return dictionaryRepository.findDefaultDictionaryId(workspaceId()).orElse(null);
    }

    /** The workspace's default dictionary; 0 when it has none. */
    public int getDefaultDictionaryIdForWorkspace(int workspaceId) {
        return dictionaryRepository.findDefaultDictionaryId(workspaceId).orElse(0);
    }

    public OptionalInt findDefaultDictionaryIdForWorkspace(int workspaceId) throws SQLException {
        try {
            return dictionaryRepository.findDefaultDictionaryId(workspaceId)
                    .map(OptionalInt::of)
                    .orElse(OptionalInt.empty());
        } catch (RuntimeException e) {
            throw new SQLException("Could not read the default dictionary of workspace " + workspaceId, e);
        }
    }

    /**
     * The terms of a dictionary as analysis matches them. A term listed in several groups is one
     * term carrying all its groups as categories; its colour is the first group's unless it has its
     * own.
     */
    public List<DictionaryTerm> mapDictionaryContentToDictionaryTermList(DictionaryContent content) {
        Map<String, DictionaryTerm> terms = new LinkedHashMap<>();
        if (content == null || content.getDictionaryGroups() == null) {
            return new ArrayList<>();
        }
        for (DictionaryGroup group : content.getDictionaryGroups()) {
            if (group == null || group.getDictionaryTerms() == null) {
                continue;
            }
            for (var stored : group.getDictionaryTerms()) {
                if (stored == null || stored.getName() == null || stored.getName().isBlank()) {
                    continue;
                }
                String key = (stored.getId() != null ? stored.getId().toString() : "") + "|" + stored.getName();
                DictionaryTerm term = terms.computeIfAbsent(key, k -> {
                    DictionaryTerm t = new DictionaryTerm(stored.getName(), stored.getDescription(), Set.of(),
                            stored.getDictionaryTermType());
                    t.setId(stored.getId() != null ? stored.getId() : termIdOf(stored.getName()));
                    t.setCaseSensitive(stored.isCaseSensitive());
                    t.setColour(stored.getColour() != null ? stored.getColour() : group.getColour());
                    return t;
                });
                if (group.getName() != null) {
                    term.categories.add(group.getName());
                }
            }
        }
        return new ArrayList<>(terms.values());
    }

    public void updateAllLocksForUser(String username, boolean lock) {
        dictionaryRepository.updateAllLocksForUser(username, lock);
    }

    /** A term sent without an id is stored with the id analysis gives it, made from its name. */
    private static void assignTermIds(Dictionary dictionary) {
        if (dictionary.getDictionaryContent() == null || dictionary.getDictionaryContent().getDictionaryGroups() == null) {
            return;
        }
        for (DictionaryGroup group : dictionary.getDictionaryContent().getDictionaryGroups()) {
            if (group == null || group.getDictionaryTerms() == null) {
                continue;
            }
            for (var term : group.getDictionaryTerms()) {
                if (term != null && term.getId() == null) {
                    term.setId(termIdOf(term.getName()));
                }
            }
        }
    }

    /** The id of a term that has none, made from its name, the same wherever it is given. */
    private static UUID termIdOf(String name) {
        return UUID.nameUUIDFromBytes(String.valueOf(name).getBytes());
    }

    private void recordActivity(ActionType action, ActivityEventDescription description, int dictionaryId, String name) {
        activityLogService.record(ActivityEvent.builder()
                .actor(username())
                .workspace(workspaceId())
                .area(Area.CONFIG).subArea(SubArea.DICTIONARIES).action(action)
                .entity(ActivityEntityType.DICTIONARY, dictionaryId)
                .describedAs(description, name)
                .build());
    }

    private int workspaceId() {
        return contextManagerService.getContext().getWorkspaceId();
    }

    private String username() {
        return contextManagerService.getContext().getUsername();
    }
}
