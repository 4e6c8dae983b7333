package com.calvitra.dictionary.helper;

import com.calvitra.dictionary.Dictionary;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;

import java.util.LinkedHashMap;
import java.util.Map;

/** Dictionary look-ups used by report writers and re-analysis. */
public final class DictionaryHelper {

    private DictionaryHelper() {
    }

    /** The dictionary's terms by name (the first term of a name wins). */
    public static Map<String, DictionaryTerm> getBPTerms(Dictionary.File dictionaryFile) {
        Map<String, DictionaryTerm> terms = new LinkedHashMap<>();
        if (dictionaryFile != null && dictionaryFile.getTerms() != null) {
            dictionaryFile.getTerms().forEach(term -> terms.putIfAbsent(term.getName(), term));
        }
        return terms;
    }

    /** The terms, with their descriptions, of the dictionary (the workspace default when null). */
    public static Map<String, DictionaryTerm> getDictionaryTermsAndDescriptions(Integer dictionaryId) {
        try {
            return getBPTerms(Dictionary.getFile(dictionaryId));
        } catch (DictionaryNotFoundException e) {
            throw new GenericNotFoundException(e.getMessage());
        }
    }

    /** The history text of a dictionary event on a folder or document. */
    public static String getEventDescription(int eventId, String targetName, String dictionaryName) {
        return switch (eventId) {
            case 400 -> String.format("Dictionary '%s' assigned to folder '%s'", dictionaryName, targetName);
            case 401 -> String.format("Dictionary '%s' of folder '%s' updated", dictionaryName, targetName);
            case 402 -> String.format("Dictionary '%s' assigned to document '%s'", dictionaryName, targetName);
            default -> String.format("Dictionary '%s' re-applied to '%s'", dictionaryName, targetName);
        };
    }
}
