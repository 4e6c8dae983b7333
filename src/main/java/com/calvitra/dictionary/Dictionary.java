package com.calvitra.dictionary;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.utils.ApplicationContextUtils;

import java.util.List;

/**
 * Access to a dictionary of the current workspace as a whole "file": its name and its terms as
 * analysis matches them, for the report writers that only hold a dictionary id.
 */
public final class Dictionary {

    private Dictionary() {
    }

    /** A loaded dictionary: id, name and terms. */
    public record File(Integer id, String name, List<DictionaryTerm> terms) {
        public String getName() {
            return name;
        }

        public Integer getId() {
            return id;
        }

        public List<DictionaryTerm> getTerms() {
            return terms;
        }
    }

    /** Loads the dictionary (or the workspace's default one when the id is null). */
    public static File getFile(Integer dictionaryId) throws DictionaryNotFoundException {
        DictionaryService service = ApplicationContextUtils.getApplicationContext().getBean(DictionaryService.class);
        var dictionary = service.getDictionaryWithDefaultDictionaryById(dictionaryId);
        return new File(dictionary.getId(), dictionary.getName(),
                service.mapDictionaryContentToDictionaryTermList(dictionary.getDictionaryContent()));
    }
}
