/*
 * Reads customer rows through jOOQ and returns them as Customer objects, with one finder pair per
 * column. Each finder hands a generated column constant to an inherited DAOImpl helper. That
 * helper builds an IN or range condition and maps every record back to a Customer. The integer id
 * returned by getId is what the inherited delete and existence operations use to locate a row.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.enums.CustomerSource;
import com.calvitra.documentstore.db.tables.pojos.Customer;
import com.calvitra.documentstore.db.tables.records.CustomerRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class CustomerDao extends DAOImpl<CustomerRecord, Customer, Integer> {

    public CustomerDao() {
        super(com.calvitra.documentstore.db.tables.Customer.CUSTOMER, Customer.class);
    }

    /**
     * Binds the DAO to this Configuration, whose connection and dialect every query below then
     * uses.
     */
    public CustomerDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.Customer.CUSTOMER, Customer.class, configuration);
    }

    @Override
    public Integer getId(Customer object) {
        return object.getId();
    }

    public List<Customer> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.ID, lowerInclusive, upperInclusive);
    }

    public List<Customer> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.ID, values);
    }

    /**
     * Yields null rather than throwing when the id is absent. fetchOptionalById gives the same
     * lookup as an Optional.
     */
    public Customer fetchOneById(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.ID, value);
    }

    public Optional<Customer> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.ID, value);
    }

    public List<Customer> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.NAME, lowerInclusive, upperInclusive);
    }

    public List<Customer> fetchByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.NAME, values);
    }

    public List<Customer> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    public List<Customer> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.WORKSPACE_ID, values);
    }

    /**
     * The comparison runs in the database, so the ordering of CustomerSource values comes from the
     * column's type there, not from the Java enum's declaration order.
     */
    public List<Customer> fetchRangeOfSource(CustomerSource lowerInclusive, CustomerSource upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.SOURCE, lowerInclusive, upperInclusive);
    }

    public List<Customer> fetchBySource(CustomerSource... values) {
        return fetch(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.SOURCE, values);
    }

    public List<Customer> fetchRangeOfExternalReference(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.EXTERNAL_REFERENCE, lowerInclusive, upperInclusive);
    }

    /**
     * A NULL external reference is never matched, even if the argument array contains null,
     * because SQL IN never compares equal to NULL.
     */
    public List<Customer> fetchByExternalReference(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Customer.CUSTOMER.EXTERNAL_REFERENCE, values);
    }
}
