/*
 * Gives typed read access to the ORGANISATION_EBUY table on top of jOOQ's DAOImpl, mapping rows
 * into OrganisationEbuy objects keyed by an Integer workspace id. getId returns the workspace id,
 * so the inherited insert, update and delete paths treat that column as the row key, and
 * fetchOneByWorkspaceId expects at most one row per workspace. Every finder passes one column and
 * the caller's values to an inherited fetch, fetchRange, fetchOne or fetchOptional. Most columns
 * hold String arrays, and for those each argument is an entire array that is compared as a whole.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.OrganisationEbuy;
import com.calvitra.documentstore.db.tables.records.OrganisationEbuyRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The key type is Integer and comes from WORKSPACE_ID; no separate id column is read.
 */
public class OrganisationEbuyDao extends DAOImpl<OrganisationEbuyRecord, OrganisationEbuy, Integer> {
    public OrganisationEbuyDao() {
        super(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY, OrganisationEbuy.class);
    }

    /**
     * Attaches the Configuration whose connection every finder below uses; with the no-argument
     * constructor one has to be set before querying.
     */
    public OrganisationEbuyDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY, OrganisationEbuy.class, configuration);
    }

    @Override
    public Integer getId(OrganisationEbuy object) {
        // The workspace id serves as the key, so two objects with the same workspace id refer to
        // the same row for keyed operations.
        return object.getWorkspaceId();
    }

    /**
     * Both bounds are inclusive, and in jOOQ a null bound leaves that side open, so null and 5
     * return workspaces 5 and below.
     */
    public List<OrganisationEbuy> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID, values);
    }

    /**
     * Returns null when the workspace has no row and throws if more than one row matches.
     */
    public OrganisationEbuy fetchOneByWorkspaceId(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID, value);
    }

    /**
     * Same lookup as fetchOneByWorkspaceId, with an empty Optional in place of null.
     */
    public Optional<OrganisationEbuy> fetchOptionalByWorkspaceId(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.WORKSPACE_ID, value);
    }

    /**
     * Arrays are compared as whole values, element by element, so {"A","B"} falls between the
     * bounds {"A"} and {"B"}.
     */
    public List<OrganisationEbuy> fetchRangeOfAgencies(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.AGENCIES, lowerInclusive, upperInclusive);
    }

    /**
     * Each argument is one complete array, and a row matches only if its array equals it exactly,
     * in the same order; {"X"} does not match a row holding {"X","Y"}.
     */
    public List<OrganisationEbuy> fetchByAgencies(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.AGENCIES, values);
    }

    public List<OrganisationEbuy> fetchRangeOfContractVehicles(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CONTRACT_VEHICLES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByContractVehicles(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CONTRACT_VEHICLES, values);
    }

    public List<OrganisationEbuy> fetchRangeOfContractTypes(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CONTRACT_TYPES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByContractTypes(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CONTRACT_TYPES, values);
    }

    /**
     * Codes are compared as text, so the range follows string order rather than numeric order.
     */
    public List<OrganisationEbuy> fetchRangeOfNaicsCodes(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.NAICS_CODES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByNaicsCodes(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.NAICS_CODES, values);
    }

    public List<OrganisationEbuy> fetchRangeOfCategories(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CATEGORIES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByCategories(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.CATEGORIES, values);
    }

    public List<OrganisationEbuy> fetchRangeOfSubAgencies(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.SUB_AGENCIES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchBySubAgencies(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.SUB_AGENCIES, values);
    }

    public List<OrganisationEbuy> fetchRangeOfDeliveries(String[] lowerInclusive, String[] upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.DELIVERIES, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByDeliveries(String[]... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.DELIVERIES, values);
    }

    /**
     * Matches or orders whole JSON documents, not single fields within them.
     */
    public List<OrganisationEbuy> fetchRangeOfEnabledFields(JSONB lowerInclusive, JSONB upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.ENABLED_FIELDS, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByEnabledFields(JSONB... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.ENABLED_FIELDS, values);
    }

    /**
     * Both timestamps are inclusive and are compared as instants, whatever offset each one
     * carries.
     */
    public List<OrganisationEbuy> fetchRangeOfLastUpdated(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByLastUpdated(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.LAST_UPDATED, values);
    }

    /**
     * String bounds follow the database's text ordering.
     */
    public List<OrganisationEbuy> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    public List<OrganisationEbuy> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY.UPDATED_BY, values);
    }
}
