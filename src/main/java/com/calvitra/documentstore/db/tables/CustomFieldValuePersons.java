/*
 * Describes the public.custom_field_value_persons table to jOOQ: two required columns, VALUE_ID
 * and USER_ID, a primary key and one foreign key to custom_field_values. The shared
 * CUSTOM_FIELD_VALUE_PERSONS instance is the unaliased base table. Aliases, renames and
 * where-filtered derived tables are new instances made through one private constructor. The nested
 * Path subtype and customFieldValues let a query join from a row to its custom field value without
 * writing the join condition. The join path is built on first use and cached per instance.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuePersonsRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.InverseForeignKey;
import org.jooq.Name;
import org.jooq.Path;
import org.jooq.PlainSQL;
import org.jooq.QueryPart;
import org.jooq.Record;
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
public class CustomFieldValuePersons extends TableImpl<CustomFieldValuePersonsRecord> {
    private static final long serialVersionUID = 1L;
    // Built during class initialisation; the public alias constructors pass it as the aliased
    // table, so every alias refers back to this instance.
    public static final CustomFieldValuePersons CUSTOM_FIELD_VALUE_PERSONS = new CustomFieldValuePersons();

    @Override
    public Class<CustomFieldValuePersonsRecord> getRecordType() {
        return CustomFieldValuePersonsRecord.class;
    }

    // Both columns are declared not null. No column is flagged as an identity and getIdentity is
    // not overridden, so an insert has to supply both values.
    public final TableField<CustomFieldValuePersonsRecord, Long> VALUE_ID = createField(DSL.name("value_id"), SQLDataType.BIGINT.nullable(false), this, "");
    // USER_ID is an INTEGER while VALUE_ID is a BIGINT, so Java code reads them as Integer and
    // Long respectively.
    public final TableField<CustomFieldValuePersonsRecord, Integer> USER_ID = createField(DSL.name("user_id"), SQLDataType.INTEGER.nullable(false), this, "");

    private CustomFieldValuePersons(Name alias, Table<CustomFieldValuePersonsRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    private CustomFieldValuePersons(Name alias, Table<CustomFieldValuePersonsRecord> aliased, Field<?>[] parameters, Condition where) {
        // The null schema argument leaves qualification to getSchema; the condition, when given,
        // becomes the derived table's filter.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>custom_field_value_persons</code> table reference
     */
    public CustomFieldValuePersons(String alias) {
        this(DSL.name(alias), CUSTOM_FIELD_VALUE_PERSONS);
    }

    /**
     * Create an aliased <code>custom_field_value_persons</code> table reference
     */
    public CustomFieldValuePersons(Name alias) {
        this(alias, CUSTOM_FIELD_VALUE_PERSONS);
    }

    /**
     * Create a <code>custom_field_value_persons</code> table reference
     */
    public CustomFieldValuePersons() {
        // Passing null as the aliased table makes this the base reference, so aliased() is false
        // and the table is qualified with PUBLIC.
        this(DSL.name("custom_field_value_persons"), null);
    }

    // Used when another table joins to this one: childPath is given for a to-one join and
    // parentPath for a to-many join.
    public <O extends Record> CustomFieldValuePersons(Table<O> path, ForeignKey<O, CustomFieldValuePersonsRecord> childPath, InverseForeignKey<O, CustomFieldValuePersonsRecord> parentPath) {
        super(path, childPath, parentPath, CUSTOM_FIELD_VALUE_PERSONS);
    }

    /**
     * A subtype implementing {@link Path} for simplified path-based joins.
     */
    public static class CustomFieldValuePersonsPath extends CustomFieldValuePersons implements Path<CustomFieldValuePersonsRecord> {
        private static final long serialVersionUID = 1L;
        public <O extends Record> CustomFieldValuePersonsPath(Table<O> path, ForeignKey<O, CustomFieldValuePersonsRecord> childPath, InverseForeignKey<O, CustomFieldValuePersonsRecord> parentPath) {
            super(path, childPath, parentPath);
        }
        /**
         * Private so that only the as overrides below create Path aliases, which keeps aliased
         * references usable for path joins.
         */
        private CustomFieldValuePersonsPath(Name alias, Table<CustomFieldValuePersonsRecord> aliased) {
            super(alias, aliased);
        }

        @Override
        public CustomFieldValuePersonsPath as(String alias) {
            // Overriding as keeps the result a CustomFieldValuePersonsPath instead of the plain
            // table type.
            return new CustomFieldValuePersonsPath(DSL.name(alias), this);
        }

        @Override
        public CustomFieldValuePersonsPath as(Name alias) {
            return new CustomFieldValuePersonsPath(alias, this);
        }

        @Override
        public CustomFieldValuePersonsPath as(Table<?> alias) {
            return new CustomFieldValuePersonsPath(alias.getQualifiedName(), this);
        }
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns no schema so it renders by alias alone; the base table is
        // qualified with PUBLIC.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<CustomFieldValuePersonsRecord> getPrimaryKey() {
        return Keys.CUSTOM_FIELD_VALUE_PERSONS_PKEY;
    }

    @Override
    public List<ForeignKey<CustomFieldValuePersonsRecord, ?>> getReferences() {
        // This is the only reference reported, and customFieldValues builds its join from the same
        // key.
        return Arrays.asList(Keys.CUSTOM_FIELD_VALUE_PERSONS__CUSTOM_FIELD_VALUE_PERSONS_VALUE_ID_FKEY);
    }

    // Transient, so it is not serialised and is rebuilt on first use after deserialisation; each
    // alias instance keeps its own cached path.
    private transient CustomFieldValues.CustomFieldValuesPath _customFieldValues;

    /**
     * Get the implicit join path to the <code>public.custom_field_values</code> table.
     */
    public CustomFieldValues.CustomFieldValuesPath customFieldValues() {
        // This table holds the foreign key, so the key is passed as childPath with a null
        // parentPath, giving a to-one join from a row here to its custom field value.
        if (_customFieldValues == null)
            _customFieldValues = new CustomFieldValues.CustomFieldValuesPath(this, Keys.CUSTOM_FIELD_VALUE_PERSONS__CUSTOM_FIELD_VALUE_PERSONS_VALUE_ID_FKEY, null);

        return _customFieldValues;
    }

    @Override
    public CustomFieldValuePersons as(String alias) {
        // Returns a new instance that aliases this one and leaves this instance and its cached
        // path unchanged.
        return new CustomFieldValuePersons(DSL.name(alias), this);
    }

    @Override
    public CustomFieldValuePersons as(Name alias) {
        return new CustomFieldValuePersons(alias, this);
    }

    @Override
    public CustomFieldValuePersons as(Table<?> alias) {
        return new CustomFieldValuePersons(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValuePersons rename(String name) {
        // Passing null as the aliased table yields a base table under the new name with the same
        // columns and keys, whereas as keeps pointing at this table.
        return new CustomFieldValuePersons(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValuePersons rename(Name name) {
        return new CustomFieldValuePersons(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public CustomFieldValuePersons rename(Table<?> name) {
        return new CustomFieldValuePersons(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons where(Condition condition) {
        // Keeps the qualified name and, only when this is an alias, passes this as the aliased
        // table, so filtering an alias keeps the alias; table parameters are dropped.
        return new CustomFieldValuePersons(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons where(Collection<? extends Condition> conditions) {
        // The conditions are combined with AND; an empty collection gives jOOQ's no-op condition,
        // so no rows are filtered out.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValuePersons where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValuePersons where(String condition) {
        // The text is placed into the SQL verbatim; values should go through the binds overload.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValuePersons where(String condition, Object... binds) {
        // Each ? placeholder is replaced in order by the matching bind value, which is sent as a
        // bind value rather than inlined.
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public CustomFieldValuePersons where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons whereExists(Select<?> select) {
        // Keeps only rows for which the subquery returns at least one row.
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public CustomFieldValuePersons whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
