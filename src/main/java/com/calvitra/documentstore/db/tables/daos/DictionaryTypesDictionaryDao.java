/*
 * Reads rows of the table that pairs dictionary ids with dictionary types ids, returning them as
 * DictionaryTypesDictionary objects. The key is the pair of both ids, so getId builds a two-field
 * record for DAOImpl. The finders query one side of the pair through DAOImpl's IN and range
 * helpers.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.DictionaryTypesDictionary;
import com.calvitra.documentstore.db.tables.records.DictionaryTypesDictionaryRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

public class DictionaryTypesDictionaryDao extends DAOImpl<DictionaryTypesDictionaryRecord, DictionaryTypesDictionary, Record2<Integer, Integer>> {

    public DictionaryTypesDictionaryDao() {
        super(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY, DictionaryTypesDictionary.class);
    }

    public DictionaryTypesDictionaryDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY, DictionaryTypesDictionary.class, configuration);
    }

    /**
     * The value order, dictionary id then dictionary types id, has to follow the order of the
     * table's key fields. Swapping them would make the inherited key lookups compare each id
     * against the other column.
     */
    @Override
    public Record2<Integer, Integer> getId(DictionaryTypesDictionary object) {
        return compositeKeyRecord(object.getDictionaryId(), object.getDictionaryTypesId());
    }

    public List<DictionaryTypesDictionary> fetchRangeOfDictionaryId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * fetchByDictionaryId(4) returns every pair whose dictionary id is 4, one object per pair.
     */
    public List<DictionaryTypesDictionary> fetchByDictionaryId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_ID, values);
    }

    public List<DictionaryTypesDictionary> fetchRangeOfDictionaryTypesId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_TYPES_ID, lowerInclusive, upperInclusive);
    }

    public List<DictionaryTypesDictionary> fetchByDictionaryTypesId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.DictionaryTypesDictionary.DICTIONARY_TYPES_DICTIONARY.DICTIONARY_TYPES_ID, values);
    }
}
