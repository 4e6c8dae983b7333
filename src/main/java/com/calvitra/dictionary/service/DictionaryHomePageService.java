/*
 * Returns the content of one dictionary of the caller's workspace. A null id or a missing
 * dictionary becomes DictionaryNotFoundException, and a repository IllegalStateException becomes
 * DictionaryUnexpectedException.
 */
package com.calvitra.dictionary.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.exception.dictionary.DictionaryUnexpectedException;
import com.calvitra.repository.DictionaryRepository;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Loads the content of the current workspace's dictionaries. */
@Service
@RequiredArgsConstructor
public class DictionaryHomePageService {

    private final DictionaryRepository dictionaryRepository;
    private final ContextManagerService contextManagerService;

    public DictionaryContent loadDictionaryContent(Integer dictionaryId)
            throws SQLException, DictionaryUnexpectedException, DictionaryNotFoundException {
        if (dictionaryId == null) {
            // Checked before any context or repository call is made.
            throw new DictionaryNotFoundException("No dictionary given");
        }
        Dictionary dictionary;
        try {
            // The lookup uses the workspace id from the request context together with the
            // dictionary id; only IllegalStateException is translated, and other runtime failures
            // pass through unchanged.
            dictionary = dictionaryRepository.getDictionaryById(contextManagerService.getContext().getWorkspaceId(), dictionaryId);
        } catch (IllegalStateException e) {
            throw new DictionaryUnexpectedException(e.getMessage());
        }
        if (dictionary == null) {
            throw new DictionaryNotFoundException("Dictionary " + dictionaryId + " not found");
        }
        // A dictionary stored without content yields a new empty DictionaryContent, so the result
        // is never null.
        return dictionary.getDictionaryContent() == null ? new DictionaryContent() : dictionary.getDictionaryContent();
    }
}
