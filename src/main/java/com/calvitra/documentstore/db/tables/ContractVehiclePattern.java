/*
 * Describes the contract_vehicle_pattern table of the public schema to jOOQ, so queries can name
 * it and its nine columns with type checking. The static CONTRACT_VEHICLE_PATTERN instance is the
 * base reference; aliasing, renaming and where() each build a new instance through the private
 * constructors and never change an existing one. id is a database-assigned BIGINT identity, and
 * prefix plus the four audit columns are NOT NULL. Both timestamps default to CURRENT_TIMESTAMP in
 * SQL, so an insert may leave them out. The primary and unique keys come from the Keys class.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.ContractVehiclePatternRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Identity;
import org.jooq.Name;
import org.jooq.PlainSQL;
import org.jooq.QueryPart;
import org.jooq.SQL;
import org.jooq.Schema;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ContractVehiclePattern extends TableImpl<ContractVehiclePatternRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>contract_vehicle_pattern</code>
     */
    public static final ContractVehiclePattern CONTRACT_VEHICLE_PATTERN = new ContractVehiclePattern();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ContractVehiclePatternRecord> getRecordType() {
        // jOOQ builds one ContractVehiclePatternRecord of this class per fetched row and uses it
        // to type records passed to inserts and updates.
        return ContractVehiclePatternRecord.class;
    }

    /**
     * The column <code>contract_vehicle_pattern.id</code>.
     */
    public final TableField<ContractVehiclePatternRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>contract_vehicle_pattern.prefix</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> PREFIX = createField(DSL.name("prefix"), SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>contract_vehicle_pattern.generated_regex</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> GENERATED_REGEX = createField(DSL.name("generated_regex"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column <code>contract_vehicle_pattern.vehicle_name</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> VEHICLE_NAME = createField(DSL.name("vehicle_name"), SQLDataType.VARCHAR(100), this, "");

    /**
     * The column <code>contract_vehicle_pattern.example_contract</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> EXAMPLE_CONTRACT = createField(DSL.name("example_contract"), SQLDataType.VARCHAR(50), this, "");

    /**
     * The column <code>contract_vehicle_pattern.created_by</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>contract_vehicle_pattern.created_on</code>.
     */
    public final TableField<ContractVehiclePatternRecord, OffsetDateTime> CREATED_ON = createField(DSL.name("created_on"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    /**
     * The column <code>contract_vehicle_pattern.updated_by</code>.
     */
    public final TableField<ContractVehiclePatternRecord, String> UPDATED_BY = createField(DSL.name("updated_by"), SQLDataType.VARCHAR(160).nullable(false), this, "");

    /**
     * The column <code>contract_vehicle_pattern.updated_on</code>.
     */
    public final TableField<ContractVehiclePatternRecord, OffsetDateTime> UPDATED_ON = createField(DSL.name("updated_on"), SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false).defaultValue(DSL.field(DSL.raw("CURRENT_TIMESTAMP"), SQLDataType.TIMESTAMPWITHTIMEZONE)), this, "");

    // Shared by the alias and rename paths. A null aliased table gives a plain table reference
    // under the given name; a non-null one renders as that table AS alias.
    private ContractVehiclePattern(Name alias, Table<ContractVehiclePatternRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // Every instance ends up here. Null parameters means the table takes no function arguments,
    // and a non-null where makes the reference an inline derived table filtered by that condition.
    // The schema argument is null because getSchema supplies it.
    private ContractVehiclePattern(Name alias, Table<ContractVehiclePatternRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>contract_vehicle_pattern</code> table reference
     */
    public ContractVehiclePattern(String alias) {
        // The alias always wraps the static base instance. as(), by contrast, wraps whatever
        // instance it is called on.
        this(DSL.name(alias), CONTRACT_VEHICLE_PATTERN);
    }

    /**
     * Create an aliased <code>contract_vehicle_pattern</code> table reference
     */
    public ContractVehiclePattern(Name alias) {
        this(alias, CONTRACT_VEHICLE_PATTERN);
    }

    /**
     * Create a <code>contract_vehicle_pattern</code> table reference
     */
    public ContractVehiclePattern() {
        // This form builds the unaliased base reference, and it is what initialises
        // CONTRACT_VEHICLE_PATTERN.
        this(DSL.name("contract_vehicle_pattern"), null);
    }

    @Override
    public Schema getSchema() {
        // An aliased reference reports no schema, so SQL names it only by its alias; an unaliased
        // one is qualified with the public schema.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public Identity<ContractVehiclePatternRecord, Long> getIdentity() {
        // The superclass finds the identity from the ID column marked identity(true); the cast
        // only narrows its value type to Long.
        return (Identity<ContractVehiclePatternRecord, Long>) super.getIdentity();
    }

    @Override
    public UniqueKey<ContractVehiclePatternRecord> getPrimaryKey() {
        return Keys.CONTRACT_VEHICLE_PATTERN_PKEY;
    }

    @Override
    public List<UniqueKey<ContractVehiclePatternRecord>> getUniqueKeys() {
        // Only one unique key is declared besides the primary key. The list from Arrays.asList has
        // a fixed size.
        return Arrays.asList(Keys.CONTRACT_VEHICLE_PATTERN_PREFIX_KEY);
    }

    @Override
    public ContractVehiclePattern as(String alias) {
        // Wraps this instance, so calling as on a reference that is already aliased or filtered
        // aliases that reference in turn.
        return new ContractVehiclePattern(DSL.name(alias), this);
    }

    @Override
    public ContractVehiclePattern as(Name alias) {
        return new ContractVehiclePattern(alias, this);
    }

    @Override
    public ContractVehiclePattern as(Table<?> alias) {
        return new ContractVehiclePattern(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public ContractVehiclePattern rename(String name) {
        // With a null aliased table the result is a fresh reference under the new name rather than
        // an alias, so SQL renders the new name itself.
        return new ContractVehiclePattern(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ContractVehiclePattern rename(Name name) {
        return new ContractVehiclePattern(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public ContractVehiclePattern rename(Table<?> name) {
        return new ContractVehiclePattern(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern where(Condition condition) {
        // The qualified name is kept. If this instance is an alias it becomes the source of the
        // derived table; otherwise null keeps the result a filtered form of the base table.
        return new ContractVehiclePattern(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern where(java.util.Collection<? extends Condition> conditions) {
        // The collection and varargs forms join their conditions with AND and hand the result to
        // where(Condition), so every filter passes through the same constructor.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ContractVehiclePattern where(SQL condition) {
        // The @PlainSQL forms put the condition text into the SQL unchanged. Only the binds and
        // parts overloads supply values separately from that text.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ContractVehiclePattern where(String condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ContractVehiclePattern where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public ContractVehiclePattern where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern whereExists(Select<?> select) {
        // EXISTS and NOT EXISTS wrap the subquery into a condition that then filters like any
        // other.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public ContractVehiclePattern whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
