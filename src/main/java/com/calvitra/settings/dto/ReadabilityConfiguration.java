/*
 * Builds the readability settings object from one or more configuration rows. Each row's term
 * array is merged into a single whitelist and their hashes are combined into one value, while the
 * first row supplies the update metadata.
 */
package com.calvitra.settings.dto;

import com.calvitra.documentstore.db.tables.records.ReadabilityConfigurationRecord;
import com.calvitra.styleguide.repository.CombinedListHash;
import com.calvitra.styleguide.service.ReadabilityIgnoreTerms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReadabilityConfiguration extends Settings {
    private List<String> whitelist;
    private String hash;

    /**
     * Starts with an empty whitelist, so a result built from no records still has a non-null list.
     */
    public ReadabilityConfiguration() {
        this.whitelist = new ArrayList<>();
    }

    /**
     * Expects the records in id order: the first record supplies updatedBy, lastUpdated and
     * locked. Empty input returns a blank object whose hash stays null. Terms are combined with
     * ReadabilityIgnoreTerms.union, and the hash comes from CombinedListHash.of over the
     * per-record hashes in record order.
     */
    public static ReadabilityConfiguration recordsIntoReadabilityConfiguration(List<ReadabilityConfigurationRecord> records) {
        ReadabilityConfiguration readabilityConfiguration = new ReadabilityConfiguration();
        if (records.isEmpty()) {
            return readabilityConfiguration;
        }

        ReadabilityConfigurationRecord first = records.get(0);
        List<List<String>> terms = records.stream()
                .map(record -> Arrays.asList(record.getWhitelist()))
                .toList();
        readabilityConfiguration.setWhitelist(ReadabilityIgnoreTerms.union(terms));
        readabilityConfiguration.setUpdatedBy(first.getUpdatedBy());
        readabilityConfiguration.setLastUpdated(first.getLastUpdated());
        readabilityConfiguration.setLocked(first.getLocked());
        readabilityConfiguration.setHash(CombinedListHash.of(records.stream()
                .map(ReadabilityConfigurationRecord::getHash)
                .toList()));
        return readabilityConfiguration;
    }
}
