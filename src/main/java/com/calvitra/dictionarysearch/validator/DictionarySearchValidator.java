package com.calvitra.dictionarysearch.validator;

import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.service.dictionary.model.Dictionary;

import java.util.Objects;

import org.springframework.stereotype.Component;

/** Checks that a report's stored matches were made with the dictionary as it is now. */
@Component
public class DictionarySearchValidator {

    static final String DICTIONARY_CHANGED =
            "The dictionary of this report has changed since its statistics were built. Refresh the report statistics.";

    /** A report analysed with another version (hash) of its dictionary is out of date. */
    public void validateForNextgenDocument(Dictionary dictionary, ShreddingReport shreddingReport) throws ValidateException {
        if (shreddingReport.getDictionaryHash() != null && !Objects.equals(shreddingReport.getDictionaryHash(), dictionary.getHash())) {
            throw new ValidateException(DICTIONARY_CHANGED);
        }
    }
}
